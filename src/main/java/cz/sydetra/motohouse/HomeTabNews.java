/*
 * Shows the news items stored in MotohouseClass's RSS data as a list with a footer row. When the
 * last row scrolls into view with autoload on, or when the footer is tapped, it takes the HomeTabs
 * lock, moves to the next RSS page and starts HomeTabNewsLoader on its link. Before that it swaps
 * the footer's text for an animation. Tapping an article opens its link. NewsAdapter formats each
 * row: the date relative to today, the description in landscape, and a thumbnail from the file
 * cache or downloaded from the web.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HomeTabNews extends SherlockListFragment {

    static ListView listView;
	
	/**
	 * Static, so code outside this fragment can reach the current adapter through the class.
	 */
	static NewsAdapter recordListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		recordListAdapter = new NewsAdapter(getActivity().getApplicationContext());
		
		listView = getListView();
		
		LayoutInflater layoutInflater = (LayoutInflater)getSherlockActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The footer must be added before setListAdapter, because older Android versions reject
		// footers added after an adapter is set.
		View footerView = layoutInflater.inflate(R.layout.motohouse_item_footer, null, false);
		
		listView.addFooterView(footerView);

		
		listView.setFastScrollEnabled(true);
		
		listView.setPadding(10, 5, 10, 15);
		// Leaves no divider line above the footer.
		listView.setFooterDividersEnabled(false);
		listView.setDividerHeight(1);
		setListAdapter(recordListAdapter);
		
	    listView.setOnScrollListener 
        ( 
        		new AbsListView.OnScrollListener() { 
         
            public void onScrollStateChanged(AbsListView    
                        view, int scrollState){} 
         
            public void onScroll(AbsListView view,  
                    int firstVisibleItem,  
                    int visibleItemCount, int totalItemCount)  
            {     
                //this is the last index   
                //retrieved in the ListAdapter
            	int lastInScreen = firstVisibleItem + visibleItemCount;
            
                ArrayList<HashMap<String,String>> rssData = MotohouseClass.getRssData();
            	
            	// The footer counts in totalItemCount, so this is true once the footer is on
            	// screen. For example, first 10 + visible 6 = 16 equals a total of 16. The size
            	// check stops paging before the first page exists.
            	if (lastInScreen == totalItemCount)
                {  
                    //it is time to add new data
                    if ((rssData.size() > 0) && (HomeTabs.isUrlParseTaskAddLock() != true) && (HomeTabs.autoloadNextItems == true))  
                    {  
                    	// The lock is taken before the load starts, so further onScroll calls
                    	// during the load do not start another page.
                    	HomeTabs.setUrlParseTaskAddLock(true);
                        // The page number must advance before getRssLink, which builds the link
                        // for the next page.
                        MotohouseClass.incrementRssPage();
                        String rssLink = MotohouseClass.getRssLink();
                		
                		// FOOTERVIEW
                		getSherlockActivity().findViewById(R.id.list_footer).setVisibility(View.INVISIBLE);
                		// The footer's text is hidden and its loading animation is shown in the
                		// same place.
                		getSherlockActivity().findViewById(R.id.list_footer_anim).setVisibility(View.VISIBLE);
                		
                        new HomeTabNewsLoader(getSherlockActivity(), HomeTabNewsLoader.CALLBACK_TYPE_HOME_TAB_NEWS).execute(rssLink);
                    }  
                } 
           } 

      }); 	

	}

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// the footer view has id -1
		if (id == -1) {
			 // A footer click loads the next page whatever the autoload setting, but not while a
			 // page is loading: it takes the scroll's lock.
			 if (HomeTabs.isUrlParseTaskAddLock()) return;
			 // Same lock as the scroll path, so a tap and a scroll cannot both start the same
			 // page.
			 HomeTabs.setUrlParseTaskAddLock(true);
			 // zde se provadi znova nacteni polozek:
			  MotohouseClass.incrementRssPage();
			  String rssLink = MotohouseClass.getRssLink();

    		// FOOTERVIEW
    		getSherlockActivity().findViewById(R.id.list_footer).setVisibility(View.INVISIBLE);
    		getSherlockActivity().findViewById(R.id.list_footer_anim).setVisibility(View.VISIBLE);

			  new HomeTabNewsLoader(getSherlockActivity(), HomeTabNewsLoader.CALLBACK_TYPE_HOME_TAB_NEWS).execute(rssLink);
        }
        else {

		// get the item from MotohouseClass.rssData 
		HashMap<String,String> pageData = MotohouseClass.getRssData().get(position);
		
		// The list has no header rows, so the position indexes rssData directly.
		MotohouseClass.showItemOnWeb(getSherlockActivity().getApplicationContext(), pageData.get("link"));
        }
		
	}

