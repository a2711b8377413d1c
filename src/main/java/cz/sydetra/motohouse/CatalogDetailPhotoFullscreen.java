/*
 * Shows the full-size photo for the row map passed as the "data" extra. The file is looked up in
 * the "images" cache under the MD5 of the "fullphoto" URL, and a NetDownload fetches it when it is
 * missing. callbackNetDownload shows the downloaded file, or on failure the cached file named from
 * the thumbnail "value" URL. setPhoto decodes the chosen file into a new GestureImageView added to
 * the layout.
 */
package cz.sydetra.motohouse;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.polites.android.GestureImageView;

import cz.sydetra.core.NetDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CatalogDetailPhotoFullscreen extends SherlockActivity implements NetDownload.NetDownloadCallback  {
    private static HashMap<String, String> intentData;
	private ActionBar mActionBar      = null;
	private GestureImageView image = null;
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.catalog_detail_photo_fullscreen);

	   	mActionBar = getSupportActionBar();
	   	mActionBar.setDisplayHomeAsUpEnabled(true);
	   	// The bar is hidden, so the home item handled below reaches onOptionsItemSelected only if
	   	// the bar is shown again.
	   	mActionBar.hide();
	   	 					
	   	intentData = (HashMap<String, String>) this.getIntent().getSerializableExtra("data");
	   	
	   	image = (GestureImageView) findViewById (R.id.image);

	   	if (image == null) this.finish();
	   	
		String imageUrl = intentData.get("fullphoto");
		
    	String md5       = MotohouseClass.MD5_Hash(imageUrl);			    	
    	File imgFilename = MotohouseClass.getFileObject(this, "images", md5+".jpg");
    	
		if (imgFilename.exists()) {
			setPhoto(imgFilename);
		} else {
		
		    NetDownload netDown = new NetDownload(this);
		    // One job with no user data; the result comes back through callbackNetDownload.
		    netDown.addJob(imageUrl, imgFilename.toString());
		    netDown.startDownload(false);
		}
    }	   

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

	@Override
	public void callbackNetDownload(long result, ArrayList<NetDownload.NetDownloadJob> jobs) {
		// Only the first job is read, since onCreate queues just one.
		NetDownload.NetDownloadJob job = jobs.get(0);
		
		if (job.isComplete()) {
	        File imgFilename = new File (job.getTarget());
	        setPhoto(imgFilename);
		} else {
        	// Falls back to the thumbnail that the detail adapter cached, named from the MD5 of
        	// the "value" entry.
        	String md5       = MotohouseClass.MD5_Hash(intentData.get("value"));			    	
        	File imgFilename = MotohouseClass.getFileObject(this, "images", md5+".jpg");
			setPhoto(imgFilename);
		}
	}
	
	private void setPhoto(File imgFilename) {
		
		// Drawable.createFromPath returns null when the file is absent or cannot be decoded, and
		// then both views get a null drawable.
		Drawable d = Drawable.createFromPath (imgFilename.toString());
        
		image.setImageDrawable(d);
        // The layout's own image view is hidden, and a new GestureImageView filling and centred in
        // the parent shows the drawable. Each call adds another such view.
        image.setVisibility(View.GONE);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        GestureImageView view = new GestureImageView(this);
        view.setImageDrawable(d);
        view.setLayoutParams(params);
        ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
        layout.addView(view);
	}

}
