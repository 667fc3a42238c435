package com.galvitra.fadeinmobile;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.galvitra.fadeinmobilefree.R;

/**
 * Settings screen whose entries come from the preferences XML resource.
 */
public class PrefsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prefs);		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Without an action bar the title is not set.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setTitle(AppState.getInstance().appFullName + " " + getString(R.string.settings));
		}
		// Unlike the fragment-hosting activities, this runs even when savedInstanceState is
		// present.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.placeholder, new SettingsFragment())
			.commit();
	}
	
	
	/**
	 * Public and static so the framework can re-instantiate it after recreation.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
