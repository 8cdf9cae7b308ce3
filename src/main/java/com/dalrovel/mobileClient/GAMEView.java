/*
 * Hosts the native engine in an OpenGL ES 2 surface and feeds it input and frames. Touches arrive
 * on the UI thread and are scaled into a fixed coordinate space. They are wrapped in runnables and
 * queued onto the GL thread, where the renderer passes them to native code. The renderer's
 * onDrawFrame runs a state machine over flags held by GAMEActivity, covering permissions and
 * network. It calls the native initializer with the surface size and then renders every frame.
 * View pause and resume forward to native code and gate drawing through the renderer's mPause
 * flag.
 */
package com.dalrovel.mobileClient;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrovel.Touch.JTouchManager;
import com.dalrovel.cameratexture.CameraTexture;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

class GAMEView extends GLSurfaceView 
{
	//--------------------------------------------------------------------------------------- Declaring constants
	private static final boolean DEBUG = false;
	private static String        TAG = "GAMEView";

	//--------------------------------------------------------------------------------------- Declaring variables
	private static EGLContext EGLCONTEXT;
	/**
	 * Touch coordinates are multiplied by FIXED* and divided by these values. For example, WIDTH
	 * 1080, FIXEDWIDTH 720 and a touch at x 540 give 540*720/1080 = 360. With all four at their
	 * default of 1, coordinates pass through unchanged.
	 */
	public  static float      WIDTH  = 1.f;
	public  static float      HEIGHT = 1.f;
	public  static float      FIXEDWIDTH = 1.f;
	public  static float      FIXEDHEIGHT = 1.f;

	//--------------------------------------------------------------------------------------- Declaring class
	public GAMEView.Renderer RENDERER = new GAMEView.Renderer();
	
	public GAMEView(Context context) 
	{
		super(context);
		
		// Fixed at true, so the 565 colour config with no alpha is chosen below and the
		// translucent format is never set.
		boolean bOpaque = true;
		
		if (bOpaque == false) getHolder().setFormat(PixelFormat.TRANSLUCENT);  
		// This call and setEGLConfigChooser must come before setRenderer, because GLSurfaceView
		// throws if either is set after the renderer.
		setEGLContextClientVersion(2);

		// Stays 24 unless the file check below succeeds; any exception during the check also
		// leaves it at 24.
		int nDepthSize = 24;
	
		// Use a 16-bit depth buffer when the Tegra EGL library is present
		try 
		{
			File f = new File("/system/lib/egl/libEGL_tegra.so");
			if (f.exists() && (f.length() > 0)) 
			{
				nDepthSize = 16;
				Log.i(TAG,"Detect Tegra EGL Library!");
			}
		}
		catch (Exception e) {}
		
		// Create user defined GLSurfaceView's EGLConfigChooser
		if(bOpaque)
			setEGLConfigChooser(5, 6, 5, 0, nDepthSize, 0);
		else
			setEGLConfigChooser(8, 8, 8, 8, nDepthSize, 0);			
		

		//Set Renderer
		this.setRenderer(this.RENDERER);
		this.setKeepScreenOn(true);
		this.setOnTouchListener(new Touch(this));		
		// Keeps the EGL context across pause where the device allows it, so GL resources created
		// by native code can outlive a pause.
		this.setPreserveEGLContextOnPause(true);
		this.setZOrderOnTop(true);
		this.setZOrderMediaOverlay(true);
	}
	//--------------------------------------------------------------------------------------- Process Touch Message
	/** Process Touch Message */
	private class Touch implements OnTouchListener 
	{
		//---------------------------------------------------------- Declaring variables
		JTouchManager     m_kTouchManager = new JTouchManager();
		GAMEView    m_kGameView = null;
		
		//---------------------------------------------------------- Construct function
		/** Construct function */
		public Touch(GAMEView _kGameView)
		{
			this.m_kGameView = _kGameView;
		}
		
