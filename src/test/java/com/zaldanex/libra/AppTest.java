package com.zaldanex.libra;

import com.zaldanex.libra.dailyburn.DailyBurnApi;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.util.UnitManager;

import java.lang.reflect.Field;
import java.util.Vector;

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
			instance.set(null, null);
		}
	}
}
