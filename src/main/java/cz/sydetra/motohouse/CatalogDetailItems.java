/*
 * Static row store for the current detail page: the loader fills it, and the adapter and click
 * handler read it by position. ItemsClean swaps in a new list object, so a reference taken earlier
 * keeps the old rows.
 */
package cz.sydetra.motohouse;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogDetailItems {
	
	protected static ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
	
    /* ------------ Static ------------- */
	
	public static ArrayList<HashMap<String, String>> getItemList () {
		return CatalogDetailItems.listItem;
	}
	
	public static void ItemAdd (HashMap<String, String> param) {
		CatalogDetailItems.listItem.add(param);
	}
	
	public static void ItemsClean () {
		CatalogDetailItems.listItem = new ArrayList<HashMap<String, String>>();
	}
}
