/*
 * Main activity: a ViewPager with a news tab and a catalog tab, where the news tab is the grid or
 * the older list depending on pref_new_design. onResume applies stored settings, restarts the
 * activity when the design setting changed, and starts the first feed load when the shared RSS
 * list is empty. The refresh menu clears the list and reloads it along with the catalog. When a
 * HomeTabNewsLoader finishes, its callbacks refresh whichever news adapter is active and, 500 ms
 * later, clear the static lock that HomeTabNewsGrid sets before an autoload.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeTabs extends SherlockFragmentActivity implements HomeTabNewsLoaderCallback {
	
	TextView tabText;
	TextView tabCenter;
	
	protected SharedPreferences sharedPrefs;
	
	protected boolean useExternalStorage;
	
	private MenuItem menuRefresh = null;
	
	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;

	private ActionBar actionBar;
	
	/**
	 * Holds the latest refresh loader; a new one is built for each refresh, since an AsyncTask
	 * instance runs only once.
	 */
	protected static AsyncTask<String, Boolean, Boolean> NewsAsyncTask;

	/**
	 * Static so the news fragments can read these flags; they are set from preferences in onCreate
	 * and onResume.
	 */
	protected static boolean autoloadNextItems;
	protected static boolean newDesign;
	// lock for wait activite homeTabs to send signal to URL parse task
	protected static boolean urlParseTaskAddLock = false;
	
	
	
	public static boolean isUrlParseTaskAddLock() {
		return urlParseTaskAddLock;
	}

	public static void setUrlParseTaskAddLock(boolean urlParseTaskAddLock) {
		HomeTabs.urlParseTaskAddLock = urlParseTaskAddLock;
	}  
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);

        NewsAsyncTask = new HomeTabNewsLoader(this,HomeTabNewsLoader.CALLBACK_TYPE_HOME_TABS);
        
        setContentView(mViewPager);
        
        actionBar = this.getSupportActionBar();
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        

        // newDesign is stored here so onResume can compare it with the preference and restart when
        // it changes.
        newDesign = sharedPrefs.getBoolean("pref_new_design", false);
        if(newDesign){
            mTabsAdapter.addTab(actionBar.newTab()
                    .setTag("NewsTab")
                    .setText(getText(R.string.home_tab_news)),
                    HomeTabNewsGrid.HomeNewsGrid.class, null);
        }
        else{
            mTabsAdapter.addTab(actionBar.newTab()
                    .setTag("NewsTab")
                    .setText(getText(R.string.home_tab_news)),
                    HomeTabNews.class, null);
        }

        mTabsAdapter.addTab(actionBar.newTab()
                .setTag("CatalogTabGrid")
                .setText(R.string.home_tab_catalog),
                HomeTabCatalogGrid.HomeTabCatalog2.class, null);
        
    }
    
    protected void onResume() {
    super.onResume();
    
    MotohouseClass.checkExternalStorage();
    
    // set external storage disabled when isn't available
    if(!MotohouseClass.ismExternalStorageAvailable() || !MotohouseClass.ismExternalStorageWriteable()){
    	SharedPreferences.Editor prefEditor = sharedPrefs.edit();
    	prefEditor.putBoolean("external_storage",false);
    	prefEditor.commit();
    }

    
    // The stored setting is read after the override above, so unavailable or read-only storage
    // always yields false here.
    useExternalStorage = sharedPrefs.getBoolean("external_storage", false);
    autoloadNextItems = sharedPrefs.getBoolean("autoload_next_items", false);
    
    // reload activity when news design is changed
    if(newDesign != sharedPrefs.getBoolean("pref_new_design", false)){
        // A changed design means the tabs built in onCreate hold the wrong news fragment, so the
        // activity restarts itself with its own intent.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    
    newDesign = sharedPrefs.getBoolean("pref_new_design", false);
    
    
    
    // set it to dataSource
    MotohouseClass.setUseExternalStorage(useExternalStorage);
    
    ArrayList<HashMap<String, String>> rssData = MotohouseClass.getRssData();
    
    // Only an empty list triggers a load, so returning to the activity keeps pages already loaded.
    // resetRssPage runs before getRssLink builds the URL.
    if(rssData.size() == 0){
    	// news
    	MotohouseClass.resetRssPage();
    	new HomeTabNewsLoader(this,HomeTabNewsLoader.CALLBACK_TYPE_HOME_TABS).execute(MotohouseClass.getRssLink());
    }

}

	@Override
	protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
    	
        super.onStop();
        
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        //Checks the orientation of the screen for landscape and portrait
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    	
    	moveTaskToBack(true);
    	
    }

    
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	getSupportMenuInflater().inflate(R.menu.motohouse_menu, menu);
        
        menuRefresh = menu.findItem(R.id.menu_refresh);
        
        return super.onCreateOptionsMenu(menu);
        
    }
    
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_about:
          Intent intentAbout = new Intent(getApplicationContext(), AboutTabs.class);
          startActivity(intentAbout);
          break;
      case R.id.menu_settings:
          Intent ittOpenPrefsDlg = new Intent(getApplicationContext(), MotohousePreference.class);
          startActivity(ittOpenPrefsDlg);
          break;
      case R.id.menu_refresh:
    	  
      	// Without a network the refresh is refused and the old list stays.
      	if (!MotohouseClass.isNetworkAvailable(getApplicationContext())) {
      		Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
      	}
      	else{

      		// menuRefresh is null until the options menu is created. The spinning action view
      		// replaces the icon, and the item stays disabled until HomeTabsCallback restores it,
      		// which blocks a second refresh meanwhile.
      		if(menuRefresh != null){
      			
      			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      		    ImageView ivRefresh = (ImageView) inflater.inflate(R.layout.refresh_view, null);
      			
      			Animation rotation = AnimationUtils.loadAnimation(this , R.anim.rotate);
      			ivRefresh.startAnimation(rotation);
      			
      			menuRefresh.setActionView(ivRefresh);
      			menuRefresh.setEnabled(false);
      		}
			
      		// The list is cleared and the page reset before the new loader starts, so the reload
      		// replaces the shown items instead of extending them.
      		MotohouseClass.cleanRssData();
      		MotohouseClass.resetRssPage();
      		
	        NewsAsyncTask = new HomeTabNewsLoader(this,HomeTabNewsLoader.CALLBACK_TYPE_HOME_TABS);
	        NewsAsyncTask.execute(MotohouseClass.getRssLink());
	
	        // catalog
	        if(HomeTabCatalogGrid.HomeTabCatalog2.homeTabCatalogLoader.getStatus() != AsyncTask.Status.RUNNING){
	        	HomeTabCatalogGrid.HomeTabCatalog2.homeTabCatalogLoader.execute();	
	        }
	        
      	}
    	
          break;
          
      default:
          return super.onOptionsItemSelected(item);
      }
      
      return true;
      
}
    
    /**
     * Picks the adapter of the design in use and notifies it on the UI thread. Both adapters are
     * static fields, so the fragment that owns the chosen one must already have created it.
     */
    public void MhNotifyDataSetChanged(){
    	Runnable notifyDataSetChanged = new Runnable() {
            public void run() {
            	
            	if(HomeTabs.newDesign){
                	HomeTabNewsGrid.HomeNewsGrid.recordListAdapter.notifyDataSetChanged();            		
            	}
            	else{
                	HomeTabNews.recordListAdapter.notifyDataSetChanged();            		
            	}
            	
            }
        };

    	runOnUiThread(notifyDataSetChanged);
    }
    
    /**
     * Clearing the lock half a second after a load ends keeps onScroll from starting another page
     * load during that time.
     */
    Runnable unlockTask = new Runnable() {
        @Override
        public void run() {
        	setUrlParseTaskAddLock(false);
        }
    };
    
    /**
     * Called for initial loads and refreshes. The toast shows only on success, but the menu item
     * and the lock are restored either way.
     */
    public void HomeTabsCallback(boolean result) {
    	
    	if(result){
    		MhNotifyDataSetChanged();
    		Toast.makeText(getApplicationContext(), R.string.refresh_success, Toast.LENGTH_SHORT).show();
    	}
    	
    	// set menu icon back
    	if(menuRefresh != null){
    		// When the load did not come from the refresh menu, getActionView() is null; the
    		// exception is swallowed and the item is left as it was.
    		try{
	    		menuRefresh.getActionView().clearAnimation();
	    		menuRefresh.setActionView(null);
		    	menuRefresh.setEnabled(true);
    		}catch(Exception e){
    			// nothing
    		}

    	}
    	
    	// unlock urlParseAdd
    	new Handler().postDelayed(unlockTask, 500);
    	
    	
    }
    
    /**
     * Called for grid page loads; it restores the footer that onItemClick swapped for a loading
     * animation.
     */
    public void HomeTabNewsCallback(boolean result) {
    	
    	if(result){
    		MhNotifyDataSetChanged();
    	}
    	
    	// unlock urlParseAdd
    	new Handler().postDelayed(unlockTask, 500);

    	// hide loading animation, show footer
    	if(findViewById(R.id.list_footer_anim) != null){
        	// The footer views exist only in layouts that contain them, hence the null checks.
        	findViewById(R.id.list_footer_anim).setVisibility(View.INVISIBLE);
    	}

    	if(findViewById(R.id.list_footer) != null){
        	findViewById(R.id.list_footer).setVisibility(View.VISIBLE);
    	}
    	
    	
    }

}
