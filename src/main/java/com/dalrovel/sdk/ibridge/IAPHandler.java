/*
 * Runs Google Play in-app billing through IabHelper and reports purchase and consume outcomes to
 * one OnEventListener as numbered events. The constructor joins the public key from string
 * resources and starts asynchronous setup; on success it queries owned purchases into
 * mInventoryList. Purchases from a new purchase flow, or replayed by InventoryConsume from the
 * inventory, are kept in mPurchaseMap keyed by developer payload, and ConsumeItem consumes by that
 * payload. The host must forward onActivityResult for purchase results to arrive, and must call
 * onDestroy to release the helper. The listeners check for a null helper so they stop after
 * disposal.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.dalrovel.sdk.XlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IAPHandler {

    static final String TAG = "IAPHandler";

    public interface OnEventListener {/**Billing event id with its arguments.*/
        /**
         * The ids are the IAP_* constants. Purchase success passes the purchase text and its
         * payload, purchase failure the result message, consume success the payload, and consume
         * failure the result text.
         */
        void onEventCall(int _id, String... args);
    }

    OnEventListener m_OnEventListener = null;

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    void notifyOnEventListener(int _id, String... args) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(_id, args);
        }
    }

    //onEvent int
    public static final int IAP_PURCHASE_FAIL = 1;
    public static final int IAP_PURCHASE_SUCCESS = 2;
    public static final int IAP_CONSUME_FAIL = 3;
    public static final int IAP_CONSUME_SUCCESS = 4;


    Activity mMainAC;
    public IabHelper mHelper;
    /**
     * Becomes true only after billing setup succeeds.
     */
    public boolean bHasGoogleAccount = false;
    /**
     * Keyed by developer payload, so a later purchase with the same payload replaces the earlier
     * entry.
     */
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    /**
     * Filled by the inventory query after setup and emptied by InventoryConsume.
     */
    List<Purchase> mInventoryList;

    /**
     * Passed to launchPurchaseFlow; onActivityResult hands only this request code to the helper.
     */
    static final int RC_REQUEST = 668868;

    public IAPHandler(Activity ac) {
        mMainAC = ac;

        loadData();
        // the public key is split over four string resources
        String str = mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC.getPackageName(), "string", "RSA1"))
                + mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC.getPackageName(), "string", "RSA2"))
                + mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC.getPackageName(), "string", "RSA3"))
                + mMainAC.getString(XlUtil.GetResourseIdByName(mMainAC.getPackageName(), "string", "RSA4"));
        String base64EncodedPublicKey = str;
        // IabHelper uses this base64 public key to check the signatures on purchase data.
        mHelper = new IabHelper(mMainAC, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showErrDialog("Problem setting up in-app billing: " + result);
                    Log.i(TAG, "Please sign in google account.");
                    bHasGoogleAccount = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                bHasGoogleAccount = true;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.i(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IllegalStateException ex) {
                    // another async operation is still in progress
                    Log.d(TAG, "Please retry in a few seconds.");
                    Log.e(TAG, ex.getLocalizedMessage());
                    // flagEndAsync clears the helper's busy mark so later async calls can start;
                    // the inventory is not queried again here.
                    mHelper.flagEndAsync();
                }
            }
        });
    }

    public void onDestroy()
    {
        if (mHelper != null)
        {
            // Setting the field to null lets pending listeners see the disposal and return early.
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Returns true only when the helper handled the result; other request codes, or a disposed
     * helper, give false so the host can handle them itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_REQUEST) {

            Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

            if (mHelper == null) return false;

            if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i(TAG, "onActivityResult handled by IABUtil.");
                return true;
            }

        }
        return false;
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                notifyOnEventListener(IAP_CONSUME_SUCCESS, purchase.getDeveloperPayload());
            }
            else {
                showErrDialog("Error while consuming: " + result);
                notifyOnEventListener(IAP_CONSUME_FAIL, result.toString());
            }
            // updateUi and setWaitScreen have empty bodies in this class.
            updateUi();
            setWaitScreen(false);
            Log.i(TAG, "End consumption flow.");
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                showErrDialog("Failed to query inventory: " + result);
                return;
            }

            // getAllPurchases returns the owned purchases that have not been consumed.
            mInventoryList = inventory.getAllPurchases();

            Log.i(TAG, "Query inventory was successful." + " Count=" + mInventoryList.size());
        }
    };

    public void InventoryConsume()
    {
        // Does not consume anything itself; it replays owned purchases as purchase-success events
        // so the caller can grant them and then call ConsumeItem.
        if ( mInventoryList == null || mInventoryList.size() == 0 ) {


            Log.i(TAG, "Can't find purchased items");
            return;
        }

        for( Purchase purchase : mInventoryList)
        {
            try {
                // Rebuilt from the original JSON and signature; if that JSON fails to parse, the
                // purchase is skipped and no event is sent.
                Purchase p = new com.android.vending.util.Purchase(purchase.getItemType(), purchase.getOriginalJson(), purchase.getSignature());
                Log.i(TAG, "InventoryConsume call OnGetPurchase() payload[" + p.getDeveloperPayload() + "]");
                mPurchaseMap.put(p.getDeveloperPayload(),p);
                // Id 2 is IAP_PURCHASE_SUCCESS, sent with the same arguments as the purchase flow
                // sends.
                notifyOnEventListener(2, purchase.toString(), purchase.getDeveloperPayload());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Cleared so that a second call reports nothing until the inventory is queried again.
        mInventoryList.clear();
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null){
                showErrDialog("mHelper == null");
                setWaitScreen(false);
                notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
                return;
            }

            if (result.isFailure()){
                showErrDialog("Error purchasing: " + result);
                setWaitScreen(false);
                notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
                return;
            }

            // Stored so that ConsumeItem can find it by the same payload.
            mPurchaseMap.put( purchase.getDeveloperPayload(), purchase );
            notifyOnEventListener( IAP_PURCHASE_SUCCESS, purchase.toString(), purchase.getDeveloperPayload() );
            Log.i( TAG, "Purchase successful.");
        }
    };

    /**
     * item udid
     * Exchange item
     */
    public void PurchaseItem(String udid, String payload) {

        Log.i(TAG, "Purchase button clicked, launching purchase flow.");
        setWaitScreen(true);

        Log.i(TAG, "Launching purchase flow for " + udid);
        try {
            // The outcome reaches mPurchaseFinishedListener only after the host forwards
            // onActivityResult with RC_REQUEST.
            mHelper.launchPurchaseFlow(mMainAC, udid, RC_REQUEST,mPurchaseFinishedListener, payload);

        } catch (IllegalStateException ex) {
            // another async operation is still in progress
            Log.d(TAG, "Please retry in a few seconds.");
            Log.e(TAG, ex.getLocalizedMessage());
            // In this branch no event is sent to the listener; the caller gets only the log lines.
            mHelper.flagEndAsync();
        }
    }


    public void ConsumeItem(String udid, String payload) {
        // The purchase is found by payload alone; a payload with no stored purchase is logged and
        // nothing is consumed.
        Purchase purchase = mPurchaseMap.get(payload);
        Log.i( TAG, "Exchange ConsumeItem payload[" + payload + "]" );

        if (purchase == null) {
            Log.i( TAG, "Exchange ConsumeItem payload[" + payload + "] is not found!" );
        } else {
            mHelper.launchConsumeFlow(purchase,mConsumeFinishedListener);
            // The entry is removed as soon as consumption starts, so a second call with the same
            // payload finds nothing even if this consumption later fails.
            mPurchaseMap.remove(payload);
        }
    }

    public void updateUi() {}

    void setWaitScreen(boolean set) {}

    void showErrDialog(String message) {
        // Errors are only logged; no dialog is shown.
        Log.e(TAG, message);
    }

    void alert(String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(mMainAC);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);

        Log.i(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    void saveData() {}

    void loadData() {}
}
