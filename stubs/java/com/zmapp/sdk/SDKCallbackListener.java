// Stand-in for the ZM pay SDK (not available here): the listener its calls answer through.
package com.zmapp.sdk;

public interface SDKCallbackListener<T> {
	void callback(int status, T result);
}
