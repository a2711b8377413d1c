/*
 * Shows the vehicle catalog as a grid of brand tiles. The activity adds one HomeTabCatalog2
 * fragment, and that fragment either downloads the code lists through HomeTabCatalogLoader or
 * binds a CatalogAdapter over the brands already stored in HomeTabCatalogItems. The download fills
 * the brand list and the category, year and cubage lists of CatalogList, then hides the progress
 * bar and binds a new adapter to the grid. The grid, its adapter, the progress bar and the loader
 * are static fields, so every instance shares them and the view created last is the one a finished
 * download updates. Tapping the first tile opens the search screen, and tapping any other tile
 * opens that brand's list.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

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

public class HomeTabCatalogGrid extends SherlockFragmentActivity {

	/**
	 * Set when the fragment creates its view and hidden when a download ends or when stored brands
	 * are bound. Because the field is static, only the bar from the most recently inflated grid is
	 * reachable.
	 */
	private static ProgressBar progressBar;
	private static ActionBar actionBar;
	
// #################################################################
// ##  SherlockFragmentActivity stuff
// #################################################################
// #################################################################

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		// Shows the up arrow in the action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);

	    // Do we have an existing fragment?
	    // If not, create it and add it.
	    if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
	        HomeTabCatalog2 list = new HomeTabCatalog2();
	        // After a restart the fragment manager restores the earlier fragment into
	        // android.R.id.content, so the null check keeps a second grid from being stacked on
	        // top of it.
	        getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
	    }
	}


// #################################################################
// ##  HomeTabCatalog2 inner fragment
// #################################################################
// #################################################################
	public static class HomeTabCatalog2 extends SherlockFragment {

		/**
		 * Replaced each time onCreateView runs. The loader and onActivityCreated always work on
		 * the last grid that was created.
		 */
		static GridView listView;
		static CatalogAdapter recordListAdapter;
		
		/**
		 * Static so that a download started by an earlier fragment instance is still visible to a
		 * new one. It is swapped for an idle instance whenever a download ends or is cancelled.
		 */
		static HomeTabCatalogLoader homeTabCatalogLoader;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);

		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
	        View view = inflater.inflate(R.layout.catalog_gridview, null);


            // setting listview
            listView = (GridView) view.findViewById(R.id.gridview);
            // Stored on the outer class because the loader's onPostExecute reads it as a plain
            // static field.
            HomeTabCatalogGrid.progressBar = (ProgressBar) view.findViewById(R.id.homeCatGridProgressBar);

	        return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			
			listView.setFastScrollEnabled(true);
			listView.setScrollingCacheEnabled(true);

			// Padding is in pixels, not dp.
			listView.setPadding(10, 10, 10, 10);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	// The adapter reads the same brand list that getBrandList returns, so a
                	// position picks the same entry here as on screen. Position 0 opens search
                	// instead of a brand.
                	if (position == 0) {
                		// hledat:
                        Intent galleryActivity = new Intent(getSherlockActivity().getApplicationContext(), CatalogSearchFragment.class);
                        // Needed because the activity is started from the application context,
                        // which is not an activity.
                        galleryActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	
                        getSherlockActivity().getApplicationContext().startActivity(galleryActivity);
                	} else {
                		// Only brand tiles check the network. The search tile opens even when
                		// offline.
                		if (!MotohouseClass.isNetworkAvailable(getSherlockActivity().getApplicationContext())) {
                			
                    		Toast.makeText(getSherlockActivity().getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                    		
                    	} else {
                    		// HashMap to pass value Brand through Intent to gallery:
                            HashMap<String,String> pageData = HomeTabCatalogItems.getBrandList().get(position);

                            // intent:
                            Intent galleryActivity = new Intent(getSherlockActivity().getApplicationContext(), CatalogListFragment.class);
                            // Same reason as for the search intent: the start goes through the
                            // application context.
                            galleryActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        	

                            CatalogListItems.ItemsClean();
                            // The brand map is the entry stored in the shared list, not a copy, so
                            // the "url" key stays in that entry. For example, id "12" gives the
                            // brand path ending in "/znacka/12".
                            pageData.put("url", "http://www.vehicle-shop.example/json/katalog-motorek-skutru-a-ctyrkolek/1/znacka/" + pageData.get("id"));

                            // HashMap is Serializable, so it travels as a single extra.
                            galleryActivity.putExtra("data", pageData);

                            CatalogListItems.ItemsClean();

                            getSherlockActivity().getApplicationContext().startActivity(galleryActivity);                		
                    	}
                	}                    

                }
            });			
			
			// A fresh instance is needed because an AsyncTask can be executed only once. A load still
			// running from an earlier grid is kept; it shows the brands in this grid when it ends.
			boolean loading = homeTabCatalogLoader != null && homeTabCatalogLoader.getStatus() == AsyncTask.Status.RUNNING;
			if (!loading) homeTabCatalogLoader = new HomeTabCatalogLoader();

				// When offline, no download starts and no adapter is set on this visit.
				if (!MotohouseClass.isNetworkAvailable(getSherlockActivity().getApplicationContext())) {
		    		Toast.makeText(getSherlockActivity().getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
					
				} else {

				// The static list starts empty. Once BrandClean has run it holds at least the
				// search entry, so the download starts while the list holds no brand, as after a
				// failed download. Later visits reuse the stored brands.
				if (HomeTabCatalogItems.getBrandList().size() <= 1 && !loading) {
					
					// if list is empty (first start of app):
					HomeTabCatalogItems.BrandClean();
					
					// Runs doInBackground on a worker thread. The grid is bound in onPostExecute.
					homeTabCatalogLoader.execute();
					
				}
				else if (!loading) {
					
					// else list adapter is available, so set it to listview:
					recordListAdapter = new CatalogAdapter(getSherlockActivity());
					
					// The brands are already stored, so the grid is shown at once without a
					// download.
					HomeTabCatalogGrid.progressBar.setVisibility(View.GONE);
					listView.setAdapter(recordListAdapter);
				}
				
				
			}
		}		
		
