/*
 * Loading screen that starts the first RSS fetch: on every resume and every refresh-button press
 * it checks for an active network and either launches HomeTabNewsLoader in init mode for the
 * current feed page, or hides the progress bar, shows the refresh button and toasts an error.
 */
package cz.sydetra.motohouse;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class MotohouseLoad extends AbstActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motohouse_load);
        
        findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {
    		@Override
         	public void onClick(View v) {
        		// Set here as well, because run() only reverses them when no network is found.
        		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        		findViewById(R.id.refreshButton).setVisibility(View.INVISIBLE);
    			run();
         	}
        });          
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, so coming back starts a new load.
        run();
    }
 
    @Override    
    protected void onStart() {
      super.onStart();
    }

    @Override
    protected void onStop() {
      super.onStop();
    }   
 
    /**
     * Initial run 
     */
    private void run() {
    	if (MotohouseClass.isNetworkAvailable(getApplicationContext())) {
    		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    		findViewById(R.id.refreshButton).setVisibility(View.INVISIBLE);
    		// nacteni RSS dat
    		new HomeTabNewsLoader(getApplicationContext(), HomeTabNewsLoader.CALLBACK_TYPE_INIT_LOADER).execute(MotohouseClass.getRssLink());
    	} else {
    		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    		findViewById(R.id.refreshButton).setVisibility(View.VISIBLE);
    		Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
    	}        	
    }
    
}
