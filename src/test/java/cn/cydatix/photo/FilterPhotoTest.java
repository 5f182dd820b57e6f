/*
 * Tests FilterPhoto, the screen that previews effects on a photo and passes it on to SharePhoto,
 * together with the PicUtils effects behind it. setUp writes a 640x480 JPEG whose hue varies
 * across x and whose saturation and brightness vary down y, and installs a test media store that
 * records saved images. The screen tests open the activity with an intent shaped like TakePhoto's,
 * tap effects in its Gallery strip and read the preview off the ImageSwitcher.
 * effectsFollowTheirRules calls PicUtils directly on solid-colour bitmaps and checks exact channel
 * values.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterPhotoTest {
	private Context app;
	private TestMediaStore store;
	private String photo;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		store = TestMediaStore.install();
		// a camera photo with every hue and brightness in it
		Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 640; x++)
			for (int y = 0; y < 480; y++)
				shot.setPixel(x, y, Color.HSVToColor(new float[] { x * 360f / 640, 1 - y / 960f, 0.3f + y / 700f }));
		// where TakePhoto leaves its captures
		File dir = new File(Utility.ALBUM_DIRECTORY, "photo");
		// The album directory may not exist yet in a fresh app.
		dir.mkdirs();
		photo = new File(dir, "IMG_0001.jpg").getPath();
		FileOutputStream out = new FileOutputStream(photo);
		shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	private FilterPhoto open(Intent intent) {
		return Robolectric.buildActivity(FilterPhoto.class, intent).setup().get();
	}

	private Intent fromTakePhoto(String path) {
		// Quality 100, portrait and FromTakePhoto true; next() checks that the FromTakePhoto flag
		// is passed on to SharePhoto.
		return new Intent(app, FilterPhoto.class).putExtra("FilePath", path).putExtra("quality", 100)
				.putExtra("isLandscape", false).putExtra("FromTakePhoto", true);
	}

	/** The image the switcher shows (Robolectric's ViewAnimator shadow keeps ViewSwitcher's own index at 0, so each image lands on getNextView()). */
	private static Bitmap shown(FilterPhoto filter) {
		ImageView view = (ImageView) ((ImageSwitcher) filter.findViewById(R.id.photoShow)).getNextView();
		// The cast relies on the switcher's image being set as a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Taps an effect in the filter strip and waits for its preview. */
	private static Bitmap tap(final FilterPhoto filter, int effect) throws Exception {
		// The wait compares object identity, so any newly set Bitmap ends it, even if its pixels
		// match the previous one.
		final Bitmap before = shown(filter);
		Gallery strip = filter.findViewById(R.id.filterSelection);
		// The effect index serves as position and id alike, and the row view comes from the
		// strip's own adapter.
		strip.performItemClick(strip.getAdapter().getView(effect, null, strip), effect, effect);
		AppTestSupport.waitFor("effect " + effect, () -> shown(filter) != before);
		return shown(filter);
	}

	private static int changedPixels(Bitmap a, Bitmap b) {
		int changed = 0;
		// Samples every fourth pixel on both axes (75 columns for a 300-wide preview); b must be
		// at least as large as a.
		for (int x = 0; x < a.getWidth(); x += 4)
			for (int y = 0; y < a.getHeight(); y += 4)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					changed++;
		return changed;
	}

	private static Intent next(final FilterPhoto filter) throws Exception {
		filter.findViewById(R.id.btnNext).performClick();
		AppTestSupport.waitFor("SharePhoto", () -> filter.isFinishing());
		Intent share = shadowOf(filter).getNextStartedActivity();
		assertEquals(SharePhoto.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("FromFilter", false));
		assertTrue(share.getBooleanExtra("FromTakePhoto", false));
		return share;
	}

	@Test
	public void eachEffectShowsItsPreviewAndNextSavesTheFilteredPhoto() throws Exception {
		FilterPhoto filter = open(fromTakePhoto(photo));
		// A copy keeps the baseline fixed whatever the screen later does with the bitmap it
		// showed.
		Bitmap original = shown(filter).copy(Bitmap.Config.ARGB_8888, false);
		// The 640-wide source is previewed at 300 pixels wide.
		assertEquals(300, original.getWidth());
		Set<Integer> looks = new HashSet<Integer>();
		// Effects 1 to 8 must each change more than 1000 samples and keep the preview width. Their
		// pixel hashes go into a set, so two identical looks would leave fewer than 8 entries.
		for (int effect = 1; effect <= 8; effect++) {
			Bitmap preview = tap(filter, effect);
			assertEquals(original.getWidth(), preview.getWidth());
			assertTrue("effect " + effect, changedPixels(original, preview) > 1000);
			int[] pixels = new int[preview.getWidth() * preview.getHeight()];
			preview.getPixels(pixels, 0, preview.getWidth(), 0, 0, preview.getWidth(), preview.getHeight());
			looks.add(java.util.Arrays.hashCode(pixels));
		}
		assertEquals(8, looks.size());
		// Effect 0 gives back the unfiltered preview pixel for pixel.
		assertEquals(0, changedPixels(original, tap(filter, 0)));

		// The last tap was effect 0, so effect 1 is chosen again; it is the effect whose saved
		// output must come out grey.
		tap(filter, 1);
		Intent share = next(filter);
		String saved = share.getStringExtra("File");
		// Applying an effect writes a new file rather than overwriting the capture.
		assertNotEquals(photo, saved);
		assertEquals(new File(Utility.ALBUM_DIRECTORY, "photo"), new File(saved).getParentFile());
		Bitmap bw = BitmapFactory.decodeFile(saved);
		// The saved photo is 600 wide, twice the preview, and the pixel at (300, 225) is its
		// middle for a 600x450 result.
		assertEquals(600, bw.getWidth());
		int c = bw.getPixel(300, 225);
		// Channels may differ by up to 3 levels because JPEG compression disturbs an exact grey.
		assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 4 && Math.abs(Color.blue(c) - Color.green(c)) < 4);
		// The saved file is the one and only row inserted into the media store.
		ContentValues row = store.images.get(0);
		assertEquals(saved, row.getAsString(MediaStore.Images.Media.DATA));
		assertEquals(1, store.images.size());
	}

	@Test
	public void nextWithoutEffectHandsOnTheOriginal() throws Exception {
		FilterPhoto filter = open(fromTakePhoto(photo));
		assertEquals(photo, next(filter).getStringExtra("File"));
		// With no effect nothing is saved, so the store stays empty.
		assertEquals(0, store.images.size());
	}

	@Test
	public void missingEmptyOrNonImageFileShowsItsDialog() throws Exception {
		// The four cases are a missing file, an empty file, a .txt URI passed through FileUri
		// rather than FilePath, and a .jpg holding plain text; the first two share one message.
		File empty = new File(photo + ".empty.jpg");
		empty.createNewFile();
		File damaged = new File(photo + ".text.jpg");
		FileOutputStream text = new FileOutputStream(damaged);
		text.write("no image".getBytes());
		text.close();
		Intent[] intents = { fromTakePhoto(photo + ".gone.jpg"), fromTakePhoto(empty.getPath()),
				new Intent(app, FilterPhoto.class).putExtra("FileUri", Uri.fromFile(new File(photo + ".txt"))),
				fromTakePhoto(damaged.getPath()) };
		int[] messages = { R.string.alert_file_inexist, R.string.alert_file_inexist, R.string.alert_file_pattern,
				R.string.alert_file_damage };
		for (int i = 0; i < intents.length; i++) {
			FilterPhoto filter = open(intents[i]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(messages[i]), shadowOf(dialog).getMessage());
			// The damaged-file dialog is closed with its neutral button and the other three with
			// the positive one. Every case ends with TakePhoto started and the screen finishing.
			dialog.getButton(i < 3 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(TakePhoto.class.getName(), shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
			assertTrue(filter.isFinishing());
		}
	}

	/**
	 * For the 100x80 bitmaps below this reads pixel (50, 40).
	 */
	private static int center(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static int sum(int c) {
		return Color.red(c) + Color.green(c) + Color.blue(c);
	}

	@Test
	public void effectsFollowTheirRules() {
		Bitmap src = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		// A solid input makes every pixel start equal, so any difference between the corner and
		// the centre comes from the effect alone.
		src.eraseColor(Color.rgb(20, 100, 200));

		Bitmap bw = PicUtils.blackAndWhitePhoto(src);
		for (int x = 0; x < 100; x += 9)
			for (int y = 0; y < 80; y += 7) {
				int c = bw.getPixel(x, y);
				assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
			}
		// The black-and-white effect also darkens the corner relative to the centre.
		assertTrue(sum(bw.getPixel(0, 0)) < sum(center(bw)));
		// contrast lowered (20 -> 45, 200 -> 190), green squeezed into 76..178, orange adds 75/30/-10
		assertEquals(Color.rgb(45, 116, 190), center(PicUtils.greenNashvillePhoto(src)));
		assertEquals(Color.rgb(120, 130, 180), center(PicUtils.orangeNashvillePhoto(src)));
		// nashville curve: green 100 -> 180 -> 172, blue 200 -> 230 -> 194, everywhere
		Bitmap nashville = PicUtils.nashvillePhoto(src);
		assertEquals(172, Color.green(nashville.getPixel(0, 0)));
		assertEquals(194, Color.blue(nashville.getPixel(0, 0)));
		// hue, saturation and brightness shifted by -0.6, -0.8, -0.2
		float[] in = new float[3], out = new float[3];
		Color.colorToHSV(src.getPixel(0, 0), in);
		Color.colorToHSV(PicUtils.HSBAdjustPhoto(src, -0.6f, -0.8f, -0.2f).getPixel(0, 0), out);
		// Hue is not checked here; saturation and brightness drop by the given amounts within the
		// tolerances.
		assertEquals(in[1] - 0.8f, out[1], 0.02f);
		assertEquals(in[2] - 0.2f, out[2], 0.01f);
		// each shift holds on its own: a red hue wraps below 0 to 359.4, saturation 0.1 stops at 0
		Bitmap reds = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		reds.setPixel(0, 0, Color.RED);
		reds.setPixel(1, 0, Color.rgb(200, 180, 180));
		Bitmap shifted = PicUtils.HSBAdjustPhoto(reds, -0.6f, -0.8f, -0.2f);
		Color.colorToHSV(shifted.getPixel(0, 0), out);
		assertTrue(out[0] > 350);
		// Pure red has saturation 1 and brightness 1, so the shifts leave 0.2 and 0.8.
		assertEquals(0.2f, out[1], 0.02f);
		assertEquals(0.8f, out[2], 0.01f);
		Color.colorToHSV(shifted.getPixel(1, 0), out);
		// (200, 180, 180) has saturation (200 - 180) / 200 = 0.1, so the -0.8 shift bottoms out at
		// 0 instead of going negative.
		assertEquals(0, out[1], 0.001f);
		// Its brightness 200/255 ≈ 0.784 drops to about 0.584.
		assertEquals(200 / 255f - 0.2f, out[2], 0.01f);
		// the curve and saturation families darken the corners around an untouched centre
		Bitmap[] vignetted = { PicUtils.xProPlusNashvillePhoto(src), PicUtils.earlyBirdsPhoto(src), PicUtils.testPhoto(src) };
		for (Bitmap b : vignetted) {
			assertNotEquals(src.getPixel(0, 0), center(b));
			// The corner's channel sum must sit more than 60 below the centre's.
			assertTrue(sum(b.getPixel(0, 0)) < sum(center(b)) - 60);
		}
		// No effect recycles the bitmap it was given.
		assertFalse(src.isRecycled());
	}
}
