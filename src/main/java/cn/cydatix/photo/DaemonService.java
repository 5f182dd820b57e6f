/*
 * Keeps a queue of photo uploads in a bound Android service and runs them one at a time, from the
 * first waiting item onward. Clients use the binder to add, cancel, stop or restart items and to
 * register Handlers, and the service pushes queue, progress and error events to those Handlers as
 * Messages. Each transfer runs on its own thread, and its callbacks post Messages to
 * uploadHandler, which updates the queue. A file counts as done only after a second report request
 * gets code "0"; a restart first asks the server for a new upload slot. The static queue and maps
 * are created in onCreate and set to null in exit, so they are usable only between those calls.
 */
package cn.cydatix.photo;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.entity.Upload;
import cn.cydatix.photo.entity.UploadFile;
import cn.cydatix.photo.entity.WebSite;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DaemonService extends Service {
	/**
	 * Event codes carried in Message.arg1. Listener Handlers receive 1, 2 and 4. Codes 3 and 5 are
	 * posted only to uploadHandler, for a finished transfer and an accepted success report.
	 */
	public final static int ON_QUEUE_CHANGED = 1;
	public final static int ON_UPLOAD_STATUS_CHANGED = 2;
	public final static int ON_UPLOAD_SUCCESS = 3;
	public final static int ON_UPLOAD_ERROR = 4;
	public final static int ON_UPLOAD_FINISH = 5;
	/**
	 * Read only by exit: when true, exit asks the ActivityManager to restart the package. exit
	 * then sets it back to true, so a false value holds for one exit only.
	 */
	public static boolean killProcess = true;
	/**
	 * exit resets this to false. It is not read anywhere in this class.
	 */
	public static boolean bLogout = false ;
	
	//待上传列表(静态)
	private static ArrayList<Upload> uploadQueue = null;
	//监听器
	private static HashMap<Integer, Handler> listeners = null;
	//上传事件监听器(根据文件ID)
	private static HashMap<String, ResponseHandler> responseHandlers = null;
	//网盘列表
	public static ArrayList<WebSite> websites = null;
	//当前位置信息
	public static Location location = null;
	
	/**
	 * Returned from every onBind; its methods operate on the static queue and maps below.
	 */
	private ServiceBinder binder = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every other method assumes these collections are non-null. exit sets them back to null.
		uploadQueue = new ArrayList<Upload>();
		listeners = new HashMap<Integer, Handler>();
		responseHandlers = new HashMap<String, ResponseHandler>();
		websites = new ArrayList<WebSite>();
		binder = new ServiceBinder();
		Utility.println("DaemonService created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Utility.println("PlayService onBind");
		return binder;
	}

	@Override
	public void onDestroy() {
		Utility.println("DaemonService onDestroy");
		super.onDestroy();
		// Runs after super.onDestroy, so the running transfer is stopped and the static state is
		// cleared even as the service goes away.
		exit();
	}
	
	// 关闭应用程序
	public void exit() {
		// 停止上传
		String fileId = getCurrUpload();
		// getCurrUpload gives null when nothing is uploading, so only a live transfer is stopped
		// through its stored ResponseHandler.
		if (fileId!=null) {
			if (responseHandlers.get(fileId)!=null) {
				responseHandlers.get(fileId).Stop();
			}
			setUploadStatus(fileId, Upload.STATUS_ERROR); // 4: 上传出错
		}
		clearUploadQueue();
		
		// 移除监听器
		listeners.clear();
		// After this, any binder call that touches listeners or responseHandlers would hit null.
		// The two Handlers guard only on uploadQueue.
		listeners = null;
		responseHandlers.clear();
		responseHandlers = null;
		
		// 清空列表
		websites.clear();
		websites = null;
		
		// 停止位置服务
		LocationManager locMan = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Covers updates started through requestLocation, and clears the shared last fix.
		locMan.removeUpdates(locationListener);
		location = null;
		
		// 清空所有Notification
		NotificationManager ntfManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		ntfManager.cancelAll();
		
		// 强制杀死进程
		if (killProcess) {
			// Asks the system to restart this whole package, which ends the process, unless a
			// caller set killProcess to false before this exit.
			ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		    am.restartPackage(this.getPackageName());
		}
		killProcess = true;
		bLogout = false;
	}

	//获取当前上传项
	private String getCurrUpload() {
		// Returns the FileId of the first item in the uploading state, or null. uploadNext never
		// starts a second transfer while one is uploading, so the first match is the only one.
		String fileId = null;
		for (Upload upload: uploadQueue) {
			if (upload.Status==Upload.STATUS_UPLOADING) { // 2: 上传中
				fileId = upload.FileId;
				break;
			}
		}
		return fileId;
	}
	
	// 定位
	private LocationListener locationListener = new LocationListener() {
	    @Override
	    public void onLocationChanged(Location loc) {
	    	DaemonService.location = loc;
	    	Utility.println("onLocationChanged, lat:"+loc.getLatitude()+", lon:"+loc.getLongitude());
	    }

	    @Override
	    public void onProviderDisabled(String provider) {
	    	System.out.println("onProviderDisabled:"+provider);
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
	    	System.out.println("onProviderEnabled:"+provider);
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	System.out.println("onStatusChanged:"+provider);
	    }
	};
	// 获取最佳位置提供商
	private String getLocationProvider(LocationManager locMan) {
		// NETWORK_PROVIDER is kept only if building the criteria or getBestProvider throws. With
		// enabledOnly true, getBestProvider can return null, and requestLocation checks for that.
		String provider = LocationManager.NETWORK_PROVIDER;
		try {
			// 先按精度排
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			provider = locMan.getBestProvider(criteria, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return provider;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Utility.println("DaemonService onUnbind");
		return super.onUnbind(intent);
	}
	
	//队列添加任务
	private boolean addUploadTask(Upload task) {
		// FileId acts as the unique key. A duplicate returns false, so addUpload skips the queue
		// event and the notification.
		if (getUpload(task.FileId)==null)
			return uploadQueue.add(task);
		else
			return false;
	}
	
	//从队列移除任务
	private boolean removeUploadTask(String fileId) {
		// Frees the thumbnail bitmap before removing the item. It returns at once after remove, so
		// the for-each loop never continues over a list it has just changed.
		for (Upload upload: uploadQueue) {
			if (upload.FileId.equals(fileId)) {
				if (upload.Thumb!=null && !upload.Thumb.isRecycled()) {
					upload.Thumb.recycle();
				}				
				return uploadQueue.remove(upload);
			}
		}
		return false;
	}
	
	//清空上传队列
	private void clearUploadQueue() {
		// Recycles every thumbnail, then empties and nulls the queue. uploadHandler and
		// reUploadHandler check that null to ignore late replies.
		for (Upload upload: uploadQueue) {
			if (upload.Thumb!=null && !upload.Thumb.isRecycled()) {
				upload.Thumb.recycle();
			}
		}
		uploadQueue.clear();
		uploadQueue = null;
	}

	//根据fileId获取上传条目
	private Upload getUpload(String fileId) {
		// Linear scan by FileId. Every queued item must have a non-null FileId, since equals is
		// called on it.
		for (Upload items: uploadQueue) {
			if (items.FileId.equals(fileId)) {
				return items;
			}
		}
		return null;
	}
	
	//设置上传状态
	private void setUploadStatus(String fileId, int status) {
		// An unknown FileId, such as an item already cancelled, is silently ignored.
		Upload upload = getUpload(fileId);
		if (upload!=null) {
			upload.Status = status;
		}		
	}
	
	//设置上传进度
	private void setUploadProgress(String fileId, int complete) {
		// Stores only the completed count; the total travels in the broadcast Message instead.
		Upload upload = getUpload(fileId);
		if (upload!=null) {
			upload.Completed = complete;
		}
	}
	
	//待上传队列改变
	private void onQueueChanged() {
		// Each handler gets its own copy of the Message, since a queued Message can't be sent again.
		Message msg = new Message();
		msg.arg1 = ON_QUEUE_CHANGED;
		for(Integer key : listeners.keySet()) {
			Handler handler = listeners.get(key);
			if (handler!=null) {
				handler.sendMessage(Message.obtain(msg));
			}
		}
		
		// An empty queue clears all notifications. Otherwise uploadNext is tried, which does
		// nothing if a transfer is already running.
		if(uploadQueue.size()<=0){
			NotificationManager ntfManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			ntfManager.cancelAll();				
		}else{
			uploadNext();	
		}
	}
	private void onUploadStatusChanged(String fileId, int completed, int total) {
		// Rebroadcasts progress to every listener with FileId, Completed and Total in the data
		// Bundle.
		Message msg = new Message();
		msg.arg1 = ON_UPLOAD_STATUS_CHANGED;
		Bundle data = new Bundle();
		data.putString("FileId", fileId);
		data.putInt("Completed", completed);
		data.putInt("Total", total);
		msg.setData(data);
		for(Integer key : listeners.keySet()) {
			Handler handler = listeners.get(key);
			if (handler!=null) {
				handler.sendMessage(Message.obtain(msg));
			}
		}
	}
	/**
	 * Marks the item as failed. It stays in the queue so restartUpload can find it later.
	 */
	private void onUploadError(String fileId) {
		//修改该项状态为错误，继续下一个
		setUploadStatus(fileId, Upload.STATUS_ERROR);
		
		Message msg = new Message();
		msg.arg1 = ON_UPLOAD_ERROR;
		Bundle data = new Bundle();
		data.putString("FileId", fileId);		
		msg.setData(data);
		for(Integer key : listeners.keySet()) {
			Handler handler = listeners.get(key);
			if (handler!=null) {
				handler.sendMessage(Message.obtain(msg));
			}
		}
	}
	
	//开始下一个上传
	public boolean uploadNext() {
		//正在上传的条目检测
		for(Upload uploading: uploadQueue) {
			// At most one transfer runs at a time; while any item is uploading, this returns false
			// at once.
			if (uploading.Status==Upload.STATUS_UPLOADING) {
				return false;
			}
		}
		
		//开始排队中的第一条上传
		for(Upload item: uploadQueue) {
			// Queue order decides. For example, with items [error, wait, wait] the second item
			// starts and failed items are skipped. If nothing is waiting, the "all uploaded"
			// notification is shown and false is returned.
			if (item.Status==Upload.STATUS_WAIT) { // 0: 排队中
				// uploadFile marks the item uploading before it returns, so the next call to
				// uploadNext sees a running transfer.
				uploadFile(item);
				// 添加上传Notification
				Utility.showNotification(this, Utility.format(
						getString(R.string.notifiction_begin_upload),
						item.getTitle()), getString(R.string.app_name),
						Utility.format(getString(R.string.notifiction_msg),
								uploadQueue.size()), false);
				return true;
			}
		}
		
		Utility.showNotification(this, getString(R.string.uploading_all),
				getString(R.string.app_name), getString(R.string.uploading_all),
				false);
		Utility.println("all items are uploaded.");
		//没有需要开始上传的条目，返回false
		return false;
	}
	
	//开始上传文件
	private void uploadFile(Upload upload) {
		Log.e("uploadPhotoFile", " request service 2===========2==== ");		
		Log.e("uploadPhotoFile","URL:"+upload.UploadUrl
				+"==Code:"+upload.UploadCode
				+"==address:"+upload.Address
				+"==fileID"+upload.FileId
				+"==filePaht:"+upload.FilePath
				+"==Title:"+upload.getTitle()
				
				);
		// The item's UploadUrl is used as the whole service path. The FileId and Title arguments
		// are read back by the callbacks to label their Messages.
		RequestPacket request = new RequestPacket();
		request.servicePath = upload.UploadUrl;
		request.addArgument("uploadCode", upload.UploadCode);
		request.addArgument("taskID", upload.TaskID);
		request.addArgument("FileId", upload.FileId);
		request.addArgument("Title", upload.getTitle());
		request.addArgument("Share", upload.ShareWeb);
		if (Utility.ticket.uid!=null) {
			request.addArgument("uid", Utility.ticket.uid);
		}
		request.uploadFile = new UploadFile(upload.FilePath, upload.Name, "image/jpeg");	
		// None of these callbacks touches the queue. Each one posts a Message to uploadHandler,
		// which makes all queue changes.
		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void onError(Object source, RequestPacket request, Exception e) {
				e.printStackTrace();
				Log.e("uploadPhotoFile", " request service 2==========error==== ");				
				Message msg = new Message();
				msg.arg1 = ON_UPLOAD_ERROR; //上传出错
				Bundle data = new Bundle();
				data.putString("FileId", request.getArgument("FileId").toString());
				data.putString("Title", request.getArgument("Title").toString());
				msg.setData(data);
				uploadHandler.sendMessage(msg);
			}

			@Override
			public void onReceive(Object source, RequestPacket request, String response) {
				Log.e("uploadPhotoFile", " request service 2==========success==== ");					
				Message msg = new Message();
				msg.arg1 = ON_UPLOAD_SUCCESS; //接口请求成功
				Bundle data = new Bundle();
				data.putString("FileId", request.getArgument("FileId").toString());
				data.putString("Title", request.getArgument("Title").toString());
				data.putString("Share", request.getArgument("Share").toString());
				msg.setData(data);
				uploadHandler.sendMessage(msg);
			}

			@Override
			public void onArriveSlice(Object source, int totalSize, int sliceSize, int completed) {
				Message msg = new Message();
				msg.arg1 = ON_UPLOAD_STATUS_CHANGED; //上传进度更新
				Bundle data = new Bundle();
				data.putString("FileId", request.getArgument("FileId").toString());
				data.putString("Title", request.getArgument("Title").toString());
				data.putInt("Completed", completed);
				data.putInt("Total", totalSize);
				msg.setData(data);
				uploadHandler.sendMessage(msg);
			}
		};
		// Kept by FileId so cancelUpload, stopUpload and exit can call Stop on it. uploadHandler
		// drops the entry once the transfer ends in error or success.
		responseHandlers.put(upload.FileId, handler);
		new Thread(new UploadRequest(request, handler)).start();
		//修改上传条目状态为上传中
		upload.Status = Upload.STATUS_UPLOADING;
		Utility.println("Begin upload file:"+upload.FileId+"["+upload.Name+"]");
	}
	
	//上传文件接口
	class UploadRequest implements Runnable {
		private RequestPacket request;
		private ResponseHandler handler;
		
		public UploadRequest(RequestPacket request, ResponseHandler handler) {
			this.request = request;
			this.handler = handler;
		}

		@Override
		public void run() {
			TransServer server = new TransServer();
			server.uploadWidthSocket(request, handler);
		}
	}
	
	//上传事件回调
	private Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A worker's late answer after exit finds no queue, and changes nothing.
			if (uploadQueue == null)
				return;
			String fileId = msg.getData().getString("FileId");	
			String title = msg.getData().getString("Title");
			switch (msg.arg1) {
			case ON_UPLOAD_STATUS_CHANGED:
				int completed = msg.getData().getInt("Completed");
				int total = msg.getData().getInt("Total");
				// Progress for an item that is no longer queued is ignored by setUploadProgress
				// but still forwarded to listeners.
				setUploadProgress(fileId, completed);
				onUploadStatusChanged(fileId, completed, total);
				break;
			case ON_UPLOAD_ERROR:
				onUploadError(fileId);
				Utility.println("this is upload error :"+fileId);
				responseHandlers.remove(fileId);
				Log.e("uploadPhotoFile", " request service 2==========upload file error==== ");
				// 添加上传Notification
				Utility.showNotification(DaemonService.this, Utility.format(
						getString(R.string.notifiction_upload_fail),
						title), getString(R.string.app_name),
						Utility.format(getString(R.string.notifiction_msg),
								uploadQueue.size()), false);				
				// The failed item stays in the queue with error status, and the next waiting item
				// starts.
				uploadNext();
				break;
			case ON_UPLOAD_SUCCESS: //文件上传成功，发起请求通知服务器
				Utility.println("file upload success:"+fileId);
    			Log.e("uploadPhotoFile", " request service 3==========3==== ");
    			String share = msg.getData().getString("Share");
				// The item is not removed yet; removal waits for the server's reply to this
				// report.
				reportUploadSuccess(fileId, title, share);
				responseHandlers.remove(fileId);
				break;
			case ON_UPLOAD_FINISH: //文件上传完成
				Utility.println("file upload finish:"+fileId);
				// Is false if the item was cancelled while the report was in flight. In that case
				// no notification is shown and no next upload is started here.
				if (removeUploadTask(fileId)) {
					onQueueChanged();
					// 添加上传Notification
					Utility.showNotification(DaemonService.this, Utility.format(
							getString(R.string.notifiction_upload_success),
							title), getString(R.string.app_name),
							Utility.format(getString(R.string.notifiction_msg),
									uploadQueue.size()), false);
					uploadNext();
				}
			default:
				break;
			}
		}
	};
	
	//通知服务器文件上传完成
	private void reportUploadSuccess(String fileId, String title, String share) {
		// The FileId is sent as NetDiskID. The reply handlers read NetDiskID back to know which
		// item the answer belongs to.
		RequestPacket request = new RequestPacket();
		request.servicePath = "/AndMob/MobileUploadSuccess";
		request.addArgument("Mobile", Utility.ticket.UserName, true);
		request.addArgument("NetDiskID", fileId);
		request.addArgument("Share", share);
		request.addArgument("Title", title);	
		if (Utility.ticket.uid!=null) {
			request.addArgument("uid", Utility.ticket.uid);
		}
		new Thread(new SendUploadSuccess(request)).start();
	}
	
	class SendUploadSuccess implements Runnable {
		private RequestPacket request;
		public SendUploadSuccess(RequestPacket request) {
			this.request = request;
		}

		@Override
		public void run() {
			// Unlike the file transfer, which uses the no-argument TransServer and a full upload
			// URL, this report goes to the host returned by Utility.getHttpServerHost.
			TransServer server = new TransServer(Utility.getHttpServerHost(DaemonService.this));
            Log.e("uploadPhotoFile", " request service 3==========3==== ");
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
            		Log.e("uploadPhotoFile", " request service 3==========error==== ");
					Utility.println("file:"+request.getArgument("NetDiskID").toString()+" SendUploadSuccess onError");
					Message msg = new Message();
					msg.arg1 = ON_UPLOAD_ERROR; //上传出错
					Bundle data = new Bundle();
					data.putString("FileId", request.getArgument("NetDiskID").toString());
					data.putString("Title", request.getArgument("Title").toString());
					msg.setData(data);					
					uploadHandler.sendMessage(msg);
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String response) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("FileId", request.getArgument("NetDiskID").toString());
					data.putString("Title", request.getArgument("Title").toString());
					msg.setData(data);
            		Log.e("uploadPhotoFile", " request service 3==========success==== ");					
					try{
						// Only a code of "0" counts as finished. Any other code, or a missing code
						// or unparsable body (which throws into the catch), becomes an upload
						// error for the same FileId. For example, {"code":1} gives "1", which is
						// an error.
						JSONObject result = (JSONObject) new JSONParser().parse(response);
						String errcode = result.get("code").toString();
						Log.e("uploadPhotoFile", "request service 3 code:"+errcode);
						if(errcode.equals("0")){
							msg.arg1 = ON_UPLOAD_FINISH; //上传完成
						}else{
							msg.arg1 = ON_UPLOAD_ERROR; //上传出错
						}
					}catch(Exception e){
						msg.arg1 = ON_UPLOAD_ERROR; //上传出错
						e.printStackTrace();
					}
					uploadHandler.sendMessage(msg);
				}
			});
		}
	}	
	
	//重传事件回调
	private Handler reUploadHandler = new Handler() {
		// Handles answers to restartUpload's slot request, which arrive from the
		// ReUploadSendRequest thread.
		public void handleMessage(Message msg) {
			// A late reply after exit finds no queue, and changes nothing.
			if (uploadQueue == null)
				return;
			// arg2 is set to 200 only on a successful pre-upload reply; error replies carry just
			// an arg1 string id, which is shown while the failed item stays in the queue.
			if (msg.arg2==200) {
				Upload upload = new Upload();
				Upload preUpload = (Upload) msg.obj;
				// The new item copies the failed one but takes the new FileId, task and upload URL
				// from the server; it replaces the failed one only if that is still queued, and
				// addUpload then queues it and starts it if nothing is running.
				upload.Clone(preUpload);
				upload.FileId = msg.getData().getString("FileId");
				upload.TaskID = msg.getData().getString("taskID");
				upload.UploadCode = msg.getData().getString("uploadCode");
				upload.UploadUrl = msg.getData().getString("url");
				//删除原先该条目记录
				if (removeUploadTask(preUpload.FileId))
					binder.addUpload(upload);
			} else {
				// arg1 holds a string resource id chosen by ReUploadSendRequest.
				Utility.showToast(DaemonService.this, msg.arg1, Toast.LENGTH_SHORT);
			}
		}
	};
	//重传预获取上传链接
	public class ReUploadSendRequest implements Runnable{
		private RequestPacket request;
		private Upload failedUpload;
		public ReUploadSendRequest(RequestPacket request, Upload failedUpload){
			this.request = request;
			this.failedUpload = failedUpload;
		}
		@Override
		public void run(){
			TransServer server = new TransServer(failedUpload.ServerUrl);
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println("onError");
					Message msg = new Message();				
					// The class must match exactly, so only ServerException itself counts as a
					// server error; any other exception, including a subclass, shows the network
					// error text.
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
					reUploadHandler.sendMessage(msg);	
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String response) 
				{
					Message msg = new Message();
					JSONObject result;
					try {
						result = (JSONObject) new JSONParser().parse(response);
						String errcode = result.get("code").toString();
						// On code "0" the reply must have uploadCode, url, taskID and netDiskID.
						// If any is missing, toString throws and the catch turns the result into
						// the generic action error.
						if(errcode.equals("0")){
				            msg.arg2 = 200; // 操作成功
				            Bundle data = new Bundle();
				            data.putString("uploadCode", result.get("uploadCode").toString());
				            data.putString("url", result.get("url").toString());
				            data.putString("taskID", result.get("taskID").toString());
				            data.putString("FileId", result.get("netDiskID").toString());
				            // Carries the failed item so reUploadHandler can copy it and remove it
				            // by its old FileId.
				            msg.obj = failedUpload;
				            msg.setData(data);  
				            
						}else{
							// Maps the server's code to a message string id through
							// ErrorCode.preUploadCode.
							msg.arg1 = ErrorCode.preUploadCode.get(errcode);
						}
					} catch (Exception e) {
						msg.arg1 = R.string.alert_ActionErr;
						e.printStackTrace();
					}
					reUploadHandler.sendMessage(msg);				
				}
			});
		}
		
	}
	
	//IDaemonService实现类
	protected class ServiceBinder extends Binder implements IDaemonService {
		//请求定位
		@Override
		public void requestLocation() {
			LocationManager locMan = (LocationManager) DaemonService.this.getSystemService(Context.LOCATION_SERVICE);
			String provider = getLocationProvider(locMan);
			Utility.println("requestLocation:"+provider);
			if (provider!=null)
				locMan.requestLocationUpdates(provider, 3000, 10, locationListener);
		}
		@Override
		public void stopLocation() {
			LocationManager locMan = (LocationManager) DaemonService.this.getSystemService(Context.LOCATION_SERVICE);
			// Also clears the shared last fix, so readers of location see null until a new fix
			// arrives.
			locMan.removeUpdates(locationListener);
			DaemonService.location = null;
		}
		
		//新增上传任务
		public void addUpload(Upload task) {
			// A duplicate FileId skips the queue event and the notification, but uploadNext is
			// still tried below.
			if (addUploadTask(task)) {
				onQueueChanged();
				// 添加上传Notification
				Utility.showNotification(DaemonService.this, Utility.format(
						getString(R.string.notifiction_addupload), task
								.getTitle()), getString(R.string.app_name),
						Utility.format(getString(R.string.notifiction_msg),
								uploadQueue.size()), false);
			}
			uploadNext();			
			
		}
		//获取上传列表
		@Override
		public ArrayList<Upload> getUploadQueue() {
			// Returns the live static list, not a copy. After exit it is null.
			return uploadQueue;
		}
		//移除上传文件
		@Override
		public void cancelUpload(String fileId) {
			// Stops the transfer, if one is running, before removing the item. onQueueChanged then
			// starts the next waiting item, or clears notifications if the queue is now empty.
			if (responseHandlers.get(fileId)!=null) {
				responseHandlers.get(fileId).Stop();
			}
			if (removeUploadTask(fileId)) {
				onQueueChanged();
			}
			responseHandlers.remove(fileId);
		}
		//停止上传文件
		@Override
		public void stopUpload(String fileId, boolean autoNext) {
			if (responseHandlers.get(fileId)!=null) {
				responseHandlers.get(fileId).Stop();
			}
			// The item stays queued as failed. With autoNext false, nothing else starts until
			// another call to uploadNext.
			setUploadStatus(fileId, Upload.STATUS_ERROR);
			if (autoNext)
				uploadNext();
		}
		//重新上传该文件
		@Override
		public void restartUpload(String fileId) {
			// An unknown FileId does nothing. Otherwise a new slot is requested using the old
			// item's metadata, and FileCreateTime is the current time as 14 digits, year first.
			Upload upload = getUpload(fileId);
			if (upload != null) 
			{
				RequestPacket request = new RequestPacket();
				Upload nUpload = new Upload();
				nUpload.Clone(upload);		
				request.servicePath = "/AndMob/MobileUploadUrl";
				request.addArgument("Mobile", Utility.ticket.UserName, true);
				request.addArgument("source", "5");
				request.addArgument("FileName", upload.Name, true);
				request.addArgument("FileSize", upload.Length);
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				request.addArgument("FileCreateTime", format.format(new Date()));
				request.addArgument("FileExif", upload.FileExif,true);
				request.addArgument("FileGPS", upload.GPS,true);
				request.addArgument("Description", upload.Description,true);
				request.addArgument("FileLocation", upload.Address,true);
				if (Utility.ticket.uid!=null) {
					request.addArgument("uid", Utility.ticket.uid);
				}			
				// The old item stays, failed, until the server gives a new slot: reUploadHandler
				// then replaces it.
				new Thread(new ReUploadSendRequest(request, upload)).start();	
			}
			
		}
		//注册上传变化监听器
		@Override
		public void addUploadChangeListener(Handler handler) {
			// Listeners are keyed by hashCode. Registering the same Handler twice keeps one entry,
			// and removal uses the same key.
			listeners.put(handler.hashCode(), handler);
		}
		//移除上传变化监听器
		@Override
		public void removeUploadChangeListener(Handler handler) {
			listeners.remove(handler.hashCode());
		}
		//支持多文件上传
		@Override
		public boolean addMutleUpload(ArrayList<Upload> taskList) {
			// An empty list returns false. Otherwise every Name is decoded with Utility.decode
			// before queuing, and the result is true even if every item was a duplicate.
			if(taskList.size()!=0){
				for(int i=0 ; i<taskList.size() ; i++)
				{
					taskList.get(i).Name = Utility.decode(taskList.get(i).Name);
					addUpload(taskList.get(i));
				}
				return true;
			}else{
				return false;
			}
		}
		
	}
}
