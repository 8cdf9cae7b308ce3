/*
 * Bridges camera preview frames to the native game library in AR mode. Update polls GAMELib:
 * REQUEST_CAMERA_ON creates the shared instance, and Start registers it as a buffered preview
 * callback on the camera owned by CameraSurfaceView; REQUEST_CAMERA_OFF raises CloseTex and stops
 * the preview. Each frame goes to GAMELib.OnCameraData and its buffer is queued again. After
 * CameraSurfaceView reopens its camera, it calls ReStart to attach again.
 */
package com.dalrovel.cameratexture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.dalrovel.mobileClient.GAMEActivity;
import com.dalrovel.mobileClient.GAMELib;

public class CameraTexture implements Camera.PreviewCallback
{
	public static CameraTexture This;
	/**
	 * Raised before release so onPreviewFrame skips frames during teardown; cleared after Start.
	 */
	public static Boolean CloseTex = false;

	Camera mCamera;
	SurfaceTexture mSurfaceTexture;
	Camera.Size mPreviewSize;

    public static void ReStart()
    {
	    if( This != null )
	    {
	    	This.ReStartCam();
	    }
    }
    
	/**
	 * Polls a native request: REQUEST_CAMERA_ON starts AR capture, REQUEST_CAMERA_OFF stops it, and
	 * any other value changes nothing.
	 */
	static public boolean Update()
	{
		// 讀取Request
		int nRequest = GAMELib.GetRequest();

		if( nRequest == GAMELib.REQUEST_CAMERA_ON )
		{				
			if( This == null )
			{
				This = new CameraTexture();
			}
			GAMEActivity.thisActivity.SetARMode(true);
			This.Start();
			CloseTex = false;
		}else if( nRequest == GAMELib.REQUEST_CAMERA_OFF )
		{
			// Forbid 不让FrameData做动作 以免在释放时被操作到
			CloseTex = true;
			// Release
			if( This != null )
			{
				This.Release();
				This = null;
			}
			GAMEActivity.thisActivity.SetARMode(false);
		}
		
		return true;
	}
	
	void ReStartCam()
	{
		Log.i("CameraTexture", "Camera.ReStart()");
		// CameraSurfaceView has already released the old camera; without this reset, Start would
		// take the already-started branch and never attach to the new one.
		mCamera = null;
		Start();
	}
	
	void Release()
	{	
		// 拿到相机实体
		CameraSurfaceView kCameraView = CameraSurfaceView.getInstance();
		if( kCameraView != null && kCameraView.getCamera() != null)
		{
			// Only the preview is stopped here; opening and releasing the camera stay with
			// CameraSurfaceView.
			kCameraView.getCamera().setPreviewCallback(null);
			kCameraView.getCamera().stopPreview();
		}
		
		mCamera = null;
		mSurfaceTexture = null;

		Log.i("CameraTexture", "Camera.Release()");
	}
	
	boolean Start()
	{
		boolean bRet = false;
		if ( GAMEActivity.thisActivity.noGRYOSensor ) // 无陀螺仪时不启用
		{
			return bRet;
		}
		if( mCamera == null )
		{
			try {
				// 拿到相机实体
				CameraSurfaceView kCameraView = CameraSurfaceView.getInstance();
				if( kCameraView != null )
				{
					// 拿到相机实体
					mCamera = kCameraView.getCamera();
					if( mCamera != null )
					{						
						mCamera.setPreviewCallbackWithBuffer(null);
						
						// 获取预览大小
						Camera.Parameters parameters = mCamera.getParameters();
						mPreviewSize = parameters.getPreviewSize();
						int fmt = parameters.getPreviewFormat();
						
						// 尝试30fp
						try
						{
							// The range is in thousandths of a frame per second. A device that
							// rejects it throws, and the preview keeps its previous rate.
							parameters.setPreviewFpsRange(30000, 30000);
							// 设置后需要重新设置相机参数
							mCamera.setParameters( parameters );
						}catch( Exception ex )
						{
						}
	                    // 为了最占用内存最小，只分配指定长度的字节数组给回调函数用于存放源数据
						int szBuffer = mPreviewSize.width*mPreviewSize.height*ImageFormat.getBitsPerPixel(fmt)/8;
						// Example: 640x480 NV21 at 12 bits per pixel gives 640*480*12/8 = 460800
						// bytes; three buffers let the camera fill one while the others are still
						// in use.
						mCamera.addCallbackBuffer(new byte[szBuffer]);
						mCamera.addCallbackBuffer(new byte[szBuffer]);	
						mCamera.addCallbackBuffer(new byte[szBuffer]);	
						mCamera.setPreviewCallbackWithBuffer(this);
						
						mCamera.startPreview();
						bRet = true;
						Log.i("CameraTexture", "Camera.startPreview()");
					}
				}
			} catch (Exception ex) {
				Log.w("CameraTexture", ex.toString());
			}
		}
		else
		{
			// 已在预览中
			bRet = true;
		}

		return bRet;
	}
	
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		// onPreviewFrame() 需要快，因为缓冲区会重复利用
		if( !CloseTex )
		{
			// 更新数据
			GAMELib.OnCameraData(data, mPreviewSize.width, mPreviewSize.height);
			
			// After Release clears mCamera, the buffer is not queued again.
			if ( mCamera == null)
				return;
			
			// 返回byte数组重用
			mCamera.addCallbackBuffer(data);
		}
	}
}
