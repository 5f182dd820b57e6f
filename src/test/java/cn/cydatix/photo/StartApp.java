/*
 * Starts the app as the device launcher would: it resets app state and stub servers, takes the
 * launch Intent from the package manager, builds Index from it, then builds Login from the Intent
 * Index started. That screen's decor view is drawn into a bitmap and saved as
 * target/start-screen.png, and the app server host and file path are printed.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stub servers, then the launcher as Android starts it, and a
 * PNG of the screen it reaches in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestSupport.freshApp();
		System.out.println("App server: " + AppTestSupport.servers().appHost());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity index = Robolectric.buildActivity(Index.class, launch).setup().get();
		// The screen Index starts is built as Login whatever that Intent targets.
		Intent next = Shadows.shadowOf(index).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Login.class, next).setup().get();
		View root = screen.getWindow().getDecorView();
		// setup made the screen visible, so the decor view has a size; native graphics mode makes
		// the drawn pixels real.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(screen.getClass().getSimpleName() + " shown: " + png.getAbsolutePath());
	}
}
