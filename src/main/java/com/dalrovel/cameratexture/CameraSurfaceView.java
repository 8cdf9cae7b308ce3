package com.dalrovel.cameratexture;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalrovel.mobileClient.GAMEActivity;
import com.dalrovel.mobileClient.GAMELib;

import java.util.List;

/**
 * Holds the single shared camera for AR mode; the camera is opened when the surface appears and
 * released when it goes away, so a pause and resume reopens it.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	// 目前處裡方式：
	// onCreat() 建立親物件 For 初始化
	// onSurfaceCreated() 回復時會呼叫 For 回復
	// onSurfaceDestroyed() 暫停時會呼叫 For 釋放
	
	public static CameraSurfaceView This = null;
	
	Context mContext;
	private SurfaceHolder mSurfaceHolder; // 显示的图形类   
	public boolean CAMERA_ENABLE = false;
	public Camera mCamera = null; // 相机声明
	/**
	 * Set when the camera is released with the surface, so the next surfaceCreated knows to
	 * restart the AR preview.
	 */
	boolean ReStart = false;
	/**
	 * Landscape-normal orientation is applied only once for each opened camera; later calls with
	 * orientation 0 send direction 0.
	 */
	boolean OrientationInit = true;
	
	public CameraSurfaceView(Context context)
	{
		super(context);
		mContext = context;
		init();
	}
	
	public CameraSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public static CameraSurfaceView getInstance()
	{
		return This;
	}
	
	/**
	 * Returns the existing instance if there is one, so the context of later calls is ignored.
	 */
	public static CameraSurfaceView NewInstance(Context context)
	{
		if( This == null )
		{
			This = new CameraSurfaceView(context);
		}
		return This;
	}
	
	/**
	 * Only clears the static reference; the camera is not released here, so call ReleaseAll first.
	 */
	public static void ReleaseInstance()
	{
		This = null;
	}
	
	void init()
	{
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}
	
    /** 
     * Function：检查Camera是否可用，并更新 CAMERA_ENABLE
     */
    public boolean CheckCameraUseable()
	{
		// Derives the flag from mCamera alone, so it is stale if mCamera changes without this
		// being called.
		if( null == mCamera )
		{
			CAMERA_ENABLE = false;
		}else{
			CAMERA_ENABLE = true;
		}
		return CAMERA_ENABLE;
	}
    
	/** 
     * Function：Kill所有Camera相关对像
     * For Program 被杀、系统直接暂停Kill Program时需要每个保留对像都进行释放
     */
	public void ReleaseAll()
	{
		// Clear the preview callback before stopping so no frame arrives on a released camera.
		if( CheckCameraUseable() )
		{
			if( mCamera != null )
			{
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{		
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{	
	    Log.i("CameraSurfaceView", "Camera.surfaceCreated()");
	  
        try
        {
        	// 建构Camera对像
			if( null == mCamera )
			{
				
				// 取得Camera
				mCamera = Camera.open();

				// The preview size is taken from the first entry of the supported picture sizes
				// and set only on the local parameter object.
				if( CheckCameraUseable() ) 
				{
					// 取得参数
		 	        Camera.Parameters cameraParams = mCamera.getParameters();
		 	        // 取得支援解析度列表
			        List<Camera.Size> supportPreviewSizes = cameraParams.getSupportedPictureSizes();
			        // 设定解析度
			        cameraParams.setPreviewSize(supportPreviewSizes.get(0).width, supportPreviewSizes.get(0).height);	
					
					// 设置预览显示用 SurfaceHolder
					if( mCamera != null )
					{
						 mCamera.setPreviewDisplay(mSurfaceHolder);
					}
					
					// 回上次ARMode時重新開啟GL
					if( GAMEActivity.thisActivity.ARMode )
					{
						// Restart only after a real release in surfaceDestroyed, so the first
						// creation does not start the preview twice.
						if( ReStart )
						{
							Log.i("CameraSurfaceView", "Camera.onSurfaceTextureAvailableRe()");
							changeOrientation( GAMEActivity.thisActivity.mOrientation );
							CameraTexture.ReStart();
							ReStart = false;
						}
					}
				}
			}

			
        } catch (Exception exception) {   
            // Any failure while opening or configuring releases the camera and leaves none, which
            // makes CheckCameraUseable return false.
            if( mCamera != null )
                mCamera.release();
            mCamera = null;   
        }  
    }
	
	

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if( CheckCameraUseable() )
		{
		    Log.i("CameraSurfaceView", "Camera.surfaceDestroyed()");
		    //释放资源
		    mCamera.setPreviewCallback(null);
		    mCamera.stopPreview();
		    mCamera.release();
		    mCamera = null;
		    
		    // Ask the next surfaceCreated to reorient and restart the preview if AR mode is still
		    // on; the camera it opens has the default orientation again.
		    ReStart = true;
		    OrientationInit = true;
		}
	}
	
	public Camera getCamera()
	{
		return mCamera;
	}
	
	public void changeOrientation( int orientation )
	{
		if( CheckCameraUseable() )
		{
			Log.i("CameraSurfaceView", "Camera.changeOrientation()");
			if( GAMEActivity.thisActivity.ARMode )
			{
				if( mCamera != null )
				{
					int Dir = 0;
					// Orientation 3 keeps Dir at 0, and so does any value other than 0 and 1.
					if( orientation == 0 && OrientationInit )
					{ // Landscape normal
						mCamera.setDisplayOrientation(180);
						Dir = 1;
						OrientationInit = false;
					}else if( orientation == 1 )
					{ // Landscape reversed
						mCamera.setDisplayOrientation(180);
						Dir = 2;
					}else if( orientation == 3 )
					{ // Portrait  Test....不确定无这种情况
						mCamera.setDisplayOrientation(0);
					}
					 GAMELib.SetCameraTrackDir(Dir);
				}
			}
		}
	}
}
