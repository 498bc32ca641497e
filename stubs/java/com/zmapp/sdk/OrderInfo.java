// Stand-in for the ZM pay SDK (not available here): the order a pay call answers with.
package com.zmapp.sdk;

public class OrderInfo {
}
