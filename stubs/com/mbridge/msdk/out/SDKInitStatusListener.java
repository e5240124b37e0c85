/* Stand-in for the Mintegral SDK's SDKInitStatusListener: only the members this project calls; not the vendor's code. */
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMsg);
}
