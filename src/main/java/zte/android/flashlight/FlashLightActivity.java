/*
 * Runs the torch screen. It binds FlashService and calls its Open_Light and Close_Light when the
 * user taps the image or, if the preference allows, shakes the phone. FlashState.mState (5 on, 4
 * off) is shared with the service and BootingReceiver and decides each toggle, and resumeOpenLight
 * records whether onResume should turn the light back on. A main-thread Handler does the delayed
 * work: it retries opening until the service is bound, runs a 30-minute auto-off timer, refreshes
 * the UI and defers finish. A registered receiver tracks the screen and releases the light on
 * home, recent apps, shutdown or camera launch.
 */
package zte.android.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FlashLightActivity extends Activity implements
		SensorEventListener {

	/**
	 * Time of the last open or close; used both for the 30-minute limit and to ignore shakes
	 * within 500 ms of a toggle.
	 */
	private long mStartTime = 0;
	private ImageView mScreenImg = null;
	private RelativeLayout flash_layout;
	private ImageView mSettingBtn = null;
	/**
	 * Guards initFristTime so setup runs once per instance; openLight also checks it before
	 * posting the UI refresh.
	 */
	private boolean mIsFirstTime = true;
	/**
	 * Set by MyRecevice on screen on and off; shakes are ignored while false.
	 */
	private boolean bIsScreenOn = true;
	/**
	 * False from onPause, or from a release by MyRecevice, until onResume; shakes toggle nothing
	 * meanwhile.
	 */
	private boolean bIsActive = true;
	private MediaPlayer mMediaPlayer = null;
	private int mLastAccArrayIndex = 0;
	private RelativeLayout flash_main_layout;

	private Sensor mAcceleratorSensor;
	/**
	 * Ring of the last five acceleration magnitudes, with mLastAccArrayIndex as the next slot to
	 * write.
	 */
	private double mLastAccArray[];

	private SharedPreferences mPrferences;
	private SensorManager mSensorManage;
	private Handler mHandle;
	private Vibrator mVibrayor;
	private MyRecevice recevicer;

	private boolean mIsBound = false;

	/**
	 * Null until onServiceConnected runs, which happens some time after bindService returns.
	 */
	private FlashService mBoundService;

	private TextView mMainScreenText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("chh", "FlashLightActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flashlightview);

		mScreenImg = findViewById(R.id.screen_img);

		flash_main_layout = findViewById(R.id.flashlight_main_layout);
		flash_layout = findViewById(R.id.flashlight_layout);

		mSettingBtn = findViewById(R.id.setting_btn);
		mMainScreenText = findViewById(R.id.notify);

		// Binding is asynchronous, so the service is not usable yet; resumeOpenLight=true makes
		// onResume open the light, which waits for the binding through message 256.
		doBindService();
		FlashState.resumeOpenLight = true;
		FlashState.isFlashActivityExist = true;

		if (mIsFirstTime) {
			initFristTime();
		}
	}

	void doBindService() {
		bindService(new Intent(this, FlashService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		// The flag keeps unbindService from being called on a connection that is no longer bound,
		// which would throw IllegalArgumentException.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((FlashService.FlashBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	private void setWindowState(boolean keptScreenOpen) {

		Log.i("chh", "FlashLightActivity setWindowState");

		Window mWin = getWindow();

		if (keptScreenOpen) {
			mWin.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			mWin.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void initFristTime() {

		Log.i("chh", "FlashLightActivity initFristTime");

		SetUILayout();

		mPrferences = this.getSharedPreferences(
				"zte.android.flashlight.settingPreference",
				Context.MODE_PRIVATE);

		flash_layout.setActivated(true);
		mScreenImg.setActivated(true);

		// A tap also records the choice in resumeOpenLight, so onResume restores it after the
		// activity comes back.
		mScreenImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 5: light on
				if (FlashState.mState == 5) {
					FlashState.resumeOpenLight = false;
					closeLight();
				} else {
					FlashState.resumeOpenLight = true;
					openLight();
				}
			}
		});

		mSettingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(FlashLightActivity.this,
						FlashSettingActivity.class);
				// REORDER_TO_FRONT brings an existing settings activity forward instead of
				// stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				FlashLightActivity.this.startActivity(intent);
			}
		});

		mSensorManage = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAcceleratorSensor = mSensorManage
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Stays registered until onDestroy; onSensorChanged filters by screen and activity state
		// instead.
		mSensorManage.registerListener(this, mAcceleratorSensor,
				SensorManager.SENSOR_DELAY_NORMAL);

		mVibrayor = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// Built on the main thread, so every message code below runs on the UI thread.
		mHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// 17: check whether the light has been on for its maximum time (30 minutes)
				if (msg.what == 17) {
					// Ends the timer chain: once the light is off by tap, shake or timeout, a
					// pending 17 posts no further check.
					if (FlashState.mState == 5) {

						// Example: opened 29 min 50 s ago gives 1,800,000 - 1,790,000 = 10,000 ms,
						// so the next check is 7,000 ms later; then timeLeft is 3,000 and checks
						// run every 250 ms until it reaches 0.
						long timeLeft = 1800000
								- (System.currentTimeMillis() - mStartTime);
						if (timeLeft <= 0) {
							timeLeft = 0;
						}
						Log.i("chh", "time = " + (double) timeLeft / 1000);

						if (timeLeft <= 0) {
							// The views are cleared here as well as in closeLight, which clears
							// them only when Close_Light returns true.
							flash_layout.setActivated(false);
							mScreenImg.setActivated(false);
							closeLight();
						}
						if (timeLeft > 3000) {
							mHandle.sendEmptyMessageDelayed(
									17,
									timeLeft - 3000);
						} else {
							mHandle.sendEmptyMessageDelayed(
									17, 250);
						}
					}

				}
				// 256: turn the light on once the service is bound
				if (msg.what == 256) {
					// Polls every 250 ms until onServiceConnected sets the service, with no retry
					// limit.
					if (mBoundService == null) {
						mHandle.sendEmptyMessageDelayed(
								256,
								250);
					} else {
						openLight();
					}
				}

				// 4096: show the light as on
				if (4096 == msg.what) {
					flash_layout.setActivated(true);
					mScreenImg.setActivated(true);
					
				}

				// 4352: close the activity
				if (4352 == msg.what) {

					// Posted 250 ms after onBackPressed, once releaseLight has unbound and stopped
					// the service.
					FlashLightActivity.this.finish();
				}

			}

		};

		// Marks the light off before any open, so onResume sees state 4 with resumeOpenLight true
		// and opens it.
		FlashState.mState = 4;

		recevicer = new MyRecevice();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(Intent.ACTION_SCREEN_ON);
		intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentfilter.addAction(Intent.ACTION_SHUTDOWN);
		intentfilter.addAction("android.intent.action.OPENING_CAMERA");
		intentfilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(recevicer, intentfilter);

		// Seeded with 5.80 in each slot so the first averages are taken over five values rather
		// than zeros.
		mLastAccArray = new double[] { 5.80, 5.80, 5.80, 5.80, 5.80 };

		mIsFirstTime = false;
	}

	private void openLight() {

		Log.i("chh", "FlashLightActivity openLight");

		// When the service is not bound yet, message 256 calls back here once it is, so callers
		// need not wait for binding.
		if (mBoundService == null) {
			mHandle.sendEmptyMessageDelayed(
					256, 250);
		} else {
			// The screen flag, sound, state, timestamp and vibration change only when the service
			// reports success.
			if (mBoundService.Open_Light()) {

				if (!mIsFirstTime) {
					Log.i("chh", "openLight updatestate");
					mHandle.sendEmptyMessage(4096);
				}

				setWindowState(true);

				PlaySound(R.raw.light_open);
				FlashState.mState = 5;
				mStartTime = System.currentTimeMillis();
				mVibrayor.vibrate(100);
				// Starts the 30-minute check chain handled by message 17.
				mHandle.sendEmptyMessageDelayed(17, 250);
			}
		}
	}

	private void closeLight() {

		Log.i("chh", "FlashLightActivity closeLight");

		if (mBoundService != null) {

			// Does nothing when the service is unbound; unlike openLight it does not retry.
			if (mBoundService.Close_Light()) {
				setWindowState(false);

				flash_layout.setActivated(false);
				mScreenImg.setActivated(false);	
				
				PlaySound(R.raw.light_close);
				FlashState.mState = 4;
				// Resetting the time here also makes onSensorChanged ignore shakes for 500 ms
				// after closing.
				mStartTime = System.currentTimeMillis();
				mVibrayor.vibrate(100);

			}
		}
	}

	/**
	 * Unbinds, then stops the service; FlashService.onDestroy turns the torch off and returns the
	 * camera to CameraHolder. Unbinding does not clear the reference, so stopSelf still has a
	 * target.
	 */
	private void releaseLight() {

		Log.i("chh", "FlashLightActivity releaseLight");

		if (mBoundService != null) {
			doUnbindService();
			mBoundService.stopSelf();
			mBoundService = null;
		}
	}

	@Override
	public void onBackPressed() {

		Log.i("chh", "FlashLightActivity onBackPressed");

		// The default back handling is not called; finish comes later through message 4352.
		releaseLight();
		mHandle.sendEmptyMessageDelayed(
		4352, 250);
	}

	private boolean isStrong() {
		// A missing key counts as Strong; any other stored string selects the weaker threshold of
		// 15.
		return mPrferences.getString("sensitivity", "Strong").equals("Strong") ? true
				: false;
	}

	private boolean isShakeOpen() {
		return mPrferences.getBoolean("shake_sopen", true);
	}

	private boolean isSoundOpen() {
		return mPrferences.getBoolean("sound_notify", true);
	}

	/**
	 * Compares the reading's magnitude with the mean of the previous five, then stores it.
	 * Example: mean 9.8 and reading 21 pass Strong (21 > 20, |9.8 - 21| = 11.2 > 4), while 17
	 * passes only the weaker setting.
	 */
	private boolean isCanChangeShakeState(float[] mValues) {
		
		double mAccelerator = Math.sqrt(Math.pow(mValues[0], 2)
				+ Math.pow(mValues[1], 2) + Math.pow(mValues[2], 2));
		
		boolean isStrongSen = isStrong();
		
		double polAccelerator = 0.00f;
		
		for(int i = 0;i<mLastAccArray.length;i++){
			polAccelerator +=mLastAccArray[i];
		}
		
		// The mean is taken before the new reading is stored, so it covers only earlier readings.
		polAccelerator = polAccelerator / 5.000f;
		
		// Wraps the index after slot 4, so the sixth reading overwrites the first.
		if(mLastAccArrayIndex >= 5){
			mLastAccArrayIndex = mLastAccArrayIndex%5;
		}
		
		mLastAccArray[mLastAccArrayIndex++] = mAccelerator;
		
		boolean isEffectiveVibration = false;
		
		if(Math.abs(polAccelerator - mAccelerator)>4){
			isEffectiveVibration = true;
		}
		
		if (isStrongSen) {
			return (mAccelerator > 20.00f && isEffectiveVibration);
		} else {
			return (mAccelerator > 15.00f && isEffectiveVibration);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if ((bIsScreenOn == true)
				&& (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
			// Debounces toggles: a shake within 500 ms of the last open or close is ignored.
			final long dtTime = System.currentTimeMillis() - mStartTime;
			if (isShakeOpen() && (dtTime > 500)) {
				if (isCanChangeShakeState(event.values) && bIsActive) {
					if (FlashState.mState == 5) {
						closeLight();
					} else {
						openLight();
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Frees any earlier player before creating one, so at most one is held; an
	 * IllegalStateException while stopping returns without playing.
	 */
	private void PlaySound(int soundID) {

		if (!isSoundOpen())
			return;

		if (mMediaPlayer != null) {

			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
			} catch (IllegalStateException ex) {
				Log.i("chh",
						"internal player engine has not been initialized or has been released");
				return;
			} catch (Exception ex) {
				Log.i("chh", "unknown player exception!");
				ex.printStackTrace();
			}

			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		try {
			// MediaPlayer.create returns null when it fails; the exception from start is then
			// caught and logged.
			mMediaPlayer = MediaPlayer.create(this, soundID);
			mMediaPlayer.start();
		} catch (Exception e) {

			Log.i("chh", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd!");
			e.printStackTrace();
		}
	}

	/**
	 * Places the image by fractions of the layout's declared size; a 720 x 1280 layout gives left
	 * 316, top 819, right 415, bottom 999.
	 */
	private void SetUILayout() {
		ViewGroup.LayoutParams mainPara = flash_main_layout.getLayoutParams();

		double mHeight = mainPara.height;
		double mWidth = mainPara.width;
		mScreenImg.layout((int) (mWidth * 0.44), (int) (mHeight * 0.64),
				(int) (mWidth * 0.577), (int) (mHeight * 0.781));

		Log.i("chh", "SetUILayout end");
	}
	
	@Override
	protected void onPause() {
		Intent intent = getIntent();
		Log.i("chh", " "+intent.getAction());
		super.onPause();
		bIsActive = false;
	}
	private DialogInterface.OnClickListener mBatteryLowListerner = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};
	private DialogInterface.OnDismissListener mDialogDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};
	
	@Override
	protected void onResume() {
		Log.i("chh", "onResume start");
		if (mBoundService == null) {
			doBindService();
		}
		super.onResume();
		// While BootingReceiver's flag is set, the warning's OK or dismissal finishes the
		// activity, and the light restore below is skipped.
		if(BootingReceiver.isBattaryLow)
		{
			
			 AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.battery_low_warning)
				.setTitle(R.string.battery_low)
				.setIconAttribute(
						android.R.attr.alertDialogIcon)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getText(android.R.string.ok),
					mBatteryLowListerner);
			dialog.setOnDismissListener(mDialogDismissListener);
			dialog.show();
		}
		else 
		{
			
		// Reopens the light when it is off and the last choice was on, and shows the off look when
		// the last choice was off.
		if ((FlashState.mState == 4) && FlashState.resumeOpenLight) {
			openLight();
		}else if((!FlashState.resumeOpenLight)&&FlashState.mState == 4){
			flash_layout.setActivated(false);
			mScreenImg.setActivated(false);
		}
		
		// Resyncs the image when the light came on while the activity was away, such as through
		// the ONOFF_FLASH broadcast.
		if(FlashState.mState==5 &&(!mScreenImg.isActivated())){
			flash_layout.setActivated(true);
			mScreenImg.setActivated(true);
		}
		
		// The hint text is shown only while shaking is enabled.
		if(isShakeOpen()){
			mMainScreenText.setVisibility(View.VISIBLE);
		}else{
			mMainScreenText.setVisibility(View.GONE);
		}
		
		bIsActive = true;

		Log.i("chh", "onResume end");
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("chh", "FlashLightActivity onDestroy");
		mSensorManage.unregisterListener(this);

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		// Stops the service as well, so destroying the activity turns the torch off.
		releaseLight();

		unregisterReceiver(recevicer);

		System.gc();
		System.exit(0);
		super.onDestroy();
		FlashState.isFlashActivityExist = false;
	}

	public void SetScreenState(Boolean State) {
		bIsScreenOn = State;
	}

	class MyRecevice extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			FlashLightActivity FLA = (FlashLightActivity) context;

			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				FLA.SetScreenState(true);

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				FLA.SetScreenState(false);

			} else if (intent.getAction().equals(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

				Log.i("chh", "onReceive ACTION_CLOSE_SYSTEM_DIALOGS");

				// Only the home and recent-apps reasons release the light; other reasons are
				// ignored.
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					if (reason.equals("homekey")) {
						releaseLight();
						bIsActive = false;
					} else if (reason.equals("recentapps")) {
						releaseLight();
						bIsActive = false;
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
				releaseLight();
				bIsActive = false;
			} else if (intent.getAction()
					.equals("android.intent.action.OPENING_CAMERA")) {
				// Frees the camera for the camera app and closes this screen, whose sensor and
				// receiver are unregistered in onDestroy.
				releaseLight();
				bIsActive = false;
				finish();
			}
		}
	}

}
