/*
 * Describes one photo share job: file metadata, upload endpoint fields, byte progress and a status
 * code. A new instance starts with empty strings, STATUS_WAIT and the current time in
 * milliseconds. Clone copies another job's metadata but restarts its progress and loads a fresh
 * thumbnail.
 */
package cn.cydatix.photo.entity;

import android.graphics.Bitmap;

import cn.cydatix.photo.Utility;

import java.util.Date;

public class Upload {
	public String ServerUrl;
	public String FileId;
	public String Name;
	public String Description;
	public String FileExif;
	public String GPS;
	public String Address;
	public String FilePath;
	public String ShareWeb;
	public long createTime;
	public Bitmap Thumb;

	public int Length;
	public int Completed;

	/**
	 * 分享分片标识;
	 */
	public String TaskID;
	public String UploadUrl;
	public String UploadCode;

	/**
	 * The status values are 0, 2, 3 and 4; no constant uses 1.
	 */
	public static final int STATUS_WAIT = 0;
	public static final int STATUS_UPLOADING = 2;
	public static final int STATUS_OK = 3;
	public static final int STATUS_ERROR = 4;
	public int Status;

	public Upload() {
		this.ServerUrl = "";
		this.FileId = "";
		this.Name = "";
		this.Description = "";
		this.FileExif = "";
		this.GPS = "";
		this.Address = "";
		this.FilePath = "";
		this.ShareWeb = "";
		this.createTime = new Date().getTime();
		this.Thumb = null;

		this.Length = 0;
		this.Completed = 0;

		this.TaskID = "";
		this.UploadUrl = "";
		this.UploadCode = "";

		this.Status = STATUS_WAIT;
	}

	public String getTitle() {
		// Falls back to Name when Description is empty. For example, Description "" with Name
		// "a.jpg" gives "a.jpg".
		return Description.length() > 0 ? Description : Name;
	}

	public void Clone(Upload td) {
		this.ServerUrl = td.ServerUrl;
		this.FileId = td.FileId;
		this.Name = td.Name;
		this.Description = td.Description;
		this.FileExif = td.FileExif;
		this.GPS = td.GPS;
		this.Address = td.Address;
		this.FilePath = td.FilePath;
		this.ShareWeb = td.ShareWeb;
		this.createTime = td.createTime;
		// The thumbnail is not shared with td.Thumb; a new one comes from Utility.zoomBitmap on
		// td.FilePath with 100 and 100.
		this.Thumb = Utility.zoomBitmap(td.FilePath, 100, 100);

		this.Length = td.Length;
		// Completed and Status are reset, so the copy starts as a waiting job even if td was
		// part-way through an upload.
		this.Completed = 0;

		this.TaskID = td.TaskID;
		this.UploadUrl = td.UploadUrl;
		this.UploadCode = td.UploadCode;

		this.Status = STATUS_WAIT;
	}
}
