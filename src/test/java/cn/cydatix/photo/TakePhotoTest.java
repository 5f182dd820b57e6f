/*
 * Tests TakePhoto under Robolectric with JpegCamera standing in for the device camera. setUp
 * resets app state, installs TestMediaStore, mounts storage, builds the shot the camera returns,
 * enables zoom from 0 to 2 on the camera's parameters and adds an accelerometer. The Parameters
 * object taken in setUp is read later to see the flash mode and zoom TakePhoto sets. start() makes
 * the preview's surface come up when the first frame is drawn, and hold() feeds accelerometer
 * readings that decide the saved orientation. Tests cover capture and the next screen, flash,
 * zoom, keys, a missing or busy camera, preview size, a failed save and the sensor listener's
 * lifetime.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/**
 * Config puts JpegCamera in place of the plain camera shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TakePhotoTest.JpegCamera.class)
public class TakePhotoTest {
	/** The device's camera: focusing ends at once and the shot gives the JPEG its sensor made. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The bytes the JPEG callback receives; setUp builds them fresh for each test.
		 */
		static byte[] jpeg;
		static boolean absent;
		/**
		 * Checked before absent, so a set exception wins over a missing camera.
		 */
		static RuntimeException inUse;
		/**
		 * The Camera this shadow serves, passed back to each callback.
		 */
		@RealObject
		Camera real;

		/** A device without a back camera gives null; a camera that another app holds throws. */
		@Implementation
		protected static Camera open() {
			if (inUse != null)
				throw inUse;
			return absent ? null : ShadowCamera.open();
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Reports success at once and synchronously, so a capture goes straight on to
			// takePicture.
			callback.onAutoFocus(true, real);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			// Calls shutter, raw (with null data) and JPEG in that order; all three callbacks must
			// be non-null.
			shutter.onShutter();
			raw.onPictureTaken(null, real);
			jpegCallback.onPictureTaken(jpeg, real);
		}
	}

	private Context app;
	private TestMediaStore store;
	private Camera.Parameters camera;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		store = TestMediaStore.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A blue 160 by 120 shot with a red 16 by 12 top-left corner, so the saved photo shows how
		// it was rotated.
		Bitmap shot = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 12; y++)
				shot.setPixel(x, y, Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.JPEG, 100, out);
		JpegCamera.jpeg = out.toByteArray();
		// These statics outlive a test, so each setUp clears what the previous one set.
		JpegCamera.absent = false;
		JpegCamera.inUse = null;
		// the device's back camera: zoom from 0 to 2 without smooth zoom
		Camera device = Camera.open();
		camera = device.getParameters();
		camera.set("zoom-supported", "true");
		// Zoom runs from 0 to max-zoom, here 0 to 2; smooth zoom is not enabled.
		camera.set("max-zoom", 2);
		camera.set("zoom", 0);
		device.release();
		// Registers an accelerometer so TakePhoto has one to listen to.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		// Both the draw-traversal flag and the camera parameters outlast the test, so they are put
		// back here.
		ShadowView.setUseRealDrawTraversals(false);
		camera.set("zoom-supported", "false");
	}

	private SensorManager sensors() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	/** The accelerometer's reading: gravity along x when held sideways, along y when upright. */
	private void hold(float x, float y) {
		// Sends the reading to every registered listener at once; the timestamp has no meaning
		// here.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, 0 }).setTimestamp(1).build());
	}

	/** Starts TakePhoto; as on a device, the preview's surface is created just before the first frame is drawn. */
	private TakePhoto start() {
		// Real draw traversals are needed for the pre-draw listener below to fire at all.
		ShadowView.setUseRealDrawTraversals(true);
		ActivityController<TakePhoto> c = Robolectric.buildActivity(TakePhoto.class).create().start().postCreate(null).resume();
		final SurfaceView preview = c.get().findViewById(R.id.preview);
		final ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		preview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// Removes itself first so the surface callbacks run once, though pre-draw repeats
				// on every frame.
				preview.getViewTreeObserver().removeOnPreDrawListener(this);
				for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
					cb.surfaceCreated(holder);
					cb.surfaceChanged(holder, PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
				}
				return true;
			}
		});
		// visible() triggers the first draw, which brings up the surface and so the camera
		// preview.
		return c.visible().topActivityResumed(true).get();
	}

	private Intent capture(TakePhoto take, String next) {
		take.findViewById(R.id.btnCamera).performClick();
		Intent i = shadowOf(take).getNextStartedActivity();
		// Compared with the short class name relative to the package, as in ".FilterPhoto".
		assertEquals(next, i.getComponent().getShortClassName());
		return i;
	}

	/**
	 * Checks the folder, size, where the red corner went and a blue centre, then the last
	 * MediaStore row.
	 */
	private void assertSavedPhoto(String path, int width, int height, int redX) {
		assertEquals(new File(Utility.ALBUM_DIRECTORY, "photo"), new File(path).getParentFile());
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(width, saved.getWidth());
		assertEquals(height, saved.getHeight());
		// the red corner of the shot shows where its top-left went
		assertTrue(Color.red(saved.getPixel(redX, 2)) > 200);
		assertTrue(Color.blue(saved.getPixel(width / 2, height / 2)) > 200);
		ContentValues row = store.images.get(store.images.size() - 1);
		assertEquals(path, row.getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void captureHeldUprightIsSavedRotatedAndOpensFilter() throws Exception {
		TakePhoto take = start();
		hold(0, 9.8f);
		Intent filter = capture(take, ".FilterPhoto");
		String path = filter.getStringExtra("FilePath");
		assertSavedPhoto(path, 120, 160, 117);
		assertEquals(100, filter.getIntExtra("quality", 0));
		assertFalse(filter.getBooleanExtra("isLandscape", true));
		assertEquals(View.GONE, take.findViewById(R.id.pnlWait).getVisibility());

		FilterPhoto next = Robolectric.buildActivity(FilterPhoto.class, filter).setup().get();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(next.isFinishing());
	}

	@Test
	public void captureHeldSidewaysAtLevelZeroIsSavedAsShotAndOpensShare() throws Exception {
		// At quality level 0 the capture skips FilterPhoto and goes to SharePhoto.
		Utility.setPicQualityLevel(app, 0);
		TakePhoto take = start();
		hold(9.8f, 0);
		Intent share = capture(take, ".SharePhoto");
		// Sideways the shot keeps its 160 by 120 shape, so the red corner stays at the left.
		assertSavedPhoto(share.getStringExtra("File"), 160, 120, 2);
		assertTrue(share.getBooleanExtra("FromTakePhoto", false));
	}

	@Test
	public void flashMenuSetsAndRemembersTheMode() throws Exception {
		TakePhoto take = start();
		assertEquals(View.VISIBLE, take.findViewById(R.id.btnFlashAuto).getVisibility());
		assertEquals(View.GONE, take.findViewById(R.id.btnFlashOn).getVisibility());
		// Step i clicks the shown flash button, picks menus[i], and expects modes[i] on the camera
		// and only shown[i] visible; the last step picks "on" again while on.
		String[] modes = { "on", "off", "auto", "on" };
		int[] menus = { R.id.menuFlashOn, R.id.menuFlashOff, R.id.menuFlashAuto, R.id.menuFlashOn };
		int[] shown = { R.id.btnFlashOn, R.id.btnFlashOff, R.id.btnFlashAuto, R.id.btnFlashOn };
		int current = R.id.btnFlashAuto;
		for (int i = 0; i < modes.length; i++) {
			take.findViewById(current).performClick();
			assertEquals(View.VISIBLE, take.findViewById(R.id.pnlFlashMenu).getVisibility());
			assertEquals(View.GONE, take.findViewById(R.id.pnlFlashStatus).getVisibility());
			take.findViewById(menus[i]).performClick();
			assertEquals(View.GONE, take.findViewById(R.id.pnlFlashMenu).getVisibility());
			for (int b : shown)
				assertEquals(b == shown[i] ? View.VISIBLE : View.GONE, take.findViewById(b).getVisibility());
			assertEquals(modes[i], camera.get("flash-mode"));
			current = shown[i];
		}
		// The camera is set back to auto, so showing and setting "on" again proves TakePhoto
		// remembers the mode itself.
		camera.set("flash-mode", "auto");
		TakePhoto again = start();
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnFlashOn).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.btnFlashAuto).getVisibility());
		assertEquals("on", camera.get("flash-mode"));
	}

	@Test
	public void zoomButtonsAndVolumeKeysStepWithinTheCameraRange() throws Exception {
		TakePhoto take = start();
		SeekBar bar = take.findViewById(R.id.barZoom);
		assertEquals(View.VISIBLE, take.findViewById(R.id.pnlZoomBar).getVisibility());
		assertEquals(2, bar.getMax());
		// Pairs of action and expected zoom: a positive value is a button id, a negative one a
		// negated key code. From 0: max 1, max 2, max stays 2, min 1, volume down 0, down stays 0,
		// volume up 1, so each step moves by one and clamps at 0 and 2.
		int[] steps = { R.id.btnZoomMax, 1, R.id.btnZoomMax, 2, R.id.btnZoomMax, 2, R.id.btnZoomMin, 1,
				-KeyEvent.KEYCODE_VOLUME_DOWN, 0, -KeyEvent.KEYCODE_VOLUME_DOWN, 0, -KeyEvent.KEYCODE_VOLUME_UP, 1 };
		for (int i = 0; i < steps.length; i += 2) {
			if (steps[i] > 0)
				take.findViewById(steps[i]).performClick();
			else
				assertTrue(take.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, -steps[i])));
			// Both the camera's zoom and the seek bar must follow each step.
			assertEquals(steps[i + 1], camera.getZoom());
			assertEquals(steps[i + 1], bar.getProgress());
		}
	}

	@Test
	public void menuKeyOpensCMenuAndBackAsksBeforeLeaving() throws Exception {
		TakePhoto take = start();
		take.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.other_exit_confirm), shadowOf(ask).getMessage());
		assertFalse(take.isFinishing());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the dialog's dismissal before it is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(ask.isShowing());
		assertFalse(take.isFinishing());
		take.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(take.isFinishing());

		TakePhoto other = start();
		// The menu key starts CMenu and finishes TakePhoto.
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(CMenu.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertTrue(other.isFinishing());
	}

	@Test
	public void withoutACameraOrWithItInUseTheScreenStaysUp() throws Exception {
		// Pass 0 has no camera (open gives null); pass 1 has one whose open throws.
		for (int i = 0; i < 2; i++) {
			JpegCamera.absent = i == 0;
			JpegCamera.inUse = i == 0 ? null : new RuntimeException("Fail to connect to camera service");
			// the surface comes up but gets no camera, then the shutter opens
			ActivityController<TakePhoto> c = Robolectric.buildActivity(TakePhoto.class).create();
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(c.get().findViewById(R.id.preview))).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : holder.getCallbacks())
				cb.surfaceCreated(holder);
			TakePhoto take = c.start().postCreate(null).resume().visible().get();
			take.findViewById(R.id.btnCamera).performClick();
			take.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			take.findViewById(R.id.btnFlashAuto).performClick();
			take.findViewById(R.id.menuFlashOn).performClick();
			// Shutter, zoom key and flash menu then all do nothing: nothing starts and the screen
			// does not close.
			assertEquals(null, shadowOf(take).getNextStartedActivity());
			assertFalse(take.isFinishing());
		}
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void thePreviewGetsASizeTheCameraOffers() throws Exception {
		start();
		assertTrue(camera.getSupportedPreviewSizes().contains(camera.getPreviewSize()));
	}

	@Test
	public void aCaptureThatCannotBeSavedLetsTheNextOneRun() throws Exception {
		TakePhoto take = start();
		// With storage unmounted the shutter toasts the SD card error and hides the wait panel;
		// after remounting a capture must still reach FilterPhoto.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		take.findViewById(R.id.btnCamera).performClick();
		assertEquals(app.getString(R.string.alert_SDCardInvalid), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, take.findViewById(R.id.pnlWait).getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		capture(take, ".FilterPhoto");
	}

	@Test
	public void theAccelerometerIsHeldOnlyWhileTheScreenIsUp() throws Exception {
		ActivityController<TakePhoto> c = Robolectric.buildActivity(TakePhoto.class).setup();
		// One listener while resumed, none after pause, one again after resume, none once
		// destroyed.
		assertEquals(1, shadowOf(sensors()).getListeners().size());
		c.pause();
		assertEquals(0, shadowOf(sensors()).getListeners().size());
		c.resume();
		assertEquals(1, shadowOf(sensors()).getListeners().size());
		c.pause().stop().destroy();
		assertEquals(0, shadowOf(sensors()).getListeners().size());
	}
}
