/*
 * Shows a web page full-screen in a WebView, framed by one of two alternative menu bars: a title
 * bar that shows the page title, or an image bar that has a "skip" check box. onCreateView
 * inflates the layout by resource name, builds both bars, and sets them up from the fragment
 * arguments before it loads the URL. Page callbacks then keep each bar's return button in step
 * with the WebView's back history. The inner bar classes and clients all share m_Webview, which
 * webviewFinish destroys and sets to null, so every later use checks it for null first.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("ValidFragment")
public class XlFirstViewFragment extends Fragment{

	final String TAG = "XlFirstViewFragment";
    /**
     * Activity used for the package name in resource lookups and for the layout inflater;
     * onCreateView needs it set, so onCreate must run first.
     */
    Activity m_MainAc;
	/**
	 * The system recreates the fragment with this constructor; m_MainAc is then taken from the
	 * activity that the fragment is attached to, in onCreate.
	 */
	public XlFirstViewFragment()
	{
		
	}
	/**
	 * The passed activity only lasts until onCreate, which replaces it with getActivity().
	 */
	public XlFirstViewFragment(Activity _ac)
	{
		m_MainAc = _ac;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_MainAc = getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
    	// Layout and view IDs are looked up by name at run time, so the resource names here must
    	// match the layout that ships with the app.
    	int layout_id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "layout","x_firstview");
		View view = m_MainAc.getLayoutInflater().inflate(layout_id, container, false);
		
		// Both bars exist in the same layout and are always built; the nav_style argument decides
		// which one is visible.
		m_ImageViewBar = new SImageView(view);
		m_HttpViewBar = new SHttpView(view);
		
    	int id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_webview");
		m_Webview = (WebView) view.findViewById(id);
		// The WebView is configured before any URL is loaded, so the clients below already catch
		// the first page's callbacks.
		InitWebView(m_Webview);
		
		// Missing int keys read as 0, so arguments with only a url give the title bar at the top,
		// no close button and no skip box; a missing bundle leaves every bar at its layout
		// defaults and loads nothing.
		Bundle bundle = this.getArguments();
		if(bundle != null)
		{
			String url = bundle.getString("url");
			String group = bundle.getString("group");
			int close = bundle.getInt("close");
			int skip = bundle.getInt("skip");
			int nav_pos = bundle.getInt("nav_pos");
			int nav_style = bundle.getInt("nav_style");
			int reopen = bundle.getInt("reopen");
			
			m_ImageViewBar.setReOpen(group, reopen);
			m_HttpViewBar.setReOpen(group, reopen);
			
			// A fresh WebView has no history, so both return buttons start hidden; onPageFinished
			// shows them once going back is possible.
			m_ImageViewBar.hide_returnbtn();
			m_HttpViewBar.hide_returnbtn();
			
			// Values other than 0 and 1 leave both bars at whatever visibility the layout gives
			// them.
			if(nav_style == 0)	//GlobeConst.enFirstView_HttpNav
			{
				m_HttpViewBar.show();
				m_ImageViewBar.hide();
			}else if(nav_style == 1)	//GlobeConst.enFirstView_ImageNav
			{
				m_HttpViewBar.hide();
				m_ImageViewBar.show();
			}
		
			if(nav_pos == 0)	//GlobeConst.enFirstView_NavTop
			{
				m_HttpViewBar.setMenuBarTOP();
				m_ImageViewBar.setMenuBarTOP();
			}else if(nav_pos == 1)	//GlobeConst.enFirstView_NavBottom
			{
				m_HttpViewBar.setMenuBarBottom();
				m_ImageViewBar.setMenuBarBottom();
			}

			if(close == 0) // GlobeConst.enFirstView_NotCloseBtn
			{		
				m_HttpViewBar.hide_closebtn();
				m_ImageViewBar.hide_closebtn();
			}else if(close == 1) //GlobeConst.enFirstView_CloseBtn
			{
				m_HttpViewBar.show_closebtn();
				m_ImageViewBar.show_closebtn();
			}
			
			if(skip == 0) //GlobeConst.enFirstView_SkipOff
			{
				m_ImageViewBar.hide_skip();
			}else if(skip == 1) //GlobeConst.enFirstView_SkipOn
			{
				m_ImageViewBar.show_skip();
			}
	    	
	    	// Loading comes last so the callbacks that update the bars find them fully configured.
	    	webviewLoadUrl(url);
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webviewFinish();
	}
	public void webviewLoadUrl(String _url)
	{
		Log.i(TAG, _url);
		if(m_Webview != null)
		{
			m_Webview.loadUrl(_url); 
		}
	}
	@SuppressLint("SetJavaScriptEnabled") 
    void InitWebView(WebView web)
    {
  		WebSettings webseting = web.getSettings();  
  	  	webseting.setUseWideViewPort(true);
  	  	webseting.setLoadWithOverviewMode(true);
  	  	webseting.setJavaScriptEnabled(true); 
  	  	webseting.setLoadsImagesAutomatically(true);
  	  	webseting.setDatabaseEnabled(true);
  	  	
  	    webseting.setSupportZoom(true);
  	    webseting.setBuiltInZoomControls(true);
  	    webseting.setDisplayZoomControls(false);
  	    Log.i(TAG, "get DefaultTextEncodingName :"+webseting.getDefaultTextEncodingName() );
  	    webseting.setDefaultTextEncodingName("UTF-8");
  	    Log.i(TAG, "set DefaultTextEncodingName :"+webseting.getDefaultTextEncodingName() );
  	  
  	    web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);  
  	    web.requestFocusFromTouch();
  	    
  	    web.setOnClickListener(new View.OnClickListener()
  	    {
  	    	public void onClick(View v)
  	    	{
  	    		
  	    	}
  	    });
  	  // Returning true consumes the long press, so the WebView's own long-press handling does not
  	  // start.
  	  web.setOnLongClickListener(new View.OnLongClickListener()
  	  {
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
  	  });

  	    web.setWebViewClient(new MyWebViewClient()); 
  	    web.setWebChromeClient(new MyWebChromeClient());
    }
	
	
	/**
	 * Keeps navigation inside this WebView and updates the bars from page events.
	 */
	public class MyWebViewClient extends WebViewClient{  
	    String errorHtml = "<html><body><h1>Page not find!</h1></body></html>";
		public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        Log.i(TAG, "shouldOverrideUrlLoading url: " +url );  
	        // Loading the link here and returning true keeps every followed link in this WebView.
	        view.loadUrl(url);  
	        return true;  
	    }
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {  
		    Log.i(TAG, "onPageStarted url:" + url);
	    }  	
	    public void onPageFinished(WebView view, String url)  
	    {  
	        Log.i(TAG, "onPageFinished url:"+ url); 
	    	// After each page load the return buttons are visible only when there is a page to go
	    	// back to.
	    	if(m_Webview != null)
	    	{
	    		if(m_Webview.canGoBack())
		    	{
		    		m_ImageViewBar.show_returnbtn();
		    		m_HttpViewBar.show_returnbtn();
		    	}else
		    	{
		    		m_ImageViewBar.hide_returnbtn();
		    		m_HttpViewBar.hide_returnbtn();
		    	}
	    	}
	    }  
	    @Override
	    public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)  
	    {          
	    	// A failed load steps back to the previous page; with no history, goBack leaves the
	    	// view where it is.
	    	Log.i(TAG, "-MyWebViewClient->onReceivedError()--\n errorCode="+ errorCode + " \ndescription="+ description + " \nfailingUrl=" + failingUrl ); 
			if(m_Webview != null)
			{
				m_Webview.goBack();
			}
	    }
	}  	
	
  	/**
  	 * Sends the page title to the title bar and answers JavaScript dialogs without showing them.
  	 */
  	public class MyWebChromeClient extends WebChromeClient  
  	{  
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
		
        public void onReceivedTitle(WebView view, String title) {  
        	Log.i(TAG, "onReceivedTitle:"+ title); 
        	// Only the title bar has a text view, so the image bar does not show titles.
        	m_HttpViewBar.setTextView(title);
        }  
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)    
        {  
        	Log.i(TAG, "onJsAlert:"+ message); 
            // Confirming at once returns control to the script as if OK were pressed, and no
            // dialog appears.
            result.confirm();  
            return true; 
        }  
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)    
        {  
        	Log.i(TAG, "onJsConfirm:"+ message); 
            // Every confirm() call in the page therefore gets true.
            result.confirm();  
            return true; 
        } 
  	}  
  	
  	/**
  	 * Runs from onDestroyView; after it, m_Webview is null and every button or callback that
  	 * checks it does nothing.
  	 */
  	void webviewFinish()
  	{
  		Log.i(TAG, "WebviewFinish");
  		if(m_Webview != null)
  		{
  			// The cast needs the WebView's parent to be a FrameLayout; detaching it before destroy
  			// takes it out of the view tree.
  			FrameLayout fl = (FrameLayout)m_Webview.getParent();
  			if(fl!=null) {
  				fl.removeView(m_Webview);
  			}
            m_Webview.removeAllViews();
            m_Webview.setWebChromeClient(null);
            m_Webview.setWebViewClient(null);
            m_Webview.getSettings().setJavaScriptEnabled(false);
            m_Webview.clearCache(true);
            m_Webview.destroy();
            m_Webview = null;   		
  		}
  	}
  	
  	/**
  	 * CookieManager is shared across the app, so this clears cookies for every WebView in the
  	 * process; removal is asynchronous and the result is ignored.
  	 */
  	void cleanCookies()
  	{
    	CookieManager cm = CookieManager.getInstance();
    	cm.removeAllCookies( new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean value) {
			}
        });  		
  	}
  	
  	boolean checkReachBottom()
  	{
  		if(m_Webview != null)
  		{
  			// The content height in CSS pixels, scaled to screen pixels as the WebView scrolls it,
  			// must match the visible bottom edge to the pixel; a scroll that ends short of the
  			// edge reports false.
  			if((int)(m_Webview.getContentHeight() * m_Webview.getScale()) == (m_Webview.getHeight() + m_Webview.getScrollY()))
  			{
  				return true;
  			}
  		}
  		return false;
  	}
  	boolean checkReachTop()
  	{
  		if(m_Webview != null)
		{
  			// A scroll offset of 0 means the top of the content is showing.
  			if(m_Webview.getScrollY() == 0)
  			{
  				return true;
  			}
		}
  		return false;
  	}
  	
  	/**
  	 * Image-style bar that has close and return buttons and a skip check box; its group and reopen
  	 * values feed XlFirstViewAPI.RemoveFirstView.
  	 */
  	public class SImageView
  	{
		String m_kGroup;
		/**
		 * Set by setReOpen from the "reopen" argument; without arguments it stays 0 and m_kGroup
		 * stays null.
		 */
		int m_nReOpen;
		private RelativeLayout m_MenuBar;
		private Button m_CloseBtn;
		private Button m_ReturnBtn;
		private CheckedTextView m_CheckTextView;
  		/**
  		 * Each view is found by resource name in the inflated layout, and its click handler is
  		 * attached right away.
  		 */
  		public SImageView(View view)
  		{
        	int id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_relative_layout");
        	m_MenuBar = (RelativeLayout) view.findViewById(id);
        	id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_closebtn");
    		m_CloseBtn = (Button) view.findViewById(id);
    		InitCloseBtn(m_CloseBtn);		
        	id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_returnbtn");
    		m_ReturnBtn = (Button) view.findViewById(id);
    		InitReturnBtn(m_ReturnBtn);
    	
        	id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_checkedtextview");
        	m_CheckTextView = (CheckedTextView) view.findViewById(id);
        	InitCheckTextView(m_CheckTextView);
  		}
  		
  		void setReOpen(String _kGroup,int _nValue)
  		{
  			m_kGroup = _kGroup;
  			m_nReOpen = _nValue;
  		}
  		
  		void show()
  		{
  			m_MenuBar.setVisibility(View.VISIBLE);
  		}
  		void hide()
  		{
  			// INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the page.
  			m_MenuBar.setVisibility(View.INVISIBLE);
  		}
  		boolean isShow()
  		{
  			return m_MenuBar.isShown();
  		}
  		
  		void setMenuBarTOP()
  		{
  			// Gravity here positions the bar's children inside the RelativeLayout, not the layout
  			// itself.
  			m_MenuBar.setGravity(Gravity.TOP);
  		}
  		void setMenuBarBottom()
  		{
  			m_MenuBar.setGravity(Gravity.BOTTOM);
  		}
  		
  		boolean isChecked()
  		{
  			return m_CheckTextView.isChecked();
  		}
  		
  		void show_skip()
  		{
  			m_CheckTextView.setVisibility(View.VISIBLE);
  		}
  		void hide_skip()
  		{
  			m_CheckTextView.setVisibility(View.INVISIBLE);
  		}
  		void show_closebtn()
  		{
  			m_CloseBtn.setVisibility(View.VISIBLE);
  		}
  		void hide_closebtn()
  		{
  			m_CloseBtn.setVisibility(View.INVISIBLE);
  		}
  		void show_returnbtn()
  		{
  			m_ReturnBtn.setVisibility(View.VISIBLE);
  		}
  		void hide_returnbtn()
  		{
  			m_ReturnBtn.setVisibility(View.INVISIBLE);
  		}
  		
  	    /**
  	     * Ticking the box records the skip choice and closes the first view at once; unticking it
  	     * does nothing further.
  	     */
  	    private void InitCheckTextView(final CheckedTextView _ctv)
  	    {
  	    	_ctv.setOnClickListener(new View.OnClickListener(){
  	    		@Override
  	    		public void onClick(View v) 
  	    		{
  	    			// The toggle runs first so isChecked reads the new state.
  	    			_ctv.toggle();
  					if(isChecked())
  	    			{
  						XlFirstViewAPI.OnSaveSkipPage();
  	    				XlFirstViewAPI.RemoveFirstView(m_kGroup,m_nReOpen);
  	    			}
  	    		}
  	    	});
  	    }
  	    
  	    private void InitReturnBtn(Button _btn)
  	    {
  	    	_btn.setOnClickListener(new View.OnClickListener(){
  	    		@Override
  	    		public void onClick(View v) 
  	    		{
  	    			if(m_Webview != null)
  	    			{
  	    				m_Webview.goBack();
  	    			}
  	    		}
  	    	});
  	    }
  	    
  	    /**
  	     * Closing always removes the first view, and it saves the skip choice only when the box is
  	     * ticked.
  	     */
  	    private void InitCloseBtn(Button _btn)
  	    {
  	    	_btn.setOnClickListener(new View.OnClickListener(){
  	    		@Override
  	    		public void onClick(View v) 
  	    		{
  	    			if(isChecked())
  	    			{
  	    				XlFirstViewAPI.OnSaveSkipPage();
  	    			}
  	    			XlFirstViewAPI.RemoveFirstView(m_kGroup,m_nReOpen);
  	    		}
  	    	});
  	    }  		
  	}
  	
  	/**
  	 * Title-style bar that shows the page title, with close and return buttons; it has no skip
  	 * box.
  	 */
  	public class SHttpView
  	{

		String m_kGroup;
		int m_nReOpen;
		private RelativeLayout m_MenuBar;
		private Button m_CloseBtn;
		private Button m_ReturnBtn;
		private TextView m_TextView;
  		public SHttpView(View view)
  		{
        	// Its IDs end in "2" so that it is a separate set of views from the image bar in the
        	// same layout.
        	int id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_relative_layout2");
        	m_MenuBar = (RelativeLayout) view.findViewById(id);
        	
        	id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_closebtn2");
    		m_CloseBtn = (Button) view.findViewById(id);
    		InitCloseBtn(m_CloseBtn);		
        	
        	id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_returnbtn2");
    		m_ReturnBtn = (Button) view.findViewById(id);
    		InitReturnBtn(m_ReturnBtn);
    	
        	id = XlUtil.GetResourseIdByName(m_MainAc.getPackageName(), "id","xl_fv_textview2");
        	m_TextView = (TextView) view.findViewById(id);
  		}
  		
  		void setReOpen(String _kGroup,int _nValue)
  		{
  			m_kGroup = _kGroup;
  			m_nReOpen = _nValue;
  		}
  		
  		void show()
  		{
  			m_MenuBar.setVisibility(View.VISIBLE);
  		}
  		void hide()
  		{
  			m_MenuBar.setVisibility(View.INVISIBLE);
  		}
  		boolean isShow()
  		{
  			return m_MenuBar.isShown();
  		}
  		
  		void setMenuBarTOP()
  		{
  			m_MenuBar.setGravity(Gravity.TOP);
  		}
  		void setMenuBarBottom()
  		{
  			m_MenuBar.setGravity(Gravity.BOTTOM);
  		}
  		
  		/**
  		 * Gets the page title from onReceivedTitle, whatever the parameter name says.
  		 */
  		void setTextView(String _url)
  		{
  			m_TextView.setText(_url);
  		}
  		
  		void show_closebtn()
  		{
  			m_CloseBtn.setVisibility(View.VISIBLE);
  		}
  		void hide_closebtn()
  		{
  			m_CloseBtn.setVisibility(View.INVISIBLE);
  		}
  		void show_returnbtn()
  		{
  			m_ReturnBtn.setVisibility(View.VISIBLE);
  		}
  		void hide_returnbtn()
  		{
  			m_ReturnBtn.setVisibility(View.INVISIBLE);
  		}
  		
  	    /**
  	     * Going back here also fires onPageFinished, which updates both bars' return buttons
  	     * again.
  	     */
  	    private void InitReturnBtn(Button _btn)
  	    {
  	    	_btn.setOnClickListener(new View.OnClickListener(){
  	    		@Override
  	    		public void onClick(View v) 
  	    		{
  	    			if(m_Webview != null)
  	    			{
  	    				m_Webview.goBack();
  	    			}
  	    		}
  	    	});
  	    }
  	    
  	    /**
  	     * With no skip box on this bar, closing only removes the first view and never saves a skip
  	     * choice.
  	     */
  	    private void InitCloseBtn(Button _btn)
  	    {
  	    	_btn.setOnClickListener(new View.OnClickListener(){
  	    		@Override
  	    		public void onClick(View v) 
  	    		{
  	    			XlFirstViewAPI.RemoveFirstView(m_kGroup,m_nReOpen);
  	    		}
  	    	});
  	    }  		
  	}
  	
    /**
     * Null before onCreateView and after webviewFinish.
     */
    WebView m_Webview;
    SImageView m_ImageViewBar;
    SHttpView m_HttpViewBar;
}
