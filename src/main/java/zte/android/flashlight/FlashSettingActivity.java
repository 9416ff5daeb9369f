/*
 * Shows the settings screen inflated from the setting XML, keeping its values in a named
 * preference file.
 */
package zte.android.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: writes "shake_sopen", "sensitivity" and "sound_notify" into the preference file
 * that FlashLightActivity reads on resume.
 */
public class FlashSettingActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The name must be set before addPreferencesFromResource, so the inflated preferences read
		// and write this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(
				"zte.android.flashlight.settingPreference");
		addPreferencesFromResource(R.xml.setting);
	}
}
