/*
 * Converts between media-store rows and files. It looks up the file path behind a content Uri,
 * registers a file as a new JPEG image row, and decodes a Uri's content into a Bitmap. Each method
 * returns null when nothing is found or nothing is produced.
 */
package cn.cydatix.photo.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

/**
 * 媒体库操作
 */
public class MediaStoreUtil {

	/**
	 * 媒体库Uri对应的文件路径，找不到时返回null
	 */
	public static String getImagePath(Context context, Uri uri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			// Only the first row is read; an empty cursor leaves path null. The cursor is closed
			// in both cases.
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}

	/**
	 * 把文件登记到媒体库，返回新记录的Uri
	 */
	public static String insertImage(Context context, String path, String title, String description) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// DATE_TAKEN is the insert time, not the capture time, and the MIME type is image/jpeg
		// whatever the file holds.
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return uri == null ? null : uri.toString();
	}

	public static Bitmap getBitmap(Context context, Uri uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			// decodeStream returns null for content it cannot decode. Any exception, including one
			// from a null stream, is caught and also gives null.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
