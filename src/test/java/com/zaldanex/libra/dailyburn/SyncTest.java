/*
 * Exercises DailyBurn login, import and upload against a local DailyBurnServer seeded with three
 * entries: two of one type and one of another. Login follows the redirect flow from the account
 * preference to Main's callback intent. Syncing is then started from Main's menu or on resume, and
 * results are judged by the toasts shown and the rows the server holds. The server is started
 * before each test and stopped after it.
 */
package com.zaldanex.libra.dailyburn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.zaldanex.libra.AppTest;
import com.zaldanex.libra.Main;
import com.zaldanex.libra.Preferences;
import com.zaldanex.libra.R;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import dailyburnstub.DailyBurnServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends AppTest {
	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test instance gets a new server, so every test starts from the same three entries.
	 */
	private DailyBurnServer server = new DailyBurnServer("alice");

	@Before
	public void startServer() throws Exception {
		// Only the type 8 rows are imported as weights; the type 3 row is left out, as the
		// synchronize test checks.
		server.addEntry(8, "2010-03-15", "80.5");
		server.addEntry(8, "2010-03-16", "81.0");
		server.addEntry(3, "2010-03-17", "20");
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void logIn() throws Exception {
		login();
		assertTrue(DailyBurnApi.getInstance(app).isLoggedIn());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.logged_in_msg), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the logged-in dialog imports the server's two weight entries.
		assertTrue(toasted(app.getString(R.string.import_complete_many, 2)));
	}

	@Test
	public void synchronize() throws Exception {
		Database database = Database.getInstance(app);
		database.insertValue(new Value(new MyDate(2010, 3, 20), 79f));
		database.insertValue(new Value(new MyDate(2010, 3, 21), 78.5f));
		Main main = login().get();
		main.onOptionsItemSelected(syncItem(main));
		assertTrue(toasted(app.getString(R.string.import_complete_many, 2)));
		// Imported entries count as synched, so only the two local ones go up
		assertTrue(toasted(app.getString(R.string.upload_complete_many, 2)));
		assertEquals(80.5f, database.getValueByDate(new MyDate(2010, 3, 15)).getWeight(), 0);
		// The type 3 row produces no entry for its day.
		assertNull(database.getValueByDate(new MyDate(2010, 3, 17)));
		// The three seeded rows plus the two uploads. The last row holds type, date, weight and
		// unit.
		assertEquals(5, server.entries().size());
		assertArrayEquals(new String[] { "8", "2010-03-21", "78.5", "kg" }, server.entries().get(4));

		// With the server down, the next sync fails with a connection toast.
		server.stop();
		main.onOptionsItemSelected(syncItem(main));
		assertTrue(toasted(app.getString(R.string.connection_failed)));

		// An answer cut short fails the import too
		ShadowToast.reset();
		server.start();
		Field instance = DailyBurnApi.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The static singleton is swapped for a subclass whose get returns only the first 50
		// characters of each answer; it stays swapped for the rest of this test.
		instance.set(null, new DailyBurnApi(app) {
			@Override
			public String get(String url) {
				return super.get(url).substring(0, 50);
			}
		});
		main.onOptionsItemSelected(syncItem(main));
		assertTrue(toasted(app.getString(R.string.connection_failed)));
	}

	@Test
	public void resumeUploads() throws Exception {
		ActivityController<Main> main = login();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("autoSyncPreference", true).commit();
		Database.getInstance(app).insertValue(new Value(new MyDate(2010, 3, 20), 79f));
		// With auto sync on, pausing and resuming Main uploads the one new local entry. It becomes
		// the fourth row, after the three seeded ones.
		main.pause().resume();
		assertTrue(toasted(app.getString(R.string.upload_complete_one)));
		assertEquals("2010-03-20", server.entries().get(3)[1]);
	}

	@Test
	public void logOut() throws Exception {
		login();
		// Clicking the account while logged in logs out.
		Preference account = clickAccount();
		assertFalse(DailyBurnApi.getInstance(app).isLoggedIn());
		assertEquals(app.getString(R.string.pref_dailyburn_login), account.getSummary());
		// Without a login, Main's prepared menu has no sync item, so the lookup returns null.
		assertNull(syncItem(Robolectric.buildActivity(Main.class).setup().get()));
	}

	/**
	 * Logs in as the user does: the account preference opens the browser on the authorize page,
	 * which sends it back to Main with the libra://sync callback.
	 */
	private ActivityController<Main> login() throws Exception {
		clickAccount();
		// A one-element array, so the lambda can store the intent it finds.
		Intent[] browser = new Intent[1];
		await(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("https", browser[0].getData().getScheme());
		HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header of the authorize page's answer is the
		// callback itself.
		page.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		// Opening Main with ACTION_VIEW on the callback completes the login.
		return Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, callback)).setup();
	}

	private Preference clickAccount() {
		Preference account = Robolectric.buildActivity(Preferences.class).setup().get()
				.findPreference("dailyBurnAccountPreference");
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		return account;
	}

	private MenuItem syncItem(Main main) {
		// A fresh menu prepared by Main holds only the items it offers in its current state.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		return menu.findItem(13);
	}

	private boolean toasted(String text) {
		// Waits for the toast, then returns the check so the caller's assertion reports the
		// result.
		await(() -> ShadowToast.showedToast(text));
		return ShadowToast.showedToast(text);
	}
}
