/*
 * Defines integer event codes as offsets from EVENT_BASE, for messages about navigation, login,
 * profile, posts, follow lists, image downloads, topics, location service and account sync. Each
 * offset from 0x01 to 0x6A belongs to exactly one constant, so a receiver can switch on the value
 * with no clash inside this class. Declaration order does not follow numeric order, so only the
 * offset identifies a code. UIEventListener starts from the same base, so a handler that receives
 * both sets cannot tell them apart by value alone.
 */
package cn.cydatix.photo.register;

public class EventListener {

	/**
	 * Every code below adds an offset to this base. For example, EVENT_HOME is 0x100 + 0x01 =
	 * 0x101, which is 257. Changing the base shifts every code at once.
	 */
	public static final int EVENT_BASE = 0x100;

	public static final int EVENT_HOME = EVENT_BASE + 0x01;
	/**
	 * EVENT_WRITE takes 0x03 and EVENT_ME takes 0x02, so the values run 0x101, 0x103, 0x102 in
	 * declaration order.
	 */
	public static final int EVENT_WRITE = EVENT_BASE + 0x03;
	public static final int EVENT_ME = EVENT_BASE + 0x02;
	public static final int EVENT_INFORMATION = EVENT_BASE + 0x04;
	public static final int EVENT_MORE = EVENT_BASE + 0x05;
	public static final int EVENT_HIDE_BUTTON = EVENT_BASE + 0x06;
	public static final int EVENT_SHOW_BUTTON = EVENT_BASE + 0x07;

	public static final int EVENT_DISPATCH_SUCCESS = EVENT_BASE + 0x08;
	public static final int EVENT_DISPATCH_FAILURE = EVENT_BASE + 0x09;
	public static final int EVENT_INTENENT_FAILURE = EVENT_BASE + 0x0A;
	public static final int EVENT_BACK_LOGIN_PAGE = EVENT_BASE + 0x0B;
	public static final int EVENT_TOAST_NOTICE = EVENT_BASE + 0x0C;
	public static final int EVENT_UPGRADE_NOTICE = EVENT_BASE + 0x0D;
	public static final int EVENT_MUST_UPGRADE_NOTICE = EVENT_BASE + 0x0E;

	/**
	 * EVENT_USER_INFO_SUCCESS is 0x113 even though it is declared before the 0x111 and 0x112 pair.
	 */
	public static final int EVENT_LOGIN_SUCCESS = EVENT_BASE + 0x0F;
	public static final int EVENT_LOGIN_FAILURE = EVENT_BASE + 0x10;
	public static final int EVENT_USER_INFO_SUCCESS = EVENT_BASE + 0x13;
	public static final int EVENT_GETPERINFO_SUCCESS = EVENT_BASE + 0x11;
	public static final int EVENT_GETPERINFO_FAILURE = EVENT_BASE + 0x12;
	public static final int EVENT_HEARTBEAT_NOTIFY = EVENT_BASE + 0x14;

	public static final int EVENT_GET_MY_WEIBO_SUCCESS = EVENT_BASE + 0x15;
	public static final int EVENT_SELECT_FILE_FROM_IMAGE = EVENT_BASE + 0x16;
	public static final int EVENT_INSERT_IMAGE = EVENT_BASE + 0x17;
	public static final int EVENT_PUBLISH_NEW_WEIBO_SUCCESS = EVENT_BASE + 0x18;
	public static final int EVENT_GET_IMAGE_PATH_SUCCESS = EVENT_BASE + 0x19;

	public static final int EVENT_FRIEND_INFO_SUCCESS = EVENT_BASE + 0x1A;
	public static final int EVENT_START_FANS_ACTIVITY = EVENT_BASE + 0x1B;
	public static final int EVENT_START_NOTICE_ACTIVITY = EVENT_BASE + 0x1C;
	public static final int EVENT_FOLLOW_ITEM_BUTTON = EVENT_BASE + 0x1D;
	/**
	 * The values on these lines rise by one from 0x11A to 0x127; EVENT_REQUEST_TIMEOUT, for
	 * instance, is 0x11E, which is 286.
	 */
	public static final int EVENT_REQUEST_TIMEOUT = EVENT_BASE + 0x1E;
	public static final int EVENT_GET_WEIBO_DETAIL_DATA_SUCCESS = EVENT_BASE + 0x1F;
	public static final int EVENT_GET_TRANSPOND_LIST_SUCCESS = EVENT_BASE + 0x20;
	public static final int EVENT_NOTICE_FAILURE = EVENT_BASE + 0x21;
	public static final int EVENT_CANCEL_NOTICE_SUCCESS = EVENT_BASE + 0x22;
	public static final int EVENT_NOTICE_SUCCESS = EVENT_BASE + 0x23;
	public static final int EVENT_FANS_LIST_SUCCESS = EVENT_BASE + 0x24;
	public static final int EVENT_NOTICE_LIST_SUCCESS = EVENT_BASE + 0x25;
	public static final int EVENT_TRANSPOND_WEIBO_SUCCESS = EVENT_BASE + 0x26;
	public static final int EVENT_REPLY_WEIBO_SUCCESS = EVENT_BASE + 0x27;

