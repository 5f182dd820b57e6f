/*
 * Lets the user pick where they are: it binds the daemon service, waits for a location, asks the
 * server for nearby points of interest and returns the chosen name to the caller as the "Where"
 * extra. If the service has no location yet, a three-second timer polls DaemonService.location for
 * up to two minutes, then gives up with a dialog. Typing in the box keeps a keyword row at the top
 * of the list; tapping that row searches with the keyword, while tapping a named point ends the
 * screen. Network work runs on a plain thread and reports back through myHandler, which rebinds
 * the list or shows an error toast and then hides the wait panel.
 */
package cn.cydatix.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydatix.photo.entity.ErrorCode;
import cn.cydatix.photo.entity.POI;
import cn.cydatix.photo.trans.RequestPacket;
import cn.cydatix.photo.trans.ResponseHandler;
import cn.cydatix.photo.trans.ServerException;
import cn.cydatix.photo.trans.TransServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 我在哪选择界面
 */
public class IAmWhere extends Activity implements View.OnClickListener {

    private Button btnReturn = null;
    private Button btnClear = null;
    private EditText txtWhere = null;
    private POIAdapter adapter = null;
    private ListView list;
    private LinearLayout pnlWait = null;
    /**
     * Set when the service connects and cleared on disconnect; here it is used only to ask for a
     * location.
     */
    private IDaemonService daemonService;
    private TextView labFouce = null;
    /**
     * Wall-clock milliseconds when polling began; each tick measures against it to enforce the
     * two-minute limit.
     */
    private long startTime;
    /**
     * Non-null only while location polling is active; timerHandler and onDestroy cancel it and set
     * it back to null.
     */
    private Timer timer;
    /**
     * Counts ticks for the log line only.
     */
    private int tickCount;
    // The keyword of a search tapped before the location was known, searched once it is.
    private String searchKeyword = "";
    /**
     * Mirrors the box into the list: the clear button is visible only while there is text, and
     * each user edit updates the keyword row.
     */
    private TextWatcher keywordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (txtWhere.getText().length() > 0) {
                btnClear.setVisibility(View.VISIBLE);
            } else {
                btnClear.setVisibility(View.GONE);
            }
            // A non-null tag means the text was set from a tapped point, so no keyword row is
            // made; the tag is reset after every change so the next keystroke counts again.
            if (txtWhere.getTag() == null) {
                POI searchItem = new POI();
                searchItem.Address = txtWhere.getText().toString();
                adapter.addSearItem(searchItem);
                // Setting the adapter again is what makes the list redraw, since the adapter
                // ignores data-set observers.
                list.setAdapter(adapter);
            }
            txtWhere.setTag(null);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and lets the layout shrink when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The location flow starts in onServiceConnected; BIND_AUTO_CREATE creates the service if
        // it is not running.
        bindService(new Intent("com.renleno.mobilegallery.android.DaemonService"), serviceConnection, BIND_AUTO_CREATE);
        setContentView(R.layout.iamwhere);
        initView();
         // An adapter must exist before any typing, because the text watcher calls
         // adapter.addSearItem.
         bindData(new ArrayList<POI>());
    }

    /**
     * 初始化界面元素
     */
    private void initView() {
        btnReturn = (Button) findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(this);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener(this);
        txtWhere = (EditText) findViewById(R.id.txtWhere);
        txtWhere.addTextChangedListener(keywordWatcher);
        pnlWait = (LinearLayout) findViewById(R.id.pnlWait);
        list = (ListView) this.findViewById(R.id.ListView01);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                POI item = (POI) adapter.getItem(position);
                // A row with an empty Name is the keyword row: tapping it searches near the
                // current location with the typed text, and the search is deferred if no location
                // is known yet.
                if (item.Name.length() <= 0) {
                    getPOI(DaemonService.location, item.Address);
                } else {
                    // The tag is set first so the watcher fired by setText does not turn the
                    // chosen name into a keyword row.
                    txtWhere.setTag(true);
                    txtWhere.setText(item.Name);
                    returnResult(txtWhere.getText().toString());
                }
            }
        });
    }

    /**
     * 处理Adapter绑定列表项
     * @param list 兴趣点列表
     */
    private void bindData(ArrayList<POI> list) {
        // A new adapter replaces the old one, so any keyword row is dropped when server results
        // arrive.
        adapter = new POIAdapter(list);
        this.list.setAdapter(adapter);
    }

    /**
     * 定位监听定时器
     */
    private void startTimer() {
        // Reset even when a timer already exists, which restarts the two-minute window.
        startTime = new Date().getTime();
        if (timer != null) {
            Utility.println("Timer is existed");
        } else {
            timer = new Timer();
            // The first tick comes after 500 ms, then one every 3000 ms on the Timer's own thread;
            // outcomes go through timerHandler to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Whole minutes only: 125000 ms elapsed gives 2 and polling ends as a failure,
                    // while 119999 ms gives 1 and polling goes on.
                    long elapsedMinutes = (new Date().getTime() - startTime) / (60 * 1000);
                    if (elapsedMinutes >= 2) {
                        // -1 means timeout and 1 means a location is ready; nothing is sent while
                        // still waiting.
                        timerHandler.sendEmptyMessage(-1);
                    } else if (DaemonService.location != null) {
                        timerHandler.sendEmptyMessage(1);
                    }
                    tickCount++;
                    Utility.println("heartbeat,distance:" + elapsedMinutes + ",pupu:" + tickCount);

                }
            }, 500, 3000);
            Utility.println("Timer start at " + new Date().toString());
        }
    }

    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ticks already queued can reach here after the timer is gone (stopped by an earlier
            // tick or by onDestroy); they are dropped, so this runs only once per timer.
            if (timer == null)
                return;
            // Non-positive codes are the timeout; otherwise the search uses the keyword saved by
            // an earlier tap, or the empty default.
            if (msg.what <= 0) {
                locationFail();
            } else {
                getPOI(DaemonService.location, searchKeyword);
            }
            // Polling ends after the first message handled, whichever it was.
            timer.cancel();
            timer = null;

        }
    };

    private void locationFail() {
        Utility.println("locationFail");
        // The dialog's only button closes the screen; the wait panel is hidden behind it.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_title))
                .setMessage(getString(R.string.iamwhere_location_fail))
                .setNeutralButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface clickedDialog,
                                                int clickedButton) {
                                finish();
                            }
                        }).create().show();
        Utility.println("locationFail AlertDialog.Builder");
        pnlWait.setVisibility(View.GONE);
    }

    /**
     * 获取周围兴趣点
     */
    private void getPOI(Location location, String keyword) {
        // With no location yet the panel stays up and only a toast is shown; the timer triggers a
        // later call with the keyword kept here.
        pnlWait.setVisibility(View.VISIBLE);
        if (location == null) {
            searchKeyword = keyword;
            Utility.showToast(IAmWhere.this, R.string.iamwhere_locationing, Toast.LENGTH_SHORT);
        } else {
            // The server is asked for points near the given coordinates that match the keyword.
            RequestPacket request = new RequestPacket();
            request.servicePath = "/AndMob/MobilePOI";
            request.addArgument("Mobile", Utility.ticket.UserName, true);
            // Longitude comes first, then latitude, joined by a comma.
            request.addArgument("GPS", Utility.format("{0},{1}", location.getLongitude(), location.getLatitude()), true);
            request.addArgument("Keyword", keyword, true);
            request.addArgument("Quantity", 15);
            // uid is sent only when the ticket has one.
            if (Utility.ticket.uid != null) {
                request.addArgument("uid", Utility.ticket.uid);
            }

            // The request runs off the UI thread; its outcome comes back through myHandler.
            new Thread(new SendRequest(request)).start();
        }
    }

    //Service连接
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            daemonService = (IDaemonService) service;
            // With no cached location, ask the service for one and start polling; otherwise search
            // at once with no keyword.
            if (DaemonService.location == null) {
                daemonService.requestLocation();
                startTimer();
                Utility.showToast(IAmWhere.this, R.string.iamwhere_locationing, Toast.LENGTH_LONG);
            } else {
                getPOI(DaemonService.location, "");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            daemonService = null;
        }
    };

    /**
     * 兴趣点列表的Adapter
     */
    protected class POIAdapter implements ListAdapter {

        /**
         * Taken from the enclosing activity when the adapter is built.
         */
        private LayoutInflater inflater = getLayoutInflater();
        /**
         * Rows in display order; a POI with an empty Name is the keyword row, and the others are
         * server results.
         */
        private ArrayList<POI> list;

        /**
         * 按数据列表新建兴趣点Adapter
         * @param list 兴趣点列表
         */
        public POIAdapter(ArrayList<POI> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end give null instead of throwing.
            return position < list.size() ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, which matches hasStableIds returning false.
            return position;
        }

        /**
         * 刷新数据列表到Adapter
         * @param list 兴趣点的数据列表
         */
        public void reload(ArrayList<POI> list) {
            // Swaps the backing list without notifying the view; the list redraws only when the
            // adapter is set on it again.
            this.list = list;
        }

        /**
         * 在数据列表最后新增一个兴趣点
         * @param item 兴趣点实体
         */
        public void addItem(POI item) {
            list.add(item);
        }

        /**
         * 新增一个按照关键字搜索兴趣点，以便填表
         * @param item 兴趣点实体
         */
        public void addSearItem(POI item) {
            // Looks for an existing keyword row, marked by an empty Name.
            int find = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).Name.length() <= 0) {
                    find = i;
                    break;
                }
            }
            if (find < 0) {
                // With no search row yet, the typed text becomes a new first row; an emptied box
                // adds none.
                if (item.Address.length() > 0)
                    list.add(0, item);
            } else {
                // When a keyword row is present, the first row is replaced with the new text, or
                // removed when the box is empty.
                if (item.Address.length() > 0) {
                    list.set(0, item);
                } else {
                    list.remove(0);
                }
            }
        }

        /**
         * 删除指定的兴趣点
         * @param position 兴趣点位置
         */
        public void removeItem(int position) {
            list.remove(position);
        }

        /**
         * 得到所有兴趣点列表数据集
         */
        public ArrayList<POI> getAllItem() {
            return list;
        }

        /**
         * 清除数据列表项
         */
        public void clear() {
            list.clear();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            POI item = list.get(position);
            ViewHolder holder;
            // The layout depends on the row kind; getItemViewType keeps a recycled view of one
            // kind from being reused for the other.
            if (view == null) {
                if (item.Name.length() <= 0) {
                    view = inflater.inflate(R.layout.search_listitem, null);
                } else {
                    view = inflater.inflate(R.layout.where_listitem, null);
                }
                holder = new ViewHolder();
                holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
                holder.labIntro = (TextView) view.findViewById(R.id.labIntro);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Keyword rows show the typed text inside a formatted prompt; point rows show the
            // name, then the address and distance.
            if (item.Name.length() <= 0) {
                holder.labTitle.setText(Utility.format(getString(R.string.iamwhere_search_keyword), item.Address));
            } else {
                holder.labTitle.setText(item.Name);
                holder.labIntro.setText(Utility.format(getString(R.string.iamwhere_poi_intro), item.Address, item.Distance));
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // 1 for the keyword row and 0 for a named point, both within the two types declared by
            // getViewTypeCount.
            return list.get(position).Name.length() <= 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return list.size() <= 0;
        }

        /**
         * Observers are ignored, so the list never hears of data changes; it redraws only when
         * setAdapter is called again.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        /**
         * ListViewItem的View管理类
         */
        private class ViewHolder {
            /**
             * 兴趣点标题
             */
            TextView labTitle;
            /**
             * 兴趣点说明
             */
            TextView labIntro;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReturn: {
                // Back returns an empty place, still with RESULT_OK.
                returnResult("");
                break;
            }
            case R.id.btnClear: {
                // Clearing fires the text watcher, which removes the keyword row and hides this
                // button.
                txtWhere.setText("");
                break;
            }
        }
    }

    /**
     * 返回所在位置到主界面
     */
    private void returnResult(String where) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // The caller reads the place from the "Where" extra.
        bundle.putString("Where", where);
        intent.putExtras(bundle);

        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops later ticks; timerHandler also drops any message still queued once
        // timer is null.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * 发送获取兴趣点数据类
     */
    class SendRequest implements Runnable {

        private RequestPacket request;

        /**
         * 获取兴趣点的请求参数
         * @param request 请求参数实体
         */
        public SendRequest(RequestPacket request) {
            this.request = request;
        }

        @Override
        public void run() {
            TransServer server = new TransServer(Utility.getHttpServerHost(IAmWhere.this));
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object source, RequestPacket request, Exception e) {
                    System.out.println("onError");
                    Message msg = new Message();
                    // Only the exact ServerException class counts as a server error; any other
                    // exception, subclasses included, is reported as a network error.
                    if (e.getClass().equals(ServerException.class)) {
                        msg.arg1 = R.string.alert_ServerErr;
                    } else {
                        msg.arg1 = R.string.alert_NetWorkErr;
                    }
                    // Only arg1 is set, so myHandler shows it as a toast.
                    myHandler.sendMessage(msg);
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onReceive(Object source, RequestPacket request, String response) {
                    Message msg = new Message();
                    JSONParser parser = new JSONParser();
                    try {
                        JSONObject result = (JSONObject) parser.parse(response);
                        // A code of "0" means success; any other code is mapped to a message
                        // through ErrorCode.poiCode.
                        String errcode = result.get("code").toString();
                        if (errcode.equals("0")) {
                            ArrayList<POI> poiList = new ArrayList<POI>();
                            JSONArray array = (JSONArray) result.get("poisearch");
                            Utility.println("poiList:" + array.size());
                            for (int i = 0; i < array.size(); i++) {
                                JSONObject item = (JSONObject) array.get(i);
                                POI entity = new POI();
                                entity.Name = (String) item.get("name");
                                entity.Address = (String) item.get("address");
                                // Distance goes through toString, so a JSON number of any type, or
                                // a numeric string, parses.
                                entity.Distance = Float.parseFloat(item.get("distance").toString());
                                poiList.add(entity);
                            }
                            // arg2 of 200 is the success marker that myHandler checks; arg1 is not
                            // used in that case.
                            msg.arg2 = 200;
                            Bundle data = new Bundle();
                            data.putParcelableArrayList("Result", poiList);
                            msg.setData(data);
                        } else {
                            msg.arg1 = ErrorCode.poiCode.get(errcode);
                        }
                    } catch (Exception e) {
                        // Any parse, cast or lookup failure ends here as a generic action error.
                        msg.arg1 = R.string.alert_ActionErr;
                        e.printStackTrace();
                    }
                    myHandler.sendMessage(msg);
                }
            });
        }
    }

    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // On success the whole list is rebound with the server rows; otherwise arg1 is a
            // string resource shown as a toast.
            if (msg.arg2 == 200) {
                @SuppressWarnings("unchecked") ArrayList<POI> poiList = msg.getData().getParcelableArrayList("Result");
                bindData(poiList);
            } else {
                Utility.showToast(IAmWhere.this, msg.arg1, Toast.LENGTH_SHORT);
            }
            // The wait panel hides in both cases.
            pnlWait.setVisibility(View.GONE);
        }
    };
}
