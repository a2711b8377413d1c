/*
 * Downloads an RSS feed from the URL passed to execute and parses each item into title,
 * description, link, publication date and image URL off the UI thread. Each parsed item is handed
 * to MotohouseClass.setRssDataItem. On failure it records a string resource for the error, which
 * onPostExecute shows as a toast. Then, on the UI thread, it either reports the outcome through
 * HomeTabNewsLoaderCallback or opens the list activity, depending on the type given to the
 * constructor.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HomeTabNewsLoader extends AsyncTask<String, Boolean, Boolean> {
	
	/**
	 * These type constants choose what onPostExecute does after the load; only INIT_LOADER skips
	 * the callback.
	 */
	public static final long CALLBACK_TYPE_INIT_LOADER = 0;
	public static final long CALLBACK_TYPE_HOME_TABS = 10;
	public static final long CALLBACK_TYPE_HOME_TAB_NEWS = 20;
	
	private Context context;
	private Integer errString=null;
	private HomeTabNewsLoaderCallback callback=null;
	
	private long type;
	
    public HomeTabNewsLoader(Context cont, long type) {
    	this.context = cont;
    	if(type != CALLBACK_TYPE_INIT_LOADER){
        	// Every type except INIT_LOADER casts the context to the callback interface. Such a
        	// context must implement HomeTabNewsLoaderCallback, or the constructor throws
        	// ClassCastException.
        	this.callback = (HomeTabNewsLoaderCallback) cont;
    	}
    	this.type = type;
    }

    @Override
    protected void onPreExecute() {  
    }

    @Override
    protected Boolean doInBackground(String... args) {

        InputStream in;
        
        try {
            // args[0] is the feed URL. A malformed URL is an IOException and so reports
            // network_error, while any other exception reports download_error.
            URL url = new URL(args[0]);
            in = url.openStream();
        }
        catch(IOException e) {
        	errString = R.string.network_error;
            return false;
        }
        catch(Exception e) {
        	errString = R.string.download_error;
            return false;
        }
        

        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // do not resolve external entities from the feed
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new InputSource(in));
            Element docEle = dom.getDocumentElement();
            NodeList nl = docEle.getElementsByTagName("item");

            // An exception anywhere in parsing returns false with rss_xml_error, after earlier
            // items have already been handed over. An element with no child, such as an empty
            // title, makes getFirstChild() null and ends up there.
            for(int i = 0 ; i < nl.getLength(); i++){
        		String title = "";
        		String desc = "";
        		String link = "";
        		String datePub = "";
        		String image = "";
            
                NodeList l = nl.item(i).getChildNodes();
                
                for(int j = 0; j < l.getLength(); j++){

                    Node n = l.item(j);
                    
                    String nodeName = n.getNodeName();
                    
                    if(nodeName.equalsIgnoreCase("title")){
                    	title = n.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("description")){
                        // Description text may be split over several child nodes, so their values
                        // are joined. Later, everything up to the last > on the first line is
                        // dropped; for example, <img src="a.jpg"/>Race report becomes Race report.
                        NodeList descriptions = n.getChildNodes();
                        
                        for (int desciptionNode = 0; desciptionNode < descriptions.getLength(); desciptionNode++)
                        {
                            Node description = descriptions.item(desciptionNode);
                            String nValue = description.getNodeValue();
                            if(nValue != null){
                            	desc += nValue;
                            }
                        }
                        
                        // read image
            	        Pattern p = Pattern.compile("http:.+.jpg");
            	        // The pattern is greedy, so the image URL runs from the first http: to the
            	        // last jpg in the text.
            	        Matcher m = p.matcher(desc);
            	        
            	        if (m.find()) {
            	            MatchResult res = m.toMatchResult();
            	            image = res.group(0);
            	        }

                        // remove <img ....>
                        desc = desc.replaceAll("^.+>", "");
                    }
                    else if (nodeName.equalsIgnoreCase("link")){
                    	link = n.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("pubDate")){
                    	datePub = n.getFirstChild().getNodeValue();
                    }
                }
                // Each item is passed on even when some of its fields were absent; those stay
                // empty strings.
                MotohouseClass.setRssDataItem(MotohouseClass.putItemData(title,desc,link,datePub,image));
            }
        }
        catch(Exception e) {
        	errString = R.string.rss_xml_error;
            return false;
        }
        
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A false result without a recorded message falls back to download_error.
        if(!result) {
        	if(errString == null){
        		errString = R.string.download_error;
        	}
            Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
        }
        
    	// call after async task
    	if(this.type == CALLBACK_TYPE_HOME_TABS){
        	// The callback runs for success and failure alike, which lets HomeTabs release its
        	// scroll lock and restore its views either way.
        	callback.HomeTabsCallback(result);
    	}
    	else if(this.type == CALLBACK_TYPE_HOME_TAB_NEWS){
        	callback.HomeTabNewsCallback(result);
    	}
    	else if(this.type == CALLBACK_TYPE_INIT_LOADER){
    		// INIT_LOADER has no callback; it only opens the list activity with the stored
    		// context.
    		MotohouseClass.startListActivity(context);
    	}
    	
    }
    
}