// #################################################################
// ##  end HomeTabCatalog2 onActivityCreated
// #################################################################

		public void reloadCatalog() {
			// This loader is not stored in homeTabCatalogLoader, so the running check in
			// onActivityCreated cannot see it.
			new HomeTabCatalogLoader().execute();
		}



// #############################################################
// ########## Catalog grid adapter

		/**
		 * Grid adapter showing brand logos, or brand names where no logo exists
		 */
		public static class CatalogAdapter extends BaseAdapter {
		  private Context mContext;
		  private LayoutInflater inflater;
		  private ArrayList<HashMap<String, String>> mData;

		  public CatalogAdapter(Context context) {
		    mContext = context;
		    inflater = LayoutInflater.from(context);
		    // Keeps the list object that exists at this moment. BrandClean replaces brandList with
		    // a new object, so this reference stays on the old list until notifyDataSetChanged
		    // reads it again.
		    mData = HomeTabCatalogItems.getBrandList();
		  }

		  public int getCount() {
			  return mData == null ? 0 : mData.size();
		  }

		  public Object getItem(int position) {
		    return mData.get(position);
		  }

		  public long getItemId(int position) {
		    return position;
		  }

		  public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Reads the static list again, because BrandClean may have replaced the object that
			// mData points to.
			mData = HomeTabCatalogItems.getBrandList();
		  }


		  public View getView(int position, View convertView, ViewGroup parent) {
			        HashMap<String, String> brand = mData.get(position);

			        // logo resource is looked up by the brand name, e.g. "logo_some_brand"
			        int logoId = mContext.getResources().getIdentifier("logo_"+brand.get("name").toLowerCase(Locale.getDefault()).replace("-", "_").replace(" ", "_"), "raw", mContext.getPackageName());

			        // getIdentifier returns 0 when no raw resource has that name. For example, a
			        // name "Ab-Cd" looks up "logo_ab_cd", and if that resource is missing the text
			        // cell is used.
			        if (logoId > 0) {
			        	// A new cell is inflated on every call and convertView is never reused.
			        	// This lets each tile choose its own layout.
			        	convertView = inflater.inflate(R.layout.catalog_grid_cell, parent, false);
			        } else {
			        	if (brand.get("id").equals("0"))
			        		convertView = inflater.inflate(R.layout.catalog_grid_cell_text, parent, false);
			        	else
				        	convertView = inflater.inflate(R.layout.catalog_grid_cell_text, parent, false);
			        }
		        
	        	// start gridView item initialization
	        	TextView txtTitle = (TextView) convertView.findViewById(android.R.id.text1);
               	
	            // The image layout and the text layout may hold different views, so each lookup is
	            // checked for null.
	            if (txtTitle != null) {
            		txtTitle.setVisibility(View.VISIBLE);
            		txtTitle.setText(brand.get("name").toUpperCase(Locale.getDefault()));
            		txtTitle.setTextColor(mContext.getResources().getColor(android.R.color.black));
	            }
	            
	            
	            ImageView image = (ImageView) convertView.findViewById(R.id.image_logo);
            	if (image != null) {
            		if (logoId > 0) {
            			// Clears any background so only the logo shows. The name is hidden, since
            			// the logo stands for it.
            			image.setBackgroundResource(0);
            			image.setImageResource(logoId);
            			if (txtTitle != null)
            				txtTitle.setVisibility(View.GONE);
            		} else {
                		// The search entry, id "0", shows the search icon with the localized title
                		// in place of its stored name.
                		if (brand.get("id").equals("0")) {
                			image.setImageResource(android.R.drawable.ic_menu_search);
                			if (txtTitle != null)
                				txtTitle.setText(mContext.getText(R.string.catalog_search_title).toString().toUpperCase(Locale.getDefault()));
                			image.setBackgroundResource(0);
    		        		if (txtTitle != null)
    		        			txtTitle.setVisibility(View.VISIBLE);
                		} else {
                    		// A brand with no logo shows the default logo together with its name.
                    		image.setBackgroundResource(0);
                    		image.setImageResource(R.raw.logo_motohouse);
                		}
            		}
            	}                

	        return convertView;
		  }
		  
		  class ViewHolder {
				ImageView image;
				TextView title;
		  }
		}
