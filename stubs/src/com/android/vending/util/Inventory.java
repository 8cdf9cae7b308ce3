/* Stand-in for Google Play billing (IabHelper and its types): setup works, nothing is owned, and a
 * purchase answers unpaid unless a test's own call marks its product paid. */
package com.android.vending.util;

import java.util.ArrayList;
import java.util.List;

public final class Inventory {
    private final List<Purchase> mPurchases;

    Inventory(List<Purchase> purchases) {
        mPurchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }
}
