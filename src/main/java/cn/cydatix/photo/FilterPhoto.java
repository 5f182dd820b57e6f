/*
 * Lets the user preview nine colour effects on a photo and save the chosen one before moving on to
 * sharing. getParameters reads the photo from a file path or a Uri in the intent and decodes a
 * downsampled bitmap. onCreate derives two copies from it: a working bitmap bounded by 600x800
 * (800x600 in landscape) that is used for saving, and a half-size preview. Clicking a gallery item
 * runs PicFilter in the background on the preview and shows the result. The Next button sets
 * misSave and runs the same effect again on the working bitmap, which is then written as a JPEG,
 * registered in the media store and handed to SharePhoto.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.cydatix.photo.sqlite.MediaStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own view factory for the ImageSwitcher and its own listener for the two
 * buttons and the filter gallery.
 */
public class FilterPhoto extends Activity implements ViewSwitcher.ViewFactory,
		AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Bitmap decoded by decodeFile, already sampled down by a power of two; it is the source for
	 * both mthumBitmap and mpreviewBitmap.
	 */
	private Bitmap moriginBitmap = null;
	/**
	 * Working bitmap that is filtered and saved when the user presses Next; it is bounded by
	 * mbitmapWidthMax x mbitmapHeightMax.
	 */
	private Bitmap mthumBitmap = null;
	/**
	 * Preview at half the working bounds; every effect shown on screen is computed from it, so
	 * repeated clicks never stack effects.
	 */
	private Bitmap mpreviewBitmap = null;
	/**
	 * Bitmap currently shown in the ImageSwitcher: a plain copy of the preview, or the last effect
	 * result.
	 */
	private Bitmap mresultBitmaps = null;
	private String mphotoFile = null;
	private Uri mphotoUri = null;
	private Button mivBack;
	private Button mivSave;
	private ImageSwitcher mimageSwitcher;
	private Gallery mgallery;
	private ImageAdapter imageAdapter;
	/**
	 * Switches PicFilter from preview mode to save mode; once it is set it is never cleared,
	 * because saving ends the activity.
	 */
	private boolean misSave = false;
	/**
	 * JPEG quality for savePhoto, taken from the "quality" extra and left at 100 when that extra
	 * is absent.
	 */
	private int mcompressLevel = 100;
	/**
	 * Bounds for the working bitmap; onCreate swaps them to 800x600 for landscape photos.
	 */
	private int mbitmapWidthMax = 600;
	private int mbitmapHeightMax = 800;
	private int moriginBmpWidth = 0;
	private int moriginBmpHeight = 0;
	private boolean isLandscape = false;
	private ProgressDialog mloadingDialog;
	/**
	 * Last effect index given to PicFilter; zero means no effect, and onClick then skips filtering
	 * and saving.
	 */
	private int meffectTypeID = 0;
	private int mpositionSelected = 0;
	/**
	 * Position whose effect is currently on screen; onItemClick ignores a click on it. Because it
	 * starts at zero, the plain photo counts as already shown.
	 */
	private int mprepostionSelected = 0;
	private String mexif;
	private ArrayList<ImageInfo> images;

	/**
	 * Gallery position drawn with the selection background by ImageAdapter.getView.
	 */
	private int mselectViewID = 0;
	/**
	 * True while a PicFilter task runs, so that a second click cannot start a parallel task that
	 * writes to the same bitmaps.
	 */
	private Boolean misRunning = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature has to come before setContentView, because the window features are fixed
		// once content is set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.filter);
		// Has to run before the bounds are used, because it sets isLandscape and decodes
		// moriginBitmap; a false result means an error dialog is already showing.
		boolean isFlag = getParameters();
		if (isLandscape) {
			mbitmapWidthMax = 800;
			mbitmapHeightMax = 600;
		}
		// A file that holds no image decodes to null and gets the damaged-file dialog below.
		if (isFlag && moriginBitmap != null) {
			moriginBmpWidth = moriginBitmap.getWidth();
			moriginBmpHeight = moriginBitmap.getHeight();
			// When both sides are under the bounds, the decoded bitmap is used at its own size for
			// the working bitmap and for the preview; otherwise both are scaled down to fit.
			if ((moriginBmpWidth < mbitmapWidthMax)
					&& (moriginBmpHeight < mbitmapHeightMax)) {
				// Anything left in these fields is released before they are replaced.
				recycle(mthumBitmap);
				mthumBitmap = null;
				recycle(mpreviewBitmap);
				mpreviewBitmap = null;
				if((moriginBitmap==null) || moriginBitmap.isRecycled())
				{
					Log.e("FilterPhoto","moriginBitmap is recycle!");
				}
				Log.e("FilterPhoto", "Origin Bitmap");
				mthumBitmap = Bitmap.createBitmap(moriginBitmap, 0, 0,
						moriginBmpWidth, moriginBmpHeight);
				mthumBitmap = Bitmap.createBitmap(moriginBitmap);
				mpreviewBitmap = Bitmap.createBitmap(moriginBitmap);
				if((mpreviewBitmap==null) || mpreviewBitmap.isRecycled())
				{
					Log.e("FilterPhoto","=============mpreviewBitmap is recycled!");
				}
				
				if((mthumBitmap==null) || mthumBitmap.isRecycled())
				{
					Log.e("FilterPhoto","=============mthumBitmap is recycled!");
				}
				Log.e("FilterPhoto", "Original bitmap width:" + moriginBmpWidth
						+ " Height:" + moriginBmpHeight);		
				
			} else {
				recycle(mthumBitmap);
				mthumBitmap = null;
				recycle(mpreviewBitmap);
				mpreviewBitmap = null;
				long passTime = System.currentTimeMillis();
				// Example: a 648x486 decoded bitmap in portrait mode scales by min(600/648,
				// 800/486) = 0.926, which gives a 600x450 working bitmap; the preview fits 300x400
				// and comes out at 300x225.
				mthumBitmap = zoomBitmap(moriginBitmap, mbitmapWidthMax,
						mbitmapHeightMax);

				mpreviewBitmap = zoomBitmap(moriginBitmap, mbitmapWidthMax / 2,
						mbitmapHeightMax / 2);
				if((mpreviewBitmap==null) || mpreviewBitmap.isRecycled())
				{
					Log.e("FilterPhoto","=============mpreviewBitmap is recycled!");
				}
				
				if((mthumBitmap==null) || mthumBitmap.isRecycled())
				{
					Log.e("FilterPhoto","=============mthumBitmap is recycled!");
				}
				long currentTime = System.currentTimeMillis();
				long resultTime = currentTime - passTime;
				Log.e("FilterPhoto", "zoomBitamp Timer:" + resultTime);
				Log.e("FilterPhoto", "Thumb Bitmap");
				Log.e("FilterPhoto", "Original bitmap width:" + moriginBmpWidth
						+ " Height:" + moriginBmpHeight);				
			}
		}

		mivBack = (Button) findViewById(R.id.btnReturn);
		mivSave = (Button) findViewById(R.id.btnNext);

		mivBack.setOnClickListener(this);
		mivSave.setOnClickListener(this);

		this.mgallery = (Gallery) findViewById(R.id.filterSelection);

		this.imageAdapter = new ImageAdapter(this);

		mgallery.setAdapter(imageAdapter);
		mgallery.setOnItemClickListener(this);
		mgallery.setOnItemSelectedListener(this);

		this.mimageSwitcher = (ImageSwitcher) findViewById(R.id.photoShow);
		this.mimageSwitcher.setFactory(this);
		this.mimageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		this.mimageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		// The preview is copied instead of shown directly, so mresultBitmaps can later be replaced
		// and recycled on its own. If no preview exists, for example because decoding failed, the
		// damaged-file dialog sends the user back to TakePhoto.
		if (isFlag) {
			if ((mpreviewBitmap == null)||mpreviewBitmap.isRecycled()) {
				;
			} else
				this.mresultBitmaps = Bitmap.createBitmap(mpreviewBitmap);
			if((mresultBitmaps!=null) && (mresultBitmaps.isRecycled()!= true))
			{
				this.mimageSwitcher.setImageDrawable(new BitmapDrawable(
						mresultBitmaps));
			}
			else
			{
				Log.e("FilterPhoto","mresultBitmaps is recycle!");
				AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(
						getString(R.string.alert_title)) 
						.setMessage(getString(R.string.alert_file_damage))
						.setCancelable(false).setNeutralButton(getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent(FilterPhoto.this,TakePhoto.class);		
										FilterPhoto.this.startActivity(intent);
										FilterPhoto.this.finish();
									}
								});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key returns to whichever screen started this one, judged by the intent flags.
		// The multi-select screen gets its image list back, and TakePhoto is told through
		// FromFilter where the user came from.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (this.getIntent().getBooleanExtra("FromExternal", false)) {
				this.finish();
			} 
			else if(this.getIntent().getBooleanExtra("FromMutleSelect",false))
			{
				Intent intent = new Intent(FilterPhoto.this,
						imageMutleSelect.class);
				intent.putParcelableArrayListExtra("images", images);
				FilterPhoto.this.startActivity(intent);
			}
			else {
				Intent intent = new Intent(FilterPhoto.this,
						TakePhoto.class);
				intent.putExtra("FromFilter", true);
				FilterPhoto.this.startActivity(intent);
			}

			break;

		default:
			break;
		}

		// The key event still goes on to the default Activity handling after the navigation above.
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Reads the intent extras, resolves the photo to a file path, checks that the file exists and
	 * decodes it. It returns false after showing a dialog whenever no usable file is found.
	 */
	private boolean getParameters() {
		Intent intent = getIntent();
		Bundle requestdata = intent.getExtras();
		mphotoFile = requestdata.getString("FilePath");
		mexif = requestdata.getString("Exif");
		isLandscape = requestdata.getBoolean("isLandscape");
		Log.e("FilterPhoto", "isLandscape:"+isLandscape);
		images = intent.getExtras().getParcelableArrayList("images");
		
		Log.e("FilterPhoto", "EXIF:" + mexif);
		mphotoUri = (Uri) requestdata.getParcelable("FileUri");
		mcompressLevel = requestdata.getInt("quality", mcompressLevel);
		// With neither a path nor a Uri there is nothing to load, so the dialog only closes the
		// activity.
		if ((mphotoFile == null) && (mphotoUri == null)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(
					getString(R.string.alert_title))
					.setMessage(getString(R.string.alert_ParameterErr))
					.setCancelable(false).setNeutralButton(
							getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									FilterPhoto.this.finish();
								}
							});

			AlertDialog alertDialog = alert.create();
			alertDialog.show();
			return false;
		}
		if (mphotoUri != null) {

			Log.e("FilterPhoto","PhotoUri host:"+mphotoUri.getHost()+"  Authority:"+mphotoUri.getAuthority()
					+"   path:"+mphotoUri.getPath()+"  Scheme:"+mphotoUri.getScheme()
					+" LastPathSegment:"+mphotoUri.getLastPathSegment()
					+"   PathSegment:"+mphotoUri.getPathSegments());
			if(mphotoUri.getHost()==null || "".equals(mphotoUri.getHost()))
			{
				boolean picFlag = false;
				mphotoFile = mphotoUri.getPath();
				if(mphotoFile.endsWith(".jpeg"))
				{
					Log.e("FilterPhoto","PhotoUri is contain .jpeg!");
					picFlag = true;
				}
				if(mphotoFile.endsWith(".jpg"))
				{
					Log.e("FilterPhoto","PhotoUri is contain .jpg!");
					picFlag = true;
				}
				if(mphotoFile.endsWith(".png"))
				{
					Log.e("FilterPhoto","PhotoUri is contain .png!");
					picFlag = true;
				}
				if(!picFlag)
				{
					Log.e("FilterPhoto", "PhotoFile is not bitmap file !");
					AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(
							getString(R.string.alert_title)) 
							.setMessage(getString(R.string.alert_file_pattern))
							.setCancelable(false).setPositiveButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent(FilterPhoto.this,TakePhoto.class);		
											FilterPhoto.this.startActivity(intent);
											FilterPhoto.this.finish();
										}
									});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
					return false;
				}				
			}
			else
			{
				Log.e("FilterPhoto","MediaStore Util");
				mphotoFile = MediaStoreUtil.getImagePath(this, mphotoUri);
			}
			Log.e("FilterPhoto", "PhotoUri:" + mphotoUri.toString());
		}
		// Also catches a media store lookup that gives no usable path, because fileIsExist turns
		// any exception into false.
		if (!fileIsExist(mphotoFile)) {
			Log.e("FilterPhoto", "jpgeFile is not exit");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(this.getString(R.string.alert_title));
			alertDialog.setMessage(this.getString(R.string.alert_file_inexist));
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 触发事件后，窗口关闭
							Intent intent = new Intent(FilterPhoto.this,
									TakePhoto.class);
							FilterPhoto.this.startActivity(intent);
							FilterPhoto.this.finish();
						}
					});
			alertDialog.create().show();
			return false;
		}

		recycle(moriginBitmap);
		moriginBitmap = null;

		Log.e("FilterPhoto", "PhotoFile:" + mphotoFile);
		moriginBitmap = decodeFile(mphotoFile);
		return true;
	}

	/**
	 * Decodes the file twice: first only the bounds, then the pixels with inSampleSize set to a
	 * power of two. The loop keeps halving while both halved sides stay above 300x400 (400x300 in
	 * landscape). Example: 2592x1944 in portrait halves to 1296x972 and then to 648x486; the next
	 * halving would give 243, which is not above 400, so scale is 4.
	 */
	private Bitmap decodeFile(String filepath) {
		File f = new File(filepath);
		FileInputStream fis = null;
		BitmapFactory.Options opts = null;
		int maxwidth = 300;
		int maxheight = 400;
		if(isLandscape)
		{
			maxwidth = 400;
			maxheight = 300;
		}
		try {
			fis = new FileInputStream(f);

			// read only the image bounds to pick a power-of-two sample size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream bounds = new FileInputStream(f);
			BitmapFactory.decodeStream(bounds, null, o);
			bounds.close();
			int widthTmp = o.outWidth;
			int heightTmp = o.outHeight;
			int scale = 1;
			while (true) {
				// Stops as soon as either halved side would reach the limit, so the decoded bitmap
				// is at least as large as the limit on one side.
				if ((widthTmp / 2 <= maxwidth) || (heightTmp / 2 <= maxheight)) {
					break;
				}
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;

		} catch (IOException e1) {
		}

		// Decodes from the first stream, which has not been read yet; the bounds pass used a
		// separate stream for that reason.
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, opts);
		try {
			if (fis != null)
				fis.close();
		} catch (IOException e) {
		}
		return bitmap;

	}

	// save the filtered picture to the album and register it in the media store
	private void savePhoto(Bitmap bitmap) {

		// mkdir creates only the last directory level; the album directory itself has to exist
		// already.
		String mfileDir = Utility.ALBUM_DIRECTORY + "/photo/";
		File file = new File(mfileDir);
		if (file.mkdir()) {
			System.out.println("create dir:" + mfileDir);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String sourceFile = mphotoFile;
		// The new name is a fourteen-digit timestamp with a .jpg ending. mphotoFile is replaced
		// here so that gotoSharePhoto later forwards the saved copy.
		mphotoFile = mfileDir + format.format(new Date()) + ".jpg";
		Log.e("FilterPhoto", "NewPhotoFile: " + mphotoFile);

		try {
			FileOutputStream fout = new FileOutputStream(mphotoFile);
			// compress reports a failed write (a full card) by returning false
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, mcompressLevel, fout);
			fout.close();
			if (!written)
				throw new IOException("not written: " + mphotoFile);

			if ((!bitmap.isRecycled())) {
				bitmap.recycle();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Utility.showToast(this, R.string.alert_IOError,
					Toast.LENGTH_SHORT);
			// nothing was saved: the photo given goes on to sharing
			mphotoFile = sourceFile;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Utility.showToast(this, R.string.alert_IOError,
					Toast.LENGTH_SHORT);
			mphotoFile = sourceFile;
			return;
		}

		// The timestamp and the app name go to the media store together with the path, so that the
		// saved file shows up in galleries.
		String newImgUri = MediaStoreUtil.insertImage(this, mphotoFile,
				format.format(new Date()),this.getString(R.string.app_name));
		Utility.println("insertImage:" + newImgUri);
	}

	/**
	 * A missing file or one of zero length counts as absent, and so does any exception, for
	 * example a null path.
	 */
	private boolean fileIsExist(String file) {
		boolean is = false;
		try {
			File f = new File(file);
			if (!f.exists()) {
				is = false;
			} else if (f.length() == 0) {
				is = false;
			} else {
				is = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Frees the bitmaps still held when the activity ends; each field is set to null after
	 * recycling so it cannot be recycled twice.
	 */
	protected void onDestroy() {
		super.onDestroy();

		recycle(moriginBitmap);
		moriginBitmap = null;
		recycle(mpreviewBitmap);
		mpreviewBitmap = null;
		recycle(mresultBitmaps);
		mresultBitmaps = null;
	}

	/**
	 * Can be called on null or on an already recycled bitmap; recycle itself must not be called
	 * twice on the same bitmap.
	 */
	private void recycle(Bitmap bitmap) {

		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Called by the ImageSwitcher for each of its two child views; each view fills the width, is
	 * 570 px high and centres the photo on black.
	 */
	public View makeView() {

		ImageView v = new ImageView(this);

		v.setBackgroundColor(Color.BLACK);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);
		v.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, 570));
		return v;
	}

	/**
	 * Scales evenly by the smaller of the two ratios so the result fits inside maxW x maxH and
	 * keeps its aspect ratio. A bitmap smaller than the bounds gets scaled up, and a null input
	 * gives null.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int maxW, int maxH) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidght = (float) maxW / width;
		float scaleHeight = (float) maxH / height;

		float scale = (scaleWidght < scaleHeight) ? scaleWidght : scaleHeight;
		// create operate format matrix
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// The true flag asks for bilinear filtering while scaling.
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return resizeBitmap;
	}

	/**
	 * Carries the source flags, the image list, the file path and the EXIF text on to SharePhoto
	 * and closes this screen. The file is the original one unless savePhoto has just replaced
	 * mphotoFile.
	 */
	private void gotoSharePhoto() {
		Intent intent = new Intent(FilterPhoto.this, SharePhoto.class);
		intent.putExtra("FromFilter", true);
		if (this.getIntent().getBooleanExtra("FromExternal", false))
			intent.putExtra("FromExternal", true);
		if (this.getIntent().getBooleanExtra("FromMutleSelect", false))
			{
				intent.putExtra("FromMutleSelect", true);
				intent.putParcelableArrayListExtra("images", images);
				
			}
		intent.putExtra("FromTakePhoto", this.getIntent().getBooleanExtra(
				"FromTakePhoto", false));

		intent.putExtra("File", mphotoFile);
		if (mexif != null)
			intent.putExtra("Exif", mexif);
		FilterPhoto.this.startActivity(intent);
		FilterPhoto.this.finish();
	}

	/**
	 * A selection change by scrolling does nothing; effects run only through onItemClick.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Return goes back to multi-select and closes this screen, or otherwise opens TakePhoto
		// marked with FromFilter.
		case R.id.btnReturn:

			if(this.getIntent().getBooleanExtra("FromMutleSelect",false))
			{
				intent = new Intent(FilterPhoto.this,
						imageMutleSelect.class);
				intent.putParcelableArrayListExtra("images", images);
				FilterPhoto.this.startActivity(intent);
				FilterPhoto.this.finish();
				break;
			}
			intent = new Intent(FilterPhoto.this,
					TakePhoto.class);
			intent.putExtra("FromFilter", true);
			FilterPhoto.this.startActivity(intent);
			break;
		case R.id.btnNext:
			// The flag has to be set before PicFilter starts, because doInBackground reads it to
			// choose save mode.
			misSave = true;
			// With no effect chosen, the untouched source file goes on to sharing without being
			// re-encoded.
			if (meffectTypeID != 0) {
				mloadingDialog = ProgressDialog.show(FilterPhoto.this, "",
						getResources().getString(R.string.savephoto), true);
				mloadingDialog.setCancelable(false);

				// Runs the chosen effect again, this time on the larger working bitmap.
				new PicFilter().execute(meffectTypeID);
			} else {
				gotoSharePhoto();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Feeds the gallery nine filter thumbnails with their labels; index i matches case i in
	 * PicFilter.doInBackground.
	 */
	class ImageAdapter extends BaseAdapter {

		private Context mContext;

		private int[] imags = { R.drawable.filter001, R.drawable.filter002,
				R.drawable.filter003, R.drawable.filter004, R.drawable.filter005,
				R.drawable.filter006, R.drawable.filter007, R.drawable.filter008,
				R.drawable.filter009 };

		private String[] filterText = {
				FilterPhoto.this.getResources().getString(R.string.filterphoto0),
				FilterPhoto.this.getResources().getString(R.string.filterphoto1),
				FilterPhoto.this.getResources().getString(R.string.filterphoto2),
				FilterPhoto.this.getResources().getString(R.string.filterphoto3),
				FilterPhoto.this.getResources().getString(R.string.filterphoto4),
				FilterPhoto.this.getResources().getString(R.string.filterphoto5),
				FilterPhoto.this.getResources().getString(R.string.filterphoto6),
				FilterPhoto.this.getResources().getString(R.string.filterphoto7),
				FilterPhoto.this.getResources().getString(R.string.filterphoto8) };

		public ImageAdapter(Context ctx) {

			this.mContext = ctx;
		}

		public int getCount() {

			return imags.length;
		}

		public Object getItem(int index) {

			// The modulo keeps any index inside the nine entries.
			return imags[(index % imags.length)];
		}

		public long getItemId(int pos) {

			return pos;
		}

		/**
		 * Inflates a new item layout on every call instead of reusing contentView, and marks the
		 * item at mselectViewID with the selection background.
		 */
		public View getView(final int index, View contentView, ViewGroup vg) {

			LinearLayout linear = (LinearLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.filter_photo_selection, null);
			ImageView imgview = (ImageView) linear.findViewById(R.id.imgID);
			imgview.setImageResource(imags[index]);
			imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (mselectViewID == index) {
				imgview.setBackgroundResource(R.drawable.img_filter_selectstate);
			}
			Log.e("FilterPhoto", "Position ID  " + index);
			TextView tv = (TextView) linear.findViewById(R.id.tvTitle);
			tv.setText(filterText[index]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(10);
			tv.setPadding(0, 2, 0, 5);
			tv.setTextColor(Color.WHITE);
			return linear;
			
		}

	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// A click on the effect already shown, or a click during a running task, is ignored.
		if ((mprepostionSelected != pos) && (misRunning == false)) {

			misRunning = true;
			if (mselectViewID != pos) {
				mselectViewID = pos;
				// Redraws the gallery so the highlight moves to the clicked item.
				imageAdapter.notifyDataSetChanged();
			}
			mloadingDialog = ProgressDialog.show(FilterPhoto.this, "",
					getResources().getString(R.string.handlephoto), true);
			mloadingDialog.setCancelable(false);

			new PicFilter().execute(pos);
		}

	}

	/**
	 * Applies the effect with the given index in the background. In preview mode it writes
	 * mresultBitmaps from mpreviewBitmap. In save mode it replaces mthumBitmap with the filtered
	 * version and onPostExecute saves it.
	 */
	class PicFilter extends AsyncTask<Integer, Void, Integer> {
		public PicFilter() {
		};

		@Override
		protected Integer doInBackground(Integer... params) {
			int pos = params[0];
			// Stores the index so a later Next press knows which effect to apply to the working
			// bitmap.
			FilterPhoto.this.meffectTypeID = pos;
			long passTime;
			long currentTime;
			long resultTime;
			Log.e("FilterPhoto", "Memory=" + Debug.getNativeHeapAllocatedSize()
					+ " bytes");
			switch (pos) {
			case 0:
			{
				// no effects
				if (!FilterPhoto.this.misSave) {
					// The plain preview is copied, never shown directly, so that it stays
					// available as the source for every later effect.
					mresultBitmaps = Bitmap.createBitmap(mpreviewBitmap);
				}
				break;
			}
			case 1:
			{
				// black to white effects
				if (!misSave) {
					passTime = System.currentTimeMillis();
					mresultBitmaps = PicUtils.blackAndWhitePhoto(mpreviewBitmap);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "blackAndWhitePhoto Timer:"
							+ resultTime);

				} else {
					// pic save process;
					passTime = System.currentTimeMillis();
					// The result takes the place of the working bitmap, which is what
					// onPostExecute then saves.
					mthumBitmap = PicUtils.blackAndWhitePhoto(mthumBitmap);
					currentTime = System.currentTimeMillis();
					Log.e("FilterPhoto", "blackAndWhiteFilter Timer:"
							+ (currentTime - passTime));
				}
				break;
			}
			case 2:
			{
				// Nashville effect
				if (!misSave) {
					passTime = System.currentTimeMillis();
					mresultBitmaps = PicUtils
							.greenNashvillePhoto(mpreviewBitmap);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "greenNashvillePhoto Timer:"
							+ resultTime);
				} else
					mthumBitmap = PicUtils.greenNashvillePhoto(mthumBitmap);
				break;
			}
			case 3:
			{
				// Nashville effect
				if (!misSave) {
					passTime = System.currentTimeMillis();
					mresultBitmaps = PicUtils
							.xProPlusNashvillePhoto(mpreviewBitmap);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "xProPlusNashvillePhoto Timer:"
							+ resultTime);
				} else
					mthumBitmap = PicUtils.xProPlusNashvillePhoto(mthumBitmap);
				break;
			}
			case 4:
			{
				if (!misSave) {
					passTime = System.currentTimeMillis();
					mresultBitmaps = PicUtils.nashvillePhoto(mpreviewBitmap);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "nashvillePhoto Timer:" + resultTime);

				} else {
					mthumBitmap = PicUtils.nashvillePhoto(mthumBitmap);
				}
				break;
			}
			case 5:
			{
				if (!misSave) {
					passTime = System.currentTimeMillis();
					mresultBitmaps = PicUtils.testPhoto(mpreviewBitmap);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "testPhoto Timer:" + resultTime);
				} else
					mthumBitmap = PicUtils.testPhoto(mthumBitmap);
				break;

			}
			case 6:
			{
				if (!misSave) {
					passTime = System.currentTimeMillis();
					mresultBitmaps = PicUtils.earlyBirdsPhoto(mpreviewBitmap);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "earlyBirdsPhoto Timer:" + resultTime);
				} else
					mthumBitmap = PicUtils.earlyBirdsPhoto(mthumBitmap);
				break;

			}
			case 7:
			{
				if (!misSave) {
					passTime = System.currentTimeMillis();
					// The three constants are fixed adjustments for this effect; the save branch
					// uses the same ones so the saved photo matches the preview.
					mresultBitmaps = PicUtils.HSBAdjustPhoto(mpreviewBitmap,
							-0.6f, -0.8f, -0.2f);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "HSBAdjustPhoto Timer:" + resultTime);
				} else
					mthumBitmap = PicUtils.HSBAdjustPhoto(mthumBitmap, -0.6f,
							-0.8f, -0.2f);
				break;

			}
			case 8:
			{
				if (!misSave) {
					passTime = System.currentTimeMillis();
					mresultBitmaps = PicUtils
							.orangeNashvillePhoto(mpreviewBitmap);
					currentTime = System.currentTimeMillis();
					resultTime = currentTime - passTime;
					Log.e("FilterPhoto", "orangeNashvillePhoto Timer:"
							+ resultTime);
				} else
					mthumBitmap = PicUtils.orangeNashvillePhoto(mthumBitmap);
				break;

			}
			default:
				break;
			}

			// Returns the input index so that onPostExecute knows which effect finished.
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer position) {
			// In preview mode the new bitmap is shown, and the index is stored so that a repeat
			// click on it is ignored.
			if (!misSave) {
				// refresh UI use
				mloadingDialog.dismiss();
				mpositionSelected = position;
				mprepostionSelected = mpositionSelected;
				mimageSwitcher.setImageDrawable(new BitmapDrawable(
						mresultBitmaps));
			} else// go to sharephoto or save photo
			{
				// Before saving, every bitmap except the working one is freed.
				recycle(moriginBitmap);
				moriginBitmap = null;
				recycle(mpreviewBitmap);
				mpreviewBitmap = null;
				recycle(mresultBitmaps);
				mresultBitmaps = null;
				// savePhoto replaces mphotoFile with the new file, so gotoSharePhoto then forwards
				// the saved copy rather than the source (the source if saving failed). savePhoto
				// recycles the bitmap itself; recycle() tolerates an already recycled bitmap.
				if (position != 0)
					savePhoto(mthumBitmap);
				// Frees the working bitmap in case it was not saved or savePhoto failed.
				recycle(mthumBitmap);
				mthumBitmap = null;
				gotoSharePhoto();
				mloadingDialog.dismiss();

			}
			// Cleared only at the end, which allows the next click through the guard in
			// onItemClick.
			misRunning = false;
		}
	}
}
