/* Stand-in for the IronSource SDK's IntegrationHelper: only the members this project calls; not the vendor's code. */
package com.ironsource.mediationsdk.integration;

import android.content.Context;
import android.util.Log;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Context context) {
        Log.d("IronSourceStub", "validateIntegration: stand-in SDK, nothing to validate");
    }
}
