/*
 * Sends game milestones to one AppEventsLogger made by Init. Most go through log with at most one
 * string parameter. Checkout, purchase and gem spending carry a value and several parameters.
 * Calling Init again replaces the logger, and later events go to the new one.
 */
package com.dalrovel.sdk.ibridge;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Static bridge to Facebook app events, the counterpart of AppsFlyer and Firebase. Every call
 * does nothing until Init has run.
 */
public class JFBAppEvent {
    /**
     * Stays null until Init, and each sender checks it first.
     */
    private static AppEventsLogger m_kLogger = null;

    public static void Init(Context _ctx) {
        m_kLogger = AppEventsLogger.newLogger(_ctx);
    }

    /**
     * A null key sends the event with no parameter bundle. A non-null key is added even when its
     * value is null.
     */
    static void log(String _kName, String _kKey, String _kValue) {
        if (m_kLogger == null) return;
        Bundle kData = null;
        if (_kKey != null) {
            kData = new Bundle();
            kData.putString(_kKey, _kValue);
        }
        m_kLogger.logEvent(_kName, kData);
    }

    public static void FBEventAccountMakeTry(String _kRegType) {
        log("account_make_try", "fb_registration_method", _kRegType);
    }

    public static void FBEventAccountMakeOk(String _kRegType) {
        log("fb_mobile_complete_registration", "fb_registration_method", _kRegType);
    }

    public static void FBEventCharacterMakeTry() {
        log("character_make_try", null, null);
    }

    public static void FBEventCharacterMakeOk(String _kRaceID) {
        log("character_make_ok", "RaceID", _kRaceID);
    }

    public static void FBEventAchievedLevel(String _kLV) {
        log("fb_mobile_level_achieved", "fb_level", _kLV);
    }

    public static void FBEventBeginTutorial(String _kTutoID) {
        log("tutorial_begin", "fb_content_id", _kTutoID);
    }

    public static void FBEventCompletedTutorial(String _kTutoID) {
        log("fb_mobile_tutorial_completion", "fb_content_id", _kTutoID);
    }

    /**
     * The price is sent as the event's value, with the item count fixed at 1 and the content type
     * fixed as "IAP".
     */
    public static void FBEventInitiatedCheckOut(float _fPrice, String _kIAPID, String _kCurrency) {
        if (m_kLogger == null) return;
        Bundle kData = new Bundle();
        kData.putString("fb_content_type", "IAP");
        kData.putString("fb_content_id", _kIAPID);
        kData.putString("fb_currency", _kCurrency);
        kData.putInt("fb_num_items", 1);
        m_kLogger.logEvent("fb_mobile_initiated_checkout", _fPrice, kData);
    }

    public static void FBEventPaymentInfo() {
        log("fb_mobile_add_payment_info", "fb_success", "1");
    }

    public static void FBEventPurchased(float _fPrice, String _kIAPID, String _kCurrency) {
        if (m_kLogger == null) return;
        Bundle kData = new Bundle();
        kData.putString("fb_content_type", "IAP");
        kData.putString("fb_content_id", _kIAPID);
        // _kCurrency must be an ISO 4217 code such as "USD". Currency.getInstance throws for
        // anything else, and the exception reaches the caller.
        m_kLogger.logPurchase(BigDecimal.valueOf(_fPrice), Currency.getInstance(_kCurrency), kData);
    }

    public static void FBEventSpentCredits(int _nGem, String _kGemEventID, String _kItemID) {
        if (m_kLogger == null) return;
        Bundle kData = new Bundle();
        // The gem event id goes in as the content type and the gem count as the event's value; for
        // example, spending 50 gems on one item logs 50.
        kData.putString("fb_content_type", _kGemEventID);
        kData.putString("fb_content_id", _kItemID);
        m_kLogger.logEvent("fb_mobile_spent_credits", _nGem, kData);
    }
}
