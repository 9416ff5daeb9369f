/*
 * Checks CameraHolder's reuse rule: opening the id already open returns the same camera, opening
 * another id releases the old one at once, and release() frees the camera only when the
 * CameraHolder thread runs.
 */
package zte.android.flashlight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraHolderTest {

	@Test
	public void keepsSameCameraFreesOtherAndReleasesOnItsThread() throws Exception {
		Host.device();
		CameraHolder holder = CameraHolder.instance();
		Camera back = holder.getOpenCamera();
		assertSame(back, holder.Open(0));
		assertFalse(shadowOf(back).isReleased());

		Camera other = holder.Open(1);
		assertNotSame(back, other);
		assertTrue(shadowOf(back).isReleased());

		holder.release();
		Host.cameraThreadIdle();
		assertTrue(shadowOf(other).isReleased());
		// After the release has run, asking again opens a new camera instead of handing back the
		// freed one.
		Camera reopened = holder.getOpenCamera();
		assertNotSame(other, reopened);
		assertFalse(shadowOf(reopened).isReleased());
	}
}
