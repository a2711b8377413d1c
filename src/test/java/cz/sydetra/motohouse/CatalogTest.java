/*
 * Robolectric tests of the catalog: the brand grid on the HomeTabs catalog tab, a brand's model
 * list, the search form, a model's detail rows and photos, and the NetDownload and
 * CatalogDetailFragmetLoader jobs under them. Most tests start the app from MotohouseLoad or build
 * one screen alone, wait for the loads that AppTest counts, and assert on the adapters and views
 * that the screens fill from what the WebServer serves. Each screen passes its item to the next as
 * a serializable map in the data extra, and a cached image is found under images by the MD5 hash
 * of its URL.
 */
package cz.sydetra.motohouse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import cz.sydetra.core.NetDownload;
import cz.sydetra.stubs.WebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CatalogTest extends AppTest {
	/**
	 * Base URL of the model photos; the tests append a thumbnail or full-size file name to it and
	 * check the cache for that URL.
	 */
	private static final String PHOTOS = "http://www.bikestore.example/foto/";

	/** The catalog tab of HomeTabs, opened as the app opens it, with ciselniky.json loaded. */
	private HomeTabs startCatalog() throws Exception {
		Robolectric.buildActivity(MotohouseLoad.class).setup();
		HomeTabs activity = waitForActivity(HomeTabs.class);
		// The grid gets its adapter only once the brand data is in, so a non-null adapter marks
		// the load as done. listView is a static field, holding whichever grid last set it.
		waitFor(() -> HomeTabCatalogGrid.HomeTabCatalog2.listView.getAdapter() != null);
		return activity;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String cellText(AdapterView<?> view, int position) {
		// Builds a fresh cell for the position instead of reading a shown child, so it works
		// before any layout, and reads its android.R.id.text1 label.
		return text(view.getAdapter().getView(position, null, view), android.R.id.text1);
	}

	private static ArrayList<String> names(ArrayList<HashMap<String, String>> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (HashMap<String, String> item : list) names.add(item.get("name"));
		return names;
	}

	private CatalogListFragment openBrand(int position) throws Exception {
		AdapterView<?> grid = HomeTabCatalogGrid.HomeTabCatalog2.listView;
		// performItemClick with a null view goes straight to the item click listener, with the
		// position doubling as id. Position 0 is the search cell, so brands start at 1.
		grid.performItemClick(null, position, position);
		CatalogListFragment list = waitForActivity(CatalogListFragment.class);
		waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getAdapter() != null);
		return list;
	}

	private CatalogDetailFragmet openModel(CatalogListFragment list, int position) throws Exception {
		((ListView) list.findViewById(android.R.id.list)).performItemClick(null, position, position);
		CatalogDetailFragmet detail = waitForActivity(CatalogDetailFragmet.class);
		waitFor(() -> ((ListView) detail.findViewById(R.id.moto_params)).getAdapter() != null);
		return detail;
	}

	private File cached(String url) {
		// Names a file the way the app caches an image, the MD5 hash of the URL plus .jpg in the
		// images directory, so a test can check that a download landed or that a failed one left
		// nothing.
		return MotohouseClass.getFileObject(app, "images", MotohouseClass.MD5_Hash(url) + ".jpg");
	}

	@Test
	public void catalogTabShowsSearchCellThenBrandsAndFillsFilterLists() throws Exception {
		HomeTabs home = startCatalog();
		// Checks both directions of TabsAdapter: selecting tab 1 moves the pager to page 1, and
		// moving the pager back to page 0 selects tab 0.
		home.getSupportActionBar().setSelectedNavigationItem(1);
		assertEquals(1, home.mViewPager.getCurrentItem());
		home.mViewPager.setCurrentItem(0);
		assertEquals(0, home.getSupportActionBar().getSelectedNavigationIndex());
		AdapterView<?> grid = HomeTabCatalogGrid.HomeTabCatalog2.listView;
		// Four cells: the search cell first, then the three brands.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("HLEDAT", cellText(grid, 0));
		assertEquals("HONDA", cellText(grid, 1));
		assertEquals("YAMAHA", cellText(grid, 3));
		View cell = grid.getAdapter().getView(1, null, grid);
		assertNotNull(((ImageView) cell.findViewById(R.id.image_logo)).getDrawable());
		// The same catalog data also fills the three filter lists, each led by an _ALL entry.
		assertEquals("[_ALL, Enduro, Silniční]", names(CatalogList.getList(CatalogList.LIST_TYPE)).toString());
		assertEquals("[_ALL, 2011, 2012, 2013]", names(CatalogList.getList(CatalogList.LIST_YEAR)).toString());
		assertEquals("[_ALL, do 125 ccm, 126 - 500 ccm, nad 500 ccm]", names(CatalogList.getList(CatalogList.LIST_CUBAGE)).toString());
	}

	@Test
	public void catalogHostsShowTheCatalogWithUpButton() throws Exception {
		for (Class<? extends SherlockFragmentActivity> host : new Class[] { HomeTabCatalogGrid.class, HomeTabNewsGrid.class }) {
			// Emptied before each host, so that the four brands asserted come from that host's own
			// load.
			HomeTabCatalogItems.brandList = new ArrayList<HashMap<String, String>>();
			SherlockFragmentActivity activity = Robolectric.buildActivity(host).setup().get();
			assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			// Calls the @After hook directly, so this host's load ends before the asserts.
			waitForLoads();
			assertEquals(4, HomeTabCatalogItems.getBrandList().size());
			assertEquals("JAWA", cellText(HomeTabCatalogGrid.HomeTabCatalog2.listView, 2));
		}
	}

	@Test
	public void catalogOfflineShowsNetworkErrorAndLoadsNothing() throws Exception {
		// Offline, the grid toasts the network error at once, starts no load and never gets an
		// adapter.
		setOnline(false);
		Robolectric.buildActivity(HomeTabCatalogGrid.class).setup();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, HomeTabCatalogItems.getBrandList().size());
		assertNull(HomeTabCatalogGrid.HomeTabCatalog2.listView.getAdapter());
	}

	@Test
	public void catalogLoadStillRunningWhenTheGridIsRecreatedShowsInTheNewGrid() throws Exception {
		// Held loads do not run, so the catalog load is still pending when the activity is
		// recreated.
		List<Runnable> held = holdLoads();
		ActivityController<HomeTabCatalogGrid> grid = Robolectric.buildActivity(HomeTabCatalogGrid.class).setup();
		grid.recreate(); // as on rotation, while ciselniky.json is still loading
		// held.get(0) is the load started by the first instance, run only now, after the recreate.
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The static grid now belongs to the recreated activity, and the first instance's load
		// filled it with four cells.
		assertSame(grid.get(), HomeTabCatalogGrid.HomeTabCatalog2.listView.getContext());
		assertEquals(4, HomeTabCatalogGrid.HomeTabCatalog2.listView.getAdapter().getCount());
	}

	@Test
	public void catalogThatFailedToLoadLoadsOnTheNextVisit() throws Exception {
		// With the server down the list ends with one entry, against four after a good load; the
		// next visit must load again instead of keeping that list.
		WebServer.stop();
		Robolectric.buildActivity(HomeTabCatalogGrid.class).setup();
		waitForLoads();
		assertEquals(1, HomeTabCatalogItems.getBrandList().size());
		WebServer.start();
		Robolectric.buildActivity(HomeTabCatalogGrid.class).setup();
		waitForLoads();
		assertEquals(4, HomeTabCatalogItems.getBrandList().size());
	}

	@Test
	public void brandTapListsItsModelsSortedAndMenuOpensSearch() throws Exception {
		startCatalog();
		CatalogListFragment list = openBrand(3);
		// The third brand's intent carries that brand's JSON URL in its data map.
		assertEquals("http://www.vehicle-shop.example/json/katalog-motorek-skutru-a-ctyrkolek/1/znacka/3",
				((HashMap<?, ?>) list.getIntent().getSerializableExtra("data")).get("url"));
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The brand's two models, sorted by name and shown in capitals in the cells.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("YAMAHA AEROX 50", cellText(rows, 0));
		assertEquals("YAMAHA FJR 1300", cellText(rows, 1));

		// The list's search item opens the search form, and searching opens a second list with the
		// results.
		selectMenuItem(list, R.id.menu_search);
		CatalogSearchFragment search = waitForActivity(CatalogSearchFragment.class);
		search.etFulltext.setText("crf");
		search.findViewById(R.id.search_button).performClick();
		ListView results = (ListView) waitForActivity(CatalogListFragment.class).findViewById(android.R.id.list);
		waitFor(() -> results.getAdapter() != null);
		rows.performItemClick(null, 1, 1); // back in the brand's list, which still shows its own models
		// The detail gets the row's model data, in its own spelling, through the data extra.
		assertEquals("Yamaha FJR 1300", ((HashMap<?, ?>) waitForActivity(CatalogDetailFragmet.class).getIntent().getSerializableExtra("data")).get("name"));
	}

	@Test
	public void backWhileTheModelsLoadClosesTheList() throws Exception {
		HashMap<String, String> brand = new HashMap<String, String>();
		brand.put("name", "Yamaha");
		brand.put("url", "http://www.vehicle-shop.example/json/katalog-motorek-skutru-a-ctyrkolek/1/znacka/3");
		// Holding the load lets the list close while its models are still loading.
		List<Runnable> held = holdLoads();
		ActivityController<CatalogListFragment> list = Robolectric.buildActivity(CatalogListFragment.class,
				new Intent(app, CatalogListFragment.class).putExtra("data", brand)).setup();
		list.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle(); // the stopped load reports its end to the closed list
		// The held Runnable is the AsyncTask's FutureTask, so closing the list must have cancelled
		// it.
		assertTrue(((Future<?>) held.get(0)).isCancelled());
	}

	private CatalogSearchFragment openSearch() throws Exception {
		startCatalog();
		// Position 0 of the grid is the search cell, which opens the search form.
		HomeTabCatalogGrid.HomeTabCatalog2.listView.performItemClick(null, 0, 0);
		return waitForActivity(CatalogSearchFragment.class);
	}

	@Test
	public void searchFormBuildsQueryAndListsMatches() throws Exception {
		CatalogSearchFragment search = openSearch();
		search.etFulltext.setText("crf");
		search.spinnerManufacturer.setSelection(1);
		search.spinnerType.setSelection(1);
		search.spinnerYear.setSelection(3);
		search.spinnerCubage.setSelection(2);
		search.findViewById(R.id.search_button).performClick();
		CatalogListFragment list = waitForActivity(CatalogListFragment.class);
		// Each field adds one path segment, in this order and ending in a slash: text crf gives
		// model/crf, manufacturer 1 gives znacka/1, type 1 gives kategorie/2, year 3 (the fourth
		// entry, after _ALL, 2011 and 2012) gives rok/2013 and cubage 2 gives objem/2.
		assertEquals("http://www.bikestore.example/json/katalog-motorek-skutru-a-ctyrkolek/1/model/crf/znacka/1/kategorie/2/rok/2013/objem/2/",
				((HashMap<?, ?>) list.getIntent().getSerializableExtra("data")).get("url"));
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		waitFor(() -> rows.getAdapter() != null);
		// Only one served model matches the query.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("HONDA CRF 250", cellText(rows, 0));
	}

	@Test
	public void searchWithoutParametersShowsAlertAndOpensNothing() throws Exception {
		CatalogSearchFragment search = openSearch();
		// The manufacturer spinner starts on its Vše entry.
		assertEquals("Vše", search.spinnerManufacturer.getSelectedItem() == null ? null
				: ((HashMap<?, ?>) search.spinnerManufacturer.getSelectedItem()).get("name"));
		// Text ab with every spinner left on its first entry is refused: the form shows an alert
		// and starts no activity.
		search.etFulltext.setText("ab");
		search.findViewById(R.id.search_button).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(search.getString(R.string.catalog_search_send_form_params_failed), shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void modelDetailShowsLabelledRowsAndHeaderPhoto() throws Exception {
		startCatalog();
		CatalogDetailFragmet detail = openModel(openBrand(1), 0);
		assertEquals("Honda CBF 600", text(detail.findViewById(android.R.id.content), R.id.moto_model));
		ListView params = (ListView) detail.findViewById(R.id.moto_params);
		// Row 0 is the photo header, row 1 the labelled cubage, row 20 the description with its
		// label hidden, and row 21 is GONE.
		assertEquals(22, params.getAdapter().getCount());
		View cubage = params.getAdapter().getView(1, null, params);
		assertEquals("OBJEM", text(cubage, R.id.cat_moto_key));
		assertEquals("599 ccm", text(cubage, R.id.cat_moto_val));
		assertEquals("řetěz", text(params.getAdapter().getView(10, null, params), R.id.cat_moto_val));
		assertEquals("19 l", text(params.getAdapter().getView(17, null, params), R.id.cat_moto_val));
		View description = params.getAdapter().getView(20, null, params);
		assertEquals(View.GONE, description.findViewById(R.id.cat_moto_key).getVisibility());
		assertEquals("Všestranný silniční motocykl.", text(description, R.id.cat_moto_val));
		assertEquals(View.GONE, params.getAdapter().getView(21, null, params).getVisibility());
		params.performItemClick(cubage, 1, 1); // a row without a photo opens nothing
		assertNull(shadowOf(app).getNextStartedActivity());

		View header = params.getAdapter().getView(0, null, params);
		ImageView photo = (ImageView) header.findViewById(R.id.cat_moto_image);
		// The zoom icon turns visible once the thumbnail is in, so it marks the end of the photo
		// download; the cache file for the thumb URL must then exist.
		waitFor(() -> header.findViewById(R.id.cat_moto_image_zoom).getVisibility() == View.VISIBLE);
		assertTrue(cached(PHOTOS + "honda-cbf-600-thumb.jpg").exists());
		assertNotNull(photo.getDrawable());
		assertEquals(View.GONE, header.findViewById(R.id.cat_moto_image_spinner).getVisibility());
	}

	@Test
	public void headerPhotoThatCannotBeDownloadedShowsNoImage() throws Exception {
		startCatalog();
		CatalogDetailFragmet detail = openModel(openBrand(2), 0); // its photos are missing on the server
		ListView params = (ListView) detail.findViewById(R.id.moto_params);
		View header = params.getAdapter().getView(0, null, params);
		ImageView photo = (ImageView) header.findViewById(R.id.cat_moto_image);
		// A photo that fails leaves the ImageView on FIT_CENTER, which the test waits for; the
		// zoom icon and spinner stay hidden and nothing is cached.
		waitFor(() -> photo.getScaleType() == ImageView.ScaleType.FIT_CENTER);
		assertEquals(View.GONE, header.findViewById(R.id.cat_moto_image_zoom).getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.cat_moto_image_spinner).getVisibility());
		assertFalse(cached(PHOTOS + "jawa-350-travel-thumb.jpg").exists());
	}

	private ViewGroup openFullscreen(CatalogDetailFragmet detail) throws Exception {
		ListView params = (ListView) detail.findViewById(R.id.moto_params);
		View header = params.getAdapter().getView(0, null, params);
		waitFor(() -> header.findViewById(R.id.cat_moto_image_zoom).getVisibility() == View.VISIBLE);
		// The header row is clicked only after its photo is in; the click opens the fullscreen
		// photo activity.
		params.performItemClick(header, 0, 0);
		Activity fullscreen = waitForActivity(CatalogDetailPhotoFullscreen.class);
		ViewGroup layout = (ViewGroup) fullscreen.findViewById(R.id.layout);
		// The fullscreen layout gains a second child, the ImageView at index 1, once its photo is
		// loaded, and that child must carry a drawable.
		waitFor(() -> layout.getChildCount() == 2);
		assertNotNull(((ImageView) layout.getChildAt(1)).getDrawable());
		return layout;
	}

	@Test
	public void photoTapShowsFullPhoto() throws Exception {
		startCatalog();
		openFullscreen(openModel(openBrand(1), 0));
		// The full-size photo is cached under the hash of its own URL.
		assertTrue(cached(PHOTOS + "honda-cbf-600-full.jpg").exists());
	}

	@Test
	public void missingFullPhotoFallsBackToThumbnail() throws Exception {
		startCatalog();
		openFullscreen(openModel(openBrand(1), 1));
		// This model's full photo is missing on the server, so the thumbnail stands in: no file
		// for the full URL, one for the thumb.
		assertFalse(cached(PHOTOS + "honda-crf-250-full.jpg").exists());
		assertTrue(cached(PHOTOS + "honda-crf-250-thumb.jpg").exists());
	}

	/** Receives what NetDownload and CatalogDetailFragmetLoader report to their context. */
	static class Recorder extends ContextWrapper implements NetDownload.NetDownloadCallback, CatalogDetailFragmetLoaderCallback {
		/**
		 * Boxed, so that null means no callback yet; the tests wait on that.
		 */
		Long status;
		ArrayList<NetDownload.NetDownloadJob> jobs;
		Boolean loaded;

		Recorder(Context base) {
			super(base);
		}

		public void callbackNetDownload(long status, ArrayList<NetDownload.NetDownloadJob> jobs) {
			this.status = status;
			this.jobs = jobs;
		}

		public void onLoad(boolean status) {
			loaded = status;
		}
	}

	@Test
	public void downloadWithoutConnectionReportsNetworkError() throws Exception {
		Recorder recorder = new Recorder(app);
		NetDownload download = new NetDownload(recorder);
		download.addJob(PHOTOS + "honda-cbf-600-thumb.jpg", cached("a").toString());
		// The network is cut after the job is added, so startDownload still returns true, then
		// reports DEF_RESULT_NETWORK_ERROR and leaves the target unwritten.
		setOnline(false);
		assertTrue(download.startDownload(false));
		waitFor(() -> recorder.status != null);
		assertEquals(download.DEF_RESULT_NETWORK_ERROR, (long) recorder.status);
		assertFalse(recorder.jobs.get(0).isComplete());
		assertFalse(cached("a").exists());
	}

	@Test
	public void downloadJobsFailAloneBesideGoodOne() throws Exception {
		Recorder recorder = new Recorder(app);
		NetDownload download = new NetDownload(recorder);
		// Three jobs: a target that cannot be written, a URL missing on the server, and a good
		// one. Each fails or completes on its own, and the overall status stays DEF_RESULT_RET_OK.
		download.addJob(PHOTOS + "honda-cbf-600-thumb.jpg", "/no/such/dir/photo.jpg");
		download.addJob(PHOTOS + "jawa-350-travel-thumb.jpg", cached("missing").toString());
		download.addJob(PHOTOS + "honda-cbf-600-thumb.jpg", cached("good").toString());
		download.startDownload(false);
		waitFor(() -> recorder.status != null);
		assertEquals(download.DEF_RESULT_RET_OK, (long) recorder.status);
		assertEquals("Target is not writable!", recorder.jobs.get(0).getError());
		assertFalse(recorder.jobs.get(0).isComplete());
		assertTrue(recorder.jobs.get(1).getError().startsWith("IO: "));
		assertFalse(recorder.jobs.get(1).isComplete());
		assertTrue(recorder.jobs.get(2).isComplete());
		assertTrue(cached("good").length() > 0);
	}

	@Test
	public void detailWithoutMotoFailsToLoad() throws Exception {
		Recorder recorder = new Recorder(app);
		// The URL serves the catalog data, not a model's detail, so the loader calls
		// onLoad(false).
		new CatalogDetailFragmetLoader(recorder, "http://www.bikestore.example/ciselniky.json").execute();
		waitFor(() -> recorder.loaded != null);
		assertFalse(recorder.loaded);
	}
}
