package cz.sydetra.motohouse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MotohouseLoadTest {

	@Test
	public void offlineShowsRefreshButtonAndToast() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MotohouseLoad activity = Robolectric.buildActivity(MotohouseLoad.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshButton).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
