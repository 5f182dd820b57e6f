/*
 * Plain holder for a province's key, display name and list of City entries. getCityList returns
 * the stored list itself, so adding to that list changes this Province.
 */
package cn.cydatix.photo.register;

import java.util.ArrayList;

/**
 * A province's key, display name and cities.
 */
public class Province {
	private String key1 = "";// 省key
	private String name1 = "";// 省名称
	private ArrayList<City> cityList = new ArrayList<City>();

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public ArrayList<City> getCityList() {
		return cityList;
	}

	public void setCityList(ArrayList<City> cityList) {
		this.cityList = cityList;
	}
}
