/*
 * Stand-in for the band SDK's connect callback (see YCBTClient): 0 when the band is connected.
 */
package com.yucheng.ycbtsdk.response;

public interface BleConnectResponse {
    void onConnectResponse(int code);
}
