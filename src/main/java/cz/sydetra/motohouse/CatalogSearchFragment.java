/*
 * Collects search criteria in a form and opens the catalog list screen on a URL built from them.
 * Each spinner is filled from a list of maps with "id" and "name"; when the first entry's id is
 * "0", it is relabelled as the "all" choice. The search button appends one path segment for each
 * criterion that is set, and shows an alert instead of searching when none is set.
 */
package cz.sydetra.motohouse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogSearchFragment extends SherlockFragmentActivity {
	private static ActionBar actionBar;
	private static Context context;
	public EditText etFulltext = null;
	public Spinner spinnerManufacturer = null;	
	public Spinner spinnerType = null;
	public Spinner spinnerYear = null;
	public Spinner spinnerCubage = null;
	private Button buttonSearch = null; 
	/**
	 * Spinner contents; the click handler maps each spinner's selected position back to the "id"
	 * of the entry at that index, so each list must stay in the order given to its adapter.
	 */
	ArrayList<HashMap<String,String>> dataManu =new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> dataType =new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> dataYear =new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> dataCubage =new ArrayList<HashMap<String,String>>();
	HashMap<String,String> item = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog_search);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(R.string.catalog_search_title);
		context = this;
		
		etFulltext = (EditText) findViewById(R.id.cat_search_fulltext);
		if (etFulltext != null) etFulltext.clearFocus();
		
		spinnerManufacturer = (Spinner) findViewById(R.id.cat_search_manufacturer);
		if (spinnerManufacturer != null) {
			dataManu = HomeTabCatalogItems.getBrandList();
			// Only the label changes; the "0" id is kept, and the click handler reads it as no
			// filter.
			renameAll(dataManu);
			SimpleAdapter adapterManu = new SimpleAdapter(this, dataManu,R.layout.catalog_search_spinner_row,
					new String[] { "name" }, new int[] { android.R.id.text1 });
			spinnerManufacturer.setAdapter(adapterManu);		
		}
		
		spinnerType = (Spinner) findViewById(R.id.cat_search_type);
		if (spinnerType != null) {
			dataType = CatalogList.getList(CatalogList.LIST_TYPE);
			renameAll(dataType);
			SimpleAdapter adapterType = new SimpleAdapter(this, dataType,R.layout.catalog_search_spinner_row,
					new String[] { "name" }, new int[] { android.R.id.text1 });			
			spinnerType.setAdapter(adapterType);		
		}
		
		spinnerYear = (Spinner) findViewById(R.id.cat_search_year);
		if (spinnerYear != null) {
			dataYear = CatalogList.getList(CatalogList.LIST_YEAR);
			renameAll(dataYear);
			SimpleAdapter adapterYear = new SimpleAdapter(this, dataYear,R.layout.catalog_search_spinner_row,
					new String[] { "name" }, new int[] { android.R.id.text1 });			
			spinnerYear.setAdapter(adapterYear);		
		}
		
		spinnerCubage = (Spinner) findViewById(R.id.cat_search_cubage);
		if (spinnerCubage != null) {
			dataCubage = CatalogList.getList(CatalogList.LIST_CUBAGE);
			renameAll(dataCubage);
			SimpleAdapter adapterCubage = new SimpleAdapter(this, dataCubage,R.layout.catalog_search_spinner_row,
					new String[] { "name" }, new int[] { android.R.id.text1 });			
			spinnerCubage.setAdapter(adapterCubage);		
		}
		
		buttonSearch = (Button) findViewById(R.id.search_button);
		if (buttonSearch != null) {
			buttonSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean searchParamsOK = false;
					String textFullText = etFulltext.getText().toString();
					String idManufacturer = dataManu.get(spinnerManufacturer.getSelectedItemPosition()).get("id");
					String idType = dataType.get(spinnerType.getSelectedItemPosition()).get("id");
					String idYear = dataYear.get(spinnerYear.getSelectedItemPosition()).get("id");
					String idCubage = dataCubage.get(spinnerCubage.getSelectedItemPosition()).get("id");
					String BaseUrl= "http://www.bikestore.example/json/katalog-motorek-skutru-a-ctyrkolek/1/";
					
					// Segments are appended in a fixed order: model, znacka, kategorie, rok,
					// objem. For example, the text "cbr" with manufacturer id 12 gives the base
					// URL plus model/cbr/znacka/12/.
					if (textFullText.length() >= 3) {
						// Encode user text so it stays a single path segment
						BaseUrl = BaseUrl + "model/" + Uri.encode(textFullText) + "/";
						searchParamsOK = true;
					}					
					// Manufacturer and type ids are parsed as integers, so they must be numeric
					// strings; a value of zero or less adds nothing.
					if  (idManufacturer != null && Integer.valueOf(idManufacturer) > 0) {
						BaseUrl = BaseUrl + "znacka/" + idManufacturer + "/";
						searchParamsOK = true;
					}
					if  (idType != null && Integer.valueOf(idType) > 0) {
						BaseUrl = BaseUrl + "kategorie/" + idType + "/";
						searchParamsOK = true;
					}					
					// Year and cubage are compared as strings, so any id other than "0" adds a
					// segment.
					if  (idYear != null && !idYear.equals("0")) {
						BaseUrl = BaseUrl + "rok/" + idYear + "/";
						searchParamsOK = true;
					}
					if  (idCubage != null && !idCubage.equals("0")) {
						BaseUrl = BaseUrl + "objem/" + idCubage + "/";
						searchParamsOK = true;
					}
					if (searchParamsOK) {
						HashMap<String,String> pageData = new HashMap<String,String>();
						Intent intent = new Intent(getApplicationContext(),CatalogListFragment.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Emptying the store makes the list screen's fragment download this URL
						// instead of showing the previous rows.
						CatalogListItems.ItemsClean();
						pageData.put("url",BaseUrl);
						// The name shown in the list screen's subtitle.
						pageData.put("name",getText(R.string.catalog_search_title).toString());
						intent.putExtra("data", pageData);
						CatalogListItems.ItemsClean();
						getApplicationContext().startActivity(intent);						
					} else {
						// Reached when no spinner has a filter and the text has fewer than three
						// characters.
						AlertDialog.Builder	mDialog = new AlertDialog.Builder(context);
						mDialog.setMessage(R.string.catalog_search_send_form_params_failed);
						mDialog.setTitle(android.R.string.dialog_alert_title);
						mDialog.setIcon(android.R.drawable.ic_dialog_alert);
						mDialog.setCancelable(true);
						mDialog.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = mDialog.create();
						alert.show();	
					}
				}
			});	
		}
	}
	



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up in the action bar only closes the form.
			this.finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Expects a non-empty list whose first entry has an "id". It changes that entry's map in
	 * place, so the caller's list sees the new name.
	 */
	private void renameAll(ArrayList<HashMap<String,String>>data) {
		item = data.get(0);
		if  (item.get("id").equals("0")) {				
			item.put("name", getText(R.string.catalog_search_all).toString());
			data.set(0,item);
		}		
	}
	
	/**
	 * Both overrides only call the superclass.
	 */
	public static class CatalogSearch extends SherlockFragment {

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

	}
}
