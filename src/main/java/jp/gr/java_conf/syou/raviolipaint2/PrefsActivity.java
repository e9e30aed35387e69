package jp.gr.java_conf.syou.raviolipaint2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; writes the default SharedPreferences that MainActivity and Screen read.
 */
public class PrefsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
