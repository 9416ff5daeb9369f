/*
 * Plays Android's side of the app under Robolectric. device() registers the hardware and media the
 * app needs and must run before launch(); launch() creates FlashService and wires it to
 * bindService, since Robolectric does not create bound services itself, then starts the launcher
 * activity. serve() turns recorded service starts and stops into real lifecycle calls, and idle()
 * and cameraThread() advance the main and CameraHolder loopers by hand.
 */
package zte.android.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** Android's part, played with Robolectric: the device, the service for binds, and the launcher. */
class Host {

	/** Gives the device a back camera, an accelerometer and the app's sounds. */
	static void device() {
		Application app = RuntimeEnvironment.getApplication();
		CameraInfo info = new CameraInfo();
		info.facing = CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is registered as back-facing, so opening the camera finds a device.
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app.getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		for (int sound : new int[] { R.raw.light_open, R.raw.light_close }) {
			// Each sound is registered with a 100 ms duration and no preparation delay, so players
			// built from these URIs can prepare and start.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ app.getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	/** The service that binds reach, created by launch(). */
	static FlashService service;

	/** Creates FlashService for binds, as Android does, then starts the manifest's launcher activity. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(FlashService.class);
		// Binds to FlashService then receive this service's binder instead of a null one.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FlashService.class), service.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(Class.forName(
				launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		// The same 250 ms wait the tests use after a resume.
		idle(250);
		return activity;
	}

	/** The torch as the camera reports it: "torch" or "off". */
	static String flashMode() {
		return CameraHolder.instance().getOpenCamera().getParameters().getFlashMode();
	}

	/** Lets the main looper run for that many milliseconds. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Serves recorded service starts and stops: creates and starts, or destroys, the service. */
	static ServiceController<FlashService> serve(ServiceController<FlashService> running) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Drains every recorded start; only the first creates the service, and each start delivers
		// its own intent with flags 0 and start id 1.
		for (Intent start; (start = app.getNextStartedService()) != null;) {
			if (running == null) {
				running = Robolectric.buildService(FlashService.class, start).create();
			}
			running.withIntent(start).startCommand(0, 1);
		}
		// Checked after the starts, so one recorded stop destroys the service even if a start came
		// in the same round.
		if (app.getNextStoppedService() != null && running != null) {
			running.destroy();
			running = null;
		}
		return running;
	}

	/** Waits until the CameraHolder thread has run what was sent to it. */
	static void cameraThreadIdle() {
		cameraThread().idle();
	}

	/** The looper of the CameraHolder thread, which releases the camera. */
	static ShadowLooper cameraThread() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Found by thread name, so it exists only after CameraHolder has started its thread;
			// until then this throws.
			if (looper.getThread().getName().equals("CameraHolder")) {
				return shadowOf(looper);
			}
		}
		throw new IllegalStateException("no CameraHolder thread");
	}
}
