package cn.cydatix.photo;

import android.graphics.Bitmap;

/**
 * 图片的实体类
 */
public class ImageGridInfo {
    /**
     * 该Bitmap的路径
     */
    private String mImagePath;
    /**
     * 该Bitmap的略缩图
     */
    private String mThumbnails;
    /**
     * 该Bitmap是否被确定要传输
     */
    private boolean bCheckedState;
    /**
     * Bitmap
     */
    private Bitmap bitmap;

    /**
     * 构造函数
     */
    public ImageGridInfo() {
    }

    /**
     * 构造函数
     * @param imagePath  该Bitmap的路径
     * @param thumString 该Bitmap的略缩图
     * @param imageState 被选中状态
     * @param bitmap     该Bitmap
     */
    public ImageGridInfo(String imagePath, String thumString, boolean imageState, Bitmap bitmap) {
        // The fields are stored as given; no value is checked or copied.
        this.mImagePath = imagePath;
        this.mThumbnails = thumString;
        this.bCheckedState = imageState;
        // The same bitmap is held, so it must not be recycled while a grid cell still shows it.
        this.bitmap = bitmap;
    }

    /**
     * 获取图片路径
     * @return 图片路径
     */
    public String getmImagePath() {
        return mImagePath;
    }

    /**
     * 设置图片路径
     * @param mImagePath 图片路径
     */
    public void setmImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

    /**
     * 获取选中状态
     * @return 选中状态
     */
    public boolean isbCheckedState() {
        return bCheckedState;
    }

    /**
     * 设置选框状态
     * @param bCheckedState 选中状态
     */
    public void setbCheckedState(boolean bCheckedState) {
        this.bCheckedState = bCheckedState;
    }

    /**
     * 获取Bitmap图片
     * @return Bitmap图片
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 设置Bitmap图片
     * @param bitmap Bitmap图片
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * 获取略缩图
     * @return 略缩图
     */
    public String getmThumbnails() {
        return mThumbnails;
    }

    /**
     * 设置略缩图
     * @param mThumbnails 略缩图
     */
    public void setmThumbnails(String mThumbnails) {
        this.mThumbnails = mThumbnails;
    }
}
