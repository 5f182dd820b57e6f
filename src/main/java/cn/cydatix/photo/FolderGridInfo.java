/*
 * Plain value holder for one folder tile: four image paths (left, right, left bottom, right
 * bottom) plus a description text. The constructor sets all five fields at once and each field has
 * its own getter and setter. Nothing is checked, so any field may be null.
 */
package cn.cydatix.photo;

/**
 * 文件夹列表信息
 */
public class FolderGridInfo {
	private String mLeftImgPath;
	private String mRightImgPath;
	private String mLeftButtomImgPath;
	private String mRightButtomImgPath;
	private String mStrDescrition;
	
	/**
	 * Arguments are stored in the order given, with no validation.
	 */
	public FolderGridInfo(String LeftImgPath,
						  String RightImgPath,
						  String LeftButtomImgPath,
						  String RightButtomImgPath,
						  String StrDescrition)
	{
		this.mLeftImgPath = LeftImgPath;
		this.mRightImgPath	= RightImgPath;
		this.mLeftButtomImgPath	= LeftButtomImgPath;
		this.mRightButtomImgPath = RightButtomImgPath;
		this.mStrDescrition = StrDescrition;
	}
	
	
	
	
	public String getmLeftImgPath()
    {
	    return mLeftImgPath;
    }




	public void setmLeftImgPath(String mLeftImgPath)
    {
	    this.mLeftImgPath = mLeftImgPath;
    }




	public String getmRightImgPath()
    {
	    return mRightImgPath;
    }




	public void setmRightImgPath(String mRightImgPath)
    {
	    this.mRightImgPath = mRightImgPath;
    }




	public String getmLeftButtomImgPath()
    {
	    return mLeftButtomImgPath;
    }




	public void setmLeftButtomImgPath(String mLeftButtomImgPath)
    {
	    this.mLeftButtomImgPath = mLeftButtomImgPath;
    }




	public String getmRightButtomImgPath()
    {
	    return mRightButtomImgPath;
    }




	public void setmRightButtomImgPath(String mRightButtomImgPath)
    {
	    this.mRightButtomImgPath = mRightButtomImgPath;
    }




	public String getmStrDescrition()
    {
	    return mStrDescrition;
    }




	public void setmStrDescrition(String mStrDescrition)
    {
	    this.mStrDescrition = mStrDescrition;
    }




}
