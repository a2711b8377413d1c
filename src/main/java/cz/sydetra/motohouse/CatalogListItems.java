package cz.sydetra.motohouse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static store shared by the list screen and the search screen, which clears it before opening a
 * new search.
 */
public class CatalogListItems {
    /**
     * List of catalog items.
     */
    protected static ArrayList<HashMap<String,String>> listItem = new ArrayList<HashMap<String,String>>();

    /**
     * Return current arrayList of Items
     */
    public static ArrayList<HashMap<String,String>> getItemList() {
    	return listItem;
    }
    
    /**
     * Add a new item to the list
     */
    public static void ItemAdd(HashMap<String,String> item) {
    	// Sorting after every add keeps the list ordered by name at each step.
    	listItem.add(item);  
    	//Sort list by name
    	MotohouseClass.LocaleComparator(listItem, "name", false);
    }
    
    /**
     * Replace the list of Items with an empty one
     */
    public static void ItemsClean() {
    	// Holders of the old list keep the old object; they must call getItemList again.
    	listItem = new ArrayList<HashMap<String,String>>();  
    }
}
