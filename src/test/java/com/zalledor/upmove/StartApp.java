/*
 * Launches the app under Robolectric the way a device would and reports what the first screen
 * shows. The order matters: the application is prepared and the server and tracking service
 * started before the launcher activity is built, so its start-up requests find them; queued push
 * intents are delivered after. Simulated time is then advanced until the splash hides. Texts of
 * the visible views are printed, any activity started next is named, and the decor view is drawn
 * into a PNG.
 */
package com.zalledor.upmove;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalledor.upmove.activities.CyclometerAc;

/**
 * The start command (README): starts the program as a phone would, UpmoveApp and then the launcher
 * CyclometerAc, with the replacement server on loopback and the tracking service; lets the
 * start-up run, prints the texts on the screen and writes target/screenshot.png. Its name keeps it
 * out of the normal test run; `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`
 * selects it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = TestHost.prepare();
		TestHost.startServer();
		TestHost.startService();
		CyclometerAc ac = Robolectric.buildActivity(CyclometerAc.class).setup().get();
		TestHost.deliverPushIntents();
		// the splash stays until the server's full-screen ad has had its time (or the 2 s fallback)
		View splash = ac.findViewById(R.id.main_splashscreen);
		// Robolectric's clock moves only when told to. Each poll advances it 50 ms so the splash's
		// timers can fire, and the loop ends once the splash is no longer visible.
		TestHost.waitUntil(() -> {
			TestHost.passTime(50);
			return splash.getVisibility() != View.VISIBLE;
		});
		// A further 500 ms lets what follows the splash settle before the screen is read.
		TestHost.passTime(500);

		View root = ac.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("=== screen of " + ac.getClass().getSimpleName() + " ===");
		System.out.print(texts);
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			System.out.println("=== then started: " + next.getComponent().getShortClassName() + " ===");
		}

		// NATIVE graphics mode renders real pixels. The size follows the w400dp-h780dp-xhdpi
		// qualifiers.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/screenshot.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("=== screenshot: " + out.getAbsolutePath() + " ===");
	}

	private static void collectTexts(View _v, StringBuilder _out)
	{
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// whole.
		if (!_v.isShown()) {
			return;
		}
		// Empty texts are skipped so the output lists only what a user would read.
		if (_v instanceof TextView && ((TextView) _v).getText().length() > 0) {
			_out.append(((TextView) _v).getText()).append('\n');
		}
		if (_v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) _v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), _out);
			}
		}
	}
}
