/*
 * Tests the launch screen MotohouseLoad. Online, it shows its progress bar, loads the first news
 * page of three items and opens HomeTabs. Offline, it toasts the network error and swaps the
 * progress bar for a refresh button, whose click retries once the network is back.
 */
package cz.sydetra.motohouse;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MotohouseLoadTest extends AppTest {

	@Test
	public void startLoadsFirstPageAndOpensHomeTabs() throws Exception {
		MotohouseLoad activity = Robolectric.buildActivity(MotohouseLoad.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		waitForActivity(HomeTabs.class);
		assertEquals(3, MotohouseClass.getRssData().size());
		assertEquals("Nová sezóna začíná", MotohouseClass.getRssData().get(0).get("title"));
	}

	@Test
	public void offlineShowsRefreshButtonWhichRetries() throws Exception {
		setOnline(false);
		MotohouseLoad activity = Robolectric.buildActivity(MotohouseLoad.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshButton).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		// Only the connectivity changes here and the activity is not rebuilt, so the retry must
		// come from the button's click.
		setOnline(true);
		activity.findViewById(R.id.refreshButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		waitForActivity(HomeTabs.class);
		assertEquals(3, MotohouseClass.getRssData().size());
	}
}
