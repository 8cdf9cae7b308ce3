/* Stand-in for Google Play billing (IabHelper and its types): setup works, nothing is owned, and a
 * purchase answers unpaid unless a test's own call marks its product paid. */
package com.android.vending.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken", o.optString("token"));
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /**
     * Package-private here, public in the sample Purchase.
     */
    String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
