/*
 * Keeps three static filter lists, chosen by LIST_TYPE (10), LIST_YEAR (20) or LIST_CUBAGE (30).
 * Any other int matches no case, so getList returns null and cleanList and itemAdd do nothing.
 * cleanList replaces a list with a new one whose first entry is the sentinel map with id "0" and
 * name "_ALL". The constructor appends that sentinel to all three current lists, once more for
 * each construction.
 */
package cz.sydetra.motohouse;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogList {
	
	public static final int LIST_TYPE                    =   10;
	public static final int LIST_YEAR                    =   20;
	public static final int LIST_CUBAGE                  =   30;
	
	/**
	 * The static initializers leave each list empty until cleanList or the constructor adds the
	 * sentinel.
	 */
	protected static ArrayList<HashMap<String, String>> typeList = new ArrayList<HashMap<String, String>>();	
	protected static ArrayList<HashMap<String, String>> yearList = new ArrayList<HashMap<String, String>>();	
	protected static ArrayList<HashMap<String, String>> cubageList = new ArrayList<HashMap<String, String>>();	

	CatalogList() {	
		initArrayList(typeList);
		initArrayList(yearList);
		initArrayList(cubageList);
	}

    /* ------------ Static ------------- */
	
	public static ArrayList<HashMap<String, String>> getList (int type) {
		ArrayList<HashMap<String, String>> list = null;
		
		switch (type) {
		    case LIST_TYPE:
			    list = typeList;
		    	break;
		    case LIST_YEAR:
			    list = yearList;
		    	break;
		    case LIST_CUBAGE:
			    list = cubageList;
		    	break;
		}
		
		return list;
	}
	
	public static void cleanList (int type) {
		switch (type) {
		    case LIST_TYPE:
		    	typeList = new ArrayList<HashMap<String, String>>();
		    	initArrayList(typeList);
		    	break;
		    case LIST_YEAR:
		    	yearList = new ArrayList<HashMap<String, String>>();
		    	initArrayList(yearList);
		    	break;
		    case LIST_CUBAGE:
		    	cubageList = new ArrayList<HashMap<String, String>>();
		    	initArrayList(cubageList);
		    	break;
		}
	}
	
	public static void itemAdd (int type, HashMap<String, String> item) {
		switch (type) {
		    case LIST_TYPE:
		    	typeList.add(item);
		    	// The type and year lists are re-sorted on "name" through
		    	// MotohouseClass.LocaleComparator after every add; the cubage list keeps insertion
		    	// order.
		    	MotohouseClass.LocaleComparator(typeList, "name", false);
		    	break;
		    case LIST_YEAR:
		    	yearList.add(item);
		    	MotohouseClass.LocaleComparator(yearList, "name", false);
		    	break;
		    case LIST_CUBAGE:
		    	cubageList.add(item);
		    	break;
		}
	}
	
	private static void initArrayList(ArrayList<HashMap<String, String>> list) {
		HashMap<String, String> searchItem = new HashMap<String, String>();
		searchItem.put("id",   "0");
		searchItem.put("name", "_ALL");
		list.add(searchItem);
	}
}