		/**
		 * Extracts the pointer index bits from the action. For example, action 0x0105 yields index
		 * 1 with the masked action ACTION_POINTER_DOWN.
		 */
		private int getIndex(MotionEvent event)
		{
			return (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		}
		
		@Override
		public boolean onTouch(View _View, MotionEvent _Event) 
		{
			// Masking drops the pointer index bits, so a pointer-down on any finger compares equal
			// to ACTION_POINTER_DOWN.
			final int nAction = _Event.getAction() & MotionEvent.ACTION_MASK;
			
			// Any new finger on the surface closes the soft keyboard.
			if(GAMELib.m_kInputMethodManager != null && ( nAction == MotionEvent.ACTION_POINTER_DOWN || nAction == MotionEvent.ACTION_DOWN ))
			{
				GAMELib.EndTextInput();
			}

		    int Index = 0;
		    int ID = 0;
		    float X = 0.0f;
		    float Y = 0.0f;
		    
			switch(nAction)
			{
				// Falls through on purpose: a secondary pointer sets Index first, while a primary
				// ACTION_DOWN keeps Index 0.
				case MotionEvent.ACTION_POINTER_DOWN:
					Index = getIndex(_Event);
			    case MotionEvent.ACTION_DOWN:
			        ID    = _Event.getPointerId(Index);
			        X     = _Event.getX(Index) * FIXEDWIDTH / WIDTH;
			        Y     = _Event.getY(Index) * FIXEDHEIGHT / HEIGHT;
                    
			        // The event is forwarded only when the touch manager returns non-null for this
			        // pointer.
			        if(this.m_kTouchManager.OnDown(ID, X, Y) != null)
			        {
			            if(this.m_kGameView != null)
			            {
                            // queueEvent runs the runnable on the GL thread rather than the UI
                            // thread.
                            queueEvent( new InputRunnable( this.m_kGameView.RENDERER, GAMELib.TOUCH_ACTION_DOWN, ID, X, Y ));
			            }
			        }
			        break;
			        
			    case MotionEvent.ACTION_POINTER_UP:
			    	Index = getIndex(_Event);
			    case MotionEvent.ACTION_UP:
			        ID    = _Event.getPointerId(Index);
			        X     = _Event.getX(Index) * FIXEDWIDTH / WIDTH;
			        Y     = _Event.getY(Index) * FIXEDHEIGHT / HEIGHT;

			        if(this.m_kTouchManager.OnUp(ID, X, Y) != null)
			        {
			            if(this.m_kGameView != null)
			            {
			            	queueEvent(new InputRunnable( this.m_kGameView.RENDERER, GAMELib.TOUCH_ACTION_UP, ID, X, Y ));
			            }
			        }
			        
			        break;
			        
			    // A move event carries every active pointer, so each one is fed to the touch
			    // manager.
			    case MotionEvent.ACTION_MOVE:
			    	int TouchCounter = _Event.getPointerCount();
			    	
			    	for(Index = 0; Index < TouchCounter; ++Index)
			    	{
			            ID = _Event.getPointerId(Index);
			            X  = _Event.getX(Index) * FIXEDWIDTH / WIDTH;
			            Y  = _Event.getY(Index) * FIXEDHEIGHT / HEIGHT;
			            
			            if(this.m_kTouchManager.OnMove(ID, X, Y) != null)
			            {
			                if(this.m_kGameView != null)
			                {
			                	float PreviousX = 0.0f;
                                float PreviousY = 0.0f;
                    			
                                if(Math.abs(PreviousX - X) > 2.0f && Math.abs(PreviousY - Y) > 2.0f)
                                {
	                                queueEvent( new InputRunnable( this.m_kGameView.RENDERER, GAMELib.TOUCH_ACTION_MOVE, ID, X, Y ));
                                }
			                }
			            }
			    	}
			    	break;
			
			}

		    // Returning true consumes the event, which keeps later events of the same gesture
		    // coming to this listener.
		    return true;
		
		}
		
		/**
		 * Copies the values out of the MotionEvent, because the framework may recycle the event
		 * after onTouch returns, before the GL thread runs this.
		 */
		public class InputRunnable implements Runnable   
		{
               
			Renderer mRenderer = null;
			float mX;
		    float mY;
		    int mID;
		    int mAction;
            public InputRunnable(Renderer renderer, int action, int ID, float x, float y)   
            {   
            	mRenderer = renderer;
            	mAction = action;
                mID = ID;
                mX = x;
                mY = y;
            }   
               
            @Override
            public void run()   
            {   
            	if(mRenderer != null)
            	{
            		mRenderer.onTouchAction(mAction, mID, mX, mY);
            	}
            }   
       } 

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// super.onPause pauses the GL thread first; the native pause call then runs on the UI
		// thread.
		GAMELib.OnPause();
		
		if(RENDERER != null)
			RENDERER.mPause = true;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		GAMELib.OnResume();
		
		if(RENDERER != null)
			RENDERER.mPause = false;
	}

