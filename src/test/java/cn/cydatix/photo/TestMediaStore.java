package cn.cydatix.photo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store, which Robolectric lacks: image and thumbnail rows kept in memory under
 * the "media" authority. Tests hand it the rows a phone would have and read what the app inserts.
 */
public class TestMediaStore extends ContentProvider {
	public final List<ContentValues> images = new ArrayList<ContentValues>();
	public final List<ContentValues> thumbnails = new ArrayList<ContentValues>();

	public static TestMediaStore install() {
		return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	/** Adds an image row for a file, as the media scanner would; returns its content Uri. */
	public Uri addImage(String path, String folder) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, path);
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
		row.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	private List<ContentValues> table(Uri uri) {
		return uri.getPath().contains("/thumbnails") ? thumbnails : images;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = table(uri);
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<ContentValues> rows = table(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			if (uri.getLastPathSegment().matches("\\d+") && ContentUris.parseId(uri) != row.getAsLong(MediaStore.MediaColumns._ID))
				continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (!cursor.moveToFirst())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
