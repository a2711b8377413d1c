/*
 * Holds the brand list that the catalog grid and its loader share. Each new list starts with one
 * search entry, id "0", and BrandAdd sorts by name after every insert.
 */
package cz.sydetra.motohouse;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeTabCatalogItems {

	protected static ArrayList<HashMap<String, String>> brandList = new ArrayList<HashMap<String, String>>();

	
	public HomeTabCatalogItems() {
		initArrayList();
	}
	
	public static ArrayList<HashMap<String, String>> getBrandList() {
		return brandList;
	}
	
	
	public static void BrandAdd(HashMap<String,String> brand) {
		brandList.add(brand);
		MotohouseClass.LocaleComparator(brandList, "name", false);		
	}
	

	public static void BrandClean() {
		// Replaces the list object instead of clearing it, so adapters that kept the old reference
		// still see the old entries.
		brandList = new ArrayList<HashMap<String, String>>();
		initArrayList();
	}
	
	// first entry (id "0") is the search filter item
	private static void initArrayList() {
		HashMap<String, String> item = new HashMap<String,String> ();
		item.put("id", "0");
		item.put("name", "_FILTER");
		brandList.add(item);
	}
	
}
