/*
 * Stand-in for the band SDK's data callback (see YCBTClient): 0 and the band's answer, or a
 * non-zero code.
 */
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

public interface BleDataResponse {
    void onDataResponse(int code, float ratio, HashMap resultMap);
}
