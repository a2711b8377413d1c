/*
 * Lets CatalogDetailFragmetLoader report whether its load finished without an exception.
 */
package cz.sydetra.motohouse;

public interface CatalogDetailFragmetLoaderCallback {
	public void onLoad(boolean status);
}
