/*
 * Defines integer codes for UI-side events: upgrade prompts, form input notices, province, city
 * and date pickers, location service actions, and registration and auth-code results. Offsets run
 * from 0x01 to 0x35, giving values from 0x101 to 0x135. A UI code and an event code can be
 * numerically equal; UI_EVENT_BLACK_EXIT and EventListener.EVENT_HOME are both 0x101.
 */
package cn.cydatix.photo.register;

/**
 * UI event codes as offsets from 0x100, the same base as EventListener. Each code has its own
 * value; UI_EVENT_ACCOUNT_ERROR_NOTICE (0x34) and UI_EVENT_VOICE_TRANSFORM_WORD (0x35) are out of
 * numeric order.
 */
public class UIEventListener {
	/**
	 * Changing this base moves every code below. For example, UI_EVENT_SELECT_PROVINCES is 0x100 +
	 * 0x14 = 0x114, which is 276.
	 */
	public static final int UI_EVENT_BASE = 0x100;

	public static final int UI_EVENT_BLACK_EXIT = UI_EVENT_BASE + 0x1;
	public static final int UI_EVENT_UPGRADE_NOTICE = UI_EVENT_BASE + 0x02;
	public static final int UI_EVENT_MUST_UPGRADE_NOTICE = UI_EVENT_BASE + 0x03;
	public static final int UI_EVENT_USER_NAME_NULL_NOTICE = UI_EVENT_BASE + 0x04;
	public static final int UI_EVENT_PASS_WORD_NULL_NOTICE = UI_EVENT_BASE + 0x05;
	/**
	 * Offsets 0x07 and 0x08 are declared before 0x06, which UI_EVENT_USER_NAME_ERROR_NOTICE takes.
	 */
	public static final int UI_EVENT_LOAD_DATA = UI_EVENT_BASE + 0x07;
	public static final int UI_EVENT_REFRESH_BUTTON = UI_EVENT_BASE + 0x08;
	public static final int UI_EVENT_USER_NAME_ERROR_NOTICE = UI_EVENT_BASE + 0x06;

	public static final int UI_EVENT_NOTICE_MESSAGE = UI_EVENT_BASE + 0x09;
	public static final int UI_EVENT_CANCEL_NOTICE_MESSAGE = UI_EVENT_BASE + 0x0A;
	public static final int UI_EVENT_SET_APN = UI_EVENT_BASE + 0x0B;
	public static final int UI_EVENT_SETAPN_SUCCESS = UI_EVENT_BASE + 0x0C;
	public static final int UI_EVENT_EXIT_PROGRAM = UI_EVENT_BASE + 0x0D;

	public static final int UI_EVENT_VERIFY_WORD_NULL_NOTICE = UI_EVENT_BASE + 0x0E;
	public static final int UI_EVENT_VERIFY_WORD_MISMATCH_NOTICE = UI_EVENT_BASE + 0x0F;
	/**
	 * These three run 0x112, 0x111, 0x110 in declaration order, the reverse of their values.
	 */
	public static final int UI_EVENT_NOVALI_PASS_WORD_NOTICE = UI_EVENT_BASE + 0x12;
	public static final int UI_EVENT_VALI_PASS_WORD_NULL_NOTICE = UI_EVENT_BASE + 0x11;
	public static final int UI_EVENT_TRUE_NAME_NULL_NOTICE = UI_EVENT_BASE + 0x10;
	public static final int UI_EVENT_USER_ADDRESS_NULL_NOTICE = UI_EVENT_BASE + 0x13;

	public static final int UI_EVENT_SELECT_PROVINCES = UI_EVENT_BASE + 0x14;
	public static final int UI_EVENT_SELECT_CITY = UI_EVENT_BASE + 0x15;
	public static final int UI_EVENT_SUBMIT_DATA = UI_EVENT_BASE + 0x16;

	public static final int UI_EVENT_SELECT_YEAR = UI_EVENT_BASE + 0x17;
	public static final int UI_EVENT_SELECT_MONTH = UI_EVENT_BASE + 0x18;
	public static final int UI_EVENT_SELECT_DAY = UI_EVENT_BASE + 0x19;

