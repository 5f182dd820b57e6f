/*
 * Shows the device's external-storage images grouped into folders as a two-column grid, and opens
 * a multi-select screen for the tapped folder. onCreate builds the folder map once from the media
 * store, fixes its keys into an array that gives each grid position its folder, and hands both to
 * the adapter. A background thread then decodes up to four small previews per folder into the
 * shared ImageInfo objects. It posts to the handler after each folder so the grid redraws.
 * onDestroy stops that thread before recycling the bitmaps, and both the back key and the return
 * button go to TakePhoto and close this screen.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文件夹列表视图
 */
public class EmbeddedAlbum extends Activity{
	private GridView gridview;
	/**
	 * Folder display name to that folder's images; each list holds at least one entry, since a
	 * list is only created together with its first image.
	 */
	private HashMap<String, ArrayList<ImageInfo>> map;
	private FloderGridAdapter adapter;

	/**
	 * Snapshot of the map's keys in keySet order, taken once; grid position i is folder keys[i],
	 * both in the adapter and in the click handler.
	 */
	private String[] keys;
	private Button btnReturn=null;
	private Thread thread;

	/**
	 * Built as a field while the activity is constructed, so it is tied to the main thread and the
	 * notify runs there rather than on the decode thread.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filefloderframe);
		
		gridview = (GridView) findViewById(R.id.floderGrid);
		gridview.setNumColumns(2);
		
		btnReturn=(Button)findViewById(R.id.btnbackTotakephoto);

		map = getExternalImages();
		keys = new String[map.size()];
		
		int index=0;
		for(String key:map.keySet())
		{
			keys[index++]=key;
		}
		
		adapter=new FloderGridAdapter(this);
		adapter.setData(map,keys);
		gridview.setAdapter(adapter);
		
		// Fills previews folder by folder; the interrupt flag is only checked before each image,
		// so a decode already in progress runs to its end.
		thread = new Thread(){  
		    @Override  
		    public void run() {
		    	for(String key:map.keySet())
		    	{
		    		ArrayList<ImageInfo> list=map.get(key);
		    		int index=0;
		    		for(ImageInfo info:list){
		    			// 每个文件夹最多预览4张
		    			if(index==4||isInterrupted()) break;
		    			String thumbnails=info.getThumbnails();
		    			// Prefer the thumbnail file the media store recorded when there is one and
		    			// it still exists; otherwise shrink the full image.
		    			if(thumbnails!=null&&!"".equals(thumbnails)&&new File(thumbnails).exists()){
		    				info.setBitmap(getBmp(info.getThumbnails()));
		    			}else{
		    				info.setBitmap(getBmp(info.getPath()));
		    			}
		    			index++;
		    		}
		    		// One message per folder, so each folder's previews appear as soon as they are
		    		// ready instead of after all folders are done.
		    		handler.sendEmptyMessage(0);
		    	}
		    }  
		};  
		thread.start();
		gridview.setOnItemClickListener(new ItemClickListener());
		btnReturn.setOnClickListener(new btnReturnClickListener());
	}
	
	// 按目标高度缩小解码图片
		private Bitmap getBmp(String imgPath) {

			Bitmap bmp=null;
			// A null or empty path returns null without touching the file system.
			if(imgPath!=null&&!imgPath.equals("")){
			// 设置想要的高度
			int newHeight = 66;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass only reads the image size into options and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath,options);
			options.inJustDecodeBounds = false;
			//计算缩放比
			int be = (int)(options.outHeight / (float)newHeight);
			
			// Integer division truncates: a 1000-pixel-high image gives 15, while anything under
			// 66 pixels gives 0, which is raised to 1 so the image is decoded unscaled.
			if (be <= 0)
				be = 1;
			
			options.inSampleSize = be;
			//重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦
			bmp=BitmapFactory.decodeFile(imgPath,options);
			}
			
			return bmp;
		}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back opens TakePhoto and finishes this activity, then the key still goes on to the
		// default handling.
		case KeyEvent.KEYCODE_BACK: {
			Intent intent=new Intent(this,TakePhoto.class);
			startActivity(intent);
			finish();
			break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// The decode thread is ended first (interrupted, it stops at its next preview), so it no
		// longer reads the map or sets previews.
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
		// Images past the first four of a folder, or never reached by the thread, have no bitmap
		// and are skipped.
		for(String key:map.keySet()){
			ArrayList<ImageInfo> list=map.get(key);
			for(ImageInfo info:list){
				if(info.getBitmap()!=null) info.getBitmap().recycle();
			}
		}
		map.clear();
		map = null;  
		super.onDestroy();
	}
	
	/**
	 * Sends the tapped folder's ImageInfo list to imageMutleSelect under the key "images", which
	 * needs ImageInfo to be Parcelable; this screen then finishes.
	 */
	private void GotoImageMutleSelect(int position)
	{
		Intent intent=new Intent(this,imageMutleSelect.class);
		ArrayList<ImageInfo> images=map.get(keys[position]);
		
		ArrayList<String> list=new ArrayList<String>();
		for(ImageInfo info:images){
			list.add(info.getPath());
		}
		intent.putParcelableArrayListExtra("images", images);
		startActivity(intent);
		finish();
	}

