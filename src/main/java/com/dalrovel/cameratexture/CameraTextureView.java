/*
 * Shows the camera preview on a TextureView and carries the camera across surface loss. When the
 * surface texture becomes available, it opens the camera and binds the preview to that texture.
 * When the texture is destroyed, it stops and releases the camera and sets ReStart. On the next
 * availability, if AR mode is still on, it reapplies the screen orientation and calls
 * CameraTexture.ReStart, which fetches its camera through CameraSurfaceView.getInstance.
 * NewInstance and getInstance share one static instance.
 */
package com.dalrovel.cameratexture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.dalrovel.mobileClient.GAMEActivity;
import com.dalrovel.mobileClient.GAMELib;

import java.io.IOException;

public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener
{
	// 目前處裡方式：
	// onCreat() 建立親物件 For 初始化
	// onSurfaceCreated() 回復時會呼叫 For 回復
	// onSurfaceDestroyed() 暫停時會呼叫 For 釋放
	
	public static CameraTextureView This = null;
	
	Context mContext;
	SurfaceTexture mSurface = null;
	public Camera mCamera = null; // 相机声明
	/**
	 * Set on every texture destruction; consumed only when a texture returns while AR mode is on.
	 */
	boolean ReStart = false;
	
	public CameraTextureView(Context context)
	{
		super(context);
		mContext = context;
		init();
	}
	
	public CameraTextureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public CameraTextureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public static CameraTextureView getInstance()
	{
		return This;
	}
	
	public static CameraTextureView NewInstance(Context context)
	{
		if( This == null )
		{
			This = new CameraTextureView(context);
		}
		return This;
	}
	
	void init()
	{
		setSurfaceTextureListener(this);
	}
	
    /** 
     * Function：Kill所有Camera相关对像
     * For Program 被杀、系统直接暂停Kill Program时需要每个保留对像都进行释放
     */
	public void ReleaseAll()
	{
		if( mCamera != null )
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
	{
	    Log.i("CameraTextureView", "Camera.onSurfaceTextureAvailable()");
	    
        // 建构Camera对像
		if( null == mCamera )
		{
			// 取得Camera
			mCamera = Camera.open();
			
			// Camera.open returns null when the device has no back-facing camera, which leaves
			// mCamera null and the view without a preview.
			if(mCamera!=null)
			{		
				// 设置预览用 SurfaceTexture
				try 
				{
					// An IOException here is ignored, and the texture is still stored and the AR
					// restart still runs.
					mCamera.setPreviewTexture(surface);
				}catch (IOException e1)
				{ 
				}
				mSurface = surface;
				
				// 设置透明度
				setAlpha( 1.0f );
				
				// 回上次ARMode時重新開啟GL
				if( GAMEActivity.thisActivity.ARMode )
				{
					if( ReStart )
					{
						Log.i("CameraTextureView", "Camera.onSurfaceTextureAvailableRe()");
						changeOrientation( GAMEActivity.thisActivity.mOrientation );
						CameraTexture.ReStart();
						ReStart = false;
					}
				}
			}
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{
	    Log.i("CameraTextureView", "Camera.onSurfaceTextureDestroyed()");
	    //释放资源
		if(mCamera!=null)
		{
		    mCamera.setPreviewCallback(null);
		    mCamera.stopPreview();
		    mCamera.release();
		    mCamera = null;
		}
		
	    ReStart = true;

		// Returning true lets the system release the SurfaceTexture once this callback returns.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) 
	{
	    Log.i("CameraTextureView", "Camera.onSurfaceTextureSizeChanged()");
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
	}
	
	public void setPreviewSize( int w, int h )
	{
		 // Centers the view at w by h pixels inside a FrameLayout parent.
		 setLayoutParams( new FrameLayout.LayoutParams(w, h,Gravity.CENTER  )) ;
	}
	
	
	public SurfaceTexture getCameraSurfaceTexture()
	{
		return mSurface;
	}
	
	public Camera getCamera()
	{
		return mCamera;
	}
	
	public void changeOrientation( int orientation )
	{
		if( mCamera != null ) 
			{
			if( GAMEActivity.thisActivity.ARMode )
			{
				if( mCamera != null )
				{
					int Dir = 0;
					// Orientations 0 and 1 both rotate the display by 180 degrees and differ only
					// in the direction sent to native code: 0 sends 1 and 1 sends 2. Unlike in
					// CameraSurfaceView, landscape-normal is reapplied on every call.
					if( orientation == 0 || orientation == 1 )
					{ // Landscape 
						mCamera.setDisplayOrientation(180);
						if( orientation == 1 )
						{ // Landscape reversed
							Dir = 2;
						}else
						{ // Landscape normal
							Dir = 1;
						}
					}
					
					// Orientation 3 resets the rotation to 0; it and any other value send
					// direction 0.
					if( orientation == 3 )
					{ // Portrait  Test....不确定无这种情况
						mCamera.setDisplayOrientation(0);
					}					
					 GAMELib.SetCameraTrackDir(Dir);
				}
			}
		}
	}
}
