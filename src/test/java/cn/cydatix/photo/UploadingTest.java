package cn.cydatix.photo;

import static cn.cydatix.photo.AppTestSupport.servers;
import static cn.cydatix.photo.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.cydatix.photo.entity.Upload;
import stubserver.StubServers;

/** Uploading, opened from the upload notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadingTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshApp();
		SharePhotoTest.logIn();
	}

	@Test
	public void showsRowsWithStateAndProgressAndCancelsAWaitingOne() throws Exception {
		StubServers stub = servers();
		int before = stub.uploads().size();
		SharePhoto first = share("第一张", "IMG_0201.jpg"), second = share("第二张", "IMG_0202.jpg");
		first.findViewById(R.id.btnOK).performClick();
		SharePhotoTest.slot(before);
		second.findViewById(R.id.btnOK).performClick();
		SharePhotoTest.slot(before + 1);
		Uploading uploading;
		Upload running, waiting;
		synchronized (stub) { // the server is still taking in the first photo: its answer waits
			waitFor("queued", () -> queue().size() == 2 && queue().get(0).Completed == queue().get(0).Length);
			running = queue().get(0);
			waiting = queue().get(1);
			uploading = fromNotification();
			ListView list = uploading.findViewById(R.id.ListView01);
			waitFor("rows", () -> list.getChildCount() == 2);
			assertEquals("上传队列（2）", text(uploading.findViewById(R.id.labPageTitle)));
			View row = list.getChildAt(0);
			assertEquals(running.getTitle(), text(row.findViewById(R.id.labTitle)));
			String size = Utility.formatFileSize(running.Length);
			assertEquals("正在上传 " + size + "/" + size, text(row.findViewById(R.id.labIntro)));
			assertEquals(running.Length, row.<ProgressBar>findViewById(R.id.ProgressBar01).getProgress());
			Bitmap thumb = ((BitmapDrawable) row.<ImageView>findViewById(R.id.imgPhoto).getDrawable()).getBitmap();
			assertEquals("900x700 fitted into 100x100", "100x78", thumb.getWidth() + "x" + thumb.getHeight());
			row = list.getChildAt(1);
			assertEquals(waiting.getTitle(), text(row.findViewById(R.id.labTitle)));
			assertEquals("等待上传", text(row.findViewById(R.id.labIntro)));
			row.findViewById(R.id.btnCancel).performClick();
			waitFor("cancelled", () -> list.getChildCount() == 1);
		}
		waitFor("uploaded", () -> uploading.findViewById(R.id.labIsEmpty).getVisibility() == View.VISIBLE);
		assertEquals(running.getTitle(), stub.upload(running.FileId).title);
		assertFalse(stub.upload(waiting.FileId).arrived);
	}

	@Test
	public void aRefusedUploadFailsAndItsRetryUploadsAgain() throws Exception {
		List<StubServers.Upload> slots = servers().uploads();
		servers().refuseNextUpload();
		Uploading other = Robolectric.buildActivity(Uploading.class).setup().get(); // two screens listen
		Robolectric.buildActivity(Uploading.class).setup();
		share("重传", "IMG_0203.jpg").findViewById(R.id.btnOK).performClick();
		waitFor("failed", () -> queue().size() == 1 && queue().get(0).Status == Upload.STATUS_ERROR);
		byte[] photo = Files.readAllBytes(new File(queue().get(0).FilePath).toPath());
		Uploading uploading = fromNotification();
		ListView list = uploading.findViewById(R.id.ListView01);
		waitFor("row", () -> list.getChildCount() == 1);
		assertEquals("上传失败", text(list.getChildAt(0).findViewById(R.id.labIntro)));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btnCancel).getVisibility());
		servers().refuseNextSlot(); // the first retry gets no slot: the item stays, failed
		list.getChildAt(0).findViewById(R.id.btnReload).performClick();
		String noSlot = uploading.getString(R.string.share_photo_error_3);
		waitFor("refused retry", () -> noSlot.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, queue().size());
		assertEquals("上传失败", text(list.getChildAt(0).findViewById(R.id.labIntro)));
		list.getChildAt(0).findViewById(R.id.btnReload).performClick();
		waitFor("uploaded again", () -> servers().uploads().size() == slots.size() + 2
				&& servers().uploads().get(slots.size() + 1).successReported
				&& uploading.findViewById(R.id.labIsEmpty).getVisibility() == View.VISIBLE
				&& other.findViewById(R.id.labIsEmpty).getVisibility() == View.VISIBLE);
		StubServers.Upload refused = servers().uploads().get(slots.size()), retried = servers().uploads().get(slots.size() + 1);
		assertFalse(refused.arrived);
		assertEquals("重传", retried.title);
		assertArrayEquals(photo, retried.bytes);
	}

	@Test
	public void aScreenClosedBeforeTheServiceConnectsStillUnbinds() throws Exception {
		Robolectric.buildActivity(Uploading.class).create().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	private static SharePhoto share(String title, String file) throws Exception {
		File photo = new File(AlbumTest.jpeg(new File(Utility.ALBUM_DIRECTORY + "photo/" + file), 900, 700));
		SharePhoto share = SharePhotoTest.open(photo, false).get();
		share.<EditText>findViewById(R.id.txtInfo).setText(title);
		return share;
	}

	private static List<Upload> queue() {
		return Utility.ticket.daemonService.getUploadQueue();
	}

	/** The user taps the app's upload notification. */
	static Uploading fromNotification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return Robolectric.buildActivity(Uploading.class, shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent()).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
