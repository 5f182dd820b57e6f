/*
 * Carries one media-library image's id, path, folder, name, MIME type and thumbnail path between
 * components as a Parcelable. The bitmap set through setBitmap lives only in memory, so an
 * instance rebuilt from a parcel starts with a null bitmap.
 */
package cn.cydatix.photo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 媒体库中的一张图片。缩略图位图不写入Parcel
 */
public class ImageInfo implements Parcelable {
	private int id;
	private String path;
	private String parentFolder;
	private String name;
	private String mimeType;
	private String thumbnails;
	private Bitmap bitmap;

	public ImageInfo(int id, String path, String parentFolder, String name, String mimeType, String thumbnails) {
		this.id = id;
		this.path = path;
		this.parentFolder = parentFolder;
		this.name = name;
		this.mimeType = mimeType;
		this.thumbnails = thumbnails;
	}

	public String getPath() {
		return path;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	public String getThumbnails() {
		return thumbnails;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the constructor's argument order that createFromParcel reads
		// back. Swapping two lines on either side would shift fields, for example path would come
		// back as parentFolder.
		dest.writeInt(id);
		dest.writeString(path);
		dest.writeString(parentFolder);
		dest.writeString(name);
		dest.writeString(mimeType);
		dest.writeString(thumbnails);
	}

	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
		public ImageInfo createFromParcel(Parcel source) {
			return new ImageInfo(source.readInt(), source.readString(), source.readString(), source.readString(),
					source.readString(), source.readString());
		}

		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};
}
