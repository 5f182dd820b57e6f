/*
 * Finds the device's position and reports the outcome to the caller's Handler. getLocation starts
 * a worker thread that, when a network is connected, polls the GPS provider once a second. If GPS
 * gives nothing usable it falls back to a JSON cell-tower lookup, and then to the network
 * provider's cached fix. A fresh GPS fix goes to a reverse-geocoding request, and the city name
 * found in the reply becomes the message object. Each reported outcome goes through
 * sendHandlerMessage, with what 1 for success and 2 for failure. The polling loop, the listener
 * callback and both parsers share the fields location, locationManager and isCycle.
 */
package cn.cydatix.photo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPSLocation{

	/**
	 * Seconds used twice: as the maximum age of an accepted GPS fix and as the number of
	 * one-second polls before GPS is abandoned.
	 */
	private final int GPSTIMELIMIT = 15;
	private Context context;
	private LocationManager locationManager;
	/**
	 * The latest fix found by any path; written by the worker thread, the listener and
	 * ParsCellIdAddress, and public so callers can read coordinates after a what 1 message.
	 */
	public Location location;
	private Handler handler;
	/**
	 * Connection class captured once in the constructor: 0 none, 1 Wi-Fi, 2 mobile with a cmwap
	 * access point name, 3 any other mobile; it is not refreshed later.
	 */
	private int networkType;
	/**
	 * Keeps the GPS polling loop running; cleared on an accepted fix, on timeout, on interrupt, or
	 * by updateLocation once updates are removed.
	 */
	private boolean isCycle;
	public GPSLocation(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		networkType = isNetworkAvailable(context);
		Log.e("networkType", networkType+"");
	}
	
	/**
	 * Returns the code for the first CONNECTED entry, in array order, that is Wi-Fi or mobile;
	 * connected entries of other types are skipped. With mobile listed first and connected, the
	 * result is 3 even if Wi-Fi is also connected.
	 */
	public static int isNetworkAvailable(Context context) {  
		int result = 0;//没有网络  
	    ConnectivityManager connectivityManager = (ConnectivityManager) context  
	        .getSystemService(Context.CONNECTIVITY_SERVICE);  
	    if (connectivityManager == null) {  
	     result = 0;  
	    } else {  
	    
	     NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();  
	     if (networkInfos != null) {  
	      for (int i = 0; i < networkInfos.length; i++) {  
	       if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {  
	        NetworkInfo netWorkInfo = networkInfos[i];  
	        if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {  
	         //WIFI  
	         result = 1;  
	         break;  
	        } else if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {  
	         //NET  
	         //WAP  
	         String netWorkname = netWorkInfo.getExtraInfo();  
	         // A null extra-info string counts as an ordinary mobile connection and yields 3.
	         if (netWorkname != null && (netWorkname.equalsIgnoreCase("cmwap") || netWorkname.equalsIgnoreCase("cmwap:gsm"))) {  
	          //cnwap  
	          result = 2;  
	         } else {  
	          //NO cnwap  
	          result=3;  
	         }  
	        break;  
	       }  
	      }  
	     }  
	    }  
	   }
	 return result;
	}   

	 public void getLocation(){
		 
		 // requestLocationUpdates without a Looper argument binds the listener to the calling
		 // thread's Looper, so the worker prepares one before any provider call.
		 new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				// With no connection the request fails at once with what 2 and no location
				// provider is touched.
				if(networkType != 0) {
					getLocationsFromGPS();
				}else {
					sendHandlerMessage("", 2);
				}
			}
		}).start();
	  
	 }
	 
	 private void getLocationsFromGPS(){
		 
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// GPS switched off skips polling entirely and goes straight to the cell-tower lookup.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { //gps is disabled, fall back to the cell location
				Log.e("gps", "is not used");
				getLocationFromCellID();

			} else {
							
				// The listener lets a fix that arrives while polling is under way be geocoded at
				// once through onLocationChanged.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					Log.e("Location gps:", "Latittude:" + location.getLatitude() + "  longtitude:" + location.getLongitude());
				
				}
				
				// time counts completed polls. A cached fix that is 20 s old is rejected (20000 >
				// 15000 ms). After 15 sleeps time reaches 15 at the check, and the cell fallback
				// runs about 15 s after polling began.
				int time = 0;
				isCycle = true;
				while (isCycle) {
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null) {  
						 Long System_time = System.currentTimeMillis();        
						 Long GPS_time = location.getTime();
						 //GPSTIMELIMIT秒之内
						 if((System_time-GPS_time)<=GPSTIMELIMIT*1000){
						 // flag true makes a failed geocode fall back to the cell lookup instead
						 // of reporting failure.
						 updateLocation(location,true);
						 isCycle = false;
						 }
					}
					if (time >= GPSTIMELIMIT) { //如果搜索到超过GPSTIMELIMIT秒还没有结果，结束GPS搜索
						// The isCycle test stops the cell fallback from running when a fix was
						// accepted earlier in this same pass.
						if(isCycle){
							getLocationFromCellID();//获取基站位置
							isCycle = false;
						}
					}

					time++;
					try {
						Thread.sleep(1000);//等待1秒钟后再进行获取
					} catch (InterruptedException e) {
						// An interrupted sleep ends polling through the cell fallback rather than
						// leaving the loop running.
						getLocationFromCellID();
						isCycle = false;
					}

				}
			}
	 }
		/**
		 * Removes the GPS listener first so a late fix cannot start a second geocode. Only GPRS or
		 * EDGE network types attempt the tower lookup; any other type goes straight to the network
		 * provider.
		 */
		private void getLocationFromCellID() {
			if (locationManager != null){
               locationManager.removeUpdates(locationListener);}
			TelephonyManager telephonyManaget = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int type = telephonyManaget.getNetworkType();
				Log.e(
						"GPSLocation",
						"NetworkType:" + telephonyManaget.getNetworkType() + "== NetworkName:"
								+ telephonyManaget.getNetworkOperatorName() + "======"+ TelephonyManager.NETWORK_TYPE_GPRS +"==" +TelephonyManager.NETWORK_TYPE_EDGE);

				if(type==TelephonyManager.NETWORK_TYPE_GPRS || type==TelephonyManager.NETWORK_TYPE_EDGE) {
					
						GsmCellLocation gcl = (GsmCellLocation) telephonyManaget.getCellLocation();
						if (gcl != null) {
						int cid = gcl.getCid();
						int lac = gcl.getLac();
						// A cell id or area code of -1 means the value is unavailable, so the
						// network provider is used instead.
						if (cid == -1 || lac == -1) {
							getLocationFromNetWork();
						} else {
							int mcc = 0;
					        int mnc = 0;
							Log.e("NetworkOperator",telephonyManaget.getNetworkOperator());
							// The first three digits of the operator string become the country
							// code and the next two the network code. For example "46001" gives
							// mcc 460 and mnc 1; a shorter or null string leaves both at 0.
							if(telephonyManaget.getNetworkOperator() != null && telephonyManaget.getNetworkOperator().length() >= 5){
								mcc =  Integer.valueOf(telephonyManaget.getNetworkOperator().substring(0,3));
								mnc =  Integer.valueOf(telephonyManaget.getNetworkOperator().substring(3,5));
							}
							
						    /** Building the parmeters to post */
						    try {
						  
						    JSONObject holder = new JSONObject();
						    
						    holder.put("version", "1.1.0");
						    holder.put("host", "maps.google.com");
						    // Country code 460 asks for a zh_CN address; any other code, including
						    // the default 0, asks for en_US.
						    if(mcc==460){
						    	holder.put("address_language", "zh_CN");
						    }else{
						    	holder.put("address_language", "en_US"); 
						    }
						    holder.put("request_address", true);
						   
						    JSONArray array = new JSONArray();
						    
						    JSONObject data = new JSONObject();
						    data.put("cell_id", cid);
						    data.put("location_area_code", lac);
						    data.put("mobile_country_code", mcc);
						    data.put("mobile_network_code", mnc);
						    array.put(data);
						    holder.put("cell_towers", array);
							DefaultHttpClient client = new DefaultHttpClient(); // 定义http客户端
							if (networkType != 0) {
								HttpResponse  response = null;
								// Type 2 sends the request through a fixed HTTP proxy with an
								// explicit target host and a relative path; other types post to
								// the full URL directly.
								if(networkType == 2) {
									HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
									HttpHost target = new HttpHost("maps.google.com", 80, "http");
								      client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy); 
								      HttpPost	 request = new HttpPost("/loc/json");  
								   
								      StringEntity se = new StringEntity(holder.toString());
								      request.setEntity(se);
								       response = client.execute(target, request); 
								}else {
									HttpPost	 request = new HttpPost("http://www.google.com/loc/json");  
								    StringEntity se = new StringEntity(holder.toString());
								    request.setEntity(se);
									response = client.execute(request);	
								}
								   
								Log.e("response code:",response.getStatusLine().getStatusCode()+"");
								HttpEntity entity = response.getEntity();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(entity.getContent()));
								// Lines are joined without separators, which still parses as JSON.
								String result = reader.readLine();
								StringBuffer sb = new StringBuffer();
								while (result != null) {
									sb.append(result);
									result = reader.readLine();
								}
								reader.close();
								client.getConnectionManager().shutdown();
								Log.i("lgs", "sb.toString()" + sb.toString());
								ParsCellIdAddress(sb.toString());
							}else {
								sendHandlerMessage("", 2);
							}
						   
							
					} catch (Exception e) {
						// Any failure here, including network, JSON or number errors, ends in the
						// network-provider fallback.
						e.printStackTrace();
						getLocationFromNetWork();
					}
					   
					}
						} else {
							getLocationFromNetWork();
						}
				}else {
				  getLocationFromNetWork();
				}
			}
		/**
		 * Registers a network listener and then reads the cached network fix. It reports what 1
		 * with an empty string if one exists and 2 otherwise; either report removes the listener
		 * that was just registered.
		 */
		private void getLocationFromNetWork() {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				Log.e("Location gps:", "Latittude:" + location.getLatitude() + "  longtitude:" + location.getLongitude());
			
			}
			if (location != null){
				sendHandlerMessage("", 1);
			    Log.e("GPSLocation","successfully");
			}
			else{
				sendHandlerMessage("", 2);
			    Log.e("GPSLocation","failed");
			}
		  }
		
		
		
		
		//根据经纬度的信息查找地址
		private void updateLocation(Location location,boolean flag){ 
			// Runs from both the polling loop (flag true) and the listener (flag false). It sends
			// a reverse-geocode GET for the fix's coordinates and hands the reply to
			// ParsGoogleAddress.
			Log.i("lgs", "location.getLatitude()"+location.getLatitude());
			Log.i("lgs", "location.getLongitude()"+location.getLongitude());
							// Removing updates and clearing isCycle here keeps the loop and the
							// listener from both geocoding the same fix.
							if (locationManager != null){
								locationManager.removeUpdates(locationListener);
								isCycle = false; 
							}
				          try{
				            DefaultHttpClient client = new DefaultHttpClient(); // 定义http客户端
						      HttpResponse  response = null;

							if (networkType != 0) {
								if(networkType == 2){
									  
								      
									HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
									HttpHost target = new HttpHost("maps.google.com", 80, "http");
								      client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy); 
								      // Latitude and longitude are joined with a comma in the
								      // latlng query, and Accept-Language asks for Chinese
								      // results.
								      HttpGet getRequest = new HttpGet("/maps/api/geocode/json?latlng="+location.getLatitude()+","+location.getLongitude()+"&sensor=true");
								      getRequest.setHeader("Accept-Language","zh-cn");
								       response = client.execute(target, getRequest); 
								}else {
									HttpGet getRequest = new HttpGet("http://maps.google.com/maps/api/geocode/json?latlng="+location.getLatitude()+","+location.getLongitude()+"&sensor=true");
								      
								      getRequest.setHeader("Accept-Language","zh-cn");
									 response = client.execute(getRequest);	
								}
								   
								HttpEntity entity = response.getEntity();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(entity.getContent()));
								String result = reader.readLine();
								StringBuffer sb = new StringBuffer();
								while (result != null) {
									sb.append(result);
									result = reader.readLine();
								}
								reader.close();
								client.getConnectionManager().shutdown();
								
								    Log.i("lgs", "sb.toString()" + sb.toString());
									ParsGoogleAddress(sb.toString(),true);
							}else {
								sendHandlerMessage("", 2);
							}
				          }catch (Exception e) {
			        	    // A failure during the polling path retries through the cell lookup; a
			        	    // failure in a listener-triggered call just reports what 2.
			        	    if(flag){
			        		getLocationFromCellID();
			        	    }else {
			        	    sendHandlerMessage("", 2);
			        	    }
							e.printStackTrace();
						}
			  }
		
		/**
		 * Only onLocationChanged acts; it geocodes with flag false, so a failure there ends in
		 * what 2 rather than another fallback.
		 */
		LocationListener locationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
					
			}

			@Override
			public void onProviderEnabled(String provider) {
			  
			}

			@Override
			public void onProviderDisabled(String provider) {
			   
			}

			@Override
			public void onLocationChanged(Location loc) {
				   if(loc != null){
					updateLocation(loc,false);
				   }
			}
		};
		
		/**
		 * Every outcome passes through here, so removing the listener first stops further
		 * callbacks after a result is posted. A null handler drops the message silently.
		 */
		public void sendHandlerMessage(String str, int EventType){
			if (locationManager != null){
				locationManager.removeUpdates(locationListener);
               }
			Message msg = new Message();
			msg.what = EventType;
			msg.obj = str;
			if (handler != null)
				handler.sendMessage(msg);
		}
		

	/**
	 * 解析基站定位查询返回的经纬度与地址信息
	 * 
	 * @param jsonStr
	 * @throws Exception
	 */
	public void ParsCellIdAddress(String jsonStr) throws Exception{
		// Starts from the cached network fix and overwrites its coordinates with those in the
		// reply's "location" object. A missing "location" key throws, and the caller's catch turns
		// that into the network fallback.
		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		JSONObject jObject = new JSONObject(jsonStr);
		JSONObject jDataObject = jObject.getJSONObject("location");
		//调用 Google Api 获取经纬度
		if(jDataObject!=null){
			// With no cached network location the position comes from the cell lookup alone.
			if (location == null && jDataObject.has("latitude") && jDataObject.has("longitude")) {
				// A new fix is created only when both coordinates are present; a lone coordinate
				// is applied only to an existing cached fix.
				location = new Location(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null && jDataObject.has("latitude")) {
				double latitude = jDataObject.getDouble("latitude");
				location.setLatitude(latitude);
			}
			if (location != null && jDataObject.has("longitude")) {
				double longitude = jDataObject.getDouble("longitude");
				location.setLongitude(longitude);
			}
			if (location != null){
				Log.e("Location gps:", "Latittude:" + location.getLatitude() + "  longtitude:" + location.getLongitude());
			    sendHandlerMessage("", 1);
			}else {
			//调用GEO Api 获取地址
			JSONObject addressObject = jDataObject.getJSONObject("address");
			if (addressObject != null) {
				if (addressObject.has("city")) {
					String cityStr = addressObject.getString("city");
					Log.i("lgs", "city..>"+cityStr);
					// The city name is reported as the message object with what 1.
					sendHandlerMessage(cityStr, 1);
				} else {
					// An address without a city falls back to the network provider.
					getLocationFromNetWork();
				}
				if (addressObject.has("street")) {
					@SuppressWarnings("unused")
					String streetStr = addressObject.getString("street");
				}
			}else {
				 getLocationFromNetWork();
			}
		}
	}else {
		 getLocationFromNetWork();
	}
  }
	
		/**
		 * 通过Google WEB查询对接数据库相应的经纬度的地址信息
		 * 
		 * @param jsonStr
		 * @throws Exception
		 */
	public void ParsGoogleAddress(String jsonStr, boolean flag)throws Exception {
		// Looks for a result whose types are exactly "locality" and "political", in either order.
		// Within it, it takes the first two-type address component that includes "locality" and
		// appends 市 to its long_name. For example, long_name "X" yields "X市".
		JSONObject jObject = new JSONObject(jsonStr);    
		Log.e("address:", jsonStr);
		JSONObject jAddObject;
		JSONArray jAddArray;
		JSONArray jResArray;
		JSONArray jTypesArray;
		JSONObject jResObject;

		int z;
		// Only the first locality is reported, so the handler gets exactly one message.
		boolean found = false;
		JSONArray jDataArray = jObject.optJSONArray("results");
		if(jDataArray != null) {
		for(int i=0;i < jDataArray.length() && !found; i ++) {
			jResObject = jDataArray.getJSONObject(i);
			jResArray = jResObject.optJSONArray("types");
			if(jResArray != null && (jResArray.length() == 2)) {
			if( ("locality".equalsIgnoreCase(jResArray.getString(0)) && "political".equalsIgnoreCase(jResArray.getString(1))) || ("locality".equalsIgnoreCase(jResArray.getString(1)) && "political".equalsIgnoreCase(jResArray.getString(0)))) {
				jAddArray = jResObject.optJSONArray("address_components");
				for(z = 0; z < jAddArray.length() && !found; z ++) {
					jAddObject = jAddArray.getJSONObject(z);
					jTypesArray = jAddObject.optJSONArray("types");
					if(jTypesArray != null && (jTypesArray.length() == 2)) {
					if( ("locality".equalsIgnoreCase(jTypesArray.getString(0)))|| ("locality".equalsIgnoreCase(jTypesArray.getString(1)))) {
						String cityStr = jAddObject.getString("long_name") + "市";
						sendHandlerMessage(cityStr, 1);
						found = true;
					}
					}

				}
			}
			}
		}
		}
		// When nothing matches and flag is set, the network provider's cached fix is used; with
		// flag false no message is sent at all.
		if(!found && flag){
	     	  getLocationFromNetWork();
		}
	}
}
