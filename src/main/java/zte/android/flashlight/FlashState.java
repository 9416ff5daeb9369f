/*
 * Holds process-wide static flags, so every component reads and writes the same values without
 * passing them between each other.
 */
package zte.android.flashlight;

/**
 * Light state shared by FlashLightActivity, FlashService and BootingReceiver.
 */
public class FlashState
{
	// 4: light off, 5: light on
	public static int mState = 4;
	// Whether the activity turns the light on when it next resumes.
	public static boolean resumeOpenLight = false;
	public static boolean isFlashActivityExist = false;
}
