/*
 * Stand-in for the band SDK's scan callback (see YCBTClient): a band found in range.
 */
package com.yucheng.ycbtsdk.response;

import com.yucheng.ycbtsdk.bean.ScanDeviceBean;

public interface BleScanResponse {
    void onScanResponse(int code, ScanDeviceBean scanBean);
}
