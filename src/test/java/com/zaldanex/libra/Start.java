/*
 * Runs the app once end to end for a person to look at rather than to check. It starts a
 * DailyBurnServer, launches Main with a launcher intent and lets background work finish. It then
 * saves a PNG of the window and prints every visible text, including those of dialogs still
 * showing. The server is stopped in a finally block, so a failure while drawing or writing does
 * not leave it running.
 */
package com.zaldanex.libra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dailyburnstub.DailyBurnServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, with Robolectric as its host: `mvn -B test -Dtest=Start`. Runs the DailyBurn
 * stand-in, opens Main as the launcher does, waits for its background work, then writes a picture
 * of the window to target/main.png and prints the texts on the screen. It asserts nothing.
 */
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		DailyBurnServer server = new DailyBurnServer("libra");
		server.start();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("com.zaldanex.libra", "com.zaldanex.libra.Main");
			ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launch);
			Activity main = controller.setup().visible().get();
			settle();
			View window = main.getWindow().getDecorView();
			// The bitmap matches the decor view's size, so drawing the view onto it captures the
			// whole window.
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
					Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/main.png")) {
				// For PNG, a lossless format, the quality argument of 100 has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of Main's window: target/main.png");
			printTexts(window, "");
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					System.out.println("Dialog:");
					printTexts(dialog.getWindow().getDecorView(), "  ");
				}
			}
		} finally {
			server.stop();
		}
	}

	/** Lets the AsyncTasks and the main looper run until nothing is left. */
	private static void settle() throws InterruptedException {
		// Each sleep lets AsyncTasks on their own threads finish and post results, and each idle
		// then runs those results on the main looper. Twenty rounds of 100 ms give about two
		// seconds in all.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void printTexts(View view, String indent) {
		// A view that is not visible hides its whole subtree, so nothing under it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels print as well; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}
}
