/*
 * Tests the broadcast path: intents sent to the application reach the app's receivers, which start
 * or stop FlashService, and the service sets the camera torch, FlashState and the FLASH_CHANGED
 * broadcast. Robolectric only records service starts and stops, so broadcast() hands them to
 * Host.serve, which runs the real lifecycle. The service controller is carried from one broadcast
 * to the next, so each test plays one continuous sequence of events.
 */
package zte.android.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootingReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null while no service runs; each broadcast replaces it with what Host.serve returns, so a
	 * recorded stop sets it back to null.
	 */
	private ServiceController<FlashService> service;

	@Before
	public void device() {
		// Reset so each test starts with normal battery and no pending resume, whatever an earlier
		// test left in these static fields.
		BootingReceiver.isBattaryLow = false;
		FlashState.resumeOpenLight = false;
		Host.device();
	}

	/** Broadcasts the intent, lets the receivers run, and serves the service starts and stops. */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		Host.idle(0);
		// Must come after the looper runs, because the start and stop requests exist only once the
		// receivers have handled the broadcast.
		service = Host.serve(service);
	}

	private Intent onOff(boolean on) {
		return new Intent("android.intent.action.ONOFF_FLASH").putExtra("ONOFF_FLASH", on);
	}

	/** The FLASH_CHANGED extra of the last broadcast, or null when none was sent. */
	private Boolean lastFlashChanged() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches from the newest intent back, so the result is the state from the most recent
		// change.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals("android.intent.action.FLASH_CHANGED")) {
				return sent.get(i).getBooleanExtra("FLASH_CHANGED", false);
			}
		}
		return null;
	}

	@Test
	public void externalSwitchTurnsTorchOnAndOff() {
		broadcast(onOff(true));
		assertNotNull(service);
		assertEquals("torch", Host.flashMode());
		assertEquals(5, FlashState.mState);
		assertEquals(true, lastFlashChanged());
		assertTrue(FlashState.resumeOpenLight);

		broadcast(onOff(false));
		assertEquals("off", Host.flashMode());
		assertEquals(4, FlashState.mState);
		assertEquals(false, lastFlashChanged());
		assertFalse(FlashState.resumeOpenLight);
		// The service stops itself exactly 30000 ms after the light goes off: it is still running
		// at 29999 ms and stopped at 30000 ms.
		Host.idle(29999);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		Host.idle(1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void serviceStaysWhenLightIsOnAgainWithinThirtySeconds() {
		broadcast(onOff(true));
		broadcast(onOff(false));
		Host.idle(10000);
		broadcast(onOff(true));
		// The light went off at t and came on at t+10000, so t+40000 is past the original
		// 30-second deadline; the service still runs, so turning the light on again cancels the
		// pending stop.
		Host.idle(30000);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("torch", Host.flashMode());
	}

	@Test
	public void lowBatteryRefusesLightUntilOkay() {
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertTrue(BootingReceiver.isBattaryLow);
		broadcast(onOff(true));
		assertEquals(app.getString(R.string.battery_low_warning), ShadowToast.getTextOfLatestToast());
		// The refused request records no service start, so Host.serve leaves the controller null.
		assertNull(service);
		assertFalse(FlashState.resumeOpenLight);

		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertFalse(BootingReceiver.isBattaryLow);
		broadcast(onOff(true));
		assertNotNull(service);
	}

	@Test
	public void shutdownAndCameraHandOverStopServiceAndReleaseCamera() {
		for (String action : new String[] { Intent.ACTION_SHUTDOWN, "zte.com.cn.action.quickshutdown",
				"android.intent.action.OPENING_CAMERA" }) {
			broadcast(onOff(true));
			// Kept while the light is on so the same object can be checked after the holder lets
			// it go.
			Camera camera = CameraHolder.instance().getOpenCamera();
			broadcast(new Intent(action));
			assertNull(service);
			assertEquals(4, FlashState.mState);
			// The torch goes off at once on the main thread, while the release itself waits for
			// the CameraHolder thread.
			assertEquals("off", camera.getParameters().getFlashMode());
			Host.cameraThreadIdle();
			assertTrue(shadowOf(camera).isReleased());
		}
	}

	@Test
	public void lightOnAgainBeforeCameraThreadReleasesKeepsTorchOn() {
		broadcast(onOff(true));
		// Pausing the CameraHolder thread queues the release without running it, so the next
		// on-request arrives first; the camera must then survive when the thread resumes.
		Host.cameraThread().pause();
		broadcast(new Intent("android.intent.action.OPENING_CAMERA"));
		broadcast(onOff(true));
		Host.cameraThread().unPause();
		Host.cameraThreadIdle();
		assertFalse(shadowOf(CameraHolder.instance().getOpenCamera()).isReleased());
		assertEquals("torch", Host.flashMode());
	}
}