	/**
	 * The thumbnail codes take 0x12C and 0x12D while the next lines fill 0x129 to 0x12B. Offset
	 * 0x28 belongs to EVENT_AITETA_SUCCESS further down.
	 */
	public static final int EVENT_DOWNLOAD_THUMB_IMAGE_SUCCESS = EVENT_BASE + 0x2C;
	public static final int EVENT_DOWNLOAD_THUMB_IMAGE_FAILURE = EVENT_BASE + 0x2D;
	public static final int EVENT_GET_BIG_IMAGE_SUCCESS = EVENT_BASE + 0x29;
	public static final int EVENT_UPLOAD_IMAGE_SUC = EVENT_BASE + 0x2A;
	public static final int EVENT_UPLOAD_IMAGE_FAIL = EVENT_BASE + 0x2B;

	public static final int EVENT_GET_FRIENDSHIP_LIST_SUCCESS = EVENT_BASE + 0x2E;
	public static final int EVENT_FANS_LIST_FAILURE = EVENT_BASE + 0x2F;
	public static final int EVENT_GET_MORE_WEIBO_LIST_SUCCESS = EVENT_BASE + 0x30;
	public static final int EVENT_GET_TRANSPOND_NUM_SUCCESS = EVENT_BASE + 0x31;
	/**
	 * EVENT_SET_APN is 0x132, while UIEventListener.UI_EVENT_SET_APN is 0x10B. The similar names
	 * do not mean equal values.
	 */
	public static final int EVENT_SET_APN = EVENT_BASE + 0x32;
	public static final int EVENT_POSSIBLE_KNOW_PERSON_ACTIVITY = EVENT_BASE + 0x33;
	public static final int EVENT_GET_POSSIBLE_KNOW_PERSON_USERIDS_SUCCESS = EVENT_BASE + 0x34;
	public static final int EVENT_GET_POSSIBLE_KNOW_PERSON_LIST_SUCCESS = EVENT_BASE + 0x35;
	public static final int EVENT_PLAZA_POPULAR_USER_ACTIVITY = EVENT_BASE + 0x36;
	public static final int EVENT_CAMERA_IMAGE = EVENT_BASE + 0x37;

	public static final int EVENT_GET_TRANSPOND_SORT_IDS_SUCCESS = EVENT_BASE + 0x38;
	public static final int EVENT_GET_TRANSPOND_SORT_LIST_SUCCESS = EVENT_BASE + 0x39;
	public static final int EVENT_DOWNLOAD_ICON_IMAGE_SUCCESS = EVENT_BASE + 0x3A;
	public static final int EVENT_DOWNLOAD_ICON_IMAGE_FAILURE = EVENT_BASE + 0x3B;
	public static final int EVENT_START_MY_TOPIC_LIST_ACTIVITY = EVENT_BASE + 0x3C;

	public static final int EVENT_GET_USER_TOPIC_LIST_SUCCESS = EVENT_BASE + 0x3D;
	/**
	 * EVENT_SEARCH_ITEM_BUTTON is 0x140 but is declared ahead of 0x13E and 0x13F.
	 */
	public static final int EVENT_SEARCH_ITEM_BUTTON = EVENT_BASE + 0x40;
	public static final int EVENT_GET_SEARCH_WEIBO_IDS_SUCCESS = EVENT_BASE + 0x3E;
	public static final int EVENT_GET_SEARCH_WEIBO_MESSAGE_SUCCESS = EVENT_BASE + 0x3F;
	public static final int EVENT_GET_USER_TOPIC_LIST_FAILURE = EVENT_BASE + 0x41;

	public static final int EVENT_TOPIC_LISTITEM_BUTTON = EVENT_BASE + 0x42;
	public static final int EVENT_GET_ATTENDED_TOPICS_SUCCESS = EVENT_BASE + 0x43;
	public static final int EVENT_GET_ATTENDED_TOPICS_FAILURE = EVENT_BASE + 0x44;
	public static final int EVENT_BROWSE_INSERT_PICTURE = EVENT_BASE + 0x45;
	public static final int EVENT_DELETE_INSERT_PICTURE = EVENT_BASE + 0x46;

	public static final int EVENT_USER_UNREGISTER = EVENT_BASE + 0x47;
	public static final int EVENT_GET_HOT_TOPICS_SUCCESS = EVENT_BASE + 0x48;
	public static final int EVENT_START_HOT_TOPIC_WEIBO_LIST = EVENT_BASE + 0x49;
	public static final int EVENT_GETVERIFY_SUCCESS = EVENT_BASE + 0x4A;
	public static final int EVENT_GETVERIFY_FAILURE = EVENT_BASE + 0x4B;

