// Stand-in for the ZM pay SDK (not available here): thrown when a call is given no listener.
package com.zmapp.sdk;

public class CallbackListenerNullException extends Exception {
	public CallbackListenerNullException() {
		super("callback listener is null");
	}
}
