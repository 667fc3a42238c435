package com.galvitra.fadeinmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitra.fadeinmobilefree.R;

/**
 * Hosts a NoteFragment and hands its edited text back to the caller as the "text" extra when the
 * user leaves.
 */
public class EditTextActivity extends AppCompatActivity {

	NoteFragment fragment;

	@Override
	public void onBackPressed() {
		// Read-only notes set no result, so the caller gets the default RESULT_CANCELED and keeps
		// its own text.
		if (!fragment.readOnly) {
			Intent i = new Intent();
			i.putExtra("text",  fragment.getText());
			setResult(RESULT_OK, i);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		if (findViewById(R.id.fragment_container) != null) {
			fragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// On recreation the framework restores the existing fragment, so a second one is not
			// added.
			if (savedInstanceState != null)
				return;
			fragment = new NoteFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (!fragment.readOnly) {
				Intent i = new Intent();
				i.putExtra("text", fragment.getText());
				setResult(RESULT_OK, i);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
