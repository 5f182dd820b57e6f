/*
 * Holds the key and name of one city in the province and city table that LocationTool builds. Both
 * fields start as empty strings when the no-argument constructor is used.
 */
package cn.cydatix.photo.register;

public class City {
	private String keyCity = "";// 城市key
	private String nameCity = "";// 城市名称

	public City() {

	}

	public City(String key, String name) {
		this.keyCity = key;
		this.nameCity = name;
	}

	public String getKeyCity() {
		return keyCity;
	}

	public void setKeyCity(String keyCity) {
		this.keyCity = keyCity;
	}

	public String getNameCity() {
		return nameCity;
	}

	public void setNameCity(String nameCity) {
		this.nameCity = nameCity;
	}

}
