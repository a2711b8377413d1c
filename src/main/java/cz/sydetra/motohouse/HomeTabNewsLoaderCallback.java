/*
 * Receives the result of a HomeTabNewsLoader run, with one method for each callback type.
 */
package cz.sydetra.motohouse;

public interface HomeTabNewsLoaderCallback {
	
    public void HomeTabsCallback(boolean result);
    public void HomeTabNewsCallback(boolean result);
     
}
