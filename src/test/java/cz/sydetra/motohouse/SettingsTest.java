/*
 * Robolectric tests for the settings screen, the About screen, cleaning cached data and the image
 * viewer, each driving real activities built with Robolectric and checking what they start, show
 * or leave on disk. Shared helpers and the application object `app` come from AppTest.
 * startSettings puts two image files in place before the settings activity is set up, so the
 * clean-data summary and cleaning have something to measure and delete. answerCleanData then
 * drives the confirmation dialog. Storage state is set through ShadowEnvironment before each
 * activity is built, because the assertions depend on what the app reads during setup.
 */
package cz.sydetra.motohouse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/**
	 * Takes the next started activity's intent off the application shadow, so each call consumes
	 * one start; calls must follow the menu selections in the same order.
	 */
	private String nextActivity() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void bothMenusOpenSettingsAndAbout() throws Exception {
		Activity load = Robolectric.buildActivity(MotohouseLoad.class).setup().get();
		selectMenuItem(load, R.id.menu_settings);
		assertEquals(MotohousePreference.class.getName(), nextActivity());
		selectMenuItem(load, R.id.menu_about);
		assertEquals(AboutTabs.class.getName(), nextActivity());
		Activity home = waitForActivity(HomeTabs.class);
		selectMenuItem(home, R.id.menu_settings);
		assertEquals(MotohousePreference.class.getName(), nextActivity());
		selectMenuItem(home, R.id.menu_about);
		assertEquals(AboutTabs.class.getName(), nextActivity());
	}

	@Test
	public void aboutShowsTheAppAndUpClosesIt() {
		AboutTabs about = Robolectric.buildActivity(AboutTabs.class).setup().get();
		// The decor view's inner text includes every visible text view, so the app name may appear
		// anywhere on the screen.
		assertTrue(shadowOf(about.getWindow().getDecorView().getRootView()).innerText().contains("Motohouse"));
		// android.R.id.home is the action bar's Up item, and selecting it must finish About.
		selectMenuItem(about, android.R.id.home);
		assertTrue(about.isFinishing());
	}

	/**
	 * a.jpg is empty and b.jpg holds 2048 bytes. Both exist before setup, so the summary computed
	 * there counts them.
	 */
	private MotohousePreference startSettings() throws Exception {
		MotohouseClass.getFileObject(app, "images", "a.jpg").createNewFile();
		new FileOutputStream(MotohouseClass.getFileObject(app, "images", "b.jpg")).write(new byte[2048]);
		return Robolectric.buildActivity(MotohousePreference.class).setup().get();
	}

	/**
	 * Calls the preference's listener directly instead of clicking a list row, and checks that the
	 * confirmation dialog asks the expected question. After the button, idling the main looper
	 * runs anything the click posted to it, such as the toast or the deletion, before the caller
	 * asserts.
	 */
	private void answerCleanData(MotohousePreference settings, int button) {
		Preference clean = settings.findPreference("clean_data");
		clean.getOnPreferenceClickListener().onPreferenceClick(clean);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.clean_data_query), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cleanDataShowsSizesAndYesDeletesFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app is asked to check the storage only after the shadow reports it as mounted, so
		// the state it reads is the mounted one.
		MotohouseClass.checkExternalStorage();
		MotohousePreference settings = startSettings();
		String summary = settings.findPreference("clean_data").getSummary().toString();
		// Only b.jpg adds bytes. 2048 / 1024 / 1024 = 0.001953125 MB, which the "0.00" format
		// gives as "0.00", so the line must read "0.00 MB" followed by a newline.
		assertTrue(summary, summary.startsWith("Obsazeno interní úložiště: " + new DecimalFormat("0.00").format(2048 / 1024.0 / 1024.0) + " MB\n"));
		assertTrue(summary, summary.contains("Obsazeno externí úložiště: "));
		assertTrue(settings.findPreference("external_storage").isEnabled());

		answerCleanData(settings, DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.clean_data_cleaned_true), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(app.getFilesDir(), "images/b.jpg").exists());
	}

	@Test
	public void cleanDataNoKeepsFilesAndUnmountedStorageIsTurnedOffAndSkippedWhenCleaning() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		setPreference("external_storage", true);
		MotohousePreference settings = startSettings();
		CheckBoxPreference external = (CheckBoxPreference) settings.findPreference("external_storage");
		assertFalse(external.isEnabled());
		assertFalse(external.getSharedPreferences().getBoolean("external_storage", true));
		assertFalse(settings.findPreference("clean_data").getSummary().toString().contains("externí"));

		answerCleanData(settings, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(MotohouseClass.getFileObject(app, "images", "b.jpg").exists());
		// On a device, unmounted storage has no external files directory; Robolectric still gives one.
		ContextWrapper unmounted = new ContextWrapper(app) {
			public File getExternalFilesDir(String type) {
				return null;
			}
		};
		assertTrue(MotohouseClass.deleteApplicationCacheDir(unmounted));
		assertFalse(new File(app.getFilesDir(), "images/b.jpg").exists());
	}

	@Test
	public void newSettingsReachHomeTabsOnResume() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(MotohouseLoad.class).setup();
		waitForActivity(HomeTabs.class);
		ActivityController<HomeTabs> home = Robolectric.buildActivity(HomeTabs.class).setup();
		assertFalse(HomeTabs.autoloadNextItems);
		assertFalse(MotohouseClass.getFileObject(app, "images", "x.jpg").toString().contains("external"));

		// The settings change while HomeTabs is paused, so only onResume can pick them up. The
		// static flag and the image location must follow, and the design switch must finish the
		// activity and start a new one with the new layout.
		home.pause();
		setPreference("autoload_next_items", true);
		setPreference("external_storage", true);
		setPreference("pref_new_design", true);
		home.resume();
		assertTrue(HomeTabs.autoloadNextItems);
		assertEquals(app.getExternalFilesDir("images"), MotohouseClass.getFileObject(app, "images", "x.jpg").getParentFile());
		assertTrue(home.get().isFinishing());
		HomeTabs restarted = waitForActivity(HomeTabs.class);
		assertNotNull(restarted.findViewById(R.id.homeNewsGridview));
	}

	@Test
	public void imageViewerShowsCachedImage() throws Exception {
		// The copy is byte by byte into the images file that the Image activity is expected to
		// load at setup.
		InputStream in = new URL("http://www.bikestore.example/foto/honda-cbf-600-full.jpg").openStream();
		FileOutputStream out = new FileOutputStream(MotohouseClass.getFileObject(app, "images", "image.jpg"));
		for (int b; (b = in.read()) != -1;) out.write(b);
		out.close();
		Image image = Robolectric.buildActivity(Image.class).setup().get();
		ViewGroup layout = (ViewGroup) image.findViewById(R.id.layout);
		// The viewer's layout must hold the zoomable view as its second child, with a decoded
		// drawable and the action bar hidden.
		assertEquals(2, layout.getChildCount());
		assertTrue(layout.getChildAt(1) instanceof GestureImageView);
		assertNotNull(((ImageView) layout.getChildAt(1)).getDrawable());
		assertFalse(image.getSupportActionBar().isShowing());
	}
}
