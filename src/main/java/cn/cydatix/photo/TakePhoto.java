/*
 * Runs a camera screen that opens the camera when the preview surface is created, sizes the
 * preview to fit the picture size set by the saved quality level, and releases the camera when the
 * surface is destroyed. Two shutter panels slide apart on resume; the start of that animation
 * starts the preview and its end hides the panels, and pausing or stopping shows them again.
 * Buttons and the volume and camera keys drive flash mode, zoom and capture. A capture
 * autofocuses, saves the JPEG under the album directory, turns it upright unless the accelerometer
 * last reported landscape, opens a share or filter screen and adds the file to the media store.
 * While the service is bound, its interface is kept both here and in Utility.ticket.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import cn.cydatix.photo.sqlite.MediaStoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import valmefen.android.camera.CameraUtil;

/**
 * Implements the click, surface and animation callbacks itself, so the buttons, the preview
 * surface and the shutter animation all report to this one instance.
 */
public class TakePhoto extends Activity implements OnClickListener,
		SurfaceHolder.Callback, AnimationListener {
	private static final int RESULT_REQUEST_CAMERA = 101;
	private static final int RESULT_SELECT_PHOTO = 102; // 单张图片分享
	private static final int RESULT_SELECT_MUTLEPHOTO = 103; // 多图备份

	private SurfaceView preview = null;
	private LinearLayout pnlFlash = null, pnlFlashMenu = null,
			pnlFlashStatus = null, pnlZoomBar = null, pnlWait = null,
			pnlPreview = null, pnlLeft = null, pnlRight = null;
	private Button menuFlashAuto = null, menuFlashOn = null,
			menuFlashOff = null, btnFlashAuto = null, btnFlashOn = null,
			btnFlashOff = null, btnZoomMin = null, btnZoomMax = null,
			btnBrow = null, btnCamera = null, btnWeb = null;
	private SeekBar barZoom;
	private ImageView leftimage = null;
	private ImageView rightimage = null;
	private Camera camera = null;
	private IDaemonService daemonService;
	private SurfaceHolder previewHolder = null;
	/**
	 * isLandscape is written only by the accelerometer listener and read when a capture is saved
	 * and passed to the filter screen.
	 */
	private boolean hadCameraed = false, isLandscape = false;
	/**
	 * Saved quality level, 0 to 3, copied in by initPhotoQuality when the surface is created; it
	 * is 1 until then. Level 0 sends a capture to the share screen, and any other level sends it
	 * to the filter screen.
	 */
	private int qualityLevel = 1;
	private Vector<Point> qualityVec = null;
	/**
	 * JPEG quality used to re-encode a saved capture, looked up from jpegQualityArray on each
	 * resume and each surface creation.
	 */
	private int jpegQualityLevel = 100;
	private SensorEventListener sensorListener = null;
	

	/**
	 * On connect, the binder is cast to IDaemonService and asked for a location at once; both
	 * references are cleared on disconnect so no stale service is used.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			daemonService = (IDaemonService) service;
			daemonService.requestLocation();
			Utility.ticket.daemonService = daemonService;
		}

		public void onServiceDisconnected(ComponentName className) {
			daemonService = null;
			Utility.ticket.daemonService = null;
		}
	};

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.take_photo);
		initView();
		// Bound with BIND_AUTO_CREATE and unbound in onDestroy, so the connection lasts as long as
		// this activity.
		bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"), serviceConnection,
				BIND_AUTO_CREATE);
		Utility.println("Orientation:"
				+ getWindowManager().getDefaultDisplay().getOrientation());

		Utility.println("TakePhoto onCreate, sdk:" + Utility.sdkLevel);
	}

	private void registerSensor() {
		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A new listener is created on every resume and stored in sensorListener, so onPause
		// removes the one most recently registered.
		sm.registerListener(sensorListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// device held sideways when gravity acts mostly along the x axis
				isLandscape = event.values[0] > 5 || event.values[0] < -5;
			}

			public void onAccuracyChanged(Sensor arg0, int arg1) {
			}
		}, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	private void initView() {
		leftimage = (ImageView) findViewById(R.id.shutter_left);
		rightimage = (ImageView) findViewById(R.id.shutter_right);
		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(this);
		// Legacy surface type for camera preview buffers; setPreviewDisplay in surfaceCreated
		// draws into this holder.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		pnlFlash = (LinearLayout) findViewById(R.id.pnlFlash);
		pnlFlashMenu = (LinearLayout) findViewById(R.id.pnlFlashMenu);
		pnlFlashStatus = (LinearLayout) findViewById(R.id.pnlFlashStatus);
		pnlZoomBar = (LinearLayout) findViewById(R.id.pnlZoomBar);
		pnlWait = (LinearLayout) findViewById(R.id.pnlWait);
		pnlPreview = (LinearLayout) findViewById(R.id.pnlPreview);
		pnlLeft = (LinearLayout) findViewById(R.id.pnlLeftimage);
		pnlRight = (LinearLayout) findViewById(R.id.pnlRightimage);
		
		
		menuFlashAuto = (Button) findViewById(R.id.menuFlashAuto);
		menuFlashAuto.setOnClickListener(this);
		menuFlashOn = (Button) findViewById(R.id.menuFlashOn);
		menuFlashOn.setOnClickListener(this);
		menuFlashOff = (Button) findViewById(R.id.menuFlashOff);
		menuFlashOff.setOnClickListener(this);

		btnFlashAuto = (Button) findViewById(R.id.btnFlashAuto);
		btnFlashAuto.setOnClickListener(this);
		btnFlashOn = (Button) findViewById(R.id.btnFlashOn);
		btnFlashOn.setOnClickListener(this);
		btnFlashOff = (Button) findViewById(R.id.btnFlashOff);
		btnFlashOff.setOnClickListener(this);

		barZoom = (SeekBar) findViewById(R.id.barZoom);
		barZoom.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags zoom here; setProgress calls made by setZoomMax, setZoomMin and
				// bindZoomBar report fromUser as false and so don't start a second zoom.
				if (fromUser)
					CameraUtil.startSmoothZoom(camera, progress);
			}
		});
		btnZoomMin = (Button) findViewById(R.id.btnZoomMin);
		btnZoomMin.setOnClickListener(this);
		btnZoomMax = (Button) findViewById(R.id.btnZoomMax);
		btnZoomMax.setOnClickListener(this);

		btnBrow = (Button) findViewById(R.id.btnBrow);
		btnBrow.setOnClickListener(this);
		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(this);
		btnWeb = (Button) findViewById(R.id.btnWeb);
		btnWeb.setOnClickListener(this);

	}

	/**
	 * Shows the status button for the persisted flash mode and pushes that mode to the camera. A
	 * mode other than auto, on or off leaves all three status buttons hidden, although the status
	 * panel is still shown.
	 */
	private void bindFlashStatus() {
		pnlFlash.setVisibility(View.VISIBLE);
		pnlFlashMenu.setVisibility(View.GONE);
		btnFlashAuto.setVisibility(View.GONE);
		btnFlashOn.setVisibility(View.GONE);
		btnFlashOff.setVisibility(View.GONE);

		String flashMode = Utility.getFlashMode(this);
		setFlashMode(camera, flashMode);
		if (flashMode.equals(Parameters.FLASH_MODE_AUTO))
			btnFlashAuto.setVisibility(View.VISIBLE);
		else if (flashMode.equals(Parameters.FLASH_MODE_ON))
			btnFlashOn.setVisibility(View.VISIBLE);
		else if (flashMode.equals(Parameters.FLASH_MODE_OFF))
			btnFlashOff.setVisibility(View.VISIBLE);

		pnlFlashStatus.setVisibility(View.VISIBLE);
	}

	private void bindZoomBar() {
		// Zoom is queried only on SDK level 8 and above; on older levels the zoom bar keeps its
		// layout visibility.
		if (Utility.sdkLevel >= Build.VERSION_CODES.FROYO) {
			Utility.println("isZoomSupported:"
					+ CameraUtil.isZoomSupported(camera));
			Utility.println("isSmoothZoomSupported:"
					+ CameraUtil.isSmoothZoomSupported(camera));

			if (CameraUtil.isZoomSupported(camera)) {
				CameraUtil.getMaxZoom(camera);
				System.out.println("maxZoom:" + CameraUtil.getMaxZoom(camera));
				System.out.println("Zoom:" + CameraUtil.getZoomValue(camera));
				pnlZoomBar.setVisibility(View.VISIBLE);
				// The bar range is 0 to the camera's maximum zoom step, so a progress value maps
				// directly to a zoom step.
				barZoom.setMax(CameraUtil.getMaxZoom(camera));
				barZoom.setProgress(CameraUtil.getZoomValue(camera));
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBrow: {
			Intent i = new Intent(this, EmbeddedAlbum.class);
			startActivity(i);
			break;
		}
		case R.id.btnCamera:
			takePic();
			break;
		case R.id.btnWeb: {
			// Preview is stopped before leaving; onAnimationStart restarts it when the shutter
			// animation runs again on resume.
			if (camera != null)
				camera.stopPreview();
			Intent i = new Intent(this, Web.class);
			startActivity(i);
			break;
		}
		case R.id.menuFlashOff:
			// Each menu choice sets the camera, saves the choice, then rebuilds the status panel,
			// which reads the saved mode back and writes it to the camera a second time.
			setFlashMode(camera, Parameters.FLASH_MODE_OFF);
			Utility.setFlashMode(this, Parameters.FLASH_MODE_OFF);
			bindFlashStatus();
			break;
		case R.id.menuFlashOn:
			setFlashMode(camera, Parameters.FLASH_MODE_ON);
			Utility.setFlashMode(this, Parameters.FLASH_MODE_ON);
			bindFlashStatus();
			break;
		case R.id.menuFlashAuto:
			setFlashMode(camera, Parameters.FLASH_MODE_AUTO);
			Utility.setFlashMode(this, Parameters.FLASH_MODE_AUTO);
			bindFlashStatus();
			break;
		case R.id.btnFlashAuto:
		case R.id.btnFlashOn:
		case R.id.btnFlashOff:
			// Any of the three status buttons swaps the status panel for the flash menu.
			pnlFlashMenu.setVisibility(View.VISIBLE);
			pnlFlashStatus.setVisibility(View.GONE);
			break;
		case R.id.btnZoomMin:
			setZoomMin();
			break;
		case R.id.btnZoomMax:
			setZoomMax();
			break;
		}
	}

	/**
	 * Writes the raw "flash-mode" parameter on the camera passed in; without a camera it does
	 * nothing.
	 */
	public void setFlashMode(Camera camera, String modeName) {
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		// Sets the mode by its raw key, so a value the camera rejects surfaces only when
		// setParameters fails.
		parameters.set("flash-mode", modeName);
		camera.setParameters(parameters);
	}

	private void setZoomMax() {
		// Steps zoom up by one and moves the bar to match; at the bar's maximum nothing happens.
		// For example, zoom 3 with max 10 goes to 4.
		int z = CameraUtil.getZoomValue(camera);
		if (z < barZoom.getMax()) {
			CameraUtil.startSmoothZoom(camera, ++z);
			barZoom.setProgress(z);
		}
	}

	private void setZoomMin() {
		// Steps zoom down by one, stopping at 0.
		int z = CameraUtil.getZoomValue(camera);
		if (z > 0) {
			CameraUtil.startSmoothZoom(camera, --z);
			barZoom.setProgress(z);
		}
	}

	/**
	 * hadCameraed lets only one capture run at a time. It is reset when the capture opens the share
	 * or filter screen, or fails to save.
	 */
	private void takePic() {
		if (!hadCameraed && camera != null) {
			hadCameraed = true;
			// The picture is taken whether or not focusing succeeded; the wait panel stays up
			// until the JPEG callback hides it.
			camera.autoFocus(new AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					pnlWait.setVisibility(View.VISIBLE);
					camera.takePicture(shutterCallback, rawCallback,
							jpegCallback);
				}
			});
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("Menu", "onCreateOptionsMenu");
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		Log.d("Menu", "onMenuOpened");
		// Returning false keeps the options menu from being shown, even though onCreateOptionsMenu
		// adds an item.
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d("TakePhoto", "onKeyDown-KEYCODE_BACK");
			// If Utility.preExit handles the back key it is consumed; otherwise default back
			// handling finishes the activity.
			if (Utility.preExit(this, daemonService))
				return true;
			break;
		// On SDK level 8 and above, with a camera, the volume keys zoom one step and the key event
		// is consumed. Otherwise they keep their default behaviour.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (Utility.sdkLevel >= Build.VERSION_CODES.FROYO && camera != null) {
				setZoomMax();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (Utility.sdkLevel >= Build.VERSION_CODES.FROYO && camera != null) {
				setZoomMin();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_CAMERA:
			takePic();
			return true;
		// Menu key replaces this screen with CMenu instead of opening an options menu; the preview
		// is stopped first.
		case KeyEvent.KEYCODE_MENU:
			if (camera != null)
				camera.stopPreview();
			Intent i = new Intent(this, CMenu.class);
			startActivity(i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SELECT_PHOTO: {

			if (resultCode == Activity.RESULT_OK) {

				Utility.println("data.getData:" + data.getData());

				Intent i;
				// Picks the target the same way as the capture path: level 0 goes to SharePhoto,
				// any other level to FilterPhoto, with the chosen image's URI forwarded.
				int Level = Utility.getPicQualityLevel(this);
				if (Level == 0) {
					i = new Intent(this, SharePhoto.class);
				} else {
					i = new Intent(this, FilterPhoto.class);
				}

				i.putExtra("FileUri", data.getData());

				startActivity(i);
			}
			break;
		}

		case RESULT_SELECT_MUTLEPHOTO: {
			if (resultCode == Activity.RESULT_OK) {
				Intent i = new Intent(this, BackupPhotoToWeb.class);
				{
					i.putExtra("photoUri", data.getData());
					i.putStringArrayListExtra("photoUri",
							data.getStringArrayListExtra(null));
				}
				startActivity(i);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding before super.onDestroy matches the bindService call in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
		Utility.println("TakePhoto onDestroy");
	}

	@Override
	protected void onResume() {
		
		// Left panel slides down 500 pixels and right panel up 500 over 3 seconds; the listener on
		// the second animation starts the preview and hides both panels.
		TranslateAnimation ta1 = new TranslateAnimation(0, 0, 0, 500);
		ta1.setDuration(3000);
		TranslateAnimation ta2 = new TranslateAnimation(0, 0, 0, -500);
		ta2.setDuration(3000);
		leftimage.startAnimation(ta1);
		rightimage.startAnimation(ta2);
		ta2.setAnimationListener(this);
		
		
		Log.d("TakePhoto", "onResume");
		super.onResume();
		int qaVal = Utility.getPicQualityLevel(this);
		// The saved level indexes jpegQualityArray, so it must be 0 to 3 or this line throws.
		jpegQualityLevel = jpegQualityArray[qaVal];
		Utility.photoQuality = qaVal;
		registerSensor();
	}

	@Override
	protected void onPause() {
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
		// Panels are made visible again so the shutter covers the preview until the next open
		// animation ends.
		pnlLeft.setVisibility(View.VISIBLE);
		pnlRight.setVisibility(View.VISIBLE);
		Log.d("TakePhoto", "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		pnlLeft.setVisibility(View.VISIBLE);
		pnlRight.setVisibility(View.VISIBLE);
		super.onStop();
	}

	ShutterCallback shutterCallback = new ShutterCallback() {
		public void onShutter() {
			Utility.println("onShutter'd");
		}
	};

	/**
	 * Raw callback only logs; the image is handled in the JPEG callback.
	 */
	PictureCallback rawCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Utility.println("onPictureTaken - raw");
		}
	};

	PictureCallback jpegCallback = new PictureCallback() {		
		public void onPictureTaken(byte[] data, Camera camera) {
			Utility.println("onPictureTaken - jpeg");
			// On an unwritable card the capture is abandoned: the flag is cleared, the wait panel
			// hidden and the preview, which stops after takePicture, restarted.
			if (!Utility.getSDCanWrite()) {
				Utility.showToast(TakePhoto.this, R.string.alert_SDCardInvalid,
						Toast.LENGTH_SHORT);
				hadCameraed = false;
				pnlWait.setVisibility(View.GONE);
				camera.startPreview();
			} else {
				File albumDir = new File(Utility.ALBUM_DIRECTORY);
				// mkdir creates one level only, so the album directory must exist before its photo
				// subdirectory.
				if (albumDir.mkdir())
					System.out.println("create dir:" + Utility.ALBUM_DIRECTORY);

				String dir = Utility.ALBUM_DIRECTORY + "/photo/";
				File photoDir = new File(dir);
				if (photoDir.mkdir())
					System.out.println("create dir:" + dir);

				Utility.println("onPictureTaken - wrote bytes: " + data.length);
				// Names are timestamped to the second, so two captures in the same second write to
				// the same file.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String fileName = dir + sdf.format(new Date()) + ".jpg";

				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				Log.e("TakePhoto", "Density:" + bm.getDensity() + "  width:"
						+ bm.getWidth() + "  height:" + bm.getHeight());
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(fileName);
				} catch (Exception e) {
					e.printStackTrace();
					Utility.showToast(TakePhoto.this, R.string.alert_IOError,
							Toast.LENGTH_SHORT);
					hadCameraed = false;
					pnlWait.setVisibility(View.GONE);
					camera.startPreview();
					return;
				}
				Map<String, String> exifMap = null;
				try {
					// write the original data first so its EXIF can be read,
					// then overwrite it with the (possibly rotated) bitmap
					outputStream.write(data);
					outputStream.close();

					// EXIF is read only on SDK level 6 and above; otherwise exifMap stays null and
					// no Exif extra is sent.
					if (Utility.sdkLevel >= Build.VERSION_CODES.ECLAIR_0_1)
						exifMap = CameraUtil.getExif(fileName);

					// Portrait captures are rotated 90 degrees, which swaps width and height; for
					// example, 1600x1200 becomes 1200x1600.
					if (!isLandscape) {
						Matrix m = new Matrix();
						m.postRotate(90);
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
								bm.getHeight(), m, true);
						Log.e("TakePhoto", "Density:" + bm.getDensity()
								+ "  width:" + bm.getWidth() + "  height:"
								+ bm.getHeight());
						Utility.println("Rotate image 90'");
					}
					// Reopening the same path truncates the original bytes, so the file ends up
					// holding only the re-encoded bitmap.
					outputStream = new FileOutputStream(fileName);
					// compress reports a failed write (a full card) by returning false
					if (!bm.compress(Bitmap.CompressFormat.JPEG,
							jpegQualityLevel, outputStream))
						throw new IOException("not written: " + fileName);
					outputStream.close();

					if (!bm.isRecycled())
						bm.recycle();

					// At level 0 the share screen opens and the image is added to the media store
					// here, and the early return skips the shared insert after the try block.
					if (qualityLevel == 0) {
						if (camera != null) {
							camera.stopPreview();
						}
						Intent i = new Intent(TakePhoto.this, SharePhoto.class);
						i.putExtra("FromTakePhoto", true);
						i.putExtra("File", fileName);
						if (exifMap != null)
							i.putExtra("Exif", printExif(exifMap));
						hadCameraed = false;
						startActivity(i);

						// Inserted after the share screen starts; the title is a fresh timestamp
						// and may differ by a second from the file name.
						String newImgUri = MediaStoreUtil.insertImage(
								TakePhoto.this, fileName,
								sdf.format(new Date()),
								getString(R.string.app_name));
						Utility.println("insertImage:" + newImgUri);
						pnlWait.setVisibility(View.GONE);
						return;
					}
					gotoFilterPhoto(fileName, exifMap);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						outputStream.close();
					} catch (IOException e1) {
					}
					Utility.showToast(TakePhoto.this, R.string.alert_IOError,
							Toast.LENGTH_SHORT);
					hadCameraed = false;
					pnlWait.setVisibility(View.GONE);
					camera.startPreview();
					return;
				}
				// Reached only on the filter path, after the filter screen has been started.
				String newImgUri = MediaStoreUtil.insertImage(
						TakePhoto.this, fileName, sdf.format(new Date()),
						getString(R.string.app_name));
				Utility.println("insertImage:" + newImgUri);
				pnlWait.setVisibility(View.GONE);
			}
		}

		private void gotoFilterPhoto(String fileName,
				Map<String, String> exifMap) {
			// Passes the path, JPEG quality and orientation so the filter screen can work on the
			// saved file; hadCameraed is cleared here so a new capture can start.
			Intent i = new Intent(TakePhoto.this, FilterPhoto.class);
			i.putExtra("FilePath", fileName);
			i.putExtra("quality", jpegQualityLevel);
			i.putExtra("isLandscape", isLandscape);
			i.putExtra("FromTakePhoto", true);
			if (exifMap != null) {
				i.putExtra("Exif", printExif(exifMap));
				printExif(exifMap);
			}

			hadCameraed = false;
			startActivity(i);
		}

		// Builds a JSON-like object string of the EXIF pairs, skipping null values; the comma goes
		// in only once the buffer holds more than the opening brace. For example, Make=A,
		// Model=null, ISO=100 gives {"Make":"A","ISO":"100"}, in the map's iteration order.
		private String printExif(Map<String, String> exifMap) {
			StringBuilder ret = new StringBuilder("{");
			Iterator<String> it = exifMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String val = exifMap.get(key);
				if (val != null) {
					if (ret.length() > 1)
						ret.append(",");
					ret.append("\"" + key + "\":\"" + val + "\"");
				}
			}
			ret.append("}");
			Utility.println("exif:" + ret.toString());
			return ret.toString();
		}
	};

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If the camera can't be opened, camera stays null, and the flash, zoom, capture and
			// preview code all check for that.
			camera = Camera.open();
		} catch (RuntimeException e) {
			// another application holds the camera
			e.printStackTrace();
		}
		if (camera != null) {
			Utility.println("Camera opened");
			try {

				Camera.Parameters parameters = camera.getParameters();
				// Must run before the values below are read, since it sets qualityLevel and
				// jpegQualityLevel from the saved level.
				initPhotoQuality();

				parameters.setPictureFormat(PixelFormat.JPEG);
				parameters.set("jpeg-quality", jpegQualityLevel);
				// set the focus mode
				parameters.set("focus-mode", "auto");

				Size pictureSize = camera.new Size(1600, 1200);

				// Levels 0 and 1 use 1600x1200, level 2 uses 1280x960, and level 3 uses 800x600;
				// the preview is shaped from this size.
				if (qualityLevel == 0
						|| qualityLevel == 1) {
					parameters.setPictureSize(1600, 1200);
					pictureSize = camera.new Size(1600, 1200);
				} else if (qualityLevel == 2) {
					parameters.setPictureSize(1280, 960);
					pictureSize = camera.new Size(1280, 960);
				} else if (qualityLevel == 3) { // Lower Resolution
					parameters.setPictureSize(800, 600);
					pictureSize = camera.new Size(800, 600);
				}
				Utility.println("pic size:(" + pictureSize.width + "x"
						+ pictureSize.height + ")");
				Utility.println("view size:(" + preview.getWidth() + "x"
						+ preview.getHeight() + ")");

				// The view's current size is used here, so the result depends on the view having
				// been laid out. The point sizes the view's layout.
				Point p = getBestPreviewSize(pictureSize, preview.getWidth(),
						preview.getHeight());
				Utility.println("view new size:(" + p.x + "x" + p.y + ")");
				// Sizing the view to the picture's shape keeps the preview undistorted within the
				// old view bounds.
				LayoutParams layParam = new LinearLayout.LayoutParams(p.x, p.y);
				preview.setLayoutParams(layParam);

				// the camera takes only one of its own preview sizes: the nearest to the view's shape
				Point previewSize = findBestPictureSizeValue(parameters.get("preview-size-values"), p);
				// When no listed size parses, the camera keeps its default preview size.
				if (previewSize != null)
					parameters.setPreviewSize(previewSize.x, previewSize.y);
				// set the camera parameters
				try {
					camera.setParameters(parameters);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				camera.setPreviewDisplay(previewHolder);
				// Flash and zoom controls are bound only once the camera is open, since both read
				// its parameters.
				bindFlashStatus();
				bindZoomBar();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Utility.println("back-facing camera not found");
		}
	}
	
	

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Replays the shutter animation, at 2.2 seconds, whenever the surface changes; its start
		// restarts the preview.
		TranslateAnimation ta1 = new TranslateAnimation(0, 0, 0, 500);
		ta1.setDuration(2200);
		TranslateAnimation ta2 = new TranslateAnimation(0, 0, 0, -500);
		ta2.setDuration(2200);
		leftimage.startAnimation(ta1);
		rightimage.startAnimation(ta2);
		ta2.setAnimationListener(this);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// If the camera never opened, the call here throws and is caught; camera is set to
			// null either way.
			camera.stopPreview();
			camera.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		camera = null;
	}

	// preview layout
	private Point getBestPreviewSize(Size psize, int vw, int vh) {
		// Scales the picture size by the smaller of the two view-to-picture ratios so it fits
		// inside the view. For example, a 480x800 view and 1600x1200 picture give ratios 0.3 and
		// 0.667, so the result is 480x360.
		float wRatio = (float) vw / psize.width;
		float hRatio = (float) vh / psize.height;
		if (wRatio < hRatio)
			hRatio = wRatio;
		else
			wRatio = hRatio;
		Point p = new Point();
		p.x = (int) (psize.width * wRatio);
		p.y = (int) (psize.height * wRatio);
		return p;
	}

	private static final Pattern COMMA_PATTERN = Pattern.compile(",");

	/**
	 * <p>
	 * Attempts to find a size that will match the screen aspect ratio, and
	 * return a {@link Point} representing it.
	 * </p>
	 * 
	 * @param sizeString
	 *            comma-separated list of sizes in the form WxH
	 * @param screenResolution
	 *            screen resolution as {@link Point}
	 * @return {@link Point} representing picture size that matches the screen
	 *         aspect ratio, or null if no suitable size is found
	 */
	private static Point findBestPictureSizeValue(String sizeString,
			Point screenResolution) {
		if (sizeString == null) {
			return null;
		}
		int bestY = 0;
		int bestX = 0;
		// diff is the gap between the aspect ratios, times 100 and truncated to an int; lower is
		// better.
		int diff = Integer.MAX_VALUE;
		String[] sizeStrings = COMMA_PATTERN.split(sizeString);
		for (String sizeVal : sizeStrings) {
			sizeVal = sizeVal.trim();
			int dimPosition = sizeVal.indexOf('x');
			if (dimPosition < 0) {
				Log.w("elive camera", "Bad preview-size");
				continue;
			}
			try {
				int newX = Integer.parseInt(sizeVal.substring(0, dimPosition));
				int newY = Integer
						.parseInt(sizeVal.substring(dimPosition + 1));
				// With a 480x360 target (ratio 1.333), both 640x480 and 320x240 give 0 and 800x480
				// gives 33. If the target is 0x0, the NaN ratio makes every diff 0.
				int newDiff = Math.abs((int) (((float) newX / newY
						- (float) screenResolution.x / screenResolution.y) * 100F));
				// Ties go to the smaller width, so in the example above 320x240 beats 640x480.
				if (newDiff == diff && newX < bestX) {
					bestX = newX;
					bestY = newY;
				} else if (newDiff < diff) {
					bestX = newX;
					bestY = newY;
					diff = newDiff;
				}
			} catch (NumberFormatException nfe) {
				Log.w("elive camera", "Bad preview-size");
				continue;
			}
		}
		// Null is returned when no entry parsed to positive sides.
		if (bestX > 0 && bestY > 0) {
			return new Point(bestX, bestY);
		}
		return null;
	}

	/**
	 * JPEG quality per saved level: 100 for levels 0 and 1, 80 for level 2, and 60 for level 3.
	 */
	private int[] jpegQualityArray = { 100, 100, 80, 60 };

	public void initPhotoQuality() {
		int qaVal = Utility.getPicQualityLevel(this);
		qualityLevel = qaVal;
		jpegQualityLevel = jpegQualityArray[qaVal];
		Utility.photoQuality = qaVal;
	}

	private ArrayList<Point> gallerySplitSize(String s) {
		// Splits on commas and keeps each token that contains an x; returns null for null input or
		// when no token yields a size.
		if (s != null) {
			StringTokenizer token = new StringTokenizer(s, ",");
			ArrayList<Point> res = new ArrayList<Point>();
			while (token.hasMoreElements()) {
				Point pt = mystrToSize(token.nextToken());
				if (pt != null)
					res.add(pt);
			}
			if (res.size() == 0)
				return null;
			return res;
		}
		return null;
	}

	private Point mystrToSize(String s) {
		if (s == null) {
			return null;
		}
		int pos = s.indexOf('x');
		if (pos != -1) {
			String width = s.substring(0, pos);
			String height = s.substring(pos + 1);
			// No trimming or catch here, so a token such as " 640x480" or "ax480" throws
			// NumberFormatException to the caller.
			return new Point(Integer.parseInt(width), Integer.parseInt(height));
		}
		return null;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Both shutter panels are hidden once the second animation ends, uncovering the running
		// preview.
		pnlLeft.setVisibility(View.GONE);
		pnlRight.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The preview starts when the shutter animation begins, and only if surfaceCreated opened
		// a camera.
		if (camera != null)
			camera.startPreview();
	}
}
