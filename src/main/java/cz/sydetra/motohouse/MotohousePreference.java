/*
 * Settings screen that reports how much space the app's internal and external file directories
 * take, deletes both after a yes in a confirmation dialog, and locks the external-storage option
 * off whenever external storage is not mounted writable. The clean-data summary is rebuilt at
 * creation and after a successful delete, and the storage flags it reads are static in
 * MotohouseClass and refreshed in onResume.
 */
package cz.sydetra.motohouse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.text.DecimalFormat;

public class MotohousePreference extends SherlockPreferenceActivity {
	private Preference prefExternalStorage, prefCleanData;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.preferences);
    	// Must be assigned before setCleanDataSummary, which writes its summary.
    	prefCleanData = findPreference("clean_data");
    	// Runs before onResume calls checkExternalStorage, so whether the external line appears
    	// depends on the last check made earlier in the process, or false if none was made.
    	setCleanDataSummary();
        prefCleanData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
            public boolean onPreferenceClick(Preference preference) {
				// musim se zeptat, zda mohu smazat data aplikace
		    	AlertDialog alertDialog = new AlertDialog.Builder(MotohousePreference.this).create();
		        alertDialog.setMessage(getString(R.string.clean_data_query));
		        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.yes), new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int id) {
		        		// pokud probehlo smazani cache dat. adresare 
		        		if (MotohouseClass.deleteApplicationCacheDir(getApplicationContext())) {
		    		    	Toast.makeText(getApplicationContext(), R.string.clean_data_cleaned_true, Toast.LENGTH_SHORT).show();
		    		    	setCleanDataSummary();
		    		    } else {
		    		    	Toast.makeText(getApplicationContext(), R.string.clean_data_cleaned_false, Toast.LENGTH_SHORT).show();
		    		    }
		        	}
		        });		        
		        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.no), new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int id) {
		        		dialog.cancel();
		        	}
		        });		        
		        alertDialog.show();
				return false;
			}
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MotohouseClass.checkExternalStorage();
        // pokud neni k externimu storage pristup, tak vypnu reference
        if (! MotohouseClass.ismExternalStorageAvailable() || ! MotohouseClass.ismExternalStorageWriteable()) {
        	// some hiding
        	prefExternalStorage = findPreference("external_storage");
            prefExternalStorage.setEnabled(false);
            // Writes false into the stored preference too, so the saved value matches the disabled
            // checkbox instead of keeping an earlier true.
            SharedPreferences.Editor prefEditor = prefExternalStorage.getEditor();
            prefEditor.putBoolean("external_storage", false);
            prefEditor.commit();
        }
    }

	/**
	 * @param MenuItem -> go Home
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes the screen.
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}
    
	
	private void setCleanDataSummary() {
        DecimalFormat df = new DecimalFormat("0.00");
    	// interni storage
    	File prefFile = getFileStreamPath("");
        // dirSize sums file lengths in bytes recursively; dividing twice by 1024 gives MB, so
        // 3,145,728 bytes shows as 3.00.
        double dirSize = MotohouseClass.dirSize(prefFile)/1024.0/1024.0;
        String dirSizeString = df.format(dirSize);
        String summaryText = getString(R.string.clean_data_sum)+" "+getString(R.string.storage_internal)+": "+dirSizeString+" MB\n";
        if (MotohouseClass.ismExternalStorageAvailable()) {
        	// externi storage existuje a je pristupny
        	prefFile = getExternalFilesDir("");
	        dirSize = MotohouseClass.dirSize(prefFile)/1024.0/1024.0;
	        dirSizeString = df.format(dirSize);
	        summaryText = summaryText + getString(R.string.clean_data_sum)+" "+getString(R.string.storage_external)+": "+dirSizeString+" MB";
        }
    	prefCleanData.setSummary(summaryText);
	}	
}
