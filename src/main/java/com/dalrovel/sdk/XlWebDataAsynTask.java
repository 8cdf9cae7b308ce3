/*
 * Fetches the body of one URL with an HTTP GET on a background thread and passes the text to a
 * listener on the UI thread. The caller builds it with an activity, may set the listener, and
 * calls execute with the URL. onPreExecute can show a non-cancelable loading dialog,
 * doInBackground downloads through RunHttpMethod and downloadUrl, and onPostExecute dismisses the
 * dialog and calls onCompleted. Any I/O failure yields an empty string, so the listener cannot
 * tell a failure from an empty body.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class XlWebDataAsynTask extends AsyncTask<String, Integer, String> {
    static final String TAG = "WebDataAsynTask";

    /**
     * Gets the downloaded text on the UI thread; the text is empty on failure.
     */
    public interface OnLoginTaskListener {
        void onCompleted(String _result);
    }

    Activity mAC;

    /**
     * Request kinds RunHttpMethod can run, and GET is the only one.
     */
    enum eMethodType {
        Java_Get,
    }

    public eMethodType mHttpMethodType;
    /**
     * Milliseconds allowed both for connecting and for each read.
     */
    final int nTimeOut = 5000;
    /**
     * When false, no loading dialog is shown or dismissed.
     */
    boolean m_ShowLoading = true;

    OnLoginTaskListener m_OnLoginTaskListener;

    public void setOnLoginTaskListener(OnLoginTaskListener _onLoginTaskListener){
        m_OnLoginTaskListener = _onLoginTaskListener;
    }

    /**
     * With no listener set, the result is dropped.
     */
    void notifyOnLoginProcessListener(String _Result){
        if(m_OnLoginTaskListener != null){
            m_OnLoginTaskListener.onCompleted(_Result);
        }
    }


    public XlWebDataAsynTask(Activity _ac){
        mAC = _ac;
        mHttpMethodType = eMethodType.Java_Get;
        m_ShowLoading = true;
    }
    public XlWebDataAsynTask(Activity _ac, boolean _bShowLoading){
        mAC = _ac;
        mHttpMethodType = eMethodType.Java_Get;
        m_ShowLoading = _bShowLoading;
    }

    /**
     * Only the first URL passed to execute is fetched. IOException, including timeouts and HTTP
     * error statuses raised by getInputStream, becomes an empty result.
     */
    @Override
    protected String doInBackground(String... _urls) {
        String kResult = "";
        try {
            kResult = RunHttpMethod(_urls[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return kResult;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(m_ShowLoading)
        {
            // onPreExecute already runs on the UI thread, so this block runs at once. The dialog
            // is skipped when the activity is finishing, since a window cannot be shown for it.
            mAC.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    String msg = "Connecting ....";
                    // Uses the app's x_connecting_msg string when one exists, found through the
                    // reflection lookup.
                    int id = XlUtil.GetResourseIdByName(mAC.getPackageName(), "string", "x_connecting_msg");
                    if (id != 0) {
                        msg = mAC.getResources().getString(id);
                    }
                    if (!mAC.isFinishing()) {
                        mLoadingDialog = new ProgressDialog(new ContextThemeWrapper(mAC, XlUtil.GetResourseIdByName(mAC.getPackageName(), "style", "HoloLightDialogTheme")));
                        mLoadingDialog.setCancelable(false);//Can't click outside: false
                        mLoadingDialog.setMessage(msg);
                        mLoadingDialog.show();
                    }
                }});
        }
    }

    @Override
    protected void onProgressUpdate(Integer... _progress) {
    }

    /**
     * Set by onPreExecute and cleared after dismissal; it stays null when no dialog was shown.
     */
    private ProgressDialog mLoadingDialog = null;

    @Override
    protected void onPostExecute(final String _result) {
        super.onPostExecute(_result);
        if(m_ShowLoading){
            if(mLoadingDialog!=null){
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity was destroyed. The error is logged so
                // that the listener still receives the result.
                try {
                    mLoadingDialog.dismiss();
                }catch (IllegalArgumentException e){
                    Log.e(TAG,e.toString());
                }
                mLoadingDialog = null;
            }
        }
        notifyOnLoginProcessListener(_result);
    }

    private String RunHttpMethod(String _url) throws IOException {
        String kResult = "";

        switch (mHttpMethodType){
            case Java_Get:
                kResult = downloadUrl(_url);
                break;
            default:
                break;
        }

        return kResult;
    }

    private String downloadUrl(String _url) throws IOException {
        String kResult = "";
        // A null or empty URL returns empty without any request.
        if(_url == null || _url.isEmpty()){
            return kResult;
        }
        URL url = new URL(_url);
        // An https URL gets an HttpsURLConnection with its usual checks; a plain http one is
        // fetched as well rather than failing the cast.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(nTimeOut /* milliseconds */);
        conn.setConnectTimeout(nTimeOut/* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        try {
            // Starts the query
            conn.connect();
            InputStream is = conn.getInputStream();

            // Convert the InputStream into a string
            kResult = convertStreamToString(is);
        } finally {
            // Also when connect or read throws, so the connection is released.
            conn.disconnect();
        }
        return kResult;
    }

    /**
     * Reads the whole stream as UTF-8 in chunks of 1024 chars and closes the stream even if
     * reading throws; a null stream gives an empty string.
     */
    public String convertStreamToString(InputStream _is) throws IOException {
        //
        // To convert the InputStream to String we use the
        // Reader.read(char[] buffer) method. We iterate until the
        // Reader return -1 which means there's no more data to
        // read. We use the StringWriter class to produce the string.
        String kResult = "";
        if (_is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(_is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                _is.close();
            }
            kResult = writer.toString();
        } else {
            kResult = "";
        }
        return kResult;
    }
}
