/*
 * Shows the shared RSS article list as a grid inside an ActionBarSherlock fragment and loads
 * further pages on demand. Rows come from the list returned by MotohouseClass.getRssData().
 * HomeTabNewsLoader adds pages to that list in the background, and HomeTabs then tells
 * recordListAdapter to refresh. A next page is requested either by tapping an entry with id -1 or,
 * when autoload is on, by scrolling to the last row while HomeTabs' scroll lock is clear; the lock
 * is set here and released by HomeTabs after the load. The static view fields are filled in
 * onCreateView and read in onActivityCreated, which the fragment lifecycle calls afterwards.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HomeTabNewsGrid extends SherlockFragmentActivity {
	
	/**
	 * Static, so the nested fragment, which holds no reference to this activity, can assign
	 * progressBar in onCreateView and hide it in onActivityCreated.
	 */
	private static ActionBar actionBar;
	private static ProgressBar progressBar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = this.getSupportActionBar(); 
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Adds the content fragment only when none is attached yet; after a recreation the
        // fragment manager restores the earlier one, and adding again would stack a second copy.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            HomeTabCatalogGrid.HomeTabCatalog2 list = new HomeTabCatalogGrid.HomeTabCatalog2();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
        }
        
    }
    
    public static class HomeNewsGrid extends SherlockFragment {
    	
        /**
         * Static so HomeTabs.MhNotifyDataSetChanged can reach recordListAdapter without a
         * reference to this fragment; each new fragment instance overwrites these fields.
         */
        static GridView listView;
        
        static NewsAdapter recordListAdapter;
        static HomeTabNewsLoader homeTabNewsLoader;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	
            super.onActivityCreated(savedInstanceState);

            View view = inflater.inflate(R.layout.news_gridview, null);

            listView = (GridView) view.findViewById(R.id.homeNewsGridview);
            progressBar = (ProgressBar) view.findViewById(R.id.homeNewsGridProgressBar);
            
            return view;
          
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            recordListAdapter = new NewsAdapter(getActivity().getApplicationContext());

            listView.setFastScrollEnabled(true);
            listView.setScrollingCacheEnabled(true);
            
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	
                	// NewsAdapter ids are positions, so they are never -1. An id of -1 is taken as
                	// a request for the next page: the footer is swapped for its loading
                	// animation, and HomeTabs.HomeTabNewsCallback swaps them back when the load
                	// ends.
                	if( id == -1 ) {
                        MotohouseClass.incrementRssPage();
                        String rssLink = MotohouseClass.getRssLink();
                        
                        getSherlockActivity().findViewById(R.id.list_footer).setVisibility(View.INVISIBLE);
                        getSherlockActivity().findViewById(R.id.list_footer_anim).setVisibility(View.VISIBLE);
                        
                        new HomeTabNewsLoader(getSherlockActivity(),HomeTabNewsLoader.CALLBACK_TYPE_HOME_TAB_NEWS).execute(rssLink);
                	}
                	else{
                        // Any other entry opens its link; position indexes the same shared list
                        // the adapter shows.
                        HashMap<String, String> pageData = MotohouseClass.getRssData().get(position);
                        MotohouseClass.showItemOnWeb(getSherlockActivity().getApplicationContext(),pageData.get("link"));
                	}
                }
            });
            
            progressBar.setVisibility(View.GONE);
            
            listView.setAdapter(recordListAdapter);

            listView.setOnScrollListener(new OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
					// Example: first visible 10 plus 6 visible gives 16, equal to a total of 16,
					// so the last row is on screen.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					
					ArrayList<HashMap<String, String>> rssData = MotohouseClass.getRssData();
					
					// The non-empty check keeps this from firing on an empty grid, whose first
					// page HomeTabs.onResume loads. The lock stops repeated scroll events from
					// starting overlapping loads.
					if((lastInScreen == totalItemCount) && (rssData.size()> 0) && (HomeTabs.isUrlParseTaskAddLock() == false)){
						
						if(HomeTabs.autoloadNextItems){
							
							// lock loader
							HomeTabs.setUrlParseTaskAddLock(true);
							
	                        MotohouseClass.incrementRssPage();
	                        String rssLink = MotohouseClass.getRssLink();
	                        
	                        // The lock stays set until HomeTabs runs unlockTask 500 ms after the
	                        // loader's callback, whether or not the load succeeded.
	                        new HomeTabNewsLoader(getSherlockActivity(),HomeTabNewsLoader.CALLBACK_TYPE_HOME_TAB_NEWS).execute(rssLink);
	                        
	    					
						}
						
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// nothing	
				}
            	
            });           

        }
        
        /**
         * Adapter over the shared RSS list; each entry is a map read here by the keys title, desc,
         * link, datePub and image.
         */
        public class NewsAdapter extends BaseAdapter {
            private ArrayList<HashMap<String, String>> mData;
            private Context context;
            private LayoutInflater inflater = null;
            
            public NewsAdapter(Context context) {
                this.context = context;
                inflater = LayoutInflater.from(context);
                mData = MotohouseClass.getRssData();
            }

            @Override
            public int getCount() {
                // A null list shows as an empty grid.
                return (mData == null ? 0 : mData.size());
            }

            @Override
            public Object getItem(int i) {
                return mData.get(i);
            }
            

            @Override
            public long getItemId(int i) {
                // The position doubles as the id, which is what onItemClick compares against -1.
                return i;
            }
            
            @Override
            public void notifyDataSetChanged() {
            	
            	// Re-read the shared list so a replaced list instance is picked up, before the grid
            	// reads the new count.
            	mData = MotohouseClass.getRssData();
            	super.notifyDataSetChanged();
            	
            }

            @Override
            public View getView(int position, View itemView, ViewGroup parent) {
            	
            	inflater = LayoutInflater.from(context);
            	
            	View rowView;
            	
                rowView = inflater.inflate(R.layout.motohouse_item_2012, parent, false);
 
                HashMap<String, String> articleData = mData.get(position);
                
	        	// set table row title
                TextView title = (TextView) rowView.findViewById(R.id.article_title);
                title.setText(articleData.get("title"));
                
                
                TextView date = (TextView) rowView.findViewById(R.id.article_date);
                String content = articleData.get("datePub");
                SimpleDateFormat sdf=MotohouseClass.getInputDateFormat();
                String outputText="";
                // An article whose day difference is 0 shows the today label and HH:mm, and -1
                // shows the yesterday label and HH:mm. Any other difference gets an empty label,
                // so the text is a space followed by the dd. MMMMM yyyy date. If parsing fails,
                // content keeps the raw datePub string.
                try {
                	Date xdate=sdf.parse(content);
                	SimpleDateFormat outputFormat = new SimpleDateFormat("dd. MMMMM yyyy", Locale.getDefault());
                	
                	Calendar calendar = Calendar.getInstance();
                    calendar.setTime(xdate); 
                    // calculate time diff
                    long datePub = calendar.getTimeInMillis();
                    long diff = MotohouseClass.timeDiff(datePub,Calendar.DAY_OF_YEAR);
                    
                    content = outputFormat.format(xdate);
                    
                    if(diff == 0){
                    	outputText = getSherlockActivity().getApplicationContext().getString(R.string.list_article_today);
                    	outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    }
                    else if(diff == -1){
                    	outputText = getSherlockActivity().getApplicationContext().getString(R.string.list_article_yesterday);
                    	outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    }
                
                    content = outputText + " " + outputFormat.format(xdate);
                    
                } catch (ParseException e) {
                  e.printStackTrace();
                }
                
                date.setText(content);
                
                int orient = getSherlockActivity().getApplicationContext().getResources().getConfiguration().orientation;
                
                // Only landscape fills the description, and only when the inflated layout has an
                // article_desc view.
                if(orient == Configuration.ORIENTATION_LANDSCAPE){
                    
                	TextView desc = (TextView) rowView.findViewById(R.id.article_desc);
                    if(desc != null){
                    	desc.setText(articleData.get("desc"));
                    }
                    
                }

	        	ImageView imageView = (ImageView) rowView.findViewById(R.id.article_img);
	        	
	        	if(imageView != null){
		            // The logo is set first, so the row shows it until the cached file or the
		            // download replaces it.
		            imageView.setImageResource(R.drawable.new_bg_motohouse_logo);
	        		
	            	String imageUrl = articleData.get("image");
	            	
	            	// The thumbnail size in the URL is switched to the variant for the active
	            	// design; for example, p_article_detail_thumb becomes p_homepage_news_thumb in
	            	// the new design and p_homepage_thumb in the old one.
	            	if(HomeTabs.newDesign){
	            		imageUrl = imageUrl.replace("p_article_detail_thumb", "p_homepage_news_thumb");
	            	}
	            	else{
	                	imageUrl = imageUrl.replace("p_article_detail_thumb", "p_homepage_thumb");
	            	}
	            	
					// The local file name is the MD5 of the rewritten URL plus .jpg in the images
					// directory, so each size variant has its own file. If that file exists it is
					// shown directly; otherwise GetImageFromWeb fetches imageUrl into this
					// imageView.
					String md5 = MotohouseClass.MD5_Hash(imageUrl);
					File imgFilename = MotohouseClass.getFileObject(getSherlockActivity().getApplicationContext(), "images", md5 + ".jpg");
					
					
					
					if(imgFilename.exists()){
						Uri uriFilename = Uri.fromFile(imgFilename);
			            imageView.setImageURI(uriFilename);
			            
					}else{
						MotohouseClass.GetImageFromWeb task = new MotohouseClass.GetImageFromWeb(getSherlockActivity().getApplicationContext(), imageView);
	    				task.execute(imageUrl);
					}
					
	        	}

                return rowView;
            }

            class ViewHolder {
            	TextView title;
            	TextView desc;
            	TextView datePub;
            	ImageView image;

            }
        }
        
    }

}
