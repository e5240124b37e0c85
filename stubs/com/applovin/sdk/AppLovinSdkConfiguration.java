/* Stand-in for the AppLovin SDK's AppLovinSdkConfiguration: only the members this project calls; not the vendor's code. */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
