/*
 * Shows one catalog motorcycle. The activity hosts a CatalogDetail fragment and starts a
 * CatalogDetailFragmetLoader on the "url" from the intent's "data" map. When the loader calls
 * onLoad, the activity hides the progress view and attaches a CatalogItemsAdapter over the rows in
 * CatalogDetailItems. The three share state through static fields: onCreate sets intentData and
 * actionBar for the fragment to read, and the fragment sets rootView and motoParams for
 * inflateMotoData to use. The adapter draws the photo header from a cached file or starts a
 * NetDownload, and callbackNetDownload finishes that header. Tapping the header opens
 * CatalogDetailPhotoFullscreen.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import cz.sydetra.core.NetDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CatalogDetailFragmet extends SherlockFragmentActivity implements CatalogDetailFragmetLoaderCallback, NetDownload.NetDownloadCallback {
	
	/**
	 * Map from the intent extra "data": its "url" key feeds the loader, and its "name" key fills
	 * the subtitle and the model label. It is static so the nested fragment can read it.
	 */
	private static HashMap<String, String> intentData;
	/**
	 * Set to the activity in onCreate; the adapter and the spinner animation are built from it.
	 */
	private static Context context                         = null;
	private static ActionBar actionBar                     = null;
	private static View rootView                           = null;
	private static ListView motoParams                     = null;
	/**
	 * Replaced by a new adapter on every onLoad, and read by nothing else shown.
	 */
	public static ListAdapter adapter                      = null;
	
    /**
     * Loaded once in onCreate and shared by the spinner of every header row the adapter builds.
     */
    private static Animation rotating					   = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		CatalogDetailFragmet.context = this;
		rotating = AnimationUtils.loadAnimation(context, R.anim.rotate);
		
		// The fragment is added only when the content container is empty. After a recreation the
		// fragment manager restores the one it had, so a second copy is not stacked on top.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			CatalogDetail list = new CatalogDetail();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		}
		
		intentData = (HashMap<String, String>) this.getIntent().getSerializableExtra("data");
		
		// The loader runs while the fragment is still being created. Its result arrives through
		// onLoad, which needs rootView and motoParams to be set by then; a missing "data" extra
		// makes intentData null and this line throws.
		new CatalogDetailFragmetLoader(this, intentData.get("url")).execute();
		
	}
	
    /**
     * Inflates the detail layout, then sets the subtitle and model label and wires header taps,
     * all from the activity's static fields.
     */
    public static class CatalogDetail extends SherlockFragment {
    	
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            return inflater.inflate(R.layout.catalog_detail, container, false);
        }
        
        @Override
        public void onActivityCreated (Bundle savedInstanceState) {
        	super.onActivityCreated(savedInstanceState);
        	
    		// For example, with name "X" the subtitle reads "<catalog tab text> - X".
    		actionBar.setSubtitle(getText(R.string.home_tab_catalog)+ " - " + intentData.get("name"));
    		
    		// Published to static fields so the activity's inflateMotoData can reach the progress
    		// view and the list.
    		rootView = getView();
    		
			TextView tvModel = (TextView) rootView.findViewById(R.id.moto_model);
			
			tvModel.setText(intentData.get("name"));
			
			motoParams = (ListView) rootView.findViewById(R.id.moto_params);
            motoParams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// The network check comes first, so with no network even a header tap only
					// shows a toast.
					if (!MotohouseClass.isNetworkAvailable(getSherlockActivity().getApplicationContext()))  {
						Toast.makeText(getSherlockActivity().getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
					} else if (CatalogDetailItems.getItemList().get(position).get("key").equals("main_photo")) {
						// Only the photo header opens the full photo; the other rows have none.
    		            // Position indexes CatalogDetailItems directly. The adapter builds its
    		            // rows from that same list in the same order.
    		            HashMap<String, String> pageData = CatalogDetailItems.getItemList().get(position);
						// Started from the application context, which is not an activity; Android
						// requires FLAG_ACTIVITY_NEW_TASK for such a start.
						Intent intent = new Intent(getSherlockActivity().getApplicationContext(), CatalogDetailPhotoFullscreen.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("data",pageData);
			            System.out.println(pageData);
						getSherlockActivity().getApplicationContext().startActivity(intent);
					}
				}
            	
			});
        }
    }
	
	/**
	 * Home finishes the activity; every item still goes to super, and its return value is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:        
	        	this.finish();
	            break;
	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The status is not consulted: the list is built from whatever rows CatalogDetailItems holds
	 * at that moment, which after a failed load may be none, some, or the previous page's rows.
	 */
	@Override
	public void onLoad(boolean status) {
		this.inflateMotoData();
	}
	
	private void inflateMotoData () {
		
		rootView.findViewById(R.id.moto_progress).setVisibility(View.GONE);
		
		motoParams.setDividerHeight(1);

		// Each load makes a new adapter, which takes the current list reference at construction.
		adapter = new CatalogItemsAdapter(CatalogDetailFragmet.context);
		motoParams.setAdapter(CatalogDetailFragmet.adapter);
	}
	
    /**
     * Queues one download job per call. The user data carries the header ImageView, so
     * callbackNetDownload can find the row to update; the type is set to CatalogList.LIST_TYPE.
     */
    private static void downFile (Context context, String source, String target, ImageView imageView) {
    	
    	    NetDownloadUserDataImage userData = new NetDownloadUserDataImage();
    	    userData.setType(CatalogList.LIST_TYPE);
    	    userData.setImageView(imageView);
    	   
    	    NetDownload netDown = new NetDownload(context);
    	    netDown.addJob(source, target, userData);
    	    netDown.startDownload(false);
    }

	/**
	 * Reads only the first job, because each NetDownload built in downFile holds exactly one. The
	 * zoom and spinner views are found through the image's parent, so they must be its siblings in
	 * the header layout.
	 */
	@Override
	public void callbackNetDownload(long result, ArrayList<NetDownload.NetDownloadJob> jobs) {

		NetDownload.NetDownloadJob job = jobs.get(0);
		
	    if (job.getUserData() instanceof NetDownloadUserDataImage) {
	        NetDownloadUserDataImage userData = (NetDownloadUserDataImage) job.getUserData();
	        
	        ImageView imageView = userData.getImageView();

		    View parentView        =  (View)imageView.getParent();
 	        ImageView imageZoom    =  (ImageView)parentView.findViewById(R.id.cat_moto_image_zoom);
 	        ImageView imageSpinner =  (ImageView)parentView.findViewById(R.id.cat_moto_image_spinner);
          
 	        // On every result the zoom icon is shown and the spinner is stopped; a failed job
 	        // hides the zoom again below.
 	        if (imageZoom != null) imageZoom.setVisibility(View.VISIBLE);
 	        
         	if (imageSpinner != null) {
 	        	imageSpinner.setVisibility(View.GONE);
  		        imageSpinner.clearAnimation();
 	        }
         	
	        File imageFile = new File(job.getTarget());
	        
    		// Success needs both the complete flag and the file on disk. A complete job whose file
    		// is missing leaves the image unchanged apart from the spinner and zoom.
    		if (job.isComplete() && imageFile.exists()  && imageView != null ) {
	        	
    		   	imageView.setImageURI(Uri.fromFile(imageFile));
	        	
		    } else  if (!job.isComplete() && imageView != null)  {
		    	
		    	if (imageZoom != null)    imageZoom.setVisibility(View.GONE);
			    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		        imageView.setImageResource(R.drawable.no_image);
		    	parentView.setClickable(true);
		    }
	    }
	}
	
	/**
	 * Builds one row per map in CatalogDetailItems. The "key" of each map picks the header or
	 * plain row layout and how its value is formatted.
	 */
	public static class CatalogItemsAdapter extends BaseAdapter { 

		private ArrayList<HashMap<String, String>> mData;
		private Context context                  = null;
		private LayoutInflater inflater          = null;

		public CatalogItemsAdapter(Context context) {
			super();
			this.context       = context;
			mData              = CatalogDetailItems.getItemList();
			inflater           = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id equals the position.
			return position;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// ItemsClean swaps in a new list object instead of clearing the old one, so the cached
			// mData reference is read again here to see the current rows, before the list view
			// reads the new count.
			mData = CatalogDetailItems.getItemList();
			super.notifyDataSetChanged();
		}
		
		/**
		 * Each call inflates a new row from the layout for its key; convertView is not consulted.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			HashMap<String, String> rowData = mData.get(position);
						
			this.inflater = LayoutInflater.from(this.context);
			
			View rowView;
			
			if (rowData.get("key").equals("main_photo")) {
				rowView = inflater.inflate(R.layout.catalog_detail_header, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.catalog_detail_row, parent, false);
			}

			if (rowData.get("key").equals("main_photo")) {

	 	        ImageView imageView    = (ImageView)rowView.findViewById(R.id.cat_moto_image);
	 	        ImageView imageZoom    = (ImageView)rowView.findViewById(R.id.cat_moto_image_zoom);
	 	        ImageView imageSpinner = (ImageView)rowView.findViewById(R.id.cat_moto_image_spinner);
				
			    // The trimmed thumbnail URL is both the download source and the input to the cache
			    // name.
			    String imageUrl        = rowData.get("value").trim();
			    String imageFullUrl    = rowData.get("fullphoto").trim();
			    	
			    if (imageView != null) {
			    	
			    	// The cache file is the thumbnail URL's MD5 plus ".jpg" in the "images" store
			    	// given by MotohouseClass.getFileObject. The same name lets later views skip
			    	// the download.
			    	String md5       = MotohouseClass.MD5_Hash(imageUrl);			    	
			    	File imgFilename = MotohouseClass.getFileObject(this.context, "images", md5+".jpg");
			    	
 			        if (imgFilename.exists()) {
			    		
			    		Uri uriFilename = Uri.fromFile(imgFilename); 

		 	        	// The zoom icon appears only when the file is cached and the full photo
		 	        	// URL is not empty.
		 	        	if (imageZoom != null && !imageFullUrl.equals("")) imageZoom.setVisibility(View.VISIBLE);
			    		
			    		imageView.setImageURI (uriFilename);			    		
			    	} else {
			    		
			    		if (imageSpinner != null) {
		 	        		imageSpinner.setVisibility(View.VISIBLE);
			 	        	imageSpinner.startAnimation(rotating);
		 	        	}
			    		
			    		// Not cached: the spinner turns until callbackNetDownload stops it and
			    		// loads the file into this ImageView.
			    		downFile(this.context, imageUrl, imgFilename.toString(), imageView);
			    	}
			    }

			} else if (rowData.get("key").equals("id_tipmoto")) {
				// The id_tipmoto row is hidden but keeps its position, so positions stay aligned
				// with CatalogDetailItems for the click handler.
				rowView.setVisibility(View.GONE);
			} else {
				
				TextView title = (TextView) rowView.findViewById(R.id.cat_moto_key);

				// A description row shows only its value, with no title.
				if (rowData.get("key").equals("description")) {
					title.setVisibility(View.GONE);
				} else {
					title.setVisibility(View.VISIBLE);
					String keyString = rowData.get("key");
					// The label resource is "cat_moto_" plus the key. getIdentifier returns 0 when
					// no such string exists, and the raw key is kept; for example, "front_tire"
					// with no resource becomes "FRONT_TIRE".
					int resId = context.getResources().getIdentifier("cat_moto_"+keyString, "string", context.getPackageName());
					if (resId != 0) keyString = context.getText(resId).toString();
					keyString = keyString.toUpperCase(Locale.getDefault());
					title.setText(keyString.toUpperCase(Locale.getDefault()));
					title.setTextColor(context.getResources().getColor(android.R.color.black));
				}

				TextView valueText = (TextView) rowView.findViewById(R.id.cat_moto_val);
				
				String value = rowData.get("value").trim();
				
				if (rowData.get("key").equals("cubage")) {
					// Whole units only: "998.0" parses to 998.0, casts to 998, and shows as "998
					// <cubage appendix>". A non-numeric value throws NumberFormatException.
					float cubage = Float.parseFloat(value);
					value = String.valueOf((int)cubage)+" "+context.getText(R.string.cat_moto_cubage_apendix);
				} else if (rowData.get("key").equals("power")) {
					// The unit is appended to the raw text: "75" becomes "75 <power appendix>".
					value += " " + context.getString(R.string.cat_moto_power_apendix);
				} else if (rowData.get("key").equals("torque")) {
					value += " " + context.getText(R.string.cat_moto_torque_apendix);
				} else if (rowData.get("key").equals("cooling")) {
					// The value itself is the resource suffix, so "cat_moto_cooling_" plus the
					// value must exist; otherwise the raw value is shown.
					int res = context.getResources().getIdentifier("cat_moto_cooling_"+value, "string", "cz.sydetra.motohouse");
					if (res > 0) value = context.getText(res).toString();
				} else if (rowData.get("key").equals("starter")) {
					int res = context.getResources().getIdentifier("cat_moto_starter_"+value, "string", "cz.sydetra.motohouse");
					if (res > 0) value = context.getText(res).toString();
				} else if (rowData.get("key").equals("secondary_gear")) {
					int res = 0;
					// Only these three codes map to strings, through the ASCII suffixes RT, RM and
					// K; any other value is shown as it is.
					if (value.equals("Řt")) {
						res = context.getResources().getIdentifier("cat_moto_secondary_gear_RT", "string", "cz.sydetra.motohouse");
					} else if (value.equals("Řm")) {
						res = context.getResources().getIdentifier("cat_moto_secondary_gear_RM", "string", "cz.sydetra.motohouse");
					} else if (value.equals("K")) {
						res = context.getResources().getIdentifier("cat_moto_secondary_gear_K", "string", "cz.sydetra.motohouse");
					}
					if (res > 0) value = context.getText(res).toString();

				} else if (rowData.get("key").equals("wheelbase")) {
					value += " " + context.getText(R.string.cat_moto_wheelbase_apendix);
				} else if (rowData.get("key").equals("seat_height")) {
					value += " " + context.getText(R.string.cat_moto_seat_height_apendix);
				} else if (rowData.get("key").equals("tank_volume")) {
					// Same truncation as cubage: "17.5" shows as "17 <tank appendix>".
					float tank_volume = Float.parseFloat(value);
					value = String.valueOf((int)tank_volume)+" "+context.getText(R.string.cat_moto_tank_volume_apendix);
				} else if (rowData.get("key").equals("dry_weight")) {
					value += " " + context.getText(R.string.cat_moto_dry_weight_apendix);
				} else if (rowData.get("key").equals("top_speed")) {
					value += " " + context.getText(R.string.cat_moto_top_speed_apendix);
				}
					
				valueText.setText(value);
				valueText.setTextColor(context.getResources().getColor(android.R.color.black));
			}
						
			return rowView; 
		}
	}
}
