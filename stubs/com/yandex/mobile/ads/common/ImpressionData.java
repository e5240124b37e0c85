/* Stand-in for the Yandex Mobile Ads SDK's ImpressionData: only the members this project calls; not the vendor's code. */
package com.yandex.mobile.ads.common;

public class ImpressionData {
    private final String rawData;

    public ImpressionData(String rawData) {
        this.rawData = rawData;
    }

    public String getRawData() {
        return rawData;
    }
}
