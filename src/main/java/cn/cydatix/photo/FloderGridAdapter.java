/*
 * Adapter for the folder grid: each cell shows the folder name with its image count and up to four
 * preview bitmaps taken from the folder's first four ImageInfo entries. It reads the map and key
 * array passed to setData directly, and position i shows folder keys[i]. Previews are whatever
 * bitmaps the entries hold when the cell is drawn, so cells fill in as the owner refreshes the
 * grid.
 */
package cn.cydatix.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FloderGridAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater mInflater;
	private Context context;
	private HashMap<String, ArrayList<ImageInfo>> map;
	private String[] keys;
	
	public class GridHolder {
		ImageView leftimg;
		ImageView rightimg;
		ImageView leftbuttonimg;
		ImageView rightbuttomimg;
		TextView tvFloderDescriton;
		String path;
	}

	public FloderGridAdapter(Context c) {
		context = c;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Must be called before the adapter is attached, since getCount and getView read these fields;
	 * keys should hold each map key once, or the count and the positions disagree.
	 */
	public void setData(HashMap<String, ArrayList<ImageInfo>> map,String[] keys) {
		this.map=map;
		this.keys=keys;
	}

	public int getCount() {
		return map.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GridHolder gh;
		if (convertView == null) {
			// 只有在view为null的时候，才去inflate新的view.
			convertView = mInflater.inflate(R.layout.filefloderitem, null);
			gh = new GridHolder();
			gh.leftimg = (ImageView) convertView.findViewById(R.id.imgleft);
			
			gh.rightimg = (ImageView) convertView.findViewById(R.id.imgright);
			gh.leftbuttonimg = (ImageView) convertView
					.findViewById(R.id.imgleftbuttom);
			gh.rightbuttomimg = (ImageView) convertView
					.findViewById(R.id.imgrightbuttom);
			gh.tvFloderDescriton = (TextView) convertView
					.findViewById(R.id.textView1);

			convertView.setTag(gh);
		} else {
			// convertView不为null的时候，不需要重新inflate，可以直接复用了
			gh = (GridHolder) convertView.getTag();
			
			// A reused cell is cleared first; otherwise a folder with fewer than four images would
			// keep extra previews from the folder this view showed before.
			gh.leftimg.setImageBitmap(null);
			gh.rightimg.setImageBitmap(null);
			gh.leftbuttonimg.setImageBitmap(null);
			gh.rightbuttomimg.setImageBitmap(null);
		}
		
		ImageView[] imgs = { gh.leftimg, gh.rightimg, gh.leftbuttonimg,
				gh.rightbuttomimg };
		
		String key = keys[position];
		ArrayList<ImageInfo> list = map.get(key);
		// Relies on each folder list being non-empty; shows, for example, "Camera(12)".
		gh.tvFloderDescriton.setText(list.get(0).getParentFolder() + "(" + list.size()+ ")");
		gh.path = list.get(0).getPath();
		
		// Fills slots in order; with two images only slots 0 and 1 are set and slots 2 and 3 stay
		// empty. A bitmap still null because it has not been decoded leaves its slot blank.
		for (int i=0;i<list.size();i++){
			if(i==4) break;
			ImageInfo info=list.get(i);
			Bitmap bmp=info.getBitmap();
			info.setBitmap(bmp);
			imgs[i].setImageBitmap(bmp);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {

	}

}
