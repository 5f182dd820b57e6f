/*
 * Describes one file for an upload. The form field name is fixed as file, the length is read from
 * disk on each call, and the stream is opened on the first getInStream call and then cached.
 */
package cn.cydatix.photo.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 上传的文件。getInStream 每次返回同一个流，文件不存在时为null
 */
public class UploadFile {
	private String path;
	private String fileName;
	private InputStream inStream;

	public UploadFile(String path, String fileName, String contentType) {
		this.path = path;
		this.fileName = fileName;
	}

	public String getFormName() {
		return "file";
	}

	public String getFileName() {
		return fileName;
	}

	public int getLength() {
		return (int) new File(path).length();
	}

	public InputStream getInStream() {
		// A missing file leaves inStream null, so each later call tries to open the file again.
		if (inStream == null) {
			try {
				inStream = new FileInputStream(path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return inStream;
	}
}