	/**
	 * Queries every external image, drops rows whose file no longer exists, and groups the rest by
	 * bucket display name, attaching the thumbnail path found for the same image ID, or null. Rows
	 * are read from last to first, so each list is in reverse query order. Folders in different
	 * places that share a display name end up in one list.
	 */
	private HashMap<String, ArrayList<ImageInfo>> getExternalImages(){
		HashMap<Integer, String> thumbnail=getImageThumbnails();
		HashMap<String, ArrayList<ImageInfo>> map=new HashMap<String, ArrayList<ImageInfo>>();
		
		String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE};
		// not a managed cursor: it is closed below, and a managed one would be requeried on restart
		Cursor cursor= getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		int imageIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		int folderIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
		int mimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
		for (int i = cursor.getCount() - 1; i >= 0; i--) {
			cursor.moveToPosition(i);
			int imageID = cursor.getInt(imageIDIndex);
			String path = cursor.getString(dataIndex);
			String parentFolder = cursor.getString(folderIndex);
			String name = cursor.getString(nameIndex);
			String mimeType = cursor.getString(mimeTypeIndex);
			
			File file=new File(path);
			if(!file.exists()) continue;
			
			if(map.get(parentFolder)==null)
			{
				ArrayList<ImageInfo> list=new ArrayList<ImageInfo>();
				list.add(new ImageInfo(imageID,path,parentFolder,name,mimeType,thumbnail.get(imageID)));
				map.put(parentFolder, list);
			}else{
				ArrayList<ImageInfo> list=map.get(parentFolder);
				list.add(new ImageInfo(imageID,path,parentFolder,name,mimeType,thumbnail.get(imageID)));
			}
		}
		cursor.close();
		return map;
	}
	
	/**
	 * Maps image ID to thumbnail file path; if an ID appears in more than one row, the last row
	 * read wins.
	 */
	private HashMap<Integer,String> getImageThumbnails(){
        HashMap<Integer,String> map=new HashMap<Integer,String>();
        String[] columns = {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor cursor= managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null, null);
        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
        int imageIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
        while (cursor.moveToNext()) {
                int imageID = cursor.getInt(imageIDIndex);
                String path = cursor.getString(dataIndex);
                map.put(imageID, path);
        }

        return map;
	}
	/**
	 * The position goes through keys, the same array the adapter uses, so the folder opened is the
	 * folder shown.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			GotoImageMutleSelect(position);
		}

	}
	
	/**
	 * Same exit as the back key: open TakePhoto and finish.
	 */
	class btnReturnClickListener implements View.OnClickListener {
		public void onClick(View v) {

			Intent intent = new Intent(EmbeddedAlbum.this, TakePhoto.class);
			startActivity(intent);
			finish();
		}
	}
	
}