// #############################################################
// ########## HomeTabNews list adapter

	public class NewsAdapter extends BaseAdapter {
	  private Context context;
	  private LayoutInflater inflater;
	  private ArrayList<HashMap<String, String>> mData;

	public NewsAdapter(Context context) {
	    this.context = context;
	    inflater = LayoutInflater.from(context);
	    // Holds the list object current at construction. notifyDataSetChanged fetches it again.
	    mData = MotohouseClass.getRssData();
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
	    // read first: the list view takes the new count during the notification
	    mData = MotohouseClass.getRssData();
		super.notifyDataSetChanged();
	  }
  
	  public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			  inflater = LayoutInflater.from(context);
				  // A reused row keeps the layout it was inflated with. A new row uses the 2012
				  // layout when newDesign is set.
				  convertView = inflater.inflate(HomeTabs.newDesign ? R.layout.motohouse_item_2012 : R.layout.motohouse_item, parent, false);
		  }
		  
		  HashMap<String,String> articleData = mData.get(position);
	   
	      TextView title = (TextView) convertView.findViewById(R.id.article_title);
	      title.setText(articleData.get("title"));
	      
	      TextView date = (TextView) convertView.findViewById(R.id.article_date);

	      String content = articleData.get("datePub");
	      // datePub is parsed with the shared input format from MotohouseClass.
	      SimpleDateFormat sdf = MotohouseClass.getInputDateFormat();
	      
	      // get value from date:
	      Date xdate = null;
	      try {
			xdate = sdf.parse(content);

			SimpleDateFormat outputFormat = new SimpleDateFormat("dd. MMMMM yyyy", Locale.getDefault());
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(xdate);

			long datePub = calendar.getTimeInMillis();
			// Difference in days from now: 0 means today and -1 means yesterday.
			long diff = MotohouseClass.timeDiff(datePub, Calendar.DAY_OF_YEAR);
			
	        // Five M letters print the full month name.
	        content = outputFormat.format(xdate);
			String outputText = "";

			// today and yesterday show only the time
			if (diff == 0) {
				outputText = getSherlockActivity().getApplicationContext().getString(R.string.list_article_today);
				outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

			} else if (diff == -1) {
				outputText = getSherlockActivity().getApplicationContext().getString(R.string.list_article_yesterday);
				outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			}
			// Today and yesterday give the localized label plus the time, for example the today
			// label followed by "14:05". Older articles keep the long date format with an empty
			// label, so their text begins with a space.
			content = outputText+" "+outputFormat.format(xdate);		
		} catch (ParseException e) {
			// When parsing fails, the row shows the raw datePub string.
			e.printStackTrace();
		}
	      date.setText(content);

	      int orient = getSherlockActivity().getApplicationContext().getResources().getConfiguration().orientation;
	  		// Only the landscape layout is expected to hold a description view. The null check
	  		// covers layouts without one.
	  		if (orient == Configuration.ORIENTATION_LANDSCAPE) {
	  			TextView desc = (TextView) convertView.findViewById(R.id.article_desc);
	  			if (desc != null) {
	  				desc.setText(articleData.get("desc"));
	  			}
	  		}	      
	      
	      ImageView imageView = (ImageView) convertView.findViewById(R.id.article_img);
	      if (imageView != null) {

		  	// The placeholder is set first, so a reused row does not keep showing the previous
		  	// article's picture while the new one loads.
		  	imageView.setImageResource(R.drawable.new_bg_motohouse_logo);

	      	String imageUrl = articleData.get("image");
	      	
	    	if (HomeTabs.newDesign) {
	    		// The thumbnail size is chosen by rewriting part of the image URL to match the
	    		// layout in use.
	    		imageUrl = imageUrl.replace("p_article_detail_thumb", "p_homepage_news_thumb");
	    	} else {
	        	imageUrl = imageUrl.replace("p_article_detail_thumb", "p_homepage_thumb");
	    	}
	      	// cache filename is the MD5 of the image URL
	      	String md5 = MotohouseClass.MD5_Hash(imageUrl);

	        File imgFilename = MotohouseClass.getFileObject(getSherlockActivity().getApplicationContext(), "images", md5 + ".jpg");
	        // The view keeps the file of the article it shows now, so that a download still
	        // running for the article that this reused row showed before leaves it alone.
	        imageView.setTag(imgFilename);
	        	
	        	// The file is missing until a download has stored it. Otherwise it is read from
	        	// the cache at once.
	        	if (!imgFilename.exists()) {
			    	(new MotohouseClass.GetImageFromWeb(getSherlockActivity().getApplicationContext(), imageView)).execute(imageUrl);
		        } else {
		    		// take image from cache and set it to imageView
		    		Uri uriFilename = Uri.fromFile(imgFilename);
			    	imageView.setImageURI(uriFilename);
		        }
	      }

	    	ViewHolder holder = new ViewHolder();
	    
	    holder.title = (TextView) convertView.findViewById(R.id.article_title);

	    holder.desc = (TextView) convertView.findViewById(R.id.article_desc);
	    
	    holder.datePub = (TextView) convertView.findViewById(R.id.article_date);
	    
	    holder.image = (ImageView) convertView.findViewById(R.id.article_img);
	    
	    convertView.setTag(holder);
	    
		return convertView;
	  }
	  class ViewHolder {
		  TextView title;
		  TextView desc;
		  TextView datePub;
		  ImageView image;
	  }
	}
// end NewsAdapter
// ########
// #############################################################

}
