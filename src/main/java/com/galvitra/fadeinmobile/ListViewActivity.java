package com.galvitra.fadeinmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitra.fadeinmobilefree.R;

/**
 * Hosts an ItemListFragment and returns its items as the "items" extra with RESULT_OK, whether the
 * user leaves by back or home.
 */
public class ListViewActivity extends AppCompatActivity {

	ItemListFragment fragment;

	@Override
	public void onBackPressed() {
		// There is no read-only case here, so the list is returned every time.
		Intent i = new Intent();
		i.putExtra("items", fragment.items);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		if (findViewById(R.id.fragment_container) != null) {
			fragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (savedInstanceState != null)
				return;

			fragment = new ItemListFragment();
			// Arguments are passed on only when the caller supplied extras.
			if (getIntent().getExtras() != null)
				fragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent i = new Intent();
			i.putExtra("items", fragment.items);
			setResult(RESULT_OK, i);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
