/*
 * Base for the app's activities: it loads the default SharedPreferences on create, refreshes the
 * storage and autoload settings on every resume, and supplies a shared options menu that opens the
 * settings and about screens. Subclasses read the useExternalStorage and autoloadNextItems fields,
 * which are updated only in onResume.
 */
package cz.sydetra.motohouse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class AbstActivity extends SherlockActivity {
	protected SharedPreferences sharedPrefs;
	protected boolean useExternalStorage;
	protected boolean autoloadNextItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MotohouseClass.checkExternalStorage();
		// When external storage is unavailable or read-only, the saved preference is forced off,
		// so the value read below cannot select storage that is missing.
		if (!MotohouseClass.ismExternalStorageAvailable() || !MotohouseClass.ismExternalStorageWriteable()) {
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			prefEditor.putBoolean("external_storage", false);
			prefEditor.commit();
		}

		useExternalStorage = sharedPrefs.getBoolean("external_storage", false);
		autoloadNextItems = sharedPrefs.getBoolean("autoload_next_items", false);
		MotohouseClass.setUseExternalStorage(useExternalStorage);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.motohouse_abst, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {

		case R.id.menu_settings:
			Intent ittOpenPrefsDlg = new Intent(this,
					MotohousePreference.class);
			startActivity(ittOpenPrefsDlg);
			break;

		case R.id.menu_about:
			Intent intentAbout = new Intent(getApplicationContext(),
					AboutTabs.class);
			startActivity(intentAbout);
			break;

		// Items not handled here go to the superclass so other menu items still work.
		default:
			return super.onOptionsItemSelected(item);
		}

		return consumed;
	}

}
