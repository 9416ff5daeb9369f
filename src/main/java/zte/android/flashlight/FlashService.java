package zte.android.flashlight;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class FlashService extends Service {
	
	private Camera mCamera = null;
	private Camera.Parameters param;
	private Handler mHandle;
	
	private BroadcastReceiver mRecevicer;

	public class FlashBinder extends Binder {
		FlashService getService() {
			return FlashService.this;
		}
	}

	private final IBinder mBinder = new FlashBinder();

	/**
	 * Takes the camera from the shared CameraHolder, which opens the back camera if none is open
	 * or the open one waits for its release.
	 */
	public void OpenCamera() {
		mCamera = CameraHolder.instance().getOpenCamera();
	}

	public boolean Open_Light() {
		boolean flag = false;
		
		if (mCamera == null) {
			Log.i("FlashLight", "FlashService Open_Light mCamera == null ");
			OpenCamera();
		}
		
		// Returns false without changing FlashState when no camera is available or its parameters
		// cannot be read.
		if ((mCamera != null) && (mCamera instanceof Camera)) {
			try {
				param = mCamera.getParameters();
			} catch (Exception ex) {
				return flag;
			}
			
			param.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(param);

			mCamera.startPreview();
			FlashState.mState = 5;
			flag = true;
			// Announces the new torch state: true when on, false when off.
			Intent mintent = new Intent("android.intent.action.FLASH_CHANGED");
			mintent.putExtra("FLASH_CHANGED", true);
			sendBroadcast(mintent);
		}
		return flag;
	}

	public boolean Close_Light() {
		boolean flag = false;
		
		if (mCamera == null) {
			Log.i("FlashLight", "FlashService Close_Light mCamera == null ");
			// The camera is opened here only so the flash can be set off.
			OpenCamera();
		}
		
		if ((mCamera != null) && (mCamera instanceof Camera)) {
			try {
				param = mCamera.getParameters();
			} catch (Exception ex) {
				return flag;
			}
			param.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(param);
			
			FlashState.mState = 4;
			flag = true;
			Intent mintent = new Intent("android.intent.action.FLASH_CHANGED");
			mintent.putExtra("FLASH_CHANGED", false);
			sendBroadcast(mintent);
		}
		return flag;
	}

	public void releaseLight() {
		
		Log.i("FlashLight", "FlashService releaseLight");
		// Turns the torch off before the camera goes back to the holder, which releases it on its
		// own thread.
		Close_Light();
		if (mCamera != null) {
			CameraHolder.instance().release();
			mCamera = null;
		}
	}

	@Override
	public void onCreate() {
		OpenCamera();
		mRecevicer = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("zte.android.flashlight.receiver.closelight")){
					Close_Light();
					// Schedules a stop 30 s later. Message 16 stops the service only if the light
					// is still off by then.
					mHandle.sendEmptyMessageDelayed(16, 30000);
				}
			}
		};
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("zte.android.flashlight.receiver.closelight");
		registerReceiver(mRecevicer, intentfilter);
		mHandle = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// 16: stop the service if the light is still off
				if(msg.what==16){
					if(FlashState.mState == 4){
						FlashService.this.stopSelf();
					}
				}else if(msg.what==256){
					// reschedules itself every five minutes
					mHandle.sendEmptyMessageDelayed(256, 5*60*1000);
				}
			}
		};
		mHandle.sendEmptyMessageDelayed(256, 5*60*1000);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Open_Light();
		// The system may restart the service after killing it, and the restart turns the light on
		// again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		releaseLight();
		mHandle.removeMessages(256);
		unregisterReceiver(mRecevicer);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
