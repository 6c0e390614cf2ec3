/*
 * Base of every test class. Before each test, the default uncaught exception handler starts
 * collecting errors from background threads, and the singleton fields of UnitManager, Database and
 * DailyBurnApi are cleared by reflection. After each test, the handler is removed and the first
 * collected error is rethrown, failing the test. idle and await drive the main looper so that
 * AsyncTask results reach the activities.
 */
package com.zaldanex.libra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaldanex.libra.dailyburn.DailyBurnApi;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.util.MyDate;
import com.zaldanex.libra.util.UnitManager;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the Robolectric tests, with real graphics: the app's singletons outlive a test's
 * application, so each test starts without them, and a test fails when a background task of the
 * app throws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	/**
	 * A Vector, because the handler adds to it from background threads.
	 */
	private final Vector<Throwable> backgroundErrors = new Vector<Throwable>();

	@After
	public void noBackgroundErrors() throws Throwable {
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (!backgroundErrors.isEmpty()) {
			throw backgroundErrors.firstElement();
		}
	}

	@Before
	public void resetSingletons() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> backgroundErrors.add(e));
		for (Class<?> c : new Class<?>[] { UnitManager.class, Database.class, DailyBurnApi.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			// The open Database is closed before it is dropped, so its SQLite connection does not
			// carry over into the next test.
			if (instance.get(null) instanceof Database) {
				((Database) instance.get(null)).close();
			}
			instance.set(null, null);
		}
	}

	/** Runs what the main looper has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static MyDate daysAgo(int days) {
		MyDate date = new MyDate();
		date.addDays(-days);
		return date;
	}

	/** Runs the main looper until done holds, while the AsyncTasks work in the background. */
	protected static void await(BooleanSupplier done) {
		// Stops after 250 rounds of 20 ms, about five seconds, without failing; the caller's own
		// assertions decide the result.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
