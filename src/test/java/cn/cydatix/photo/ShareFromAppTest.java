/*
 * Covers images another app sends to this one. send builds an ACTION_SEND or ACTION_SEND_MULTIPLE
 * intent, resolves it through the package manager, checks that Login is the target and addresses
 * it there. Images are either plain files or media store entries (content Uris), made as JPEGs of
 * given sizes under DCIM. Depending on login state and the stored picture quality level, Login
 * forwards to SharePhoto, FilterPhoto or BackupPhotoToWeb with the Uri and a FromExternal flag,
 * then finishes. When nobody is logged in it shows a toast and forwards only after
 * BackupTest.login.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Another app sends images to Login (BackupTest's other start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFromAppTest {
	private Context app;
	private TestMediaStore store;
	private File dcim;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		// Installs the test media store that stored registers images in.
		store = TestMediaStore.install();
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
	}

	/** The intent another app sends, as the package manager delivers it to this app. */
	private Intent send(String action, Uri... images) {
		Intent intent = new Intent(action).setType("image/jpeg");
		// One image goes as a single stream extra and several as a list, the form each send action
		// uses.
		if (images.length == 1)
			intent.putExtra(Intent.EXTRA_STREAM, images[0]);
		else
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(images)));
		// Resolving the intent checks the manifest really routes this action and type to Login
		// before the test addresses it explicitly.
		String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(Login.class.getName(), target);
		return intent.setClassName(app, target);
	}

	private Uri stored(String name, int w, int h) throws Exception {
		// Writes a JPEG of the given size under DCIM/Camera and registers it in the Camera bucket,
		// returning its content Uri.
		return store.addImage(AlbumTest.jpeg(new File(dcim, "Camera/" + name), w, h), "Camera");
	}

	private static Intent started(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// Forwarding also finishes Login.
		assertTrue(from.isFinishing());
		return next;
	}

	@Test
	public void sharedImageOpensShareOrFilterWhenLoggedIn() throws Exception {
		// Logs in first, so the shares below are forwarded at once.
		BackupTest.login(Robolectric.buildActivity(Login.class).setup().get());

		// At level 0 a shared file goes to SharePhoto.
		Utility.setPicQualityLevel(app, 0);
		Uri file = Uri.fromFile(new File(AlbumTest.jpeg(new File(dcim, "Other/p.jpg"), 240, 160)));
		Intent next = started(Robolectric.buildActivity(Login.class, send(Intent.ACTION_SEND, file)).setup().get(), SharePhoto.class);
		assertEquals(file, next.getParcelableExtra("FileUri"));
		assertTrue(next.getBooleanExtra("FromExternal", false));

		// a content Uri from the media store, opened by FilterPhoto at other levels
		Utility.setPicQualityLevel(app, 2);
		Uri content = stored("q.jpg", 200, 150);
		next = started(Robolectric.buildActivity(Login.class, send(Intent.ACTION_SEND, content)).setup().get(), FilterPhoto.class);
		assertEquals(content, next.getParcelableExtra("FileUri"));
		assertTrue(next.getBooleanExtra("FromExternal", false));
		// The preview is 200 pixels wide, the image's own width, so a 200 by 150 image reaches
		// FilterPhoto at its full size.
		assertEquals(200, filterPreview(Robolectric.buildActivity(FilterPhoto.class, next).setup().get()).getWidth());
	}

	static Bitmap filterPreview(FilterPhoto filter) {
		ImageView shown = (ImageView) ((ImageSwitcher) filter.findViewById(R.id.photoShow)).getCurrentView();
		return ((BitmapDrawable) shown.getDrawable()).getBitmap();
	}

	@Test
	public void sharedImageWaitsForLogin() throws Exception {
		Uri content = stored("q.jpg", 200, 150);
		Login login = Robolectric.buildActivity(Login.class, send(Intent.ACTION_SEND, content)).setup().get();
		// While logged out, Login shows a toast, keeps its login form and starts nothing.
		assertEquals(app.getString(R.string.login_shareto_when_notlogin), ShadowToast.getTextOfLatestToast());
		assertNotNull(login.findViewById(R.id.btnLogin));
		assertNull(shadowOf(login).getNextStartedActivity());
		// After logging in, the share that was held goes on to FilterPhoto.
		Intent next = BackupTest.login(login);
		assertEquals(FilterPhoto.class.getName(), next.getComponent().getClassName());
		assertEquals(content, next.getParcelableExtra("FileUri"));
		assertTrue(next.getBooleanExtra("FromExternal", false));
	}

	@Test
	public void sentImagesAreBackedUpAfterLogin() throws Exception {
		Uri a = stored("m0.jpg", 300, 200), gone = stored("m1.jpg", 300, 200), b = stored("m2.jpg", 260, 200);
		// The file is deleted after it was registered, so the store still lists it but the file is
		// gone.
		new File(dcim, "Camera/m1.jpg").delete();
		Login login = Robolectric.buildActivity(Login.class, send(Intent.ACTION_SEND_MULTIPLE, a, gone, b)).setup().get();
		Intent next = BackupTest.login(login);
		assertEquals(BackupPhotoToWeb.class.getName(), next.getComponent().getClassName());
		BackupPhotoToWeb backup = Robolectric.buildActivity(BackupPhotoToWeb.class, next).setup().get();
		// The backup screen names the missing file in a toast and lists only the two that exist.
		assertEquals("照片不存在：" + new File(dcim, "Camera/m1.jpg").getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("m0.jpg", "m2.jpg"), BackupTest.listed(backup));
		BackupTest.uploadAll(backup, Arrays.asList(new File(dcim, "Camera/m0.jpg").getPath(),
				new File(dcim, "Camera/m2.jpg").getPath()));
	}
}
