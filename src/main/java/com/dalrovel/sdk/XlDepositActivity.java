package com.dalrovel.sdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The deposit page: the xpay redirect for the character and world set on XlAccountAPI. The page
 * reports its analytics events through the "xlpay" JavaScript object; each reaches the SDK's
 * event listener as EVENTCALL_XPAY_GAEVENT with the event's strings.
 */
public class XlDepositActivity extends XlWebViewActivity {

    public class PayPage {
        @JavascriptInterface
        public void gaEvent(String category, String action, String label) {
            if (XlAccountAPI.m_Inst != null) {
                // The page's calls arrive on a WebView background thread, not the UI thread.
                XlAccountAPI.m_Inst.notifyOnEventListener(XlAccountAPI.EVENTCALL_XPAY_GAEVENT, category, action, label);
            }
        }
    }

    @Override
    protected String getPageUrl() {
        return XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_XPAY);
    }

    @Override
    void InitWebView(WebView web) {
        super.InitWebView(web);
        // The page calls the object by the name "xlpay", so the name must match the page's script.
        web.addJavascriptInterface(new PayPage(), "xlpay");
    }
}
