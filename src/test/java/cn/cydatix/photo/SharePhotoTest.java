package cn.cydatix.photo;

import static cn.cydatix.photo.AppTestSupport.servers;
import static cn.cydatix.photo.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** SharePhoto, with the photo FilterPhoto hands on, through DaemonService's upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePhotoTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
	}

	@Test
	public void sharesAPhotoThroughTheServer() throws Exception {
		logIn();
		File photo = jpeg("IMG_0001.jpg");
		SharePhoto share = open(photo, true).get();
		// The JPEG from jpeg() is 64 pixels wide, so the preview shows the photo at its own size
		// rather than scaled.
		assertEquals(64, ((BitmapDrawable) share.<ImageView>findViewById(R.id.imgPhoto).getDrawable()).getBitmap().getWidth());
		// The four site icons are written in the background; icon_4 is the last one the loop below
		// reads, so the test waits for it.
		waitFor("icons", () -> new File(Utility.ALBUM_DIRECTORY + "icon/icon_4.png").exists());
		for (int i = 1; i <= 4; i++)
			assertEquals(48, BitmapFactory.decodeFile(Utility.ALBUM_DIRECTORY + "icon/icon_" + i + ".png").getWidth());
		ListView list = share.findViewById(R.id.ListView01);
		View album = list.getChildAt(0), weibo = list.getChildAt(1);
		assertEquals(View.GONE, weibo.findViewById(R.id.chkEnable).getVisibility()); // not bound
		// The unbound row is clicked first; the upload's site list later holds only "1", so that
		// click adds no share.
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(0);
		assertTrue(album.<CheckBox>findViewById(R.id.chkEnable).isChecked());
		share.<EditText>findViewById(R.id.txtInfo).setText("长城一日游");

		// The stub servers outlive a single test, so this test's upload is the first slot handed
		// out after this count.
		int before = servers().uploads().size();
		share.findViewById(R.id.btnOK).performClick();
		// no fix yet, so SharePhoto asks GPSLocation; the device's providers then report one
		// (GPSLocation's address lookup at Google fails here and it falls back to the network fix)
		fix(LocationManager.GPS_PROVIDER, 116.4, 39.9);
		fix(LocationManager.NETWORK_PROVIDER, 116.4, 39.9);
		waitFor("upload slot", () -> servers().uploads().size() > before);
		StubServers.Upload up = servers().uploads().get(before);
		waitFor("upload reported", () -> up.successReported);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), up.bytes);
		assertEquals("IMG_0001.jpg", up.fileName);
		assertEquals("长城一日游", up.title);
		// The position reaches the server as longitude first, then latitude.
		assertEquals("116.4,39.9", up.gps);
		assertEquals(Arrays.asList("1"), up.shareSiteIds);
		// The notification is checked only once the queue has drained, so the uploading notice is
		// still the one posted under id 1.
		waitFor("queue empty", () -> Utility.ticket.daemonService.getUploadQueue().isEmpty());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.uploading_all), shadowOf(nm).getNotification(1).tickerText.toString());
	}

	@Test
	public void refusesBadInputAndTheServersNoAndKeepsTheDefaultShare() throws Exception {
		logIn();
		int before = servers().uploads().size();
		SharePhoto share = open(jpeg("IMG_0002.jpg"), false).get();
		EditText info = share.findViewById(R.id.txtInfo);
		// Fifteen characters is over the limit; the field error comes back at once and no slot is
		// asked for.
		info.setText("一二三四五六七八九十一二三四五");
		share.findViewById(R.id.btnOK).performClick();
		assertEquals(app.getString(R.string.share_photo_info_too_long), info.getError().toString());

		info.setText("");
		// Checking the album row here also stores site 1 as a default share, which the second
		// SharePhoto shows below.
		shadowOf(share.<ListView>findViewById(R.id.ListView01)).performItemClick(0);
		servers().refuseNextSlot();
		share.findViewById(R.id.btnOK).performClick();
		toast(R.string.share_photo_error_3);
		assertFalse(share.isFinishing());
		// Neither the over-long title nor the refused slot may add an upload.
		assertEquals(before, servers().uploads().size()); // neither got a slot

		File photo = jpeg("IMG_0003.jpg");
		share = open(photo, false).get();
		CheckBox album = share.<ListView>findViewById(R.id.ListView01).getChildAt(0).findViewById(R.id.chkEnable);
		// The check comes from the stored default, because this is a new SharePhoto.
		assertTrue(album.isChecked()); // the default share stays
		assertTrue(Utility.getDefaultShare(app, "1"));
		assertFalse(Utility.getDefaultShare(app, "3"));
		// Unchecking the row clears the stored default at once, before OK is pressed.
		album.performClick();
		assertFalse(Utility.getDefaultShare(app, "1"));
		assertTrue(photo.delete()); // the photo is gone by the time OK is pressed
		share.findViewById(R.id.btnOK).performClick();
		toast(R.string.share_photo_error_notfound);
	}

	@Test
	public void sharesToADefaultSiteWhoseRowIsNotShown() throws Exception {
		// The seed account is shared by other tests, so the binding made here is removed in the
		// finally block.
		StubServers.Account seed = servers().account("13800000000");
		seed.bindings.put("4", "kaixin_user"); // 开心网, bound before, fourth in the list
		try {
			logIn();
			Utility.setDefaultShare(app, "4", true);
			int before = servers().uploads().size();
			Intent intent = new Intent(app, SharePhoto.class).putExtra("File", jpeg("IMG_0004.jpg").getPath());
			SharePhoto share = Robolectric.buildActivity(SharePhoto.class, intent).setup().get();
			ListView list = share.findViewById(R.id.ListView01);
			waitFor("sites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
			// Row 4 is not laid out, so its check cannot be clicked; the upload must take site 4
			// from the stored default alone.
			assertTrue(list.getLastVisiblePosition() < 3); // the screen shows the first rows only
			share.findViewById(R.id.btnOK).performClick();
			StubServers.Upload up = slot(before);
			waitFor("upload", () -> up.successReported && Utility.ticket.daemonService.getUploadQueue().isEmpty());
			assertEquals(Arrays.asList("4"), up.shareSiteIds);
		} finally {
			seed.bindings.remove("4");
		}
	}

	/** GPSLocation's answers to the replies of the address and cell lookups (hosts not reachable here). */
	@Test
	public void gpsLocationAnswersEachLookupReplyOnce() throws Exception {
		// The handler runs on the main looper, so messages arrive only while that looper runs
		// (waitFor, idleMainLooper).
		List<String> got = new ArrayList<String>();
		GPSLocation gps = new GPSLocation(app, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(msg.what + ":" + msg.obj);
			}
		});
		// GPS off and no network fix: the lookup fails
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.getLocation();
		waitFor("no fix", () -> got.size() == 1);
		// an address reply naming two localities reports the first; one naming none falls back
		String city = "{\"types\":[\"locality\",\"political\"],\"address_components\":[{\"long_name\":\"%s\",\"types\":[\"locality\",\"political\"]}]}";
		gps.ParsGoogleAddress("{\"results\":[" + String.format(city, "北京") + "," + String.format(city, "天津") + "]}", true);
		gps.ParsGoogleAddress("{\"results\":[{\"types\":[\"route\"]}]}", true);
		// a cell reply's position is reported with no network fix; an address without city still answers
		gps.ParsCellIdAddress("{\"location\":{\"latitude\":39.9,\"longitude\":116.4,\"address\":{\"city\":\"北京\"}}}");
		// The cell reply's latitude and longitude become gps.location when there is no network
		// fix.
		assertEquals("116.4,39.9", gps.location.getLongitude() + "," + gps.location.getLatitude());
		gps.ParsCellIdAddress("{\"location\":{\"address\":{\"country\":\"中国\"}}}");
		// Delivers the messages posted by the four parse calls before the list is compared.
		ShadowLooper.idleMainLooper();
		// Exactly one message per lookup, in call order: no fix, the first locality with 市 added,
		// no locality, cell reply with a city, cell reply without one.
		assertEquals(Arrays.asList("2:", "1:北京市", "2:", "1:", "2:"), got);
	}

	private void toast(int id) throws Exception {
		// Passes once the latest toast shows this text; an earlier toast with the same text would
		// also pass.
		waitFor(app.getString(id), () -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Logs in on the Login screen and opens the TakePhoto it starts, which binds DaemonService. */
	static ActivityController<TakePhoto> logIn() throws Exception {
		return logIn(Robolectric.buildActivity(Login.class).setup().get());
	}

	/** Logs the seed account in on this Login screen and opens the TakePhoto it starts. */
	static ActivityController<TakePhoto> logIn(Login login) throws Exception {
		ActivityController<TakePhoto> home = MenuTest.takePhoto(BackupTest.login(login));
		// DaemonService is bound asynchronously after TakePhoto starts, so uploads need it set
		// first.
		waitFor("service", () -> Utility.ticket.daemonService != null);
		return home;
	}

	/** SharePhoto as FilterPhoto opens it, once its site list is shown. */
	static ActivityController<SharePhoto> open(File photo, boolean fromCamera) throws Exception {
		// The same extras FilterPhoto sends; "FromTakePhoto" says whether the photo came straight
		// from the camera.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharePhoto.class).putExtra("FromFilter", true)
				.putExtra("FromTakePhoto", fromCamera).putExtra("File", photo.getPath());
		ActivityController<SharePhoto> share = Robolectric.buildActivity(SharePhoto.class, intent).setup();
		ListView list = share.get().findViewById(R.id.ListView01);
		// Four sites come from the server; the caller's row indexes rely on this order and count.
		waitFor("sites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Lays out the rows, so getChildAt returns views that can be clicked and checked.
		shadowOf(list).populateItems();
		return share;
	}

	/** A real JPEG in the album's photo folder, as the camera or FilterPhoto leaves it. */
	static File jpeg(String name) throws Exception {
		File file = new File(Utility.ALBUM_DIRECTORY + "photo/" + name);
		file.getParentFile().mkdirs();
		// 64×48 pixels at JPEG quality 90; upload tests compare the server's bytes with this file
		// exactly.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffc87828);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The device's location provider reports a fix. */
	static void fix(String provider, double lon, double lat) {
		Location location = new Location(provider);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The upload slot the server hands out after the first {@code before}; waits without running the UI. */
	static StubServers.Upload slot(int before) throws Exception {
		// Polls for up to 1000 × 20 ms, that is 20 seconds. If no slot ever comes, get(before)
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < 1000 && servers().uploads().size() <= before; i++)
			Thread.sleep(20);
		return servers().uploads().get(before);
	}
}
