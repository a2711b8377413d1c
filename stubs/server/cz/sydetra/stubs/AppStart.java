package cz.sydetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cz.sydetra.motohouse.HomeTabs;
import cz.sydetra.motohouse.MotohouseLoad;
import cz.sydetra.motohouse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app, not a test: starts the stand-in web servers, creates the
 * launcher activity as a launcher tap would, starts the activity that it starts, waits for the
 * loads and prints what the screens show. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebServer.start();
		Robolectric.buildActivity(MotohouseLoad.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent next = null;
		while (next == null) {
			idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		System.out.println("MotohouseLoad started " + next.getComponent().getShortClassName());
		Activity home = Robolectric.buildActivity(HomeTabs.class, next).setup().get();
		AdapterView<?> news = null, catalog = null;
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline;) {
			idle();
			news = (AdapterView<?>) home.findViewById(android.R.id.list);
			catalog = (AdapterView<?>) home.findViewById(R.id.gridview);
			if (news != null && news.getAdapter() != null && catalog != null && catalog.getAdapter() != null) break;
		}
		System.out.println("News:");
		for (int i = 0; i < news.getAdapter().getCount() - 1; i++) {
			View row = news.getAdapter().getView(i, null, news);
			System.out.println("  " + text(row, R.id.article_title) + " |" + text(row, R.id.article_date));
		}
		System.out.println("Catalog:");
		for (int i = 0; i < catalog.getAdapter().getCount(); i++) {
			System.out.println("  " + text(catalog.getAdapter().getView(i, null, catalog), android.R.id.text1));
		}
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		return text == null || text.getVisibility() != View.VISIBLE ? "(logo)" : text.getText().toString();
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
