/*
 * Maps server return codes, held as strings, to Android string resource ids, with one table for
 * each operation: login, photo sharing, location lookup, account binding, update check and
 * registration. Every table is a public HashMap filled by a static block when the class is first
 * loaded. Callers look a code up with get(code) and get null for any code not listed. The tables
 * are independent, so the same key, such as "0", leads to a different resource in each one.
 */
package cn.cydatix.photo.entity;

import cn.cydatix.photo.R;

import java.util.HashMap;

public class ErrorCode {

	/* 登陆返回码 */
	public static HashMap<String, Integer> loginCode = new HashMap<String, Integer>();

	static {
		// The single-digit keys skip "2", so a login code of "2" gets null here, as do 107001,
		// 107003 and 107004.
		loginCode.put("0", R.string.login_error_0 );
		loginCode.put("1", R.string.login_error_1 );
		loginCode.put("3", R.string.login_error_3 );
		loginCode.put("4", R.string.login_error_4 );
		loginCode.put("5", R.string.login_error_5 );
		loginCode.put("6", R.string.login_error_6 );
		loginCode.put("7", R.string.login_error_7 );
		loginCode.put("8", R.string.login_error_8 );
		loginCode.put("9", R.string.login_error_9 );
		loginCode.put("107000", R.string.login_error_107000 );
		loginCode.put("107002", R.string.login_error_107002 );
		loginCode.put("107005", R.string.login_error_107005 );
		loginCode.put("107006", R.string.login_error_107006 );
		loginCode.put("107007", R.string.login_error_107007 );
		loginCode.put("107008", R.string.login_error_107008 );
		loginCode.put("107009", R.string.login_error_107009 );
	}
	
	/* 分享照片返回码 */
	public static HashMap<String, Integer> preUploadCode = new HashMap<String, Integer>();

	static {
		preUploadCode.put("0", R.string.share_photo_error_0 );
		preUploadCode.put("1", R.string.share_photo_error_1 );
		preUploadCode.put("2", R.string.share_photo_error_2 );
		preUploadCode.put("3", R.string.share_photo_error_3 );
	}

	/* 我在哪里返回码 */
	public static HashMap<String, Integer> poiCode = new HashMap<String, Integer>();

	static {
		poiCode.put("0", R.string.iamwhere_error_0 );
		poiCode.put("1", R.string.iamwhere_error_1 );
		poiCode.put("2", R.string.iamwhere_error_2 );
		poiCode.put("3", R.string.iamwhere_error_3 );
		poiCode.put("4", R.string.iamwhere_error_4 );
	}
	
	/* 绑定微博返回码 */
	public static HashMap<String, Integer> bindCode = new HashMap<String, Integer>();

	static {
		bindCode.put("0", R.string.setting_bind_error_0 );
		bindCode.put("1", R.string.setting_bind_error_1 );
		bindCode.put("2", R.string.setting_bind_error_2 );
		bindCode.put("3", R.string.setting_bind_error_3 );
		bindCode.put("4", R.string.setting_bind_error_4 );
	}
	
	/* 版本更新返回码 */
	public static HashMap<String, Integer> CheckUpdateCode = new HashMap<String, Integer>();

	static {
		// There is no "0" key in this table, so get("0") returns null.
		CheckUpdateCode.put("1", R.string.checkupdate_error_1 );
		CheckUpdateCode.put("2", R.string.checkupdate_error_2 );
		CheckUpdateCode.put("3", R.string.checkupdate_error_3 );
	}
	
	public static HashMap<String, Integer> RegErrCode = new HashMap<String, Integer>();

	static {
		// Key "0" maps to the register_ok resource, so this table also answers the success case,
		// not only failures.
		RegErrCode.put("0", R.string.register_ok );
		RegErrCode.put("1000", R.string.unspecific_error );
		RegErrCode.put("1001", R.string.invalid_request );
		RegErrCode.put("1005", R.string.invalid_session );
	}

}
