/*
 * Shows one folder's images as a checkable grid and passes the chosen paths to the next screen.
 * getParamer reads the images from the launching intent, wraps each as an unchecked grid item and
 * starts a background thread that decodes bitmaps one by one, posting to a Handler after each so
 * the adapter redraws on the UI thread. Taps toggle single items; the select-all button flips
 * every item together. The next button routes by how many items are checked: none, one, or
 * several. onDestroy stops and joins the loader before recycling the bitmaps and dropping the
 * list.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class imageMutleSelect extends Activity implements View.OnClickListener {
	private ArrayList<ImageInfo> images;
	private List<ImageGridInfo> list;
	private ImageGridAdapter adapter;
	private GridView gridview;
	private Thread thread;
	private String mDescription;
	private ArrayList<String> photoSelectedList = null;
	private Button btnSelectAll = null;
	private Button btnReturn = null;
	private Button btnNext = null;
	private TextView tvPageTitle = null;
	/**
	 * Tracks the last select-all action, not the items' real state, so after manual taps a press
	 * still sets every item to the opposite of this flag.
	 */
	private boolean isSelectAll = false;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagefloderframe);
		gridview = (GridView) findViewById(R.id.imageDetailGrid);
		getParamer();
		
		this.tvPageTitle = (TextView)this.findViewById(R.id.imageflodertitle);
		this.tvPageTitle.setText(this.mDescription);
		
		this.btnSelectAll = (Button)this.findViewById(R.id.btnSelectAll);
		this.btnSelectAll.setOnClickListener(this);
		this.btnReturn = (Button)this.findViewById(R.id.btnReturn);
		this.btnReturn.setOnClickListener(this);
		this.btnNext = (Button)this.findViewById(R.id.btnNext);
		this.btnNext.setOnClickListener(this);
	}
	
	private void getParamer() {
		Intent paramers = getIntent();
		this.images = paramers.getExtras().getParcelableArrayList("images");
		// The title comes from the first image's parent folder, so the extra must hold at least
		// one image.
		this.mDescription = images.get(0).getParentFolder();
		list = new ArrayList<ImageGridInfo>();
		for (ImageInfo imageInfo : images) {
			// Items keep the intent's order, which is also the order of the paths collected when
			// next is pressed.
			list.add(new ImageGridInfo(imageInfo.getPath(), imageInfo.getThumbnails(), false,null));
		}
		adapter = new ImageGridAdapter(this);
		adapter.setList(list);
		this.gridview.setAdapter(adapter);
		this.gridview.setOnItemClickListener(new ItemClickLister());
		thread = new Thread() {
			// 后台加载缩略图，没有缩略图时按原图缩放
			public void run() {
				try {
					for (ImageGridInfo imageInfo : list) {
						// onDestroy interrupts the thread and waits for it to end
						if (isInterrupted())
							break;
						String thumbnailPath=imageInfo.getmThumbnails();
						// The thumbnail is used only when its path is set and the file exists;
						// otherwise the full image is decoded at reduced size.
						if (imageInfo.getmThumbnails()!=null&&!"".equals(imageInfo.getmImagePath())&&(new File(thumbnailPath)).exists()) {
							imageInfo.setBitmap(BitmapFactory.decodeFile(imageInfo
									.getmThumbnails()));
						}else {
							imageInfo.setBitmap(getBmp(imageInfo.getmImagePath()));
						}
						// One refresh per image, so thumbnails appear one after another as they
						// load.
						mhandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
				}
			}
			// Returns null for a null or empty path.
			private Bitmap getBmp(String mImgPath) {
				Bitmap bmp = null;
				if (mImgPath!=null&&!mImgPath.equals("")) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first pass only fills the image dimensions into options; no pixel
					// memory is allocated.
					options.inJustDecodeBounds = true;
					bmp = BitmapFactory.decodeFile(mImgPath, options);
					options.inJustDecodeBounds = false;
					// Shrinks the height toward about 66 px: a 3000 px tall image gives 45, while
					// anything under 66 px gives 0, which is clamped to 1 (full size). The decoder
					// may round the factor down to a power of two.
					int be = (int) (options.outHeight / (float) 66);
					if (be <= 0)
						be = 1;
					options.inSampleSize = be;
					bmp = BitmapFactory.decodeFile(mImgPath, options);
					
				}
				return bmp;
			}
		};
		thread.start();
	}

	public class ItemClickLister implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ImageGridInfo info = (ImageGridInfo) parent
					.getItemAtPosition(position);
			// The item object is the one held in the adapter's list, so flipping it and notifying
			// is enough to redraw its check mark.
			info.setbCheckedState(!info.isbCheckedState());
			adapter.notifyDataSetChanged();
		}

	}
	private final Handler mhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
		
	};
	@Override
	protected void onDestroy() {
		// Interrupting and then joining ensures the loader has stopped setting bitmaps before they
		// are recycled and the list is nulled below.
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
		for (ImageGridInfo info : list) {
			if (info.getBitmap() != null) {
				// recycle frees the pixel memory right away instead of waiting for garbage
				// collection.
				info.getBitmap().recycle();
			}
		}
		list.clear();
		list = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, EmbeddedAlbum.class);
			this.startActivity(intent);				
			this.finish();	
		break;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnReturn:{
			Intent intent = new Intent(this, EmbeddedAlbum.class);
			this.startActivity(intent);				
			this.finish();			
			}break;
		case R.id.btnNext:
			// Built fresh on each press, so paths from an earlier press are not carried over.
			this.photoSelectedList = new ArrayList<String>();
			for (ImageGridInfo imageInfo : list) {
				if (imageInfo.isbCheckedState()) {
					this.photoSelectedList.add(imageInfo.getmImagePath());
				}
			}
			switch(this.photoSelectedList.size()){
			case 0:
				// With nothing checked the camera screen opens, but this activity is not finished
				// and stays beneath it.
				Utility.showToast(this, "未选择任何照片!", Toast.LENGTH_LONG);
				Intent intent = new Intent(this, TakePhoto.class);
				this.startActivity(intent);	
				break;
			case 1:
				int Level = Utility.getPicQualityLevel(this);
				Intent it = null;
				// Quality level 0 goes straight to sharing; any other level goes through the
				// filter screen first, and the two screens read the path under different keys.
				if(Level == 0){
					it = new Intent(this, SharePhoto.class);
					it.putExtra("File", photoSelectedList.get(0));
				}else{ 
					it = new Intent(this, FilterPhoto.class);
					it.putExtra("FilePath", photoSelectedList.get(0));
					it.putParcelableArrayListExtra("images", this.images);
				}
				// Both targets also get the full image list and a flag marking that the path came
				// from this screen.
				it.putExtra("FromMutleSelect", true);
				it.putParcelableArrayListExtra("images", this.images);
				this.startActivity(it);	
				this.finish();
				break;
			default:
				// Two or more paths go to the backup screen as a string list, together with the
				// full image list.
				intent = new Intent(this, BackupPhotoToWeb.class);
				intent.putStringArrayListExtra("photoLocalURL", photoSelectedList);
				intent.putParcelableArrayListExtra("images", this.images);
				this.startActivity(intent);
				this.finish();
			}
			photoSelectedList = null;
			break;
		case R.id.btnSelectAll:
			for (ImageGridInfo imageInfo : list) {
				imageInfo.setbCheckedState(!isSelectAll);
			}
			this.isSelectAll = !this.isSelectAll;
			this.adapter.notifyDataSetChanged();
			break;		
		}
	}
}