	public static final int UI_EVENT_SELECT_FOLLOW = UI_EVENT_BASE + 0x1A;
	public static final int UI_EVENT_COLLECTION_BUTTON = UI_EVENT_BASE + 0x1B;

	/**
	 * Here 0x1D is declared before 0x1C.
	 */
	public static final int UI_EVENT_ACCOUNT_NULL_NOTICE = UI_EVENT_BASE + 0x1D;
	public static final int UI_EVENT_TRUE_NAME_ERROR_NOTICE = UI_EVENT_BASE + 0x1C;

	public static final int UI_EVENT_SELECT_ATME = UI_EVENT_BASE + 0x1E;
	/**
	 * UI_EVENT_LOAD_CHANGE_INFO at 0x120 is declared before UI_EVENT_SAVE_CHANGE_INFO at 0x11F.
	 */
	public static final int UI_EVENT_LOAD_CHANGE_INFO = UI_EVENT_BASE + 0x20;
	public static final int UI_EVENT_SAVE_CHANGE_INFO = UI_EVENT_BASE + 0x1F;
	public static final int UI_EVENT_SESSION_OUTTIME = UI_EVENT_BASE + 0x21;

	public static final int UI_EVENT_CREATE_SHORTCUT_ICON = UI_EVENT_BASE + 0x22;
	public static final int UI_EVENT_ABOUT = UI_EVENT_BASE + 0x23;

	/**
	 * These location codes are 0x124 to 0x128, unlike EventListener's location codes at 0x15D and
	 * 0x15E, so the two sets cannot be matched by value.
	 */
	public static final int UI_EVENT_QUERY_LOCATION_STATUS = UI_EVENT_BASE + 0x24; // 查询位置服务状态
	public static final int UI_EVENT_ORDER_LOCATION = UI_EVENT_BASE + 0x25; // 开启/关闭位置服务
	public static final int UI_EVENT_AGAIN_GET_LOCATION = UI_EVENT_BASE + 0x26; // 重新获取位置
	public static final int UI_EVENT_DONE_ORDER_LOCATION = UI_EVENT_BASE + 0x27; // 开启位置服务
	public static final int UI_EVENT_DONE_ORDER_LOCATION_FAILURE = UI_EVENT_BASE + 0x28; // 开启位置服务失败

	public static final int UI_EVENT_INSERT_NEW_TOPIC = UI_EVENT_BASE + 0x29; // 插入新话题

	public static final int UI_EVENT_CONTENT_MORE = UI_EVENT_BASE + 0x2A; // 查看更多话题内容
	/**
	 * This code is 0x12D, while EventListener.EVENT_WEIBO_SYNC_INPUT_USERINFO is 0x16A; the
	 * similar names do not mean equal values.
	 */
	public static final int UI_EVENT_WEIBO_SYNC_INPUT_USERINFO = UI_EVENT_BASE + 0x2D;
	public static final int UI_EVENT_ACCOUNT_ERROR_NOTICE = UI_EVENT_BASE + 0x34;
	public static final int UI_EVENT_PASS_WORD_ERROR_NOTICE = UI_EVENT_BASE + 0x2B;
	public static final int UI_EVENT_GET_INFO_ERROR_NOTICE = UI_EVENT_BASE + 0x2C;
	public static final int UI_EVENT_VOICE_TRANSFORM_WORD = UI_EVENT_BASE + 0x35;
	public static final int UI_EVENT_GET_SERVERADDR_FAIL = UI_EVENT_BASE + 0x2E;
	public static final int UI_EVENT_POST_MSG_FAIL = UI_EVENT_BASE + 0x2F;
	public static final int UI_EVENT_SUBMIT_FAIL = UI_EVENT_BASE + 0x30;
	public static final int UI_EVENT_PHONE_INPUT_ERROR = UI_EVENT_BASE + 0x31;
	public static final int UI_EVENT_REG_SUCCESS = UI_EVENT_BASE + 0x32;
	/**
	 * The highest offset in use is 0x35, which gives 0x135 or 309. A new code needs 0x36 or above
	 * to stay distinct.
	 */
	public static final int UI_EVENT_GET_AUTH_CODE_SUCCESS = UI_EVENT_BASE + 0x33;
}
