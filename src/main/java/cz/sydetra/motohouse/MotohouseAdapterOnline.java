/*
 * Builds one list row per RSS item from the item list held by MotohouseClass, fetched once in the
 * constructor, so items later appended with setRssDataItem appear but a list swapped in by
 * setRssData or cleanRssData does not. Each row copies the values named in from into the views
 * whose ids share their index in to, rewrites the publication date relative to today, and fills
 * the thumbnail from the on-disk image cache or starts a download into it.
 */
package cz.sydetra.motohouse;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MotohouseAdapterOnline extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private String[] from;
	private int[] to;
	private int layout;
	
	static class ViewHolder {
		// a kazdy z jeho prvku
		TextView title;
		TextView desc;
		TextView datePub;
		ImageView image;
	}

	/**
	 * from and to are parallel, so index i pairs a map key with a view id.
	 */
	public MotohouseAdapterOnline(Context context, int resource, String[] from, int[] to) {
		this.context = context;
		this.data = MotohouseClass.getRssData();
		this.layout = resource;
		this.from = from;
		this.to = to;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// z dat si vytahnu jeden prvek (radku vystupu)
		HashMap<String,?> x = data.get(position);
		// zacinam od vnejsiho elementu
		LinearLayout rowView = new LinearLayout(context);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(layout, rowView, true);

		String content; 
		SimpleDateFormat sdf = MotohouseClass.getInputDateFormat();
		for (int i = 0; i < from.length; i++) {
			TextView tView = (TextView) rowView.findViewById(to[i]);
			content = x.get(from[i]).toString();
			if (from[i] == "datePub") {
				try {
					// timeDiff divides both timestamps by one day's length and subtracts, so 0 is
					// the same day and -1 the day before; days are counted from the epoch and turn
					// over at UTC midnight.
					Date xdate = sdf.parse(content);
					SimpleDateFormat outputFormat = new SimpleDateFormat("dd. MMMMM yyyy", Locale.getDefault());
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(xdate);
					long datePub = calendar.getTimeInMillis();
					long diff = MotohouseClass.timeDiff(datePub, Calendar.DAY_OF_YEAR);
					content = outputFormat.format(xdate);
					String outputText = "";
					// Today and yesterday get their label and HH:mm; any other offset keeps the
					// long date with an empty label, so the text starts with one space.
					if (diff == 0) {
						outputText = context.getString(R.string.list_article_today);
						outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());			
					} else if (diff == -1) {
						outputText = context.getString(R.string.list_article_yesterday);
						outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
					}
					content = outputText+" "+outputFormat.format(xdate);
				} catch (ParseException e) {
					// On a parse error content keeps the raw feed string.
					e.printStackTrace();
				}
			}
			if (tView != null) {
				tView.setText(content);
			}
		}
			
		ImageView imageView = (ImageView)rowView.findViewById(R.id.article_img);
		if (imageView != null) {
			String imageUrl = x.get("image").toString();
			// The cache file is named by the MD5 of this rewritten URL, the same string the
			// download task hashes, so a finished download is found here on the next bind.
			imageUrl = imageUrl.replace("p_article_detail_thumb", "p_homepage_thumb");
			String md5 = MotohouseClass.MD5_Hash(imageUrl);
			File imgFilename = MotohouseClass.getFileObject(context, "images", md5+".jpg");
			if (imgFilename.exists()) {
				Uri uriFilename = Uri.fromFile(imgFilename);
				imageView.setImageURI(uriFilename);
			} else {
				new MotohouseClass.GetImageFromWeb(context, imageView).execute(imageUrl);
			}
		}
		
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView)rowView.findViewById(R.id.article_title);
		holder.desc = (TextView)rowView.findViewById(R.id.article_desc);
		holder.datePub = (TextView)rowView.findViewById(R.id.article_date);
		holder.image = (ImageView)rowView.findViewById(R.id.article_img);
		rowView.setTag(holder);  		
		return rowView;
	}

	@Override
	public int getCount() {
		return (data==null) ? 0 : data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
}