	/**
	 * mState drives start-up. At -1 it waits for permissions, re-requesting them until the count
	 * is complete, then moves to 0. At 0 it waits for m_bIsPermissionOk, calls the activity's
	 * OnInitialize, and jumps to 2. State 2 initializes native code with the surface size and
	 * moves to 3, which renders every frame. State 1 checks the network: with no network it goes
	 * to 100, which waits for m_bReCheckNetwork to clear and then returns to 1. With a network it
	 * goes to 200, which waits for m_bIsNetworkOk before going to 2.
	 */
	class Renderer implements GLSurfaceView.Renderer
	{
		
		boolean mPause  = false;
		int     mState	= -1;
		/**
		 * GLSurfaceView calls onSurfaceChanged before the first onDrawFrame, so state 2 passes the
		 * real size to OnInitialize.
		 */
		int  	mWidth	= 0;
		int  	mHeight	= 0;
		
		@Override
		public void onDrawFrame(GL10 gl) 
		{
			// While paused, the state is not advanced and nothing is drawn.
			if(mPause == true)
				return ;
				
			switch(mState)
			{
			case -1:
				if(GAMEActivity.m_bIsNecessaryPermissionOk == true)
				{
					if(GAMEActivity.m_nNecessaryPermissionCount == GAMEActivity.m_nNecessaryPermissionTotal)
						mState = 0;
					else
						GAMEActivity.thisActivity.RequestPermissions(false);
				}
				break;
			case 0:
				if(GAMEActivity.m_bIsPermissionOk)
				{
					GAMEActivity.thisActivity.OnInitialize();
					mState = 2;
				}
				break;
			case 1:
				GAMEActivity.HideLoadingProgress();
				if(GAMEActivity.thisActivity.CheckNetworkState(true) == GAMEActivity.networktype.eNT_none)
				{
					GAMEActivity.m_bReCheckNetwork = true;
					mState = 100;
				}
				else
				{
					mState = 200;
				}
				break;		
			case 2:
				GAMELib.OnInitialize(mWidth, mHeight);
				GAMEActivity.HideLoadingProgress();
							
				mState = 3;
				
				break;
			case 3:
				CameraTexture.Update();
				GAMEActivity.thisActivity.UpdateRecordAmplitude();
				GAMELib.OnRender();
				break;
			case 100:
				if(GAMEActivity.m_bReCheckNetwork == false)
				{
					mState = 1;
				}
				break;
			case 200:
				if(GAMEActivity.m_bIsNetworkOk)
				{
					mState = 2;
					GAMEActivity.ShowLoadingProgress("Start Loading. Please wait...");
				}
				break;
			}
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) 
		{			
			//Reset viewport
			gl.glViewport( 0, 0, width, height);   
			
			mWidth = width;
			mHeight = height;
			
			// Sent once mState is 3 or above. At -1, 0, 1 or 2, the size is only stored, and state
			// 2 later hands it to OnInitialize.
			if(mState >= 3)
			{
				GAMELib.SendMessage(GAMELib.MSG_RESIZE, mWidth, mHeight);
			}
			Log.i(GAMEView.TAG,"Renderer.onSurfaceChanged() width=" + mWidth + " height=" + mHeight + " State = " + mState);
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
			StringBuilder GLInfo = new StringBuilder();
			GLInfo.append("GLRender: "+gl.glGetString( GL10.GL_RENDERER ));
			GLInfo.append("\n");
			GLInfo.append("GLVersion: "+gl.glGetString( GL10.GL_VERSION  ));

			// The renderer and version strings are handed to CrashHandler.setGLInfo as well as
			// logged.
			CrashHandler.setGLInfo(GLInfo.toString());
			Log.i("GLInfo", GLInfo.toString());
		}
	
		/** Touch Action */
		public void onTouchAction(final int _Action, final int _ID, final float _X, final float _Y)
		{
			GAMELib.OnTouch(_Action, _ID, _X, _Y);
		}
		
		public void OnTextInput(final int _Action, final int _Subtype, final byte[] _Data)
		{
			GAMELib.OnTextInput(_Action, _Subtype, _Data);
		}
	}
}
