package zte.android.flashlight;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * Single shared holder of the camera, created lazily by instance(). States: 1 idle, 2 opening, 3
 * running.
 */
public class CameraHolder
{
	private static CameraHolder mholder = null;
	private Camera mCamera;
	private CameraInfo[] cameraInfo;
	
	private int mBackCameraID = -1;
	private int mFrontCameraID = -1;
	private int mCameraID = -1;
	
	private int mState;
	
	private Handler handle;
	
	private CameraHolder()
	{
		HandlerThread ht = new HandlerThread("CameraHolder");
		ht.start();
		// releases the camera on a background thread
		handle = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Runs on the holder's own thread, so release() returns before the camera is
				// actually freed. A camera that Open has replaced meanwhile was freed there.
				case 1:
					synchronized (CameraHolder.this) {
						if (msg.obj != mCamera) {
							break;
						}
						try {
							Log.i("chh", "release start  mCamera=" + mCamera);
							mCamera.setPreviewCallback(null);
							mCamera.stopPreview();
							mCamera.release();
							mState = 1; // idle
							mCamera = null;
							Log.i("chh", "release end");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
			}
		};
		
		int camNum = Camera.getNumberOfCameras();
		cameraInfo = new CameraInfo[camNum];
		
		for(int i = 0;i<camNum;i++)
		{
			cameraInfo[i] = new CameraInfo();
			Camera.getCameraInfo(i, cameraInfo[i]);
			// Keeps the first back-facing and first front-facing ids; an id stays -1 if there is
			// no such camera.
			if((mBackCameraID == -1)
					&&(cameraInfo[i].facing == CameraInfo.CAMERA_FACING_BACK))
			{
				mBackCameraID = i;
			}
			
			if((mFrontCameraID == -1)
					&&(cameraInfo[i].facing == CameraInfo.CAMERA_FACING_FRONT))
			{
				mFrontCameraID = i;
			}
		}
		//camera state is idle in default
		mState = 1;
	}
	public static CameraHolder instance()
	{
		if (mholder == null)
		{
			mholder = new CameraHolder();
		}
		return mholder;
	}
	
	public synchronized Camera Open(int id) throws Exception
	{
		mState = 2; // opening
		Log.i("chh","CameraHolder Open");
		// A different id frees the current camera first. The same id keeps it and only reconnects.
		if (mCamera != null)
		{
			if (id != mCameraID)
			{
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
				mCameraID = -1;
			}
		}
		if (mCamera == null)
		{
			try
			{
				mCamera = Camera.open(id);
				mCameraID = id;
				mState = 3; // running
			}
			catch (RuntimeException e)
			{
				mState = 1; // idle
				// The RuntimeException is replaced by a plain Exception, after the state has gone
				// back to idle.
				throw new Exception();
			}
		}
		else
		{
			try
			{
				mCamera.reconnect();
				mState = 3; // running
			}
			catch (IOException e)
			{
				mState = 1; // idle
				throw new Exception(e);
			}
		}
		return mCamera;
	}
	public Camera getOpenCamera()
	{
		if(mCamera==null || mCameraID == -1)
		{
			try {
					// Opens the back camera, also when the held one waits for its release. This
					// fails if the device has none, since the id is then -1.
					Open(mBackCameraID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mCamera;
	}
	public synchronized void release()
	{
		Log.i("chh", "CameraHolder release");
		if(mCamera != null)
		{
			handle.obtainMessage(1, mCamera).sendToTarget();
			// mCamera stays non-null until the handler thread has run the release.
			mCameraID = -1;
		}
	}
}