// end CatalogAdapter
// ########
// #############################################################
	
// #############################################################
// ########## AsyncTask downloader class:
	
	public class HomeTabCatalogLoader extends AsyncTask<Void, Boolean, Boolean> {

		/**
		 * Every instance downloads the same single JSON document, which holds all four code lists.
		 */
		private String url;
		
		public HomeTabCatalogLoader() {
			super();
			url = "http://www.vehicle-shop.example/ciselniky.json";
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpget);
				String jsonString = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(jsonString);

				// brands
				JSONObject brand = json.getJSONObject("znacka");
				Iterator<String> keys = brand.keys();
				// The brand list is cleared here, before the loop. If a later section fails, the
				// new brands are kept while the other lists are left partly filled or already
				// cleared.
				HomeTabCatalogItems.BrandClean();
				while (keys.hasNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					String key = keys.next();
					map.put("id", key);
					map.put("name", brand.getString(key));
					// BrandAdd sorts the whole list after each insert, so the brands end up
					// ordered by name.
					HomeTabCatalogItems.BrandAdd(map);
				}

				// categories
				JSONObject type = json.getJSONObject("kategorie");
				Iterator<String> keysType = type.keys();
				// CatalogList keeps categories, years and cubage under LIST_TYPE, LIST_YEAR and LIST_CUBAGE.
				CatalogList.cleanList(CatalogList.LIST_TYPE);
				// Each key becomes "id" and its value becomes "name", the same map shape the brand
				// list uses.
				while (keysType.hasNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					String key = keysType.next();
					map.put("id", key);
					map.put("name", type.getString(key));
					CatalogList.itemAdd(CatalogList.LIST_TYPE, map);
				}

				// years, the empty key is skipped
				JSONObject year = json.getJSONObject("rok");
				Iterator<String> keysYear = year.keys();
				CatalogList.cleanList(CatalogList.LIST_YEAR);
				while (keysYear.hasNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					String key = keysYear.next();
					if (!key.equals("")) {
						map.put("id", key);
						map.put("name", year.getString(key));
						CatalogList.itemAdd(CatalogList.LIST_YEAR, map);
					}
				}

				// engine cubage
				JSONObject cubage = json.getJSONObject("objem");
				Iterator<String> keysCubage = cubage.keys();
				CatalogList.cleanList(CatalogList.LIST_CUBAGE);
				while (keysCubage.hasNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					String key = keysCubage.next();
					map.put("id", key);
					map.put("name", cubage.getString(key));
					CatalogList.itemAdd(CatalogList.LIST_CUBAGE, map);
				}
			} catch (Exception ex) {
				// Any exception returns false: no network, a non-JSON body, or a missing section.
				// onPostExecute then shows the download error, and the grid shows whatever the
				// brand list holds.
				return false;
			}
            // Reached only when all four sections parsed without an exception.
            return true;
	    }
	    
		@Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
    		// Runs on the main thread, so views can be changed here.
    		progressBar.setVisibility(View.GONE);
    		// The grid's context is used for the toast as well, since the fragment may no longer
    		// be attached.
    		if (!result) Toast.makeText(listView.getContext(), R.string.download_error, Toast.LENGTH_LONG).show();
	    	// The grid's own context: this fragment may be detached by now, and listView is the
	    	// grid shown last.
	    	HomeTabCatalog2.recordListAdapter = new CatalogAdapter(listView.getContext());
    	    listView.setAdapter(recordListAdapter);
	    	// Leaves an idle, unexecuted loader in the static field, so the next onActivityCreated
	    	// sees no running download and can execute it.
	    	homeTabCatalogLoader = new HomeTabCatalogLoader();
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    	
	    	// Unlike onPostExecute, this uses the activity of the fragment that created the
	    	// loader, as the inner class holds that fragment.
	    	HomeTabCatalog2.recordListAdapter = new CatalogAdapter(getSherlockActivity());
    	    listView.setAdapter(recordListAdapter);

	    	homeTabCatalogLoader = new HomeTabCatalogLoader();
	    }

	}
	}

}
