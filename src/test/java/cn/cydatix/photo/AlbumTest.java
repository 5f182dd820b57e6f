/*
 * Robolectric tests for the album flow. EmbeddedAlbum lists the media-store folders with
 * newest-first previews, imageMutleSelect shows one folder's photos as checkable cells, and Next
 * passes the chosen paths to the following screen. setUp fills a test media store with five
 * 400x300 Camera photos, one 200x200 Screenshots photo, a row whose file does not exist, and a
 * 32x24 thumbnail row. The static helpers drive the screens the way a user would, run the main
 * looper so posted work lands, and read their results back from the views.
 */
package cn.cydatix.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The album's folders from the media store, and the multi-select grid of one folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
	private Context app;
	private TestMediaStore store;
	private File dcim;
	/**
	 * Paths of the Camera photos in the order they were added, so camera[4] is the newest. The
	 * Next assertion checks the selected paths against these.
	 */
	private final String[] camera = new String[5];

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		store = TestMediaStore.install();
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// Each photo is written as a real JPEG and registered, so the app's decoder has actual
		// files to read.
		for (int i = 0; i < 5; i++)
			camera[i] = addPhoto("Camera", "c" + i + ".jpg", 400, 300);
		addPhoto("Screenshots", "s0.jpg", 200, 200);
		store.addImage(new File(dcim, "Gone/g.jpg").getPath(), "Gone");   // row left by a deleted file
		// the media store's thumbnail of the newest camera photo
		ContentValues thumb = new ContentValues();
		// The 32-pixel width tells this thumbnail apart from the 100-wide scaled previews in the
		// assertions below.
		thumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, 5);
		thumb.put(MediaStore.Images.Thumbnails.DATA, jpeg(new File(dcim, ".thumbnails/5.jpg"), 32, 24));
		store.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
	}

	static String jpeg(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The color is derived from the size, so each size gives a distinct solid image; for
		// example, 400x300 gives rgb(144, 44, 90).
		bitmap.eraseColor(Color.rgb(w % 256, h % 256, 90));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getPath();
	}

	private String addPhoto(String folder, String name, int w, int h) throws Exception {
		String path = jpeg(new File(dcim, folder + "/" + name), w, h);
		store.addImage(path, folder);
		return path;
	}

	/** Opens the album as TakePhoto's btnBrow does, once every folder's cell shows its first preview. */
	static EmbeddedAlbum album(Context app) throws Exception {
		EmbeddedAlbum album = Robolectric.buildActivity(EmbeddedAlbum.class,
				new Intent(app, EmbeddedAlbum.class)).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.floderGrid);
		// Each adapter position must have a laid-out child whose top-left preview already holds a
		// bitmap. The main looper runs between checks so that worker results reach the views.
		AppTestSupport.waitFor("folder previews", () -> {
			for (int i = 0; i < grid.getCount(); i++)
				if (grid.getChildCount() <= i || bitmap(grid.getChildAt(i), R.id.imgleft) == null)
					return false;
			return true;
		});
		return album;
	}

	/** Taps the named folder's cell in the album and opens the grid it starts. */
	static imageMutleSelect openFolder(EmbeddedAlbum album, String folder) throws Exception {
		GridView grid = (GridView) album.findViewById(R.id.floderGrid);
		int position = 0;
		// Matching the name followed by "(" means Camera does not match a label such as
		// Camera2(1).
		while (!cellText(grid, position).startsWith(folder + "("))
			position++;
		// The click should start imageMutleSelect and finish the album. The started Intent is then
		// built into a real activity so the test can continue on the next screen.
		grid.performItemClick(grid.getChildAt(position), position, position);
		Intent next = shadowOf(album).getNextStartedActivity();
		assertEquals(imageMutleSelect.class.getName(), next.getComponent().getClassName());
		assertTrue(album.isFinishing());
		return Robolectric.buildActivity(imageMutleSelect.class, next).setup().get();
	}

	static String cellText(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.textView1)).getText().toString();
	}

	static Bitmap bitmap(View cell, int id) {
		Drawable d = ((ImageView) cell.findViewById(id)).getDrawable();
		// An ImageView holding no drawable, or a drawable that is not a bitmap, reads as null; the
		// waits treat that as not loaded yet.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void albumShowsFoldersAndSelectedPhotosGoToBackup() throws Exception {
		EmbeddedAlbum album = album(app);
		GridView grid = (GridView) album.findViewById(R.id.floderGrid);
		assertEquals(2, grid.getCount());   // the deleted file's folder is not shown
		// Cell order is not fixed, so each cell is picked by its label.
		View cameraCell = grid.getChildAt(cellText(grid, 0).startsWith("Camera") ? 0 : 1);
		View shotsCell = grid.getChildAt(cellText(grid, 0).startsWith("Camera") ? 1 : 0);
		assertEquals("Camera(5)", ((TextView) cameraCell.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Screenshots(1)", ((TextView) shotsCell.findViewById(R.id.textView1)).getText().toString());
		// four previews, newest first: the thumbnail row's file for photo 5, scaled-down photos for the rest
		Bitmap first = bitmap(cameraCell, R.id.imgleft);
		assertEquals(32, first.getWidth());
		for (int id : new int[] { R.id.imgright, R.id.imgleftbuttom, R.id.imgrightbuttom })
			assertEquals(100, bitmap(cameraCell, id).getWidth());
		assertNotNull(bitmap(shotsCell, R.id.imgleft));
		// Screenshots holds one photo, so only the first of its four previews is filled.
		assertNull(bitmap(shotsCell, R.id.imgright));

		imageMutleSelect select = openFolder(album, "Camera");
		assertEquals("Camera", ((TextView) select.findViewById(R.id.imageflodertitle)).getText().toString());
		GridView photos = (GridView) select.findViewById(R.id.imageDetailGrid);
		assertEquals(5, photos.getCount());
		// Previews load asynchronously, so the test waits for the last cell before reading sizes.
		// Cell 0 is the newest photo and shows the 32-wide thumbnail.
		AppTestSupport.waitFor("photo grid", () -> bitmap(photos.getChildAt(4), R.id.itemImage) != null);
		assertEquals(32, bitmap(photos.getChildAt(0), R.id.itemImage).getWidth());
		assertEquals(100, bitmap(photos.getChildAt(1), R.id.itemImage).getWidth());
		// A second tap on the same cell clears its check. btnSelectAll toggles between all checked
		// and none checked.
		tap(photos, 1);
		assertTrue(checked(photos, 1));
		tap(photos, 1);
		assertFalse(checked(photos, 1));
		click(select, R.id.btnSelectAll);
		for (int i = 0; i < 5; i++)
			assertTrue(checked(photos, i));
		click(select, R.id.btnSelectAll);
		for (int i = 0; i < 5; i++)
			assertFalse(checked(photos, i));
		// In the newest-first grid, cells 0 and 3 hold camera[4] and camera[1]. They reach
		// BackupPhotoToWeb in that order under photoLocalURL.
		tap(photos, 0);
		tap(photos, 3);
		select.findViewById(R.id.btnNext).performClick();

		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(BackupPhotoToWeb.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList(camera[4], camera[1]), next.getStringArrayListExtra("photoLocalURL"));
		assertTrue(select.isFinishing());
	}

	static void tap(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		// Idling the main looper runs posted UI work, so the check mark is updated before the test
		// reads it.
		ShadowLooper.idleMainLooper();
	}

	static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Whether the cell's check mark shows the checked box. */
	static boolean checked(GridView grid, int position) {
		Drawable shown = ((ImageView) grid.getChildAt(position).findViewById(R.id.checkboxImage)).getDrawable();
		Drawable checkedBox = grid.getContext().getDrawable(R.drawable.checkboxed);
		// Drawables are compared by constant state, because each getDrawable call returns a new
		// instance while instances loaded from the same resource share one state.
		return shown.getConstantState().equals(checkedBox.getConstantState());
	}

	@Test
	public void nextWithNoneOrOnePhoto() throws Exception {
		imageMutleSelect select = openFolder(album(app), "Screenshots");
		select.findViewById(R.id.btnNext).performClick();
		// With nothing selected, Next shows a toast and returns to TakePhoto.
		assertEquals("未选择任何照片!", ShadowToast.getTextOfLatestToast());
		assertEquals(TakePhoto.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

		// one photo: FilterPhoto at the default quality level, SharePhoto at level 0
		tap((GridView) select.findViewById(R.id.imageDetailGrid), 0);
		select.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(FilterPhoto.class.getName(), next.getComponent().getClassName());
		assertEquals(new File(dcim, "Screenshots/s0.jpg").getPath(), next.getStringExtra("FilePath"));
		assertTrue(next.getBooleanExtra("FromMutleSelect", false));
		// The filter preview keeps the 200-pixel width of the original 200x200 photo.
		assertEquals(200, ShareFromAppTest.filterPreview(Robolectric.buildActivity(FilterPhoto.class, next).setup().get()).getWidth());

		// Quality level 0 is stored before the folder is reopened. Next then goes to SharePhoto
		// and passes the path under File instead of FilePath.
		Utility.setPicQualityLevel(app, 0);
		select = openFolder(album(app), "Screenshots");
		tap((GridView) select.findViewById(R.id.imageDetailGrid), 0);
		select.findViewById(R.id.btnNext).performClick();
		next = shadowOf(select).getNextStartedActivity();
		assertEquals(SharePhoto.class.getName(), next.getComponent().getClassName());
		assertEquals(new File(dcim, "Screenshots/s0.jpg").getPath(), next.getStringExtra("File"));
	}

	@Test
	public void albumCanBeRestartedAndLeftWhileItDecodes() throws Exception {
		// the activity requeries its managed cursors when it restarts, so none of them may be closed
		for (Cursor managed : shadowOf(album(app)).getManagedCursors())
			assertFalse(managed.isClosed());

		// a library of many folders, left as soon as it opens
		for (int i = 0; i < 6; i++)
			addPhoto("Folder" + i, "f.jpg", 1600, 1200);
		final Throwable[] failed = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are captured into failed, so a crash on the decoder
		// thread fails the test. The previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed[0] = e);
		try {
			ActivityController<EmbeddedAlbum> left = Robolectric.buildActivity(EmbeddedAlbum.class).create();
			// The decoder thread is read from the activity's private field named thread. Joining
			// it after destroy makes the test wait until that thread has ended.
			Thread decoder = ReflectionHelpers.getField(left.get(), "thread");
			left.destroy();
			decoder.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// The decoder must not throw after its activity was destroyed.
		assertNull(failed[0]);
	}
}
