/*
 * Shows a draggable floating ball over an Android activity and a button panel that opens web
 * pages. The ball is an ImageButton inside a LinearLayout, and the panel is inflated from a
 * layout; both are added to XlAccountAPI.m_ParentView and start invisible. Tapping the ball hides
 * it and shows the panel. The panel's back button reverses that, and its hide button asks for
 * confirmation, then hides both and reports FLOATBALL_EVENT_CLOSE to the listener. View changes
 * run through runOnUiThread. goneFloatBall detaches both views and nulls their fields, so later
 * show and hide calls do nothing. A touch counts as a tap when it had fewer than
 * BUTTON_CLICK_OUTSIDE_RANGE move events.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class XlFloatingBall {
	final String TAG = "XlFloatingBall";
	
	/**
	 * Read from the "xlpay" string resource. The value 1 shows the pay button and hides the lobi
	 * button, and any other value does the reverse. It stays 0 if the resource is missing or is
	 * not an integer.
	 */
	int m_nIsXlPay =0;
	/**
	 * Read from the "xlfloatball_twitter" string resource. The value 1 shows the twitter button
	 * and hides the fb button, and any other value does the reverse.
	 */
	int m_nIsTwitter =0;
	
	final float BUTTON_CLICK_DOWN_ALPHA = 0.6f;			//按钮按下透明度
	/**
	 * Compared with the number of ACTION_MOVE events since ACTION_DOWN, not with a distance. For
	 * example, 9 moves before release count as a tap, while 10 count as a drag and the button's
	 * action is skipped.
	 */
	final int BUTTON_CLICK_OUTSIDE_RANGE = 10;			//移动出按钮区域的范围
	
	/**
	 * Size in dp. initFloatingBall multiplies it by the display density, so a density of 3.0 gives
	 * 144 px.
	 */
	final int FLOAT_BALL_WIDTH = 48;					//悬浮球宽
	final int FLOAT_BALL_HEIGHT = 48;					//悬浮球高
	
	Activity m_MainAC;
	
	/**
	 * The ball button, its wrapping layout and the inflated panel. goneFloatBall sets all three to
	 * null; m_RootView is read once in the constructor and kept.
	 */
	ImageButton m_FloatBtn;
	LinearLayout m_FloatBallLinearLayout;
	View m_FloatballView;
	ViewGroup m_RootView;
	
	/**
	 * Passed to the listener after the user confirms closing in showHideDialog; no params are sent
	 * with it.
	 */
	public static final int FLOATBALL_EVENT_CLOSE = 1;
	
	OnEventListener m_OnEventListener = null;
	
	public interface OnEventListener {
		void onEventCall(int nEvent, String... params);
	}
	
	public void setOnEventListener(OnEventListener _onEventListener) {
		m_OnEventListener = _onEventListener;
	}
	
	/**
	 * Does nothing when no listener has been set.
	 */
	void notifyOnEventListener(int _nEvent, String... params) {
		if(m_OnEventListener != null) { 
			m_OnEventListener.onEventCall(_nEvent, params);
		}
	}
	
	static XlFloatingBall m_Inst;
	
	/**
	 * Creates the single instance on the first call. Later calls ignore _ac and return the
	 * instance bound to the first activity.
	 */
	public static XlFloatingBall getInstance(Activity _ac) {
		if(m_Inst == null) { m_Inst = new XlFloatingBall(_ac); }
		return m_Inst;
	}
	
	public XlFloatingBall(Activity _ac) {
	
		m_MainAC = _ac;
		// The parent view must already be set in XlAccountAPI, because both init Runnables add
		// their views to it.
		m_RootView = XlAccountAPI.m_ParentView;
		
		//xlpay 为1时显示储值按钮，隐藏lobi按钮
		int isPay = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(), "string", "xlpay");
		// A resource id of 0 means the resource does not exist, so the flag keeps its default of
		// 0.
		if(isPay!=0)
		{
			try{
				// For example, a resource value of "1" gives 1. A non-numeric value throws
				// NumberFormatException, which is logged, and the flag stays 0.
				m_nIsXlPay = Integer.parseInt(m_MainAC.getResources().getString(isPay));
			}catch(NumberFormatException e){
				Log.d(TAG, e.getMessage());
			}
			Log.d(TAG, "xpay "+m_nIsXlPay);
		}
		
		//xlfloatball_twitter 为1时显示twitter按钮，隐藏facebook按钮
		int isTwitter = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(), "string", "xlfloatball_twitter");
		// Same lookup as for xlpay: a missing resource or a non-integer value leaves the flag at
		// 0.
		if(isTwitter!=0)
		{
			try{
				m_nIsTwitter = Integer.parseInt(m_MainAC.getResources().getString(isTwitter));
			}catch(NumberFormatException e){
				Log.d(TAG, e.getMessage());
			}
			Log.d(TAG, "xlfloatball_twitter "+m_nIsTwitter);
		}
		
		// The ball's layout is built before the panel, so the panel is added to the root view
		// later and comes after it in child order. Both flags must already be read here, because
		// the panel code uses them to set button visibility.
		initFloatingBall();
		initCircleView();
	}

	/**
	 * Turns the target into a URL through XlAccountAPI.getMobileRedirUrl and opens
	 * XlFloatWebViewActivity with the extras "weburl" and "target". It does nothing if there is no
	 * activity.
	 */
	public  void startFloatWebView(String _target)
	{
		if(m_MainAC != null )
		{
			String url = XlAccountAPI.getMobileRedirUrl( _target);
			Intent intent = new Intent(m_MainAC.getApplicationContext(),XlFloatWebViewActivity.class);
			intent.putExtra("weburl", url);
			intent.putExtra("target", _target);
			m_MainAC.startActivity(intent);
		}
	}
	
	/**
	 * Inflates the x_floatingball layout into the root view, hidden. It then gives each panel
	 * button the same tap handler: ACTION_DOWN dims the button and resets the move count,
	 * ACTION_MOVE counts moves, and ACTION_UP restores the alpha and runs the action only if the
	 * count stayed under the threshold.
	 */
	public  void initCircleView()
	{
		if(m_MainAC != null )
		{
			Log.d( TAG,"initCircleView");
			m_MainAC.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int layout_id = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"layout", "x_floatingball" );
					LayoutInflater inflater = m_MainAC.getLayoutInflater();
					// Inflated with a null parent, so the layout params of the layout's root
					// element are not applied; addView then gives the panel default params.
					m_FloatballView = inflater.inflate(layout_id, null);
					m_RootView.addView(m_FloatballView);
					// The panel stays hidden until showCircleView, which a tap on the ball calls.
					m_FloatballView.setVisibility( View.INVISIBLE );
					
					int backID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_back" );
					Button backbtn = (Button) m_FloatballView.findViewById( backID );
					backbtn.setOnTouchListener(new View.OnTouchListener() {
						// Each listener keeps its own move counter, so dragging on one button does
						// not affect the others.
						int nIsMove = 0;
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
								case MotionEvent.ACTION_DOWN : {
									nIsMove = 0;
									v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
									break;
								}
								case MotionEvent.ACTION_UP : {
									v.setAlpha( 1f );
									if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
									{
										// Position 0 is ORIGINAL, which is outside the range
										// showFloatBall repositions for, so the ball reappears
										// where it last was.
										XlFloatingBall.this.showFloatBall( 0);
										XlFloatingBall.this.hideCircleView();
									}
									break;
								}
								case MotionEvent.ACTION_MOVE : {
									nIsMove++;
									break;
								}
								default :
									break;
							}
							// Returning false leaves the event unconsumed, so the Button's own
							// press handling still receives it.
							return false;
						}
					});
					
					int hideID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_hide" );
					Button hidebtn = (Button) m_FloatballView.findViewById( hideID );
					hidebtn.setOnTouchListener(new View.OnTouchListener() {
						int nIsMove = 0;
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
								case MotionEvent.ACTION_DOWN : {
									nIsMove = 0;
									v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
									break;
								}
								case MotionEvent.ACTION_UP : {
									v.setAlpha( 1f );
									if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
									{
										// Only opens the confirmation dialog; the panel stays
										// visible until the user presses ok.
										XlFloatingBall.this.showHideDialog();
									}
									break;
								}
								case MotionEvent.ACTION_MOVE : {
									nIsMove++;
									break;
								}
								default :
									break;
							}
							return false;
						}
					});
					

				int newsID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_news" );
				Button newsbtn = (Button) m_FloatballView.findViewById( newsID );
				newsbtn.setOnTouchListener(new View.OnTouchListener() {
					int nIsMove = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
							case MotionEvent.ACTION_DOWN : {
								nIsMove = 0;
								v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
								break;
							}
							case MotionEvent.ACTION_UP : {
								v.setAlpha( 1f );
								if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
								{
									// Opens the page but leaves the panel and ball states
									// unchanged.
									XlFloatingBall.this.startFloatWebView( XlAccountAPI.METHOD_REDIR_TARGET_NEWS );
								}
								break;
							}
							case MotionEvent.ACTION_MOVE : {
						    	nIsMove++;
						    	break;
							}
							default :
								break;
						}
						return false;
					}
				});
				
				int csID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_cs" );
				Button csbtn = (Button) m_FloatballView.findViewById( csID );
				csbtn.setOnTouchListener(new View.OnTouchListener() {
					int nIsMove = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
							case MotionEvent.ACTION_DOWN : {
						    	nIsMove = 0;
						    	v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
						    	break;
						    }
							case MotionEvent.ACTION_UP : {
								v.setAlpha( 1f );
								if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
								{
									XlFloatingBall.this.startFloatWebView( XlAccountAPI.METHOD_REDIR_TARGET_CS );
								}
								break;
							 }
							 case MotionEvent.ACTION_MOVE : {
								nIsMove++;
								break;
							 }
							 default :
								break;
						}
						return false;
					}
				});
				
				int lobiID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_lobi" );
				Button lobibtn = (Button) m_FloatballView.findViewById( lobiID );
                // The lobi button uses INVISIBLE rather than GONE, so it keeps its space in the
                // panel layout.
                if(m_nIsXlPay == 1)
                {
                     lobibtn.setVisibility(View.INVISIBLE);
                }
                else
                {
                     lobibtn.setVisibility(View.VISIBLE);
                }
				lobibtn.setOnTouchListener(new View.OnTouchListener() {
					int nIsMove = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
							case MotionEvent.ACTION_DOWN : {
								nIsMove = 0;
								v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
								break;
							}
							case MotionEvent.ACTION_UP : {
								v.setAlpha( 1f );
								if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
								{
									XlFloatingBall.this.startFloatWebView( XlAccountAPI.METHOD_REDIR_TARGET_LOBI );
								}
								break;
							}
							case MotionEvent.ACTION_MOVE : {
								nIsMove++;
								break;
							}
							default :
								break;
						}
						return false;
					}
				});
				
				
				int fbID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_fb" );
				Button fbbtn = (Button) m_FloatballView.findViewById( fbID );
                // fb is hidden exactly when twitter is shown below, so only one of the two buttons
                // is visible.
                if(m_nIsTwitter == 1)
                {
                    fbbtn.setVisibility(View.INVISIBLE);
                }
				else
				{
                    fbbtn.setVisibility(View.VISIBLE);
                }
				fbbtn.setOnTouchListener(new View.OnTouchListener() {
					int nIsMove = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
							case MotionEvent.ACTION_DOWN : {
								nIsMove = 0;
								v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
								break;
							}
							case MotionEvent.ACTION_UP : {
								v.setAlpha( 1f );
								if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
								{
									XlFloatingBall.this.startFloatWebView( XlAccountAPI.METHOD_REDIR_TARGET_FB );
								}
								break;
							}
							case MotionEvent.ACTION_MOVE : {
								nIsMove++;
								break;
							}
							default :
								break;
						}
						return false;
					}
				});
				
				int twitterID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_twitter" );
				Button twitterBtn = (Button) m_FloatballView.findViewById( twitterID );
                if(m_nIsTwitter == 1) {
                    twitterBtn.setVisibility(View.VISIBLE);
                }
				else
				{
                    twitterBtn.setVisibility(View.INVISIBLE);
                }
				twitterBtn.setOnTouchListener(new View.OnTouchListener() {
					int nIsMove = 0;
					@Override 
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
							case MotionEvent.ACTION_DOWN : {
								nIsMove = 0;
								v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
								break;
							}
							case MotionEvent.ACTION_UP : {
								v.setAlpha( 1f );
								if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
								{
									XlFloatingBall.this.startFloatWebView( XlAccountAPI.METHOD_REDIR_TARGET_TWITTER );
								}
								break;
							 }
							 case MotionEvent.ACTION_MOVE : {
								nIsMove++;
								break;
							 }
							 default :
								break;
						}
						return false;
					}
				});
				
				int prizeID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_prize" );
				// Unlike the lobi, fb, twitter and pay buttons, the prize button has no flag and
				// keeps its visibility from the layout.
				Button prizebtn = (Button) m_FloatballView.findViewById( prizeID );
				
				prizebtn.setOnTouchListener(new View.OnTouchListener() {
					int nIsMove = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
							case MotionEvent.ACTION_DOWN : {
								nIsMove = 0;
								v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
								break;
							}
							case MotionEvent.ACTION_UP : {
								v.setAlpha( 1f );
								if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
								{
									XlFloatingBall.this.startFloatWebView( XlAccountAPI.METHOD_REDIR_TARGET_PRIZE );
								}
								break;
							}
							case MotionEvent.ACTION_MOVE : {
							   nIsMove++;
							   break;
							}
							default :
								break;		
						}
						return false;
					}
				});

				int payID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"id", "x_floatball_pay" );
				Button paybtn = (Button) m_FloatballView.findViewById( payID );
                // The pay button's visibility is the opposite of the lobi button's, driven by the
                // same flag.
                if(m_nIsXlPay == 1)
                {
                    paybtn.setVisibility(View.VISIBLE);
                }
				else
				{
                    paybtn.setVisibility(View.INVISIBLE);
                }
				paybtn.setOnTouchListener(new View.OnTouchListener() {
					int nIsMove = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							//ACTION_DOWN=0,ACTION_UP=1,ACTION_MOVE=2;
							case MotionEvent.ACTION_DOWN : {
								nIsMove = 0;
								v.setAlpha( BUTTON_CLICK_DOWN_ALPHA );
								break;
							}
							case MotionEvent.ACTION_UP : {
								v.setAlpha( 1f );
								if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
								{
									XlFloatingBall.this.startFloatWebView( XlAccountAPI.METHOD_REDIR_TARGET_XPAY );
								}
								break;
							}
							case MotionEvent.ACTION_MOVE : {
								nIsMove++;
								break;
							}
							default :
								break;
						}
						return false;
					}
				});
				
				}
			});
		}
	}
	
	/**
	 * Wraps a new ImageButton in a LinearLayout with the alphabg background and adds it to the
	 * root view. It sizes the button from FLOAT_BALL_WIDTH and FLOAT_BALL_HEIGHT and the display
	 * density, and gives it a drag-or-tap touch handler.
	 */
	public  void initFloatingBall()
	{
		if(m_MainAC != null )
		{
			Log.d( TAG,"initFloatingBall");
			m_MainAC.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_FloatBallLinearLayout = new LinearLayout(XlFloatingBall.this.m_MainAC);
					m_RootView.addView(m_FloatBallLinearLayout);

					int alphabgID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"drawable", "alphabg" );
					m_FloatBallLinearLayout.setBackgroundResource(alphabgID);
					
					m_FloatBtn = new ImageButton(m_MainAC);
					m_FloatBallLinearLayout.addView(m_FloatBtn);		
					
					int imgID = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(),"drawable", "icon_ball_y" );
					m_FloatBtn.setBackgroundResource(imgID);
					
					// The cast holds only because the button was already added to the
					// LinearLayout, which assigned it LinearLayout.LayoutParams.
					LinearLayout.LayoutParams layoutparams =(LinearLayout.LayoutParams) m_FloatBtn.getLayoutParams();
					
					WindowManager wm = (WindowManager) m_MainAC.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics( metrics );
					Log.d(TAG, "density:" + metrics.density);
					// The cast to int truncates. For example, a density of 1.5 gives 1.5 × 48 = 72
					// px.
					layoutparams.height = (int)(metrics.density * FLOAT_BALL_HEIGHT);
					layoutparams.width = (int)(metrics.density * FLOAT_BALL_WIDTH);
					m_FloatBtn.setLayoutParams( layoutparams );

					m_FloatBtn.setScaleType(ImageView.ScaleType.FIT_XY);
					
					// The ball stays hidden until showFloatBall is called.
					m_FloatBtn.setVisibility(View.INVISIBLE);

					m_FloatBtn.setOnTouchListener(new View.OnTouchListener() {
				        float fdX = 0.0f;
				        float fdY = 0.0f;
				        int nIsMove = 0;
				        @Override
				        public boolean onTouch(View v, MotionEvent event) {
				            switch (event.getAction()) {					  
					            //按下
					            case MotionEvent.ACTION_DOWN :   {
					            	nIsMove = 0;
						            // Stores the offset between the view's position and the
						            // finger's screen position, so the grab point stays under the
						            // finger. For example, with the view at x=100 and the finger
						            // at raw x=130, fdX is -30; when the finger moves to 200, the
						            // view moves to 170.
						            fdX = v.getX() - event.getRawX();
						            fdY = v.getY() - event.getRawY();
						            v.setAlpha( 0.5f );
						            break;
					            }
					            //抬起
					            case MotionEvent.ACTION_UP :   {
					            	v.setAlpha( 1.0f );
					            	// A tap swaps the ball for the panel; a drag of 10 or more
					            	// moves only moves the ball.
					            	if( nIsMove < BUTTON_CLICK_OUTSIDE_RANGE )
					            	{
										XlFloatingBall.this.hideFloatBall();
										XlFloatingBall.this.showCircleView();
					            	}
					            	break;
					            }
					            //滑动
					            case MotionEvent.ACTION_MOVE :   {
					            	// Clamps the new position so the ball stays inside the root
					            	// view's measured size. For example, with a root width of 1080
					            	// and a ball width of 144, x is capped at 936. If the root
					            	// were narrower than the ball, the second check would leave x
					            	// negative.
					            	float fX =  event.getRawX() + fdX;
					            	float fY =  event.getRawY() + fdY;
					            	if(fX<0)
					            	{
					            		fX =0;				       
					            	}
					            	if(fX > (m_RootView.getMeasuredWidth() - v.getMeasuredWidth()))
					            	{
					            		fX = (m_RootView.getMeasuredWidth() - v.getMeasuredWidth());
					            	}
					            	
					            	if(fY < 0)
					            	{
					            		fY = 0;
					            	}
					            	if(fY > (m_RootView.getMeasuredHeight() - v.getMeasuredHeight()))
					            	{
					            		fY = (m_RootView.getMeasuredHeight() - v.getMeasuredHeight());
					            	}
					            	// A zero-duration animation sets the position at once, for
					            	// every move event.
					            	v.animate().x( fX ).y( fY ).setDuration( 0 ).start();
					            	nIsMove++;
					            	break;
					            }
					            default :
					              break;					  
				            }
				            return false;
				        }
				    });
					
				}
			});
		}
	}
	
	
	
	/**
	 * Replaces the default English tip and button texts with string resources when they exist,
	 * then shows a confirmation dialog. It calls dialog.show() directly rather than through
	 * runOnUiThread; the only call shown comes from a touch listener.
	 */
	public  void showHideDialog() {

		String tip = "Are you sure to close floating ball?";
		String ok = "ok";
		String cancel = "cancel";
		
		int id = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(), "string", "x_floatball_hide_tip" );
		if(id != 0)
		{
			tip = m_MainAC.getResources().getString(id);
		}
		
		id = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(), "string", "x_ok" );
		if(id != 0)
		{
			ok = m_MainAC.getResources().getString(id);
		}

		id = XlUtil.GetResourseIdByName(m_MainAC.getPackageName(), "string", "x_cancel" );
		if(id != 0)
		{
			cancel = m_MainAC.getResources().getString(id);
		}

		AlertDialog.Builder dialog = XlUtil.GetDialog( m_MainAC, tip, "" );
		dialog.setPositiveButton(ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {

				// Hides both views and notifies the listener, but does not detach them, unlike
				// goneFloatBall.
				XlFloatingBall.this.hideFloatBall();
				XlFloatingBall.this.hideCircleView();
				XlFloatingBall.this.notifyOnEventListener( FLOATBALL_EVENT_CLOSE );
			}
		});
		// Pressing cancel only dismisses the dialog.
		dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.show();
	}
	
	//悬浮球位置枚举
	public static enum EFloatBallPos
	{
		/**
		 * Ordinal 0 leaves the ball at its current position when passed to showFloatBall.
		 */
		ORIGINAL,
		LEFT_TOP,
		LEFT_CENTER,
		LEFT_DOWN,
		CENTER_TOP,
		CENTER_DOWN,
		RIGHT_TOP,
		RIGHT_CENTER,
		RIGHT_DOWN,
		/**
		 * Upper bound for the range check in showFloatBall, not a real position.
		 */
		MAX,
	}	
	
	/**
	 * Callers pass these as ordinals to setFloatBallVisible: 0 hides, 1 shows and 2 removes.
	 */
	public static enum EFloatBallVisible{
		HIDE,
		SHOW,
		GONE,
	}
		
	/**
	 * _nVisible indexes EFloatBallVisible.values(), so any value outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException. _nPos is used only for SHOW; for example, (1, 8) shows the
	 * ball at RIGHT_DOWN.
	 */
	public void setFloatBallVisible(int _nVisible, int _nPos)
	{
		if( EFloatBallVisible.values()[_nVisible] == EFloatBallVisible.HIDE)
		{
			// HIDE also hides the panel, whereas SHOW shows only the ball.
			hideCircleView();
			hideFloatBall();
		}
		else if( EFloatBallVisible.values()[_nVisible] == EFloatBallVisible.SHOW)
		{
			showFloatBall(_nPos);
		}
		else if( EFloatBallVisible.values()[_nVisible] == EFloatBallVisible.GONE)
		{
			goneFloatBall();
		}		
	}	
	
	/**
	 * Returns true if either the ball or the panel is shown. isShown also needs every ancestor to
	 * be visible, and after goneFloatBall both fields are null, so the result is false.
	 */
	public boolean isFloatBallShow()
	{
		boolean ret = false;
		if(m_FloatBtn!=null)
		{
			ret |= m_FloatBtn.isShown();
		}
		
		if(m_FloatballView!=null)
		{
			ret |=  m_FloatballView.isShown();
		}
		
		return ret;
	}
	
	public void showFloatBall(final int _nPos)
	{
		Log.d( TAG,"floatBtn visible");
		if(m_MainAC != null && m_FloatBtn !=null)
		{	
			m_MainAC.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// a GONE queued before this show (or hide) has removed the ball
					if( m_FloatBtn == null )
						return;
					m_FloatBtn.setVisibility( View.VISIBLE );		
					// Only ordinals 1 to 8 reposition the ball. Ordinal 0, or any value outside
					// that range, just makes it visible where it is.
					if(_nPos > 0 && _nPos < EFloatBallPos.MAX.ordinal())
					{
				    	float  fX = 0;
				    	float  fY = 0;
				    	// The ball's size is 0 before its first layout pass. A position set before
				    	// then does not account for the ball's size, so RIGHT_DOWN, for example,
				    	// would place it at the root view's far corner.
				    	float fWidth = m_FloatBtn.getWidth();
				    	float fHeight = m_FloatBtn.getHeight();				    
				    	switch ( EFloatBallPos.values()[_nPos]) {
						case LEFT_TOP : {
							fX = 0;
							fY = 0;
							break;
						}
						case LEFT_CENTER : {
							fX = 0;
							// For example, with a root height of 1920 and a ball height of 144, fY
							// = 960 − 72 = 888. The root height is halved with integer division
							// before the subtraction.
							fY = m_RootView.getMeasuredHeight()/2 - fHeight/2;
							break;
						}
						case LEFT_DOWN : {
							fX = 0;
							fY = m_RootView.getMeasuredHeight() - fHeight;
							break;
						}
						case CENTER_TOP : {
							fX = m_RootView.getMeasuredWidth()/2 - fWidth/2;
							fY = 0; 
							break;
						} 
						case CENTER_DOWN : {
							fX = m_RootView.getMeasuredWidth()/2 - fWidth/2;
							fY = m_RootView.getMeasuredHeight() - fHeight;
							break;
						}
						case RIGHT_TOP : {
							fX = m_RootView.getMeasuredWidth() - fWidth;
							fY = 0; 
							break;
						} 
						case RIGHT_CENTER : {
							fX = m_RootView.getMeasuredWidth() - fWidth;
							fY = m_RootView.getMeasuredHeight()/2 - fHeight/2;
							break;
						}
						case RIGHT_DOWN : {
							fX = m_RootView.getMeasuredWidth() - fWidth;
							fY = m_RootView.getMeasuredHeight() - fHeight;
							break;
						}			
						default:
						// Unreachable after the range check above; it would return without setting
						// a position.
						return;
					}  
				    // setX and setY place the button relative to its parent LinearLayout, using
				    // coordinates computed from the root view's size.
				    m_FloatBtn.setX( fX );
				    m_FloatBtn.setY( fY );
					}
				}
			});	
		}
	}
	
	/**
	 * Uses INVISIBLE, so the ball keeps its layout position and size for the next show.
	 */
	public void hideFloatBall()
	{
		Log.d( TAG,"floatBtn invisible");
		if(m_MainAC != null && m_FloatBtn !=null)
		{	
			m_MainAC.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( m_FloatBtn == null )
						return;
					m_FloatBtn.setVisibility( View.INVISIBLE );	
				}
			});	
		}
	}

	/**
	 * Hides both views, detaches them from the root view and nulls the fields. From then on, show
	 * and hide calls do nothing until initFloatingBall and initCircleView run again.
	 */
	public void goneFloatBall()
	{
		Log.d( TAG,"floatBtn gone");
		if(m_MainAC != null && m_FloatBtn !=null)
		{	
			m_MainAC.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This Runnable is already on the UI thread, so runOnUiThread inside these
					// calls runs their work at once, before the views are removed.
					XlFloatingBall.this.hideCircleView();
					XlFloatingBall.this.hideFloatBall();
					m_RootView.removeView(m_FloatBallLinearLayout);
					m_RootView.removeView(m_FloatballView);
					m_FloatBallLinearLayout = null;
					m_FloatballView = null;
					m_FloatBtn = null;
				}
			});	
		}
	}
	
	/**
	 * Only makes the panel visible; the caller hides the ball, as the ball's tap handler does.
	 */
	public void showCircleView()
	{
		if(m_MainAC != null && m_FloatballView !=null)
		{
			m_MainAC.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_FloatballView.setVisibility( View.VISIBLE );
				}
			});
		}
	}
	
	/**
	 * The second null check covers a goneFloatBall that ran between this call and the queued
	 * Runnable.
	 */
	public void hideCircleView()
	{
		if(m_MainAC != null && m_FloatballView!=null)
		{
			m_MainAC.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( m_FloatballView == null )
						return;
					m_FloatballView.setVisibility( View.INVISIBLE );
				}
			});
		}
	}
}