	public static final int EVENT_SUBMITINFO_SUCCESS = EVENT_BASE + 0x4C;
	public static final int EVENT_SUBMITINFO_FAILURE = EVENT_BASE + 0x4D;
	public static final int EVENT_UPDATE_USERINFO_SUCCESS = EVENT_BASE + 0x4E;
	public static final int EVENT_UPDATE_USERINFO_FAILURE = EVENT_BASE + 0x4F;
	public static final int EVENT_GET_TOPIC_LIST_SUCCESS = EVENT_BASE + 0x50;

	/**
	 * Offset 0x52 is left out here and used by EVENT_SAME_TIME_TRANSPOND_SUCCESS further down, so
	 * 0x151 is followed by 0x153.
	 */
	public static final int EVENT_GET_LOOK_AROUND_LIST_SUCCESS = EVENT_BASE + 0x51;

	public static final int EVENT_SAME_TIME_COMMENT_SUCCESS = EVENT_BASE + 0x53;// 评论并转发
	public static final int EVENT_SAME_TIME_COMMENT_SOMEBODY_SUCCESS = EVENT_BASE + 0x54;// 评论并转发 at some one

	public static final int EVENT_GET_MESSAGE_FRIENDSHIP_SUCCESS = EVENT_BASE + 0x55;
	public static final int EVENT_CANCEL_NOTICE_FAILURE = EVENT_BASE + 0x56; // 取消关注失败
	public static final int EVENT_COLLECTION_WEIBO_SUCCESS = EVENT_BASE + 0x57; // 收藏微博成功
	public static final int EVENT_COLLECTION_WEIBO_FAILURE = EVENT_BASE + 0x58; // 收藏微博失败

	public static final int EVENT_GET_FOLLOWING_LIST_SUCCESS = EVENT_BASE + 0x59; // 关注列表成功
	/**
	 * The empty following list has its own code, 0x15A, separate from the success code 0x159, so
	 * receivers handle it as a separate case.
	 */
	public static final int EVENT_GET_FOLLOWING_LIST_NULL = EVENT_BASE + 0x5A; // 关注列表空
	public static final int EVENT_START_MYWEIBOLIST_ACTIVITY = EVENT_BASE + 0x5B;				/*启动MyWeiboList*/
	public static final int EVENT_SHOW_EMOTIONS = EVENT_BASE + 0x5C;
	/**
	 * These location codes are 0x15D and 0x15E, not the 0x124 and 0x125 that UIEventListener uses
	 * for its location events.
	 */
	public static final int EVENT_QUERY_LOCATION_STATUS = EVENT_BASE + 0x5D; //查询位置服务状态
	public static final int EVENT_ORDER_LOCATION_SERVICE = EVENT_BASE + 0x5E; //订购位置服务
	
	public static final int EVENT_INSERT_LOCATION_MESSAGE = EVENT_BASE + 0x5F; //插入地理信息成功
	public static final int EVENT_CHECK_PHONENUM_CHINAMOBILE = EVENT_BASE + 0x60; //判断是不是中国移动的号段的消息码
	/**
	 * Fills the 0x28 gap between EVENT_REPLY_WEIBO_SUCCESS at 0x27 and EVENT_GET_BIG_IMAGE_SUCCESS
	 * at 0x29.
	 */
	public static final int EVENT_AITETA_SUCCESS = EVENT_BASE + 0x28;	//@ta 的人
	
	public static final int EVENT_SAME_TIME_TRANSPOND_SUCCESS = EVENT_BASE + 0x52; // 转发成功
	
	public static final int EVENT_HEADER_IMAGE_DOWNLOAD = EVENT_BASE + 0x61; //下载用户头像缩略图
	public static final int EVENT_WEIBO_IMAGE_DOWNLOAD = EVENT_BASE + 0x62; //下载微博图片缩略图
	public static final int EVENT_FRIEND_INFO_FAIL = EVENT_BASE + 0x63; //获取用户信息失败

	/**
	 * These codes close the range at 0x16A, which is 362. A new code needs an offset of 0x6B or
	 * more to stay unique.
	 */
	public static final int EVENT_REQUEST_WEIBO_SYNC_SUCCESS = EVENT_BASE + 0x64;
	public static final int EVENT_REQUEST_BIND_WEIBO_SUCCESS = EVENT_BASE + 0x65;
	public static final int EVENT_ONBIND_WEIBO = EVENT_BASE + 0x66;/*onBindWeibo回调消息*/
	public static final int EVENT_ONBIND_REQUEST_SUCCESS = EVENT_BASE + 0x67;/*onBindRequest成功*/
	public static final int EVENT_ONSYNC_WEIBO = EVENT_BASE + 0x68;/*同步微博登陆*/
	public static final int EVENT_ONSYNC_WEIBO_SUCCESS = EVENT_BASE + 0x69;/*同步微博登陆成功*/
	/**
	 * This is 0x16A, while UIEventListener.UI_EVENT_WEIBO_SYNC_INPUT_USERINFO is 0x12D; the two
	 * are not interchangeable.
	 */
	public static final int EVENT_WEIBO_SYNC_INPUT_USERINFO = EVENT_BASE + 0x6A;
	
}
