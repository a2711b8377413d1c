/*
 * Robolectric tests of the news feed: the list and grid of articles, their dates and cached
 * thumbnails, loading the next page by footer tap or by scrolling with autoload on, the refresh
 * menu item, showing an article's page, and how HomeTabNewsLoader parses a feed or fails on one.
 * Feed items live in MotohouseClass's static RSS data as string maps with title, desc, link and
 * image keys, and RSS_PAGE counts the pages loaded. The pref_new_design preference switches
 * HomeTabs from the list to the grid.
 */
package cz.sydetra.motohouse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTest {
	/**
	 * The first article's detail thumbnail. The list fetches it with p_article_detail_thumb
	 * swapped for p_homepage_thumb, and the grid for p_homepage_news_thumb.
	 */
	private static final String THUMB = "http://www.news.example/media/nova-sezona-p_article_detail_thumb.jpg";

	/** Starts the app as the launcher does: MotohouseLoad loads page 1, then opens HomeTabs. */
	private HomeTabs startHomeTabs() throws Exception {
		Robolectric.buildActivity(MotohouseLoad.class).setup();
		return waitForActivity(HomeTabs.class);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Waits for the downloads that the shown rows started, then checks that row 0 shows the thumbnail cached under images/<md5 of its URL>.jpg. */
	private void assertThumbnailShown(AbsListView list, String url) throws Exception {
		waitForLoads();
		assertTrue(MotohouseClass.getFileObject(app, "images", MotohouseClass.MD5_Hash(url) + ".jpg").length() > 0);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((ImageView) row.findViewById(R.id.article_img)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void newsListShowsArticlesWithCachedThumbnails() throws Exception {
		startHomeTabs();
		ListAdapter adapter = HomeTabNews.listView.getAdapter();
		assertEquals(4, adapter.getCount()); // three articles and the footer
		View row = adapter.getView(0, null, HomeTabNews.listView);
		assertEquals("Nová sezóna začíná", text(row, R.id.article_title));
		assertEquals("Test cestovního endura", text(adapter.getView(1, null, HomeTabNews.listView), R.id.article_title));
		assertThumbnailShown(HomeTabNews.listView, THUMB.replace("p_article_detail_thumb", "p_homepage_thumb"));
	}

	@Test
	public void reusedRowKeepsItsNewArticlesThumbnail() throws Exception {
		startHomeTabs();
		waitForLoads();
		ListView list = HomeTabNews.listView;
		// Deleting the first article's cached thumbnail makes getView(0) download it again, while
		// the second article's stays cached.
		assertTrue(MotohouseClass.getFileObject(app, "images", MotohouseClass.MD5_Hash(THUMB.replace("p_article_detail_thumb", "p_homepage_thumb")) + ".jpg").delete());
		View row = list.getChildAt(0);
		list.getAdapter().getView(0, row, list); // starts loading the first article's red thumbnail
		list.getAdapter().getView(1, row, list); // the row now shows the second article, whose blue thumbnail is cached
		waitForLoads();
		Thread.sleep(500); // the first download's image is posted from a thread of its own
		shadowOf(Looper.getMainLooper()).idle();
		// Pixel (4, 4) tells the two apart: the reused row must end blue, so the first download's
		// late red image must not have replaced it.
		int pixel = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.article_img)).getDrawable()).getBitmap().getPixel(4, 4);
		assertTrue(Color.blue(pixel) > Color.red(pixel));
	}

	@Test
	public void newsRowDateSaysTodayOrYesterdayElseTheDate() throws Exception {
		SimpleDateFormat rss = MotohouseClass.getInputDateFormat();
		long now = System.currentTimeMillis();
		// Three dates, now, 24 hours back and ten days back, written in the feed's input format; a
		// fourth item below has a date that cannot be parsed.
		Date[] dates = { new Date(now), new Date(now - 24 * 3600000L), new Date(now - 10 * 24 * 3600000L) };
		for (Date date : dates) {
			MotohouseClass.setRssDataItem(MotohouseClass.putItemData("t", "d", "http://www.news.example/clanky/x", rss.format(date), THUMB));
		}
		MotohouseClass.setRssDataItem(MotohouseClass.putItemData("t", "d", "l", "not a date", THUMB));
		// The four items are in the static RSS data before HomeTabs is built, so its list shows
		// them at positions 0 to 3.
		Robolectric.buildActivity(HomeTabs.class).setup();
		ListAdapter adapter = HomeTabNews.listView.getAdapter();
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Today and yesterday get dnes or včera before the HH:mm time, an older date gets a space
		// then day, full month name and year, and an unparsable date is shown as it came.
		assertEquals("dnes " + time.format(dates[0]), text(adapter.getView(0, null, HomeTabNews.listView), R.id.article_date));
		assertEquals("včera " + time.format(dates[1]), text(adapter.getView(1, null, HomeTabNews.listView), R.id.article_date));
		assertEquals(" " + new SimpleDateFormat("dd. MMMMM yyyy", Locale.getDefault()).format(dates[2]),
				text(adapter.getView(2, null, HomeTabNews.listView), R.id.article_date));
		assertEquals("not a date", text(adapter.getView(3, null, HomeTabNews.listView), R.id.article_date));
	}

	@Test
	public void landscapeRowShowsDescription() throws Exception {
		// With the +land qualifier the row's article_desc shows the article's description.
		RuntimeEnvironment.setQualifiers("+land");
		startHomeTabs();
		View row = HomeTabNews.listView.getAdapter().getView(1, null, HomeTabNews.listView);
		assertEquals("Na dlouhé cestě jsme vyzkoušeli nové cestovní enduro.", text(row, R.id.article_desc));
	}

	@Test
	public void newsGridShowsArticlesWithNewsThumbnails() throws Exception {
		setPreference("pref_new_design", true);
		startHomeTabs();
		waitForLoads();
		// The grid counts just the three articles, with no footer cell, unlike the list's four.
		assertEquals(3, HomeTabNewsGrid.HomeNewsGrid.listView.getAdapter().getCount());
		View cell = HomeTabNewsGrid.HomeNewsGrid.listView.getAdapter().getView(0, null, HomeTabNewsGrid.HomeNewsGrid.listView);
		assertEquals("Nová sezóna začíná", text(cell, R.id.article_title));
		assertThumbnailShown(HomeTabNewsGrid.HomeNewsGrid.listView, THUMB.replace("p_article_detail_thumb", "p_homepage_news_thumb"));
	}

	@Test
	public void footerTapAppendsNextPage() throws Exception {
		HomeTabs activity = startHomeTabs();
		// The page is loaded on this thread: the loader fills the shown list in the background, which a layout in between would catch.
		List<Runnable> held = holdLoads();
		ListView list = HomeTabNews.listView;
		// Both taps land on the footer at position 3, and the second, made while the first page
		// loads, starts nothing.
		list.performItemClick(list.getChildAt(3), 3, list.getAdapter().getItemId(3));
		list.performItemClick(list.getChildAt(3), 3, list.getAdapter().getItemId(3));
		assertEquals(1, held.size()); // while it loads: no second page
		// While the page loads, the footer hides its label and shows the animation; both swap back
		// afterwards.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_footer_anim).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_footer).getVisibility());
		held.get(0).run();
		waitForLoads();
		// Page 2's first article lands at index 3, after page 1's three.
		assertEquals("Výstava v Brně", MotohouseClass.getRssData().get(3).get("title"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_footer_anim).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_footer).getVisibility());
		// Six articles plus the footer.
		assertEquals(7, list.getAdapter().getCount());
	}

	@Test
	public void scrollToEndLoadsNextPageOnlyWithAutoload() throws Exception {
		startHomeTabs();
		AbsListView.OnScrollListener scroll = shadowOf(HomeTabNews.listView).getOnScrollListener();
		// onScroll(view, 0, 4, 4) means first visible 0, four visible, four in all, so the end is
		// in sight; with autoload off it takes no lock and RSS_PAGE stays 1.
		scroll.onScroll(HomeTabNews.listView, 0, 4, 4);
		assertFalse(HomeTabs.isUrlParseTaskAddLock());
		assertEquals(1, MotohouseClass.RSS_PAGE);

		HomeTabs.autoloadNextItems = true;
		List<Runnable> held = holdLoads(); // run on this thread, as in footerTapAppendsNextPage
		scroll.onScroll(HomeTabNews.listView, 0, 4, 4);
		// The first scroll to the end takes the add lock and starts a load, so a second scroll
		// while locked adds no task.
		assertTrue(HomeTabs.isUrlParseTaskAddLock());
		scroll.onScroll(HomeTabNews.listView, 0, 4, 4);
		assertEquals(1, held.size()); // locked: no second load
		held.get(0).run();
		waitForLoads();
		// Page 2 appends three items to the three, and RSS_PAGE moves to 2.
		assertEquals(6, MotohouseClass.getRssData().size());
		assertEquals(2, MotohouseClass.RSS_PAGE);
	}

	@Test
	public void gridScrollToEndLoadsNextPageWithAutoload() throws Exception {
		setPreference("pref_new_design", true);
		setPreference("autoload_next_items", true);
		startHomeTabs();
		AbsListView grid = HomeTabNewsGrid.HomeNewsGrid.listView;
		// Three of three cells visible reaches the end of the grid, with autoload set through the
		// autoload_next_items preference.
		shadowOf(grid).getOnScrollListener().onScroll(grid, 0, 3, 3);
		waitForLoads();
		assertEquals(6, MotohouseClass.getRssData().size());
		assertEquals(2, MotohouseClass.RSS_PAGE);
	}

	@Test
	public void menuRefreshReloadsNewsAndCatalog() throws Exception {
		HomeTabs activity = startHomeTabs();
		waitForLoads();
		assertEquals(4, HomeTabCatalogItems.getBrandList().size());
		// State that refresh must reset: a second page counted, an extra item, and the brand list
		// kept to compare by identity.
		MotohouseClass.incrementRssPage();
		MotohouseClass.setRssDataItem(MotohouseClass.putItemData("old", "", "", "", ""));
		Object brands = HomeTabCatalogItems.getBrandList();

		MenuItem refresh = selectMenuItem(activity, R.id.menu_refresh);
		// During the refresh the item shows an action view and is disabled; both are undone once
		// the loads end.
		assertNotNull(refresh.getActionView());
		assertFalse(refresh.isEnabled());
		waitForLoads();
		assertTrue(refresh.isEnabled());
		// The catalog is replaced by a new list, not refilled in place.
		assertNotSame(brands, HomeTabCatalogItems.getBrandList());
		assertNull(refresh.getActionView());
		// News is back to page 1 with only its three items.
		assertEquals(3, MotohouseClass.getRssData().size());
		assertEquals(1, MotohouseClass.RSS_PAGE);
		assertEquals(4, HomeTabCatalogItems.getBrandList().size());
		assertEquals(activity.getString(R.string.refresh_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void articleTapShowsItsArticlePart() throws Exception {
		startHomeTabs();
		HomeTabNews.listView.performItemClick(null, 0, 0);
		MotohouseWebviewOnline web = waitForActivity(MotohouseWebviewOnline.class);
		final WebView view = (WebView) web.findViewById(R.id.webview);
		waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
		// The WebView data keeps the h1 title and the full-size photo at 100% width, and contains
		// neither Diskuse nor article_magnifier.
		assertTrue(html.contains("<h1>Nová sezóna začíná</h1>"));
		assertTrue(html.contains("width=\"100%\" src=\"http://www.news.example/media/nova-sezona-p_article_detail.jpg\""));
		assertFalse(html.contains("Diskuse"));
		assertFalse(html.contains("article_magnifier"));

		MotohouseClass.showItemOnWeb(app, "http://www.news.example/"); // a page without the article's markers
		MotohouseWebviewOnline other = waitForActivity(MotohouseWebviewOnline.class);
		waitForLoads();
		// With no markers found, nothing is loaded into the WebView.
		assertNull(shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());
	}

	@Test
	public void feedItemsKeepDescriptionTextAndImage() throws Exception {
		// Run with the init callback type, the loader starts the next activity when done, which
		// the test waits for.
		new HomeTabNewsLoader(app, HomeTabNewsLoader.CALLBACK_TYPE_INIT_LOADER).execute(MotohouseClass.getRssLink());
		waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
		assertEquals("Motorkáři vyjíždějí na první jarní vyjížďky.", MotohouseClass.getRssData().get(0).get("desc"));
		assertEquals(THUMB, MotohouseClass.getRssData().get(0).get("image"));
		assertEquals("http://www.news.example/clanky/nova-sezona", MotohouseClass.getRssData().get(0).get("link"));
	}

	@Test
	public void feedThatFailsShowsItsErrorAndStillOpensHomeTabs() throws Exception {
		// A missing feed toasts the network error, yet the next activity still starts.
		new HomeTabNewsLoader(app, HomeTabNewsLoader.CALLBACK_TYPE_INIT_LOADER).execute("http://www.news.example/clanky/missing.rss");
		waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		// A URL that serves JSON instead of a feed toasts the RSS XML error and leaves no items.
		new HomeTabNewsLoader(app, HomeTabNewsLoader.CALLBACK_TYPE_INIT_LOADER).execute("http://www.vehicle-shop.example/ciselniky.json");
		waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
		assertEquals(app.getString(R.string.rss_xml_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, MotohouseClass.getRssData().size());
	}
}
