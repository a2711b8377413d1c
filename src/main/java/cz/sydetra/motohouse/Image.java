/*
 * Shows the file images/image.jpg, located through MotohouseClass.getFileObject, full screen with
 * the action bar hidden. The GestureImageView from the layout receives the drawable but is then
 * hidden. A new GestureImageView that fills R.id.layout and is centred in it displays the same
 * drawable.
 */
package cz.sydetra.motohouse;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.polites.android.GestureImageView;

import java.io.File;

public class Image extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);

		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		
		GestureImageView image = (GestureImageView) findViewById(R.id.image);
		
		File imgFilename = MotohouseClass.getFileObject(this, "images", "image.jpg");
		Drawable d = Drawable.createFromPath(imgFilename.toString());
		image.setImageDrawable(d);
		
		image.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 
			    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			GestureImageView view = new GestureImageView(this);
			view.setImageDrawable(d);
			view.setLayoutParams(params);
			ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
			layout.addView(view);
		

	}
}
