/* Stand-in for the AppsFlyer SDK's properties: only the e-mail hashing choice. */
package com.appsflyer;

public final class AppsFlyerProperties {
    public enum EmailsCryptType { NONE, MD5, SHA1 }
}
