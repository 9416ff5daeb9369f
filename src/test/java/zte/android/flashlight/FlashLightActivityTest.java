/*
 * Drives the manifest's launcher activity, with FlashService bound through Host.launch, and checks
 * what the user would see and hear: camera torch mode, FlashState, the keep-screen-on flag,
 * vibration and the MediaPlayer that played. Shakes are accelerometer events sent to the
 * registered listeners, and a toggle is detected as a change of FlashState.mState. The main looper
 * is advanced by hand, so every timed behaviour (shake gap, auto-off, delayed finish) is checked
 * at its exact boundary.
 */
package zte.android.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FlashLightActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in creation order by the listener set in launch(), so the last entry is the newest
	 * player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	@Before
	public void launch() throws Exception {
		BootingReceiver.isBattaryLow = false;
		Host.device();
		// Set before launching, because the launch itself already plays the opening sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Host.launch();
		activity = controller.get();
	}

	private boolean lit() {
		// Both are required: the shared state and the camera's own flash mode must agree that the
		// light is on.
		return FlashState.mState == 5 && Host.flashMode().equals("torch");
	}

	private boolean keepsScreenOn() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private void assertSound(int sound) {
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("android.resource://zte.android.flashlight/" + sound),
				player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	/** Sends an accelerometer reading of that magnitude; true when it toggled the light. */
	private boolean reading(float magnitude) {
		// An ignored reading leaves mState unchanged, so comparing before and after tells whether
		// the reading toggled the light.
		int before = FlashState.mState;
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { magnitude, 0, 0 }).build());
		return FlashState.mState != before;
	}

	/** A reading after the 500 ms gap that follows a toggle. */
	private boolean shake(float magnitude) {
		// 600 ms is past the 500 ms gap, so only the magnitude decides whether the light toggles.
		Host.idle(600);
		return reading(magnitude);
	}

	/** Delivers a broadcast to the activity's own receiver, with the activity as its context, as Android does. */
	private void deliver(Intent intent) {
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			// Only the activity's own receiver runs, so the app's other receivers do not react to
			// the same intent.
			if (receiver instanceof FlashLightActivity.MyRecevice) {
				receiver.onReceive(activity, intent);
			}
		}
	}

	private void resume() {
		controller.pause().resume();
		// Waits the same 250 ms that Host.launch waits after setup.
		Host.idle(250);
	}

	@Test
	public void launchLightsTorch() {
		assertTrue(lit());
		assertTrue(keepsScreenOn());
		// Launch vibrates for 100 ms.
		assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		assertSound(R.raw.light_open);
		assertTrue(activity.findViewById(R.id.notify).isShown());
	}

	@Test
	public void tapTogglesLight() {
		View button = activity.findViewById(R.id.screen_img);
		button.performClick();
		assertEquals(4, FlashState.mState);
		assertEquals("off", Host.flashMode());
		assertFalse(button.isActivated());
		assertFalse(activity.findViewById(R.id.flashlight_layout).isActivated());
		assertFalse(keepsScreenOn());
		assertSound(R.raw.light_close);
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

		button.performClick();
		// Turning off shows at once, but turning on again completes only after the main looper
		// runs.
		Host.idle(0);
		assertTrue(lit());
		assertTrue(button.isActivated());
		assertTrue(keepsScreenOn());
	}

	@Test
	public void shakeTogglesLightAfterGap() {
		assertTrue(shake(25));
		assertEquals("off", Host.flashMode());
		// Exactly 500 ms after a toggle a reading is still ignored; one more millisecond lets it
		// through, so the gap must be strictly longer than 500 ms.
		Host.idle(500);
		assertFalse(reading(25));
		Host.idle(1);
		assertTrue(reading(25));
		assertTrue(lit());
	}

	@Test
	public void shakeCountsAgainstRollingAverage() {
		// Seeded average 5.8: each reading of 22 toggles while it differs from the 5-sample average by
		// more than 4; the fifth finds an average of 18.76.
		for (int i = 0; i < 4; i++) {
			assertTrue(shake(22));
		}
		assertFalse(shake(22));
		assertFalse(shake(22));
		// A larger reading clears the threshold again, so what decides a toggle is the distance
		// from the average, not the value alone.
		assertTrue(shake(30));
	}

	@Test
	public void lightGoesOffAfterThirtyMinutes() {
		// One second short of 30 minutes the light is still on; the full 30 minutes turns it off
		// and deactivates the button.
		Host.idle(30 * 60 * 1000 - 1000);
		assertTrue(lit());
		Host.idle(1000);
		assertEquals(4, FlashState.mState);
		assertEquals("off", Host.flashMode());
		assertFalse(activity.findViewById(R.id.screen_img).isActivated());
	}

	@Test
	public void settingsChangeWhatResumeReads() {
		activity.findViewById(R.id.setting_btn).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		// Built from the exact intent the button sent, so the settings screen edits the same
		// preference file the activity reads.
		PreferenceActivity settings = Robolectric.buildActivity(FlashSettingActivity.class, open).setup().get();
		assertEquals(FlashSettingActivity.class.getName(), open.getComponent().getClassName());
		// Under the default "Strong" setting a reading of 19.7 does not toggle, while under
		// "normal" it does, so the setting changes the threshold.
		assertEquals("Strong", ((ListPreference) settings.findPreference("sensitivity")).getValue());
		assertFalse(shake(19.7f));

		((ListPreference) settings.findPreference("sensitivity")).setValue("normal");
		// The new value takes effect only after a pause and resume, when the activity reads the
		// preferences again.
		resume();
		assertTrue(shake(19.7f));

		((CheckBoxPreference) settings.findPreference("shake_sopen")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("sound_notify")).setChecked(false);
		resume();
		// With shaking and sound both off, the hint is hidden, shakes are ignored and a tap
		// creates no new player.
		assertFalse(activity.findViewById(R.id.notify).isShown());
		assertFalse(shake(30));
		int played = players.size();
		activity.findViewById(R.id.screen_img).performClick();
		assertEquals(played, players.size());
	}

	@Test
	public void lowBatteryDialogClosesScreen() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		Host.idle(0);
		// A launch while the battery is low shows a dialog and leaves the light off; its positive
		// button finishes the activity.
		Activity relaunched = Host.launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(4, FlashState.mState);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertTrue(relaunched.isFinishing());

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		Host.idle(0);
		// Cleared so that a null result proves the resume showed no new dialog once the battery is
		// okay.
		ShadowAlertDialog.reset();
		resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(lit());
	}

	@Test
	public void dismissingBatteryDialogClosesScreen() {
		// Set directly instead of by broadcast, so only the resume path shows the dialog.
		BootingReceiver.isBattaryLow = true;
		resume();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Host.idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backReleasesLightThenCloses() {
		activity.onBackPressed();
		// Back unbinds the one service connection and stops the service at once, but the activity
		// finishes only between 200 and 250 ms later.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(Host.service).isStoppedBySelf());
		Host.idle(200);
		assertFalse(activity.isFinishing());
		Host.idle(50);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeAndRecentsReleaseLightAndIgnoreShakes() {
		for (String reason : new String[] { "homekey", "recentapps" }) {
			// Both reasons release the light and make shakes ignored until the next resume.
			deliver(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
			assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
			assertFalse(shake(25));
			resume();
			assertTrue(shake(25));
		}
	}

	@Test
	public void screenOffIgnoresShakesUntilScreenOn() {
		// Shakes are ignored between screen off and screen on, with no resume needed.
		deliver(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(shake(25));
		deliver(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(shake(25));
	}

	@Test
	public void openingCameraReleasesLightAndCloses() {
		deliver(new Intent("android.intent.action.OPENING_CAMERA"));
		assertTrue(shadowOf(Host.service).isStoppedBySelf());
		assertTrue(activity.isFinishing());
	}
}
