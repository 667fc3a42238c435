package com.galvitra.fadeinmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitra.fadeinmobilefree.R;

import java.io.File;

/**
 * Lists recovery backups and offers Clear All, which deletes every file directly inside
 * recoveryDir.
 */
public class RecoverActivity extends AppCompatActivity {

	RecoverFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		if (findViewById(R.id.fragment_container) != null) {
			fragment = (RecoverFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (savedInstanceState != null)
				return;
			fragment = new RecoverFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.clearall_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_clearall) {
			// Asks for confirmation first, because the deletion cannot be undone.
			new AlertDialog.Builder(this)
					.setTitle("Clear All")
					.setMessage("Delete all recovery files? This cannot be undone.")
					.setPositiveButton("Delete All",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									File dir = new File(AppState.getInstance().recoveryDir);
									// listFiles returns null if the directory is missing or
									// unreadable, and then nothing is deleted. A delete that fails
									// is ignored and the loop continues.
									File[] files = dir.listFiles();
									if (files != null) {
										for (File file : files) {
											file.delete();
										}
									}
									// Reloads so the list no longer shows the deleted backups.
									fragment.loadBackups();
								}
							}
					)
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// do nothing
								}
							}
					)
					.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
