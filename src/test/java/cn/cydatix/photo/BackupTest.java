/*
 * Drives the photo backup flow end to end under Robolectric. setUp puts three JPEGs in a test
 * media store's Camera folder and logs in. chooseAll selects them in the album and builds
 * BackupPhotoToWeb from the intent the album started. uploadAll presses upload and checks what the
 * stub server recorded. The stub is shared through AppTestSupport.servers(), so uploadAll counts
 * from the number of uploads recorded before its press, not from zero.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.cydatix.photo.entity.Upload;
import stubserver.StubServers;

/** The photos chosen in the album are listed, given slots in one request, queued and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
	private Context app;
	/**
	 * Paths in newest-first order: add(0, ...) leaves b2 at index 0, b1 at 1 and b0 at 2, the
	 * order in which the list rows and the upload slots are checked.
	 */
	private final List<String> photos = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		TestMediaStore store = TestMediaStore.install();
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		for (int i = 0; i < 3; i++) {
			// The first size argument grows by 40 per photo (300, 340, 380), so no two files are
			// built alike and the byte comparison in uploadAll can tell them apart.
			photos.add(0, AlbumTest.jpeg(new File(camera, "b" + i + ".jpg"), 300 + i * 40, 200));
			// Index 0 is the photo just inserted.
			store.addImage(photos.get(0), "Camera");
		}
		// Every test starts logged in; the intent login returns is not needed here.
		login(Robolectric.buildActivity(Login.class).setup().get());
	}

	/** Logs in through the Login screen with the seed account; returns the screen it opens. */
	static Intent login(Login login) throws Exception {
		((EditText) login.findViewById(R.id.txtUserName)).setText("13800000000");
		((EditText) login.findViewById(R.id.txtPassword)).setText("pass123");
		// The login completes after the click returns, so the helper polls until Login finishes
		// before asking which screen it started.
		login.findViewById(R.id.btnLogin).performClick();
		AppTestSupport.waitFor("login", () -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** Selects every photo of the album's Camera folder and presses Next. */
	private BackupPhotoToWeb chooseAll() throws Exception {
		// Starting from the album keeps the intent BackupPhotoToWeb receives the same as in the
		// app.
		imageMutleSelect select = AlbumTest.openFolder(AlbumTest.album(app), "Camera");
		AlbumTest.click(select, R.id.btnSelectAll);
		AlbumTest.click(select, R.id.btnNext);
		return Robolectric.buildActivity(BackupPhotoToWeb.class, shadowOf(select).getNextStartedActivity()).setup().get();
	}

	/**
	 * Collects the text of each adapter row, which the tests compare with file names.
	 */
	static List<String> listed(BackupPhotoToWeb backup) {
		ListView list = (ListView) backup.findViewById(R.id.MutleList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(list.getItemAtPosition(i).toString());
		return names;
	}

	@Test
	public void chosenPhotosAreQueuedAndUploaded() throws Exception {
		BackupPhotoToWeb backup = chooseAll();
		assertEquals("您将备份总共 3 张照片到移动相册服务器:",
				((TextView) backup.findViewById(R.id.showinfobackup)).getText().toString());
		// Rows appear newest first, matching the order of photos.
		assertEquals(Arrays.asList("b2.jpg", "b1.jpg", "b0.jpg"), listed(backup));
		uploadAll(backup, photos);
		// Once every file is uploaded the screen hands over to TakePhoto.
		assertEquals(TakePhoto.class.getName(), shadowOf(backup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPressAfterRefusedSlotsSendsEachFileOnce() throws Exception {
		// Three refusals are queued, one for each file, so the first press gets no slots at all.
		BackupPhotoToWeb backup = chooseAll();
		for (int i = 0; i < 3; i++)
			AppTestSupport.servers().refuseNextSlot();
		AlbumTest.click(backup, R.id.sureUpload);
		String refused = backup.getString(R.string.share_photo_error_3);
		AppTestSupport.waitFor("refused", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// uploadAll counts slots from after the refusals, so it requires exactly one new slot per
		// file from this second press.
		uploadAll(backup, photos);
	}

	/** Presses the layout's upload button and follows every file to the stub. */
	static void uploadAll(BackupPhotoToWeb backup, List<String> files) throws Exception {
		// Baseline for this press; earlier tests or refused requests may already have left
		// records.
		int before = AppTestSupport.servers().uploads().size();
		String queued = backup.getString(R.string.share_photo_upload_background);
		AlbumTest.click(backup, R.id.sureUpload);
		// The background-upload toast is shown once the slot request has been answered.
		AppTestSupport.waitFor("slots", () -> queued.equals(ShadowToast.getTextOfLatestToast()));
		// one slot request answered for all files; the service's upload thread may already be taking them
		List<StubServers.Upload> slots = AppTestSupport.servers().uploads();
		// A single request must produce exactly one slot per file.
		assertEquals(before + files.size(), slots.size());
		// The upload queue is reached through the activity's bound service, read by reflection
		// from its daemonService field.
		Field bound = BackupPhotoToWeb.class.getDeclaredField("daemonService");
		bound.setAccessible(true);
		List<Upload> queue = ((IDaemonService) bound.get(backup)).getUploadQueue();

		// An empty queue means the service has finished with every file, so the per-file records
		// can be checked without racing the upload thread.
		AppTestSupport.waitFor("uploads", () -> queue.isEmpty());
		for (int i = 0; i < files.size(); i++) {
			StubServers.Upload u = slots.get(before + i);
			assertEquals(new File(files.get(i)).getName(), u.fileName);
			// A file counts as sent only if the stub both received it and got the success report.
			assertTrue(u.arrived && u.successReported);
			assertArrayEquals(Files.readAllBytes(new File(files.get(i)).toPath()), u.bytes);
		}
		// The screen closes itself after the hand-off.
		assertTrue(backup.isFinishing());
	}

	@Test
	public void missingFilesAreDroppedWithNotice() throws Exception {
		imageMutleSelect select = AlbumTest.openFolder(AlbumTest.album(app), "Camera");
		AlbumTest.click(select, R.id.btnSelectAll);
		// Deleting the second photo after selection but before Next exercises the check made when
		// the backup screen opens.
		new File(photos.get(1)).delete();
		AlbumTest.click(select, R.id.btnNext);
		BackupPhotoToWeb backup = Robolectric.buildActivity(BackupPhotoToWeb.class,
				shadowOf(select).getNextStartedActivity()).setup().get();
		// The toast names the full path of the missing file.
		assertEquals("照片不存在：" + photos.get(1), ShadowToast.getTextOfLatestToast());
		assertEquals("您将备份总共 2 张照片到移动相册服务器:",
				((TextView) backup.findViewById(R.id.showinfobackup)).getText().toString());
		// Only the missing file is dropped; the other two keep their order.
		assertEquals(Arrays.asList("b2.jpg", "b0.jpg"), listed(backup));
	}
}
