/*
 * Turns a province code and a city code into a readable place name, using a province and city
 * table parsed from a JSON file in the raw resources. The Context is stored statically, and
 * getLocationTools or setContext must set it before getProvinceList runs, because parsing opens
 * the resource through it. getLocation parses the table once and keeps it in the static
 * provinceList. It then scans for the province, and for the city only inside the matched province.
 */
package cn.cydatix.photo.register;

import android.content.Context;

import cn.cydatix.photo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取位置工具类
 */
public class LocationTool {

	private static ArrayList<Province> provinceList = null; // 省

	private static Context context = null;
	private static LocationTool instance = null;
	private String provinceStr = "";// 省
	private String cityStr = "";// 市区

	public void setContext(Context context) {
		LocationTool.context = context;
	}

	public String getLocation(String pCode, String cCode) {
		boolean flag = true;
		provinceStr = "";
		cityStr = "";
		if (provinceList == null)
			provinceList = getProvinceList();
		// flag stops the outer scan once a province key matches. A null or empty pCode breaks out
		// on the first pass, leaving both names empty.
		for (int i = 0; i < provinceList.size() && flag; i++) {
			Province province = provinceList.get(i);
			if (pCode != null && !"".equals(pCode)) {
				if (pCode.equals(province.getKey1())) {
					provinceStr = province.getName1();
					flag = false;
					ArrayList<City> citys = province.getCityList();
					for (int j = 0; j < citys.size(); j++) {
						City city = citys.get(j);
						if (cCode != null && !"".equals(cCode)) {
							if (cCode.equals(city.getKeyCity())) {
								cityStr = city.getNameCity();
								break;
							}
						} else {
							// An empty cCode leaves the city name empty.
							break;
						}
					}
				} else {
					// This runs only before any match, because a match ends the loop.
					provinceStr = "";
					cityStr = "";
				}

			} else {
				break;
			}
		}
		// Suppose pCode matches a province named A and cCode matches its city B: the result is
		// "AB". A province match with no city match gives "A", and no province match gives "未知".
		if ("".equals(provinceStr) && "".equals(cityStr)) {
			return "未知";
		} else {
			return provinceStr + cityStr;
		}
	}

	public static LocationTool getLocationTools(Context c) {
		context = c;

		if (instance == null) {
			instance = new LocationTool();
		}
		return instance;
	}

	/**
	 * 解析位置信息json 写成了javabean
	 */
	public ArrayList<Province> getProvinceList() {

		ArrayList<Province> list = new ArrayList<Province>();
		Province province;
		// 将raw下（非assets）读取对象为输入流

		InputStream input = context.getResources().openRawResource(R.raw.locations);
		try {

			// The whole resource is read into memory and decoded as GBK, so the raw file must be
			// stored in that encoding.
			String res = readStream(input);

			JSONObject jsnodata = new JSONObject(res);

			JSONArray jArraydata = jsnodata.getJSONArray("province");

			for (int i = 0; i < jArraydata.length(); i++) {
				String key1 = jArraydata.getJSONObject(i).getString("id");
				String name1 = jArraydata.getJSONObject(i).getString("name");
				province = new Province();
				province.setKey1(key1);
				province.setName1(name1);
				JSONArray jArrayCity = jArraydata.getJSONObject(i).getJSONArray("city");

				ArrayList<City> cityList = new ArrayList<City>();
				for (int j = 0; j < jArrayCity.length(); j++) {
					String keyCity = jArrayCity.getJSONObject(j).getString("id");
					String cityName = jArrayCity.getJSONObject(j).getString("name");

					City city = new City();
					city.setKeyCity(keyCity);
					city.setNameCity(cityName);
					cityList.add(city);
					// Each city pass stores the same list object, so the province ends up holding
					// all its cities. For a province with an empty city array, setCityList is
					// never called.
					province.setCityList(cityList);

				}
				list.add(province);

			}

		} catch (Exception ex) {
			// A parse error is only logged. Provinces completed before the error stay in the
			// returned list, and getLocation caches that partial or empty list without parsing
			// again.
			ex.printStackTrace();
		}

		return list;
	}

	public static String readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// All bytes are collected before decoding, so a two-byte GBK character split across
		// 1024-byte reads still decodes correctly.
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return new String(outStream.toByteArray(), "GBK");
	}

}
