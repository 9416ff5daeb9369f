/*
 * Keeps a static battery-low flag from the system's low and okay broadcasts. It stops FlashService
 * on shutdown, quick shutdown or camera launch, and turns the light on or off when the ONOFF_FLASH
 * broadcast asks. Turning on is refused with a toast while the flag is set, and resumeOpenLight
 * records each request so FlashLightActivity can restore it.
 */
package zte.android.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class BootingReceiver  extends BroadcastReceiver
{
	/**
	 * Starts false in each new process, and only a battery-low broadcast sets it true.
	 */
	public static boolean isBattaryLow = false;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("BootingReceiver", "action = " + intent.getAction());
		if(intent.getAction().equals(Intent.ACTION_BATTERY_LOW))
		{
			isBattaryLow = true;
		}
		else if(intent.getAction().equals(Intent.ACTION_BATTERY_OKAY))
		{
			isBattaryLow = false;
		}
		else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))
		{
			Intent mintent = new Intent(context,FlashService.class); 
			context.stopService(mintent);
		}
		else if(intent.getAction().equals("zte.com.cn.action.quickshutdown"))
		{
			Intent mintent = new Intent(context,FlashService.class); 
			context.stopService(mintent);
		}
		else if(intent.getAction().equals("android.intent.action.ONOFF_FLASH"))
		{
			if(intent.getBooleanExtra("ONOFF_FLASH", false))
			{
				if(isBattaryLow)
				{
					Toast.makeText(context, context.getString(R.string.battery_low_warning), Toast.LENGTH_LONG).show();
				}
				else
				{
					context.startService(new Intent(context,FlashService.class));
					FlashState.resumeOpenLight = true;
				}
			}
			else
			{
				// Closing goes through a broadcast rather than stopService, so FlashService turns
				// the torch off and schedules its own stop 30 s later.
				context.sendBroadcast(new Intent("zte.android.flashlight.receiver.closelight"));
				
				FlashState.resumeOpenLight = false;
			}
		}else if (intent.getAction().equals("android.intent.action.OPENING_CAMERA")) {
			Intent mintent = new Intent(context, FlashService.class);
			context.stopService(mintent);
		}
	}
}
