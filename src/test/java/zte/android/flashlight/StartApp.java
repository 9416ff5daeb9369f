/*
 * Runs the app's start as a program: registers the device, launches the launcher activity, prints
 * whether the light, torch, keep-screen-on flag and shake hint are on, then draws the whole window
 * into a bitmap and writes it as a PNG.
 */
package zte.android.flashlight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host: mvn -q test -Dtest=StartApp. Prints what the screen
 * shows and saves a screenshot as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.device();
		Activity activity = Host.launch().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Light: " + (FlashState.mState == 5 ? "on" : "off")
				+ ", camera flash mode: " + Host.flashMode()
				+ ", screen kept on: " + ((activity.getWindow().getAttributes().flags
						& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
				+ ", shake hint shown: " + screen.findViewById(R.id.notify).isShown());
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels only because the class runs in native graphics mode.
		screen.draw(new Canvas(shot));
		// FileOutputStream does not create directories, so target must already exist, as it does
		// during a Maven test run.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
