/*
 * Feeds a grid with image cells, each showing an ImageGridInfo bitmap and a checked or unchecked
 * box image. The context comes in through the constructor, but both the list and the inflater are
 * set only by setList, so setList has to run before the grid asks for a count or a view.
 */
package cn.cydatix.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 图片列表的Adapter
 */
public class ImageGridAdapter extends BaseAdapter {
    // 布局管理器
    private LayoutInflater mInflater;

    // 图片信息列表
    private List<ImageGridInfo> mList;

    // 程序上下文
    private Context mContext;

    /**
     * 图片列表带上下文情况的构造
     * @param context 程序上下文
     */
    public ImageGridAdapter(Context context) {
        mContext = context;
    }

    /**
     * 初始化控件
     * @param list:图片信息列表
     */
    public void setList(List<ImageGridInfo> list) {
        mList = list;
        // The inflater is obtained only here, so getView depends on setList having run.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The list comes only from setList, so this needs setList to have been called.
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridHolder holder;
        // A recycled cell keeps its holder in the tag, which saves the view lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.imagegrid, null);
            holder = new GridHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.itemImage);
            holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.checkboxImage);
            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }

        ImageGridInfo mGridInfo = mList.get(position);
        // A null entry leaves a recycled cell showing its previous image and box state.
        if (mGridInfo != null) {
            Bitmap bitmap = mGridInfo.getBitmap();
            boolean bChecked = mGridInfo.isbCheckedState();
            holder.imageView.setImageBitmap(bitmap);
            // The box image follows the entry's checked flag on every bind, so a recycled cell
            // does not keep a stale state.
            if (bChecked) {
                holder.imgCheckBox.setImageResource(R.drawable.checkboxed);
            } else {
                holder.imgCheckBox.setImageResource(R.drawable.checkbox);
            }
        }
        return convertView;
    }

    /**
     * 图片列表项信息实体
     */
    private class GridHolder {
        /**
         * 图片
         */
        ImageView imageView;
        /**
         * 被选中选框图片
         */
        ImageView imgCheckBox;
    }
}
