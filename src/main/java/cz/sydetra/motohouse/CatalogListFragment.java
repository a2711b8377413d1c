/*
 * Shows one catalog page as a list: the activity hosts a list fragment, which either downloads the
 * page's JSON with an AsyncTask or, when the shared store CatalogListItems already holds rows,
 * shows them at once. The URL and subtitle name come from the "data" map in the launching intent.
 * The loader fills the store key by key, and each adapter reads the store's current list instead
 * of keeping its own copy. Static fields carry the action bar, context and loader between the
 * activity and its fragment, and across a recreated screen.
 */
package cz.sydetra.motohouse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CatalogListFragment extends SherlockFragmentActivity  {
	
	private static ListView listView;
	/**
	 * Static so that a fragment created for a recreated screen can see whether the previous
	 * screen's load is still running.
	 */
	private static CatalogList.CatalogListFragmentLoader taskLoader = null;
	private static ActionBar actionBar;
	private static HashMap<String,String> intentData;
	/**
	 * Set to the activity in onCreate; the loader is built with it, so its progress dialog belongs
	 * to the latest created activity.
	 */
	private static Context context;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		context = this;
		// Adds the fragment only when none is attached yet; after a recreation the fragment
		// manager restores the earlier one, and adding another would stack two lists.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			CatalogList list = new CatalogList();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.motohouse_catalog_list, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.menu_search:			
			// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK to launch
			// an activity.
			Intent intent = new Intent(getApplicationContext(),CatalogSearchFragment.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class CatalogList extends SherlockListFragment {
		
		private CatalogItemsAdapter recordListAdapter;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// The launching screen passes a map holding "url" (the JSON to load) and "name" (shown
			// in the subtitle).
			intentData = (HashMap<String, String>) this.getActivity().getIntent().getSerializableExtra("data");
			System.out.println(intentData);
			actionBar.setSubtitle(getText(R.string.home_tab_catalog) + " - " + intentData.get("name"));
			listView = getListView();
			listView.setFastScrollEnabled(true);
			listView.setPadding(10, 10, 10, 10);

			/*
			 * Run download only if CatalogListItems doesnt have data, or if the load of the screen
			 * this one replaces (as on rotation) was stopped before it ended
			 */
			if (CatalogListItems.getItemList().size() == 0 || (taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING)) {
				CatalogListItems.ItemsClean();

				/*
				 * Start AsyncTask for downloading and parsing JSON content
				 * into items of ListView and updating adapter of listview
				 */
				taskLoader = new CatalogListFragmentLoader(context, intentData.get("url"));
				taskLoader.execute();
			} else {
				// The rows are already in the store, so the adapter is attached directly and
				// nothing is downloaded.
				recordListAdapter = new CatalogItemsAdapter(getSherlockActivity());
				setListAdapter(recordListAdapter);

			}

			setEmptyText(getText(R.string.list_empty));
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// cancel(false) does not interrupt doInBackground; its loop stops at the next key, and
			// onCancelled runs instead of onPostExecute.
			if (taskLoader.getStatus() == AsyncTask.Status.RUNNING) taskLoader.cancel(false);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			if (!MotohouseClass.isNetworkAvailable(getSherlockActivity().getApplicationContext())) {
				Toast.makeText(getSherlockActivity().getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
				return;				
			}
			
			// Position indexes the rows that this list shows. The static list may hold another
			// screen's rows by now, as after a search opened from this one.
			HashMap<String,String> pageData = (HashMap<String, String>) getListAdapter().getItem(position);
			Intent intent = new Intent(getSherlockActivity().getApplicationContext(),CatalogDetailFragmet.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pageData.put("url","http://www.bikestore.example" + pageData.get("link") + ".json");
			intent.putExtra("data", pageData);
			getSherlockActivity().getApplicationContext().startActivity(intent);
		}
		
		/*
		 * Method for notifying adapter to refresh dataset content 
		 */
		public void updateAdapter() {
			recordListAdapter.notifyDataSetChanged();
		}		

		/*
		 * Own Adapter for viewing ListView rows
		 */
		public static class CatalogItemsAdapter extends BaseAdapter {

			/**
			 * Refers to the store's list object, not a copy; ItemsClean swaps in a new list, so
			 * this reference is refreshed in notifyDataSetChanged.
			 */
			private ArrayList<HashMap<String, String>> mData;
			private LayoutInflater inflater;
			private Context context;

			public CatalogItemsAdapter(Context context) {
				this.context = context;
				inflater = LayoutInflater.from(this.context);
				mData = CatalogListItems.getItemList();
			}

			@Override
			public int getCount() {
				return (mData == null) ? 0 : mData.size();
			}

			@Override
			public Object getItem(int position) {
				return mData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				// Re-reads the store so that an adapter built before a clear follows the new list.
				mData = CatalogListItems.getItemList();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				// A row is inflated only when the list has no recycled view to reuse.
				if (rowView == null) {
					inflater = LayoutInflater.from(context);
					rowView = inflater.inflate(R.layout.catalog_list_row,
							parent,	false);
				}
				HashMap<String, String> rowData = mData.get(position);
				TextView title = (TextView) rowView.findViewById(android.R.id.text1);
				// Names are shown upper-cased in the device locale.
				title.setText(rowData.get("name").toUpperCase(Locale.getDefault()));
				title.setTextColor(context.getResources().getColor(android.R.color.black));
			
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) rowView.findViewById(android.R.id.text1);
				rowView.setTag(holder);
				return rowView;
			}

			class ViewHolder {
				TextView title;
				ImageView image;
			}
		}
		
		public class CatalogListFragmentLoader extends AsyncTask<Void, String, Boolean> {
			/**
			 * Set by the dialog's cancel button and polled by doInBackground before each key.
			 */
			boolean cancelTask = false;
			private Context context;
			private String url;
			private ProgressDialog mDialog;
			private TextView messageView;
			
			public CatalogListFragmentLoader(Context context,String url) {
				this.context = context;
				this.url = url;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				mDialog = new ProgressDialog(context);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Back and outside touches do not close the dialog, so its negative button is the
				// only way to stop a load, and that button only sets the flag.
				mDialog.setCancelable(false);
				mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								cancelTask = true;
							}
						});
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				HttpClient client = new DefaultHttpClient();			
				int i = 0;
				try {
					HttpGet request = new HttpGet(url);
					HttpResponse response = client.execute(request);
					String jsonString = EntityUtils.toString(response.getEntity());					
					JSONObject obj = new JSONObject(jsonString);
					// The page's rows are the members of the "katalog" object: each key becomes a
					// row's link and its string value the row's name.
					JSONObject catalogObj = obj.getJSONObject("katalog");
					
					Iterator<?> it = catalogObj.keys();
					CatalogListItems.ItemsClean();
					int maxCount = 0;
					// The first pass only counts keys, so the dialog's maximum is known before any
					// row is added.
					while (it.hasNext()) {
						it.next();						
						maxCount++;
					}
					// The dialog is shown only above 250 keys: with 300 keys it appears and
					// progress runs from 1 to 300; with 200 it stays hidden, though its maximum is
					// still set.
					if (mDialog != null && maxCount > 250) {
						publishProgress("SHOW");		
					}				
					// Fill ProgressDialog max count
					if (mDialog != null) {
						mDialog.setMax(maxCount);
					}
					it = catalogObj.keys();
					
					while (it.hasNext()) {					
						// Checked before each key, so a stop leaves the rows added so far in the
						// store.
						if (cancelTask || isCancelled()) {
							if (mDialog != null) mDialog.setProgress(0);
							this.cancel(false);
							return false;
						}
						i++;
						HashMap<String, String> map = new HashMap<String, String>();
						String key = (String) it.next();
						// The third value is a null message, so the dialog text is left unchanged.
						publishProgress("UPDATE", String.valueOf(i), null);
						//Fill arraylist with api data
						map.put("link", key);
						map.put("name", catalogObj.getString(key));
						
						// ItemAdd also sorts the whole store by name after each insert.
						CatalogListItems.ItemAdd(map);
						publishProgress("NOTIFY");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				
				// Tags come from doInBackground: "UPDATE" carries the tag, the progress count as a
				// decimal string and a message; the other tags use only the first value.
				if (values[0].equals("UPDATE")) {
					if (mDialog != null) {
						if (values[1] != null) mDialog.setProgress(Integer.parseInt(values[1]));
						if (values[2] != null) mDialog.setMessage( values[2]);
					}										
				} else if (values[0].equals("SHOW")) {
					if (mDialog != null) {
						mDialog.show();
						messageView = (TextView) mDialog.findViewById(android.R.id.message);
						if (messageView != null) messageView.setTextSize(12);
					}					
				} else if (values[0].equals("HIDE")) {
					if (mDialog != null) mDialog.cancel();
				} else if (values[0].equals("SETADAPTER")) {
					recordListAdapter = new CatalogItemsAdapter(getSherlockActivity());
					setListAdapter(recordListAdapter);
				} else if (values[0].equals("NOTIFY")) {
					// Does nothing until an adapter has been set, as during this fragment's first
					// load.
					if (recordListAdapter != null) updateAdapter();
				}
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();				
				if (mDialog != null) mDialog.cancel();
				// The adapter is rebuilt on both end paths so the list reflects the store, even
				// when it was only partly filled. The task's own context: when the view was
				// destroyed, this fragment has no activity any more.
				recordListAdapter = new CatalogItemsAdapter(context);
				setListAdapter(recordListAdapter);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (mDialog != null) mDialog.cancel();
				// Runs for both true and false, so a failed load shows whatever the store holds,
				// or the empty text.
				recordListAdapter = new CatalogItemsAdapter(getSherlockActivity());
				setListAdapter(recordListAdapter);
			}
			
		}
	}
}
