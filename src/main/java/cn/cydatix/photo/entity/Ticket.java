/*
 * Carries the signed-in user's credentials and app-level values such as version strings, traffic
 * and first-run flag, and implements Parcelable. Only UserName, Password and AuthCode are written
 * to the parcel and read back, in that order. Every other field on the rebuilt copy holds the
 * constructor's defaults, and daemonService is null there.
 */
package cn.cydatix.photo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import cn.cydatix.photo.IDaemonService;

public class Ticket implements Parcelable {
	public static final String APPMARKETID = "5";

	public String UserName;
	public String Password;
	public String AuthCode;
	public String updateUrl;
	public String AppVersion;
	public String lastAppVersion;
	public String donotNotify;

	public String uid;
	public String iErrorCode;
	/**当月已用流量*/
	public int TotleTraffic;
	
	public IDaemonService daemonService;
	
	/**表示是否第一次进入软件0:不是 1:是*/
	public String isFirst;
	

	public Ticket() {
		UserName = "";
		Password = "";
		AuthCode = "";
		updateUrl = "";
		AppVersion = "v1.0.0";
		lastAppVersion = "v1.0.0";
		donotNotify = "";

		// uid alone starts as null rather than an empty string, so readers must check it for null.
		uid = null;
		this.iErrorCode = "";
		this.TotleTraffic = 0;
		
		daemonService = null;
		
		isFirst = "0";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(UserName);
		dest.writeString(Password);
		dest.writeString(AuthCode);
	}

	public static final Parcelable.Creator<Ticket> CREATOR = new Parcelable.Creator<Ticket>() {
		public Ticket createFromParcel(Parcel source) {
			Ticket entity = new Ticket();
			entity.UserName = source.readString();
			entity.Password = source.readString();
			entity.AuthCode = source.readString();
			return entity;
		}

		public Ticket[] newArray(int size) {
			return new Ticket[size];
		}
	};
	
	
}
