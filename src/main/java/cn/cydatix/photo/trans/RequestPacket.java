/*
 * Holds one call to a server: namespace, service path and action name, a creation-time date, a map
 * of named arguments, an optional upload file and a client OS string built from the Android
 * release. Arguments go in through addArgument, which may first pass the value's string form
 * through Utility.encode, and can be read back by name or cleared.
 */
package cn.cydatix.photo.trans;

import android.os.Build;

import cn.cydatix.photo.Utility;
import cn.cydatix.photo.entity.UploadFile;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * 请求数据保存类
 * 
 */
public class RequestPacket implements Serializable {
	public String serviceNameSpace;// 服务的命名空间
	public String servicePath;// 服务名
	public String action;// 要调用的函数
	/**
	 * Set when the packet is constructed, not when it is actually sent.
	 */
	public Date date = new Date();//数据发送的时间
	public HashMap<String, Object> arguments = new HashMap<String, Object>();

	public UploadFile uploadFile;
	
	public String clientOS = "Android "+Build.VERSION.RELEASE;

	/**
	 * 添加从服务器端请求的参数
	 * 
	 * @param field
	 * @param value
	 */
	public void addArgument(String field, Object value) {
		addArgument(field, value, false);
	}

	/**
	 * 添加从服务器端请求的参数
	 * 
	 * @param field
	 * @param value
	 * @param isEncode
	 *            是否编码,使用Utility.encode
	 */
	public void addArgument(String field, Object value, boolean isEncode) {
		if (isEncode) {
			// value.toString() is called here, so a null value with encoding requested throws
			// NullPointerException; without encoding a null is stored as is.
			arguments.put(field, Utility.encode(value.toString()));
		} else {
			arguments.put(field, value);
		}
	}

	/**
	 * 获取请求参数
	 * 
	 * @param field
	 * @return
	 */
	public Object getArgument(String field) {
		return arguments.get(field);
	}

	/**
	 * 清空请求参数
	 */
	public void clearArgs() {
		arguments.clear();
	}
}
