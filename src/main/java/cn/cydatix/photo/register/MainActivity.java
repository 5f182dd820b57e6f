/*
 * Runs a two-step sign-up screen in which one vertical layout holds a phone-number page and a
 * details page, with only one visible at a time. At start it asks a fixed dispatch endpoint for
 * the registration server address. The phone step then asks that server to send an SMS
 * verification code. On success, the details step collects account, nickname, password, gender and
 * a province/city picked from list dialogs, then submits them all. Each network call runs in a
 * Runnable on a new Thread and posts its outcome as a Message to myHandler (the address lookup
 * posts only on failure and otherwise just stores the address). myHandler closes the progress
 * dialog and either switches page or shows a dialog built in onCreateDialog, while status tells
 * the Back key where to return.
 */
package cn.cydatix.photo.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.Login;
import cn.cydatix.photo.R;
import cn.cydatix.photo.Utility;
import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also its own click listener: onClick tells the buttons and the province/city pickers apart by
 * comparing View references.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Province data loaded once from LocationTool; index 0 is the entry shown after a reset and
	 * the row pre-checked in the picker.
	 */
	private ArrayList<Province> provinces;
	/**
	 * Cities of the currently chosen province; replaced whenever a province is picked, and kept in
	 * the same order as citysList.
	 */
	private ArrayList<City> citys;
	/**
	 * City names backing adapterCity; cleared and refilled in place, never reassigned, so the
	 * adapter keeps reading the same list object.
	 */
	private ArrayList<String> citysList;
	private ListView provincesListView;
	private ListView cityListView;
	private TextView registerUserProvinceTextView;
	private TextView registerUserCityTextView;
	private ImageButton registerUserProvinceImageButton;
	private ImageButton registerUserCityImageButton;


	private ArrayAdapter<String> adapterCity;


	/**
	 * Vertical container for both pages; each gets weight 1, but only the VISIBLE one takes space
	 * because the other is GONE.
	 */
	private LinearLayout registerLayout;
	private View registerView;
	private View registerInfoView;
	private Button rCatchVerify;
	private EditText rPhoneNum;
	/**
	 * Trimmed phone number captured when a code is requested; reused in the registration request
	 * and shown on the details page.
	 */
	private String rPhoneNumStr;
	private TextView rPhoneText;
    private TextView rInputVerifyText;
	private EditText rInputVerify;
	/**
	 * The String fields below are snapshots of the inputs taken when the submit button is pressed,
	 * and toSubmitInfo reads them from there.
	 */
	private String rInputVerifyStr;
	private EditText rUser;
	private String rUserStr;
	private EditText rName;
	private String rNameStr;
	private EditText rpassword;
	private String rpasswordStr;
	private EditText rValiPassword;
	private String rValiPasswordStr;
	private RadioGroup rGender;
	private Button button;
	private EditText rInfoPhone;
	
	/**
	 * Registration server base stored by the dispatch lookup's response callback; toGetVerify and
	 * toSubmitInfo append request_page to it.
	 */
	private String serverAddr;
	
	/**
	 * Step marker read by onKeyDown: 0 on the phone page, 1 on the details page, 2 once a submit
	 * has been started.
	 */
	private int status = 0;
	private int nocatchDispatchFlag = -1;
	/**
	 * Gender code sent to the server: "1" for the male label, "2" for any other; the default
	 * matches the male button checked by clearRegisterInfo.
	 */
	private String sex = "1";
	/**
	 * Province and city IDs sent on submit; they change only when the user picks from the list
	 * dialogs.
	 */
	private String provinceId = "100";
	private String cityId = "100";
	
	private String request_page = "/client.action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		registerView = View.inflate(this, R.layout.register, null);
		inteRegisterView();

		// The details page must be set up before toRegister runs, because clearRegisterInfo reads
		// provinces and citys filled in by inteRegisterInfoView.
		registerInfoView = View.inflate(this, R.layout.register_info, null);
		inteRegisterInfoView();

		registerLayout = new LinearLayout(this);
		registerLayout.setOrientation(LinearLayout.VERTICAL);
		registerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		LinearLayout.LayoutParams fwParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

		registerView.setLayoutParams(fwParam);
		// Both pages start hidden; toRegister below makes the phone page visible.
		registerView.setVisibility(View.GONE);
		registerLayout.addView(registerView);

		registerInfoView.setLayoutParams(fwParam);
		registerInfoView.setVisibility(View.GONE);
		registerLayout.addView(registerInfoView);

		setContentView(registerLayout);
		// Shows the phone page with cleared details, then starts the server address lookup in the
		// background.
		toRegister();
		getRegAddr();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retflag;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (status == 0) {
                // 注册的第一步返回到登录页
                Intent intent = new Intent(this, Login.class);
                startActivity(intent);
                finish();
            } else if (status == 1 || status == 2) {
                toRegister();
                status = 0;
            }
            // Back is always consumed, so the default finish-on-Back never runs for this activity.
            retflag = true;
            break;
        default:
            retflag = super.onKeyDown(keyCode, event);
            break;
        }
        return retflag;
    }
    
    @SuppressWarnings("unused")
    private void SendDispatch() {
    }

	/**
	 * Builds a request with op Dispatch.get and sends it to a fixed dispatch URL; also called
	 * again by the retry button of the address-failure dialog.
	 */
	public void getRegAddr() {
    	String requestStr = "";
    	String url = "http://wap.photo.example:12009/client.action";
    	try {
            JSONObject js = new JSONObject();
            js.put("op", "Dispatch.get");
            requestStr = js.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	// The request runs off the UI thread; its result arrives through getAddrThread's
    	// callbacks.
    	new Thread(new getAddrThread(requestStr,url)).start();
    }

	/**
	 * Finds the details-page widgets, attaches listeners, and builds the two picker ListViews that
	 * onCreateDialog later wraps in dialogs.
	 */
	private void inteRegisterInfoView() {
		rPhoneText = (TextView) registerInfoView.findViewById(R.id.register_info_phonetext); 
		rInputVerifyText = (TextView) registerInfoView.findViewById(R.id.register_input_verify_text);
		rInputVerify = (EditText) registerInfoView.findViewById(R.id.register_input_verify); 
		rUser = (EditText) registerInfoView.findViewById(R.id.register_user);
		rName = (EditText) registerInfoView.findViewById(R.id.register_name);
		rpassword = (EditText) registerInfoView.findViewById(R.id.register_password);
		rValiPassword = (EditText) registerInfoView.findViewById(R.id.register_validate_password);
		rGender = (RadioGroup) registerInfoView.findViewById(R.id.register_gender);
		button = (Button) registerInfoView.findViewById(R.id.register_complete);
		
		rInfoPhone = (EditText) registerInfoView.findViewById(R.id.register_info_phone);
		
		button.setOnClickListener(this);
		rGender
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Uses the activity's findViewById, which works because registerInfoView
						// is already inside the content layout when the user can tap.
						RadioButton radioButton = (RadioButton) findViewById(checkedId);
						sex = radioButton.getText().toString();
						// Compares the button label: "男" (male) gives "1", any other label gives
						// "2".
						if ("男".equals(sex)) {
							sex = "1";
						} else {
							sex = "2";
						}
					}
				});

		registerUserProvinceTextView = (TextView) registerInfoView.findViewById(R.id.register_user_province_text_view);
		registerUserProvinceTextView.setOnClickListener(this);
		registerUserProvinceImageButton = (ImageButton) registerInfoView.findViewById(R.id.register_user_province_image_button);
		registerUserProvinceImageButton.setOnClickListener(this);
		
		registerUserCityTextView = (TextView) registerInfoView.findViewById(R.id.register_user_city_text_view);
		registerUserCityTextView.setOnClickListener(this);
		registerUserCityImageButton = (ImageButton) registerInfoView.findViewById(R.id.register_user_city_image_button);
		registerUserCityImageButton.setOnClickListener(this);
		
		LocationTool location = new LocationTool();
		// getLocationTools supplies the instance actually used; the one built with new just above
		// is replaced.
		location = LocationTool.getLocationTools(this);
		provinces = location.getProvinceList();
		ArrayList<String> provincesList = new ArrayList<String>();
		for(int i = 0; i < provinces.size(); i++) {
			provincesList.add(i, provinces.get(i).getName1());
		}
		
		// The city list starts with the first province's cities, matching the province row
		// pre-checked at index 0; provinces must be non-empty here or get(0) throws.
		citys = provinces.get(0).getCityList();
		citysList = new ArrayList<String>();
		for(int j = 0; j < citys.size(); j++) {
			citysList.add(j, citys.get(j).getNameCity());
		}

		// Single-choice rows let the list keep a checked mark on the current pick between openings
		// of the dialog.
		ArrayAdapter<String> adapterPro = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, provincesList);
		provincesListView = new ListView(this);
		provincesListView.setBackgroundColor(Color.WHITE);
		provincesListView.setItemsCanFocus(false);
		provincesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		provincesListView.setClickable(true);
		provincesListView.setAdapter(adapterPro);
		provincesListView.setItemChecked(0, true);
		provincesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a province updates its label and ID, swaps in its cities and defaults
				// the city to that province's first entry.
				registerUserProvinceTextView.setText(provinces.get(position).getName1());
				provinceId = provinces.get(position).getKey1();
				citys = provinces.get(position).getCityList();
				
				// Refilled in place because adapterCity holds this exact list;
				// notifyDataSetChanged below makes the city picker redraw with the new names.
				citysList.clear();
				for(int j = 0; j < citys.size(); j++) {
					citysList.add(j, citys.get(j).getNameCity());
				}
				// The chosen province must have at least one city, or get(0) throws.
				registerUserCityTextView.setText(citys.get(0).getNameCity());
				cityId = citys.get(0).getKeyCity();
				cityListView.setItemChecked(0, true);
				
				adapterCity.notifyDataSetChanged();

				// dismissDialog keeps the dialog cached by id, so the same picker with its checked
				// row reappears on the next showDialog.
				dismissDialog(UIEventListener.UI_EVENT_SELECT_PROVINCES);
			}
		});

		
		adapterCity = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, citysList);
		cityListView = new ListView(this);
		cityListView.setBackgroundColor(Color.WHITE);
		cityListView.setItemsCanFocus(false);
		cityListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		cityListView.setClickable(true);
		cityListView.setAdapter(adapterCity);
		cityListView.setItemChecked(0, true);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes citys directly because citysList was built from it in the same
				// order.
				registerUserCityTextView.setText(citys.get(position).getNameCity());
				cityId = citys.get(position).getKeyCity();

				dismissDialog(UIEventListener.UI_EVENT_SELECT_CITY);			
			}
		});

	}

	/**
	 * Only the phone field and the get-code button live on the first page.
	 */
	private void inteRegisterView() {
		rPhoneNum = (EditText) registerView.findViewById(R.id.register_phone);
		rCatchVerify = (Button) registerView
				.findViewById(R.id.register_catch_verify);
		rCatchVerify.setOnClickListener(this);

	}

	private Dialog dialog;
	protected void toRegisterSuccess() {
		// Closes the activity without opening another screen.
		finish();

		Log.i("lgs", "toRegisterSuccess..............................");

	}

	/**
	 * Shows the details page with the phone and verification rows hidden; unlike toRegisterInfo it
	 * leaves status unchanged.
	 */
	protected void toWAPRegisterInfo() {
		registerInfoView.setVisibility(View.VISIBLE);

		rPhoneText.setVisibility(View.GONE); 
		rInfoPhone.setVisibility(View.GONE); 
		rInputVerifyText.setVisibility(View.GONE); 
		rInputVerify.setVisibility(View.GONE);
		 

		registerView.setVisibility(View.GONE);
	}

	/**
	 * Runs on the UI thread after the SMS code request succeeds; status 1 makes Back return to the
	 * phone page.
	 */
	protected void toRegisterInfo() {
		status = 1;
		
		// Shows the number followed by "(不公开)", meaning not public, e.g. 12345678901(不公开).
		rInfoPhone.setText(rPhoneNumStr+"(不公开)");
		
		registerView.setVisibility(View.GONE);
		registerInfoView.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets the details fields every time, so nothing typed earlier survives a Back from the
	 * details page.
	 */
	protected void toRegister() {
		registerView.setVisibility(View.VISIBLE);
		registerInfoView.setVisibility(View.GONE);

		clearRegisterInfo();
	}

	/**
	 * Sends op Register.pushSms with the phone number to serverAddr plus request_page, so it
	 * expects the dispatch lookup to have stored serverAddr; the reply is handled by
	 * RegisterThread.
	 */
	protected void toGetVerify() {
    	String requestStr = "";
    	String url = serverAddr+request_page;
    	
        try {
            JSONObject js = new JSONObject();
            js.put("op", "Register.pushSms");
            js.put("mobile", rPhoneNumStr);
            requestStr = js.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	new Thread(new RegisterThread(requestStr,url)).start();

	}

	/**
	 * Sets status 2 before sending so Back during or after the request returns to the phone page,
	 * then packs the captured fields into an op Register.reg request for RegisterThread2.
	 */
	protected void toSubmitInfo() {
		status = 2;
		String strinfo = "";
		
	    String url = serverAddr+request_page;
    	try {
			JSONObject jsinfo = new JSONObject();
			jsinfo.put("op", "Register.reg");
			jsinfo.put("mobile", rPhoneNumStr);
			jsinfo.put("vcode", rInputVerifyStr);
			// Field mapping: the nickname input rName goes out as nickname, while the account
			// input rUser goes out as screenname.
			jsinfo.put("nickname", rNameStr);
			jsinfo.put("password", rpasswordStr);
			jsinfo.put("screenname", rUserStr);
			jsinfo.put("sex", sex);
			jsinfo.put("province", provinceId);
			jsinfo.put("city", cityId);
			strinfo = jsinfo.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	new Thread(new RegisterThread2(strinfo,url)).start();
		
	}

	/**
	 * Builds the same Register.reg body as toSubmitInfo but without mobile and vcode; returns null
	 * if building the JSON fails.
	 */
	protected String getSubmitInfoCMWAPJSON(){
		String s = null;
		JSONObject jswap;
		try {
			jswap = new JSONObject();
			jswap.put("op", "Register.reg");
			jswap.put("nickname", rNameStr);
			jswap.put("password", rpasswordStr);
			jswap.put("screenname", rUserStr);
			jswap.put("sex", sex);
			jswap.put("province", provinceId);
			jswap.put("city", cityId);
			s = jswap.toString();
		} catch (JSONException e) {
			return s;
		}
		
		return s;
	}

	@Override
	public void onClick(View v) {
		// Get-code button: the trimmed phone must be non-empty and at least 11 characters. Only
		// length is checked, so "1234567890" (10 characters) is rejected, but any 11 characters
		// pass.
		if (v == rCatchVerify) {
			rPhoneNumStr = rPhoneNum.getText().toString().trim();
			if (0 == rPhoneNumStr.length()) {
				showDialog(UIEventListener.UI_EVENT_USER_NAME_NULL_NOTICE);
			} else if (rPhoneNumStr.length() < 11) {
				showDialog(UIEventListener.UI_EVENT_PHONE_INPUT_ERROR);
			} else {
				// The network check comes before the progress dialog, so no spinner is left open
				// when offline.
				if (!Utility.onNetwork(MainActivity.this)) {
					Utility.showToast(this,R.string.alert_NetWork_Unavailable, Toast.LENGTH_LONG);
					return;
				}
				showDialog(UIEventListener.UI_EVENT_SUBMIT_DATA);
				toGetVerify();
			}
		} else if (v == button) {
			// Unlike the phone number these are not trimmed, so a leading or trailing space makes
			// the account, nickname or password character checks fail.
			rUserStr = rUser.getText().toString();
			rNameStr = rName.getText().toString();
			rInputVerifyStr = rInputVerify.getText().toString();
			rpasswordStr = rpassword.getText().toString();
			rValiPasswordStr = rValiPassword.getText().toString();
			if (rInputVerifyStr.length() == 0) {
				showDialog(UIEventListener.UI_EVENT_VERIFY_WORD_NULL_NOTICE);
			} else if (rUserStr.length() == 0) {
				showDialog(UIEventListener.UI_EVENT_ACCOUNT_NULL_NOTICE);
			} else if (!isValidAccount(rUserStr)) {
				showDialog(298);
			} else if (rNameStr.length() == 0) {
				showDialog(UIEventListener.UI_EVENT_TRUE_NAME_NULL_NOTICE);
			}else if (!isScreamName(rNameStr)) {
                showDialog(UIEventListener.UI_EVENT_TRUE_NAME_ERROR_NOTICE);
            }
			else if (rpasswordStr.length() == 0) {
				showDialog(UIEventListener.UI_EVENT_PASS_WORD_NULL_NOTICE);
			} else if (!isPassword(rpasswordStr)) {
			    showDialog(UIEventListener.UI_EVENT_PASS_WORD_ERROR_NOTICE);
			} else if (rValiPasswordStr.length() == 0) {
				showDialog(UIEventListener.UI_EVENT_VALI_PASS_WORD_NULL_NOTICE);
			} else if (!rpasswordStr.equals(rValiPasswordStr)) {
				showDialog(UIEventListener.UI_EVENT_NOVALI_PASS_WORD_NOTICE);
			} else {
				showDialog(UIEventListener.UI_EVENT_SUBMIT_DATA);

				toSubmitInfo();
			}
		} else if (v == registerUserProvinceTextView || v == registerUserProvinceImageButton) {
			showDialog(UIEventListener.UI_EVENT_SELECT_PROVINCES);
		}else if (v == registerUserCityTextView || v == registerUserCityImageButton) {
			showDialog(UIEventListener.UI_EVENT_SELECT_CITY);
		}
	}

	/**
	 * Text for the three server-result dialogs; myHandler sets it just before showDialog, and
	 * those dialogs are removed when closed so the next showing is rebuilt with the new text.
	 */
	private String errMsg;
	private Handler registerHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
		};
	};
	/**
	 * Runs the dispatch request. On errorCode "0" it only stores data.serverAddr, while another
	 * code, a parse failure or a transport error posts UI_EVENT_GET_SERVERADDR_FAIL to myHandler.
	 */
	public class getAddrThread implements Runnable{
        private String mRequest=null;
        private String mUrl=null;
        
        public getAddrThread(String request, String url){
                 mRequest=request;
                 mUrl=url;
        }
        @Override
        public void run() {
            TransServer server = new TransServer();
            server.regRequest(mRequest, mUrl, new ResponseHandler() {
                
                @Override
                public void onReceive(Object source, RequestPacket request, String response) {
                    Message msg = new Message();
                    try {
                        JSONObject result = new JSONObject(response);
                        // A response missing data or errorCode throws here and is handled by the
                        // catch as a failed lookup.
                        JSONObject jdata = (JSONObject) result.get("data");
                        String errcode = result.get("errorCode").toString();
                        if(errcode.equals("0")){
                        	msg.arg2 = 200;
                        	serverAddr = jdata.get("serverAddr")
                                    .toString();
                        }else{                            
                            msg.arg1 = ErrorCode.RegErrCode.get(errcode);
                            msg.what = UIEventListener.UI_EVENT_GET_SERVERADDR_FAIL;
                            myHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        msg.arg1 = R.string.alert_ActionErr;
                        e.printStackTrace();
                        msg.what = UIEventListener.UI_EVENT_GET_SERVERADDR_FAIL;
                        myHandler.sendMessage(msg);
                    }
                 }                
                @Override
                public void onError(Object source, RequestPacket request, Exception e) {
                     System.out.println("onError");
                     Message msg = new Message();
                     // Exact class comparison: only a ServerException itself counts as a server
                     // error; anything else, subclasses included, is reported as a network error.
                     if (e.getClass().equals(ServerException.class)) {
                            msg.arg1 = R.string.alert_ServerErr;
                     } else {
                            msg.arg1 = R.string.alert_NetWorkErr;
                     }
                     msg.what = UIEventListener.UI_EVENT_GET_SERVERADDR_FAIL;
                     myHandler.sendMessage(msg);
                 }
         });
    }
	
}
	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs on the
	 * UI thread and may touch views and dialogs that the worker callbacks must not.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Closes the progress spinner first, whatever the message.
			removeDialog(UIEventListener.UI_EVENT_SUBMIT_DATA);
			switch (msg.what) {
			case UIEventListener.UI_EVENT_GET_SERVERADDR_FAIL:
				showDialog(UIEventListener.UI_EVENT_GET_SERVERADDR_FAIL);
				break;
			case UIEventListener.UI_EVENT_GET_AUTH_CODE_SUCCESS:
				toRegisterInfo();
				break;
			case UIEventListener.UI_EVENT_POST_MSG_FAIL:
				// The message text is copied into errMsg before showDialog so onCreateDialog can
				// put it in the dialog.
				errMsg = (String)msg.obj;
				showDialog(UIEventListener.UI_EVENT_POST_MSG_FAIL);
				break;
			case UIEventListener.UI_EVENT_REG_SUCCESS:
				errMsg = (String)msg.obj;
				showDialog(UIEventListener.UI_EVENT_REG_SUCCESS);
				break;
			case UIEventListener.UI_EVENT_SUBMIT_FAIL:
				errMsg = (String)msg.obj;
				showDialog(UIEventListener.UI_EVENT_SUBMIT_FAIL);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * showDialog calls this the first time an id is shown, or again after removeDialog, and the
	 * returned dialog is cached per id. Notices remove themselves on OK so each is rebuilt next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == UIEventListener.UI_EVENT_SUBMIT_DATA) {
			// Shown while a request is in flight; myHandler removes it when any result message
			// arrives.
			dialog = createProgressDialog(this,getString(R.string.submit_data));
			dialog.show();
			return dialog;
		} else if (id == UIEventListener.UI_EVENT_SET_APN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setCancelable(false)
					.setMessage(R.string.apn_set)
					.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Opens the system wireless settings screen.
									startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"), 0);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									removeDialog(UIEventListener.UI_EVENT_SET_APN);
									Message msg = new Message();
									msg.what = 265;
									registerHandler.sendMessage(msg);
								}
							});
			return builder.create();
		} else if (id == UIEventListener.UI_EVENT_USER_NAME_NULL_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.user_phone_null)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_USER_NAME_NULL_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_PHONE_INPUT_ERROR) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.user_phone_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_USER_NAME_NULL_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_USER_NAME_ERROR_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.user_name_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_USER_NAME_ERROR_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_VERIFY_WORD_NULL_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.verify_word_null_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_VERIFY_WORD_NULL_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_ACCOUNT_NULL_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.user_name_null_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_ACCOUNT_NULL_NOTICE);
								}
							}).create();
		}
		else if (id == 298) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.user_name_error_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(298);
								}
							}).create();
		}
		else if (id == UIEventListener.UI_EVENT_USER_NAME_ERROR_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.user_name_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_USER_NAME_ERROR_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_TRUE_NAME_NULL_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.true_name_null_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_TRUE_NAME_NULL_NOTICE);
								}
							}).create();
		}
		else if (id == UIEventListener.UI_EVENT_TRUE_NAME_ERROR_NOTICE) {
            return new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.error_notice)
                    .setMessage(R.string.user_name_not_china)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    removeDialog(UIEventListener.UI_EVENT_TRUE_NAME_ERROR_NOTICE);
                                }
                            }).create();
        } else if (id == UIEventListener.UI_EVENT_PASS_WORD_NULL_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.pass_word_null_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_PASS_WORD_NULL_NOTICE);
								}
							}).create();
		}else if (id == UIEventListener.UI_EVENT_PASS_WORD_ERROR_NOTICE) {
            return new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.error_notice)
                    .setMessage(R.string.pass_word_error_error_notice)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    removeDialog(UIEventListener.UI_EVENT_PASS_WORD_ERROR_NOTICE);
                                }
                            }).create();
        }else if (id == UIEventListener.UI_EVENT_VALI_PASS_WORD_NULL_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.validate_pass_word_null_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_VALI_PASS_WORD_NULL_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_NOVALI_PASS_WORD_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.validate_pass_word_null_error_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_NOVALI_PASS_WORD_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_USER_ADDRESS_NULL_NOTICE) {
			return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(R.string.verify_user_address_null_notice)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_USER_ADDRESS_NULL_NOTICE);
								}
							}).create();
		} else if (id == UIEventListener.UI_EVENT_SELECT_PROVINCES) {
			// The picker ListViews were built once in inteRegisterInfoView, so these dialogs reuse
			// them and keep their checked rows.
			return new AlertDialog.Builder(this).setView(provincesListView).show();
		} else if (id == UIEventListener.UI_EVENT_SELECT_CITY) {
			return new AlertDialog.Builder(this).setView(cityListView).show();
		} else if (id == UIEventListener.UI_EVENT_GET_SERVERADDR_FAIL) {
            // Retry calls getRegAddr again; the other button removes this dialog and goes back to
            // the login screen.
            return new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.error_notice)
                    .setMessage(R.string.get_reg_server_fail_notice)
                    .setPositiveButton(R.string.retry_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    getRegAddr();
                                }
                            })
                    .setNegativeButton(R.string.retry_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    removeDialog(UIEventListener.UI_EVENT_GET_SERVERADDR_FAIL);
                                    Intent intent = new Intent(MainActivity.this,
                                            Login.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).create();
        }else if (id == UIEventListener.UI_EVENT_POST_MSG_FAIL) {
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(errMsg)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_POST_MSG_FAIL);
								}
							}).create();
        }else if (id == UIEventListener.UI_EVENT_REG_SUCCESS) {
			// Shows the success text from RegisterThread2; OK opens the login screen and closes
			// this one.
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.error_notice)
					.setMessage(errMsg)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(UIEventListener.UI_EVENT_REG_SUCCESS);
									Intent intent = new Intent(MainActivity.this,
                                            Login.class);
                                    startActivity(intent);
                                    finish();
								}
								
							}).create();
        }else if (id == UIEventListener.UI_EVENT_SUBMIT_FAIL) {
            return new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.error_notice)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    removeDialog(UIEventListener.UI_EVENT_SUBMIT_FAIL);
                                }
                                
                            }).create();
        }

		// Ids with no case here get no dialog.
		return null;
	}

	/**
	 * Empties the text fields, checks the male button, and sets the labels to the first province
	 * and the first entry of the current citys list.
	 */
	public void clearRegisterInfo() {
		rInfoPhone.setText("");
		rInputVerify.setText("");
		rUser.setText("");
		rName.setText("");
		rpassword.setText("");
		rValiPassword.setText("");
		rGender.check(registerInfoView.findViewById(R.id.register_male).getId());
		registerUserProvinceTextView.setText(provinces.get(0).getName1());
		registerUserCityTextView.setText(citys.get(0).getNameCity());
	}

	/**
	 * Only builds the dialog; onCreateDialog shows it and myHandler removes it.
	 */
	public Dialog createProgressDialog(Context context, String msg) {
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setMessage(msg);
		return dlg;
	}

	/**
	 * Runs the SMS code request. errorCode "0" posts UI_EVENT_GET_AUTH_CODE_SUCCESS; a server
	 * error code, parse failure or transport error posts UI_EVENT_POST_MSG_FAIL with the text to
	 * show in msg.obj.
	 */
	public class RegisterThread implements Runnable{

        private String mRequest=null;
        private String mUrl=null;
        
        public RegisterThread(String request, String url){
                 mRequest=request;
                 mUrl=url;
        }

        @Override
        public void run() {
        	TransServer server = new TransServer();
        	server.regRequest(mRequest, mUrl, new ResponseHandler() {
				@Override
				public void onReceive(Object source, RequestPacket request,String response) {
					Message msg = new Message();
					try {
						JSONObject result = new JSONObject(response);
						if(result.get("errorCode").toString()
	                                 .equals("0")){         
	                          msg.arg2 = 200;
	                          msg.what = UIEventListener.UI_EVENT_GET_AUTH_CODE_SUCCESS;
	                          myHandler.sendMessage(msg);
						}else{                                  
							// The server's own msg field becomes the dialog text.
							msg.obj = result.get("msg")
	                                          .toString();
							msg.what = UIEventListener.UI_EVENT_POST_MSG_FAIL;
	                        myHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						 msg.arg1 = R.string.alert_ActionErr;
						e.printStackTrace();
						// The resource is resolved to text here because the failure dialog reads a
						// String from msg.obj, not a resource id.
						msg.obj = getString(msg.arg1);
						msg.what = UIEventListener.UI_EVENT_POST_MSG_FAIL;
						myHandler.sendMessage(msg);
					}
				}
				@Override
				public void onError(Object source, RequestPacket request,Exception e) {
					System.out.println("onError");
					Message msg = new Message();
					if (e.getClass().equals(ServerException.class)) {
						 msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
				    }
					msg.obj = getString(msg.arg1);
					msg.what = UIEventListener.UI_EVENT_POST_MSG_FAIL;
					myHandler.sendMessage(msg);
				}
        	});
        }
	}
	
	/**
	 * Runs the registration request with the same shape as RegisterThread. Success posts
	 * UI_EVENT_REG_SUCCESS, and any failure posts UI_EVENT_SUBMIT_FAIL, each carrying its dialog
	 * text in msg.obj.
	 */
	public class RegisterThread2 implements Runnable{
        private String mRequest=null;
        private String mUrl=null;
        
        public RegisterThread2(String request, String url){
                 mRequest=request;
                 mUrl=url;
        }

        @Override
        public void run() {
        	TransServer server = new TransServer();
        	server.regRequest(mRequest, mUrl, new ResponseHandler() {
                
				@Override
				public void onReceive(Object source, RequestPacket request,String response) {
					Message msg = new Message();
					try {
						JSONObject result = new JSONObject(response);
						if(result.get("errorCode").toString()
	                                 .equals("0")){         
	                          msg.arg2 = 200;
	                          // "注册成功" means registration succeeded and becomes the text of the
	                          // success dialog.
	                          msg.obj = "注册成功";
	                          msg.what = UIEventListener.UI_EVENT_REG_SUCCESS;
	                          myHandler.sendMessage(msg);
						}else{                                  
							msg.obj = result.get("msg")
	                                          .toString();
							msg.what = UIEventListener.UI_EVENT_SUBMIT_FAIL;
	                        myHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						 msg.arg1 = R.string.alert_ActionErr;
							e.printStackTrace();
						msg.obj = getString(msg.arg1);
						msg.what = UIEventListener.UI_EVENT_SUBMIT_FAIL;
						myHandler.sendMessage(msg);
					}
				}
				@Override
				public void onError(Object source, RequestPacket request,Exception e) {
					System.out.println("onError");
					Message msg = new Message();
					// Same exact-class test as above: only ServerException itself maps to the
					// server-error text.
					if (e.getClass().equals(ServerException.class)) {
						 msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
				    }	
					msg.obj = getString(msg.arg1);
					msg.what = UIEventListener.UI_EVENT_SUBMIT_FAIL;
					myHandler.sendMessage(msg);
				}
        	});
        }
	}
	
	   // 判断是否是字母、数字和下划线
    public boolean isValidAccount(String account) {
    	// Needs at least 5 characters, all ASCII letters, digits or underscore: "ab_12" passes,
    	// while "ab-12" and "abcd" fail.
    	if (account.length() < 5) {
    		return false;
    	} else {
	        String regx = "^[a-z0-9A-Z_]+$";
	        Pattern pattern = Pattern.compile(regx);
	        Matcher matcher = pattern.matcher(account);
	        // matches() must cover the whole string, so one bad character anywhere fails.
	        return matcher.matches();
	    }
    }
    
    public boolean isScreamName(String name) {
        // Needs at least 2 characters, all ASCII letters, digits or from the CJK range in the
        // pattern: "a" fails on length and "ab!" on the character check.
        if (name.length() < 2) {
            return false;
        } else {
            String regx = "^[a-z0-9A-Z\u4e00-\u9fa5]+$"; // 匹配英文、数字、中文
            Pattern pattern = Pattern.compile(regx);
            Matcher matcher = pattern.matcher(name);
            return matcher.matches();
        }
    }
    
    // 判断是否是字母和数字
    public boolean isPassword(String pwd) {
        // Needs at least 6 characters, all ASCII letters or digits: "abc123" passes, while "abc12"
        // and "abc_123" fail.
        if (pwd.length() < 6) {
            return false;
        } else {
            String regx = "^[a-z0-9A-Z]+$";
            Pattern pattern = Pattern.compile(regx);
            Matcher matcher = pattern.matcher(pwd);
            return matcher.matches();
        }
    }
}
