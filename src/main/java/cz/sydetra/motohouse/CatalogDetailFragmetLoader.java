/*
 * Fetches one motorcycle's JSON on a background thread and refills CatalogDetailItems with one
 * key/value map for each listed field that has a value. The context given to the constructor must
 * implement CatalogDetailFragmetLoaderCallback. Its onLoad is called on the UI thread with true
 * after a full parse, and with false after any exception or on cancellation.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CatalogDetailFragmetLoader extends AsyncTask<Void, Boolean, Boolean> {

	private CatalogDetailFragmetLoaderCallback callback = null;
	private String url = null;
	
	public CatalogDetailFragmetLoader(Context context, String url) {
		super();
		
		// A context that does not implement the callback throws ClassCastException here.
		this.callback = (CatalogDetailFragmetLoaderCallback) context;
		this.url = url;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {

		HttpClient client = new DefaultHttpClient();
		try {
            HttpGet request  = new HttpGet(this.url);
            HttpResponse response =  client.execute(request);
            
            String jsonString = EntityUtils.toString(response.getEntity());
            
            JSONObject json =  new JSONObject(jsonString);
            
            // Only the "moto" object is read; if it is absent a JSONException is thrown and the
            // load returns false.
            json = json.getJSONObject("moto");
            
            // This array's order is the row order, and "main_photo" comes first, so the header is
            // always at position 0.
            String [] items = { "main_photo", "cubage", "power",
           		             "torque", "cylinders", "stroke", "cooling", 
                             "cabling", "starter", "velocity", "secondary_gear", 
                             "wheelbase", "front_tire", "rear_tire", "front_break", 
                             "rear_break", "seat_height", "tank_volume", "dry_weight", 
                             "top_speed", "description", "id_tipmoto"};

            // The rows are cleared here. A failure before this line keeps the previous rows, and a
            // failure after it keeps the rows added so far.
            CatalogDetailItems.ItemsClean();
            
            for (int i=0; i<items.length; i++) {
            	
            	String key = items[i];

            	// A value is skipped when its text is "null" in any letter case or blank after
            	// trimming. A key that is missing entirely makes getString throw, which ends the
            	// whole load with false.
            	if (!json.getString(key).toLowerCase(Locale.getDefault()).equals("null") && !json.getString(key).trim().equals("")){ 
            		HashMap<String, String> map = new HashMap<String, String>();
            		
            		// "main_photo" is an object with "thumb" and "full" URLs. Html.fromHtml
            		// decodes entities, so "&amp;" becomes "&".
            		if (key.equals("main_photo")) {
            			JSONObject image = json.getJSONObject(key);
            			map.put("key",        key);
            			map.put("value",      Html.fromHtml(image.getString("thumb")).toString());
            			map.put("fullphoto",  Html.fromHtml(image.getString("full")).toString());
            		} else { 
                		map.put("key", key);
                		map.put("value", Html.fromHtml(json.getString(key)).toString());
            		}
            		
            		CatalogDetailItems.ItemAdd(map);
            	}
            }
            
		} catch (Exception ex) {
			// Any exception, from network, IO or JSON, becomes a false result.
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		callback.onLoad(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		callback.onLoad(result);
	}

}
