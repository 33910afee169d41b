/*
 * Stand-in for the app store's billing service. It is not the store's library and talks to no
 * store: it always answers "not purchased" and ends every purchase unpaid. Only a test's own call
 * to setPurchasedForTest may mark an item purchased; no key, setting or date does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BillingStandIn {
    /** Told how a purchase ended. The stand-in always reports purchased == false. */
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private static final Set<String> purchasedForTest = Collections.synchronizedSet(new HashSet<String>());

    public BillingStandIn(Context context) {
    }

    /** False, unless a test has called setPurchasedForTest(sku, true). */
    public boolean isPurchased(String sku) {
        return purchasedForTest.contains(sku);
    }

    /** Ends the purchase unpaid: the listener is told the item was not purchased. */
    public void purchase(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(sku, false);
    }

    /** For tests only; nothing in the app calls it. */
    public static void setPurchasedForTest(String sku, boolean purchased) {
        if (purchased) {
            purchasedForTest.add(sku);
        } else {
            purchasedForTest.remove(sku);
        }
    }
}
