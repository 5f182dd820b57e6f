/*
 * Describes one share platform the user can post to: identity, icon and facade image, OAuth
 * address, binding and default-share flags, auth mode and account name. As a Parcelable,
 * writeToParcel and CREATOR carry every field except isChecked. The rebuilt copy therefore always
 * has isChecked false from the constructor.
 */
package cn.cydatix.photo.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class WebSite implements Parcelable {
	public static final int AUTH_MODE_SESSION = 0;
	public static final int AUTH_MODE_BASIC = 1;
	public static final int AUTH_MODE_OAUTH = 2;
	
	public String Id;
	/** 名称 */
	public String Name;
	/** 图标 */
	public String Icon;
	public String FacadePic;
	public String OAuthUrl;
	/** 是否已绑定 */
	public boolean Binded;
	/** 是否默认选择分享的平台 */
	public boolean DefaultShare;
	/** 授权方式 0：session，1：basic，2：oauth */
	public int AuthMode;
	public String UserName;
	
	public boolean isChecked;
	
	
	public WebSite() {
		Id = "";
		Name = "";
		Icon = null;
		FacadePic = null;
		OAuthUrl = "";
		Binded = false;
		DefaultShare = false;
		AuthMode = AUTH_MODE_SESSION;
		UserName = "";
		isChecked=false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Id);
		dest.writeString(Name);
		dest.writeString(Icon);
		dest.writeString(FacadePic);
		dest.writeString(OAuthUrl);
		// AuthMode travels as a plain int and is not checked on reading, so any value survives the
		// round trip unchanged.
		dest.writeInt(AuthMode);
		// Both flags travel as one boolean array. readBooleanArray needs a destination of the same
		// length, which is why createFromParcel allocates exactly two slots.
		dest.writeBooleanArray(new boolean[] { Binded, DefaultShare });
		dest.writeString(UserName);
	}

	public static final Parcelable.Creator<WebSite> CREATOR = new Parcelable.Creator<WebSite>() {
		public WebSite createFromParcel(Parcel source) {
			WebSite entity = new WebSite();

			entity.Id = source.readString();
			entity.Name = source.readString();
			// Icon and FacadePic start as null, and a null written with writeString reads back as
			// null.
			entity.Icon = source.readString();
			entity.FacadePic = source.readString();
			entity.OAuthUrl = source.readString();
			entity.AuthMode = source.readInt();

			boolean[] others = new boolean[2];
			source.readBooleanArray(others);
			entity.Binded = others[0];
			entity.DefaultShare = others[1];

			entity.UserName = source.readString();

			return entity;
		}

		public WebSite[] newArray(int size) {
			return new WebSite[size];
		}
	};

	
}
