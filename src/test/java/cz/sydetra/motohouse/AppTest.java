package cz.sydetra.motohouse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;

import cz.sydetra.stubs.WebServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the app's tests: the stand-in web servers running, the app's static state reset, and
 * waiting for background loads as the main looper runs. Native graphics decode the JPEGs that
 * ImageView.setImageURI reads from the image cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected Application app;
	private NetworkInfo network;
	/** The app's AsyncTasks that have been started and have not yet posted their results. */
	private final AtomicInteger loads = new AtomicInteger();

	@Before
	public void resetApp() throws Exception {
		WebServer.start();
		// The tasks still run one after another on the app's default executor; they are counted as they go.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			loads.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					loads.decrementAndGet();
				}
			});
		});
		app = RuntimeEnvironment.getApplication();
		network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		MotohouseClass.cleanRssData();
		MotohouseClass.resetRssPage();
		MotohouseClass.setUseExternalStorage(false);
		HomeTabCatalogItems.brandList = new ArrayList<HashMap<String, String>>();
		CatalogList.typeList = new ArrayList<HashMap<String, String>>();
		CatalogList.yearList = new ArrayList<HashMap<String, String>>();
		CatalogList.cubageList = new ArrayList<HashMap<String, String>>();
		CatalogListItems.ItemsClean();
		CatalogDetailItems.ItemsClean();
		HomeTabs.setUrlParseTaskAddLock(false);
		HomeTabs.autoloadNextItems = false;
		HomeTabs.newDesign = false;
		HomeTabNews.recordListAdapter = null;
		HomeTabNewsGrid.HomeNewsGrid.recordListAdapter = null;
	}

	/** Lets the loads started so far finish and delivers their results; after each test, so that none lands in the next. */
	@After
	public void waitForLoads() throws Exception {
		waitFor(() -> loads.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** From now on, holds the AsyncTasks that the app starts, not run, for the test to run them: loads still running while a screen goes. */
	protected List<Runnable> holdLoads() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Sets the network of the application and of the given activities, each of which has its own ConnectivityManager. */
	protected void setOnline(boolean online, Context... activities) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? network : null);
		for (Context activity : activities) {
			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? network : null);
		}
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the app to start an activity of the class, and starts it. */
	protected <T extends Activity> T waitForActivity(Class<T> clazz) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(clazz.getName())) found[0] = next;
			return found[0] != null;
		});
		return Robolectric.buildActivity(clazz, found[0]).setup().get();
	}

	protected void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	/** Builds the activity's options menu as the action bar does, and selects the item. */
	protected MenuItem selectMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : menu.findItem(id);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return item;
	}
}
