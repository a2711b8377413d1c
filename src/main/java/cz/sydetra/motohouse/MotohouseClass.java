package cz.sydetra.motohouse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class MotohouseClass {
	// promenne behem behu aplikace
	protected static String RSS_LINK = "http://www.news.example/clanky/#.rss/razeni/nove";
	protected static int RSS_PAGE = 1;
	// vzor pro vstupni datum z RSS
	protected static SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMMMM yyyy HH:mm:ss Z", Locale.US);
	protected static ArrayList<HashMap<String,String>> rssData = new ArrayList<HashMap<String,String>>();
	// uzivatelsky pouzivat ext.storage?
	protected static boolean useExternalStorage = false;
	// fyzicky je pristupny ext. storage?
    protected static boolean mExternalStorageAvailable = false;
    // a tam lze take zapisovat
    protected static boolean mExternalStorageWriteable = false;
	
	// reset
	protected static void resetRssPage() {
		RSS_PAGE = 1;
	}
	
	// posun
	protected static int incrementRssPage() {
		return ++RSS_PAGE;
	}
	
	// aktualni hodnota
	protected static String getRssLink() {
		return RSS_LINK.replace("#", String.valueOf(RSS_PAGE));
	}
	
	/** vraci, zda se pouziva externi ulozistik */
	protected static boolean getUseExternalStorage() {
		return useExternalStorage;
	}
	
	/** nastavi se hodnota, zda se pouziva externi ulozistik */
	protected static boolean setUseExternalStorage(boolean useExtStorage) {
		MotohouseClass.useExternalStorage = useExtStorage;
		return false;
	}
	
	/** ziska jmeno souboru (vcetne adresare) */
	protected static File getFileObject(Context context, String fileDir, String fileName) {
		// prvni smerem k vysledku
		File rFileName;
		if (useExternalStorage) {
			// pouzivam externi adresar
			rFileName = new File(context.getExternalFilesDir(fileDir), fileName);
		} else {
			// pouzivam interni mistni adresar
			// zjistim si jmeno (a vytvorim, pokud neexistuje)
			File localSubDir = context.getFileStreamPath(fileDir);
			if (!localSubDir.exists()) localSubDir.mkdirs(); 
			rFileName = new File(localSubDir, fileName);
		}
		
		return rFileName; 
	}
	
	public static SimpleDateFormat getInputDateFormat() {
		return sdf;
	}
	
	// data do globalni premenne
	public static void setRssData(ArrayList<HashMap<String, String>> rssdata) {
		rssData = rssdata;
	}
	
	// vycisti globalni promennou
	public static void cleanRssData() {
		rssData = new ArrayList<HashMap<String, String>>();
	}
	
	// jedna polozka do globalni premenne
	public static void setRssDataItem(HashMap<String, String> rssdataitem) {
		rssData.add(rssdataitem);		
	} 
	
	// data z globalni promenne
	public static ArrayList<HashMap<String, String>> getRssData() {
		return rssData;		
	} 	
	
	/**
	 * Uzivatelska ziskani MD5 hash jako hlavicky (soubor na disku)
	 **/    
    public static String MD5_Hash(String s) {
    	MessageDigest m=null;	    	
    	try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {            	
        	e.printStackTrace();
        }
    	m.update(s.getBytes(),0,s.length());
    	return new BigInteger(1,m.digest()).toString(16);
    }
    
	public static long timeDiff(long time, int field) {
		long fieldTime = getFieldInMillis(field);
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		return (time / fieldTime) - (now / fieldTime);
	}

	private static final long getFieldInMillis(int field) {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.add(field, 1);
		long after = cal.getTimeInMillis();
		return after - now;
	}

	/** otevre clanek v aplikacnim prohlizeci */
 	public static void showItemOnWeb(Context context, String url) {
 		Intent intent = new Intent(context, MotohouseWebviewOnline.class);
 		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		intent.putExtra("url", url);
 		context.startActivity(intent);		
 	}

 	/** Ma pristup k internetu? */
 	public static boolean hasActiveInternetConnection(Context context) {
	    boolean connected = false;
	    // je aktivni sitove spojeni?
	    if (MotohouseClass.isNetworkAvailable(context)) {
		    try {
		        HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
		        urlc.setRequestProperty("User-Agent", "Test");
		        urlc.setRequestProperty("Connection", "close");
		        // milisekundy (max.doba na pripojeni)
		        urlc.setConnectTimeout(1500); 
		        urlc.connect();
		        if (urlc.getResponseCode() == 200) {
		        	/* toto je Ok */
		        	connected = true;
		        }
		    } catch (IOException e) {
		        Log.e("NET CONN", "Error checking internet connection", e);
		        Toast.makeText(context, context.getText(R.string.network_error), Toast.LENGTH_SHORT).show();
		    }
	    } else {
	        Log.d("NET CONN", "No network available!");
	        Toast.makeText(context, context.getText(R.string.network_error), Toast.LENGTH_SHORT).show();
	    }
	    return connected;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	/**
	 * Preda polozky ke zpracovani. Vytvori s nimi hashmapu
	 */
    static HashMap<String, String> putItemData(String title, String desc, String link, String datePub, String image) {
    	HashMap<String, String> rssItem = new HashMap<String, String>();
        rssItem.put("title", title.trim());
		rssItem.put("desc", desc.trim());
		rssItem.put("link", link);
		rssItem.put("datePub", datePub);
		rssItem.put("image", image);
        return rssItem;
    }

	/**
	 * Spustim seznam clanku
	 */
	public static void startListActivity(Context context) {
		Intent intent = new Intent(context, HomeTabs.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Smaze adresar aplikace (vcetne podadresaru)
	 */
	public static boolean deleteApplicationCacheDir(Context context) {
	    File[] appDirs = new File[] {
	    		context.getFileStreamPath(""),	
	    		context.getExternalFilesDir("")
	    };
	    // navratova hodnota, zda vse probehlo spravne :)
	    boolean allDeleted = false;
	    for (int i=0; i<appDirs.length; i++) {
	    	// bez pripojeneho externiho uloziste je jeho adresar null a neni co mazat
	    	boolean retVal = appDirs[i] == null || deleteDir(appDirs[i]);
	    	if (retVal==false) return allDeleted;
	    }
	    // pokud predesle podminka nedopoadla, pak oznacim vse jako ok
	    allDeleted = true;
	    return allDeleted;
	}
	
	/**
	 * Smaze adresar (vcetne podadresaru)
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete(); 
	}	
	
	/**
	 * Ziska velikost aplikacni cache
	 */
	public static long dirSize(File dir) {
        long result = 0;
        File[] fileList = dir.listFiles();
        for(int i = 0; i < fileList.length; i++) {
        // Recursive call if it's a directory
        	if(fileList[i].isDirectory()) {
        		result += dirSize(fileList[i]);
        	} else {
        		// Sum the file size in bytes
        		result += fileList[i].length();
        	}
        }
        // return the file size
        return result;
	}

	/**
	 * Kontrola external storage
	 */
    public static void checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong, we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
    }

    /**
     * Je external storage pristupny?
     */ 
    public static boolean ismExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

    /**
     * Je external storage zapisovatelny?
     */ 
	public static boolean ismExternalStorageWriteable() {
		return mExternalStorageWriteable;
	}
 	
	/**
	 * Dialog s tlacitkem OK
	 */
 	public static void ShowAlertDialog(Context context, String title, String message) {
 		AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
 		aDialog.setTitle(title)
     	.setMessage(message)
     	.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
             }
         });
 	    final AlertDialog ad = aDialog.show();
 	    // ziskam si pisto pro text zpravy dialogu
 	    TextView messageText = (TextView)ad.findViewById(android.R.id.message);
 	    // o kousek to zmensim
 	    messageText.setTextSize(12);
 	}  	
 	
 	/**
 	 * Porovnavani na zaklade locale
 	 */
 	public static ArrayList<HashMap<String, String>> LocaleComparator(ArrayList<HashMap<String, String>> rssSelectedData, final String sortBy, final boolean desc) {
 		class LocaleComparator implements Comparator<HashMap<String,String>> {
 			@Override
 			public int compare(HashMap<String,String> o1, HashMap<String,String> o2) {
 			    Collator collator = Collator.getInstance(Locale.getDefault());
 			    // osetreni null hodnot na vstupu
 			    if (o1!=null && o2!=null) {
 				    return (desc) ? collator.compare(o2.get(sortBy), o1.get(sortBy)) : collator.compare(o1.get(sortBy), o2.get(sortBy));
 			    } else {
 			    	return -1;
 			    }
 			}
 		}    		             	    	 
 	    Collections.sort(rssSelectedData, new LocaleComparator());
 		return rssSelectedData;
 	}
 	
    /** ziska div se zpravou ze stranky */		  
	public static class GetUrlFromWeb extends AsyncTask<String, Boolean, String> {
		WebView webview;
		Context context;
    	
    	public GetUrlFromWeb(Context cont, WebView webview) {
        	this.webview = webview;
        	this.context = cont;
        }
    	
    	@Override
    	protected void onPreExecute() {
    	}
    	
        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];
        	URL u;
        	String pc, line;
        	try {
            	pc = "";
    			u = new URL(url);
    		    BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream(), "UTF-8"));
    		    while ((line = br.readLine()) != null)  
    		    	pc = pc + line;
        	} catch (Exception e) { pc = null; }
            return pc;
        }

        @Override
        protected void onPostExecute(String pc) {
        	// stranku se nepodarilo stahnout
        	if (pc == null) {
        		return;
        	}
        	String s_start = "<!-- action container begin -->";
        	String s_end = "<div class=\"article_after_text clearfix\">";
        	int start = pc.indexOf(s_start);
        	int end = pc.indexOf(s_end);
        	// stranka bez clanku mezi znackami se nezobrazi, stejne jako nestazena
        	if (start < 0 || end < start) return;
        	String pc_header = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"cs\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
			pc_header = pc_header + "<style type=\"text/css\">h1 { color: #EB1E23; font-size: 120%; } .article_created { color: #5A5F64; display: block; font-size: 80%; } .left { font-size: 80%; } .article_text { font-size: 90%; }</style>";
        	pc_header = pc_header + "</head><body>";
        	String pc_footer = "</body></html>";
        	pc = pc.substring(start, end);
        	// doplnim absolutni adresu medii
			pc = pc.replace("src=\"/media/", "src=\"http://www.news.example/media/");

			// nahrazuji div prvni
			Pattern div = Pattern.compile("<div class=\"article_magnifier right\">(.*?)</div>", Pattern.DOTALL);
			pc = div.matcher(pc).replaceAll("");
			// teprve pak zbyly href
			Pattern p = Pattern.compile("href=\"([^\"]*)\"", Pattern.MULTILINE);
			pc = p.matcher(pc).replaceAll("$1");

			// img width bude 100%
			pc = pc.replaceAll("<img alt=\"\" title=\"\" class=\"\" src=\"", "<img alt=\"\" title=\"\" class=\"\" width=\"100%\" src=\"");
			// oberu atribut height
			pc = pc.replaceAll("width=\"\\d{3}\" height=\"\\d+\"", "width=\"100%\"");
        	
        	pc = pc_header + pc + pc_footer;
        	webview.loadDataWithBaseURL("", pc, "text/html", "UTF-8", null);
        }
    }	
    
    /** nastaveni obrazku z webu pokud je v cache tak z cache */
	public static class GetImageFromWeb extends AsyncTask<String, Boolean, File> {
		CatalogDetailFragmetLoaderCallback callback;
		ImageView image;
		File imgFilename = null;
		Context context;
    	
    	public GetImageFromWeb(Context cont, ImageView img) {
        	this.image = img;
        	this.context = cont;
        }
    	
    	@Override
    	protected void onPreExecute() {
    	}
    	
        @Override
        protected File doInBackground(String... urls) {
            String url = urls[0];
            String md5 = MD5_Hash(url);
            // soubor pro ulozeni obrazku
            imgFilename = MotohouseClass.getFileObject(context, "images", md5+".jpg");
            // obrazek se pak nastavi v onPostExecute
            try { 
               InputStream is = (InputStream) new URL(url).getContent();
               FileOutputStream out = new FileOutputStream(imgFilename);
               byte buf[]=new byte[1024];
               int len;
               while((len=is.read(buf))>0) out.write(buf,0,len);
               out.close();
            } catch (Exception e) { 
            }
            return imgFilename;        
        }

        @Override
        protected void onPostExecute(final File imgFilename) {
        	// pokud se podarilo stahnout obrazek
            if (imgFilename.exists()) {
	            final Uri uriFilename = Uri.fromFile(imgFilename);
				// pomocna vlakna, vyvolana a na UI thread navazana
	            new Thread(new Runnable() {
	            	@Override
	                public void run() {
	            		image.post(new Runnable() {
	            			@Override
	            			public void run() { 
	            				// pohled oznaceny jinym souborem uz ukazuje jinou polozku
	            				if (image.getTag() instanceof File && !image.getTag().equals(imgFilename)) return;
			    				image.setImageURI(uriFilename);
			    				image.invalidate();
	            			}
	            		});
	            	}
	            }).start();
        	}	
        }
    }

}
