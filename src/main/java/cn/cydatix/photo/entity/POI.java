/*
 * Holds a nearby place's name, address and distance, passed between screens as a Parcelable. The
 * constructor starts the strings empty and the distance at zero. createFromParcel reads the fields
 * back in the order writeToParcel wrote them.
 */
package cn.cydatix.photo.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 附近地点
 */
public class POI implements Parcelable {
	/** 名称，为空时表示按关键字搜索的条目 */
	public String Name;
	public String Address;
	/** 距离 */
	public float Distance;

	public POI() {
		Name = "";
		Address = "";
		Distance = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		dest.writeString(Address);
		dest.writeFloat(Distance);
	}

	public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
		public POI createFromParcel(Parcel source) {
			POI entity = new POI();
			entity.Name = source.readString();
			entity.Address = source.readString();
			entity.Distance = source.readFloat();
			return entity;
		}

		public POI[] newArray(int size) {
			return new POI[size];
		}
	};
}
