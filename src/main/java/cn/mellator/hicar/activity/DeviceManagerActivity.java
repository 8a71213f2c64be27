/*
 * Shows the trusted phones held by HiCarService in a list, lets the user disconnect, reconnect or
 * delete them, and toggles automatic reconnection through the persist.hicar.reconnect system
 * property. The activity starts and binds the service in onCreate. Once bound, it pushes the
 * service's device list into DeviceAdapter and registers a refresh callback; it also reloads the
 * list on resume and on cancel. The manage label's text doubles as the edit-mode flag: getStatus
 * reads it, so "完成" means deletions are being staged. Rows deleted in edit mode are only collected
 * in temp2DeleteList, and are sent to the service when the user taps the label again to leave edit
 * mode, or dropped on cancel or back.
 */
package cn.mellator.hicar.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.mellator.hicar.R;
import cn.mellator.hicar.adapter.DeviceAdapter;
import cn.mellator.hicar.bean.DeviceBean;
import cn.mellator.hicar.iface.IManageStateRefresh;
import cn.mellator.hicar.service.HiCarService;
import cn.mellator.hicar.utils.DFLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerActivity extends Activity implements View.OnClickListener {

    DeviceAdapter deviceAdapter;
    /**
     * Label shown while in edit mode; getStatus compares the label text against this string, so
     * changing it changes how the mode is detected.
     */
    private static final String FINISH = "完成";

    private static final String MANAGE = "管理";
    private static final String TAG = "DeviceManagerActivity";
    private TextView tv_manage;
    private TextView tv_cancel;
    private ListView rv_deviceList;
    private ImageView iv_back;

    /**
     * Created during field initialisation so the same instance is passed to bindService here and
     * to unbindService in onDestroy.
     */
    private ServiceConnection mConnection = getServiceConnection();

    private HiCarService mHiCarService;
    /**
     * Devices removed from the list in edit mode but not yet deleted in the service; filled by the
     * adapter's onDelete callback and emptied on commit, cancel or back.
     */
    private List<DeviceBean> temp2DeleteList = new ArrayList<>();
    private List<DeviceBean> realDeviceBeanList = new ArrayList<>();
    private ToggleButton tbAutoConnect;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusNavigationBar();
        getWindow().getDecorView().setBackgroundResource(R.color.activity_bg);
        setContentView(R.layout.activity_manage);
        initView();
        // Starting as well as binding makes it a started service that is not stopped by unbinding;
        // the bound instance reaches mConnection asynchronously, so mHiCarService stays null until
        // onServiceConnected runs.
        Intent intent = new Intent(this, HiCarService.class);
        startService(intent);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideStatusNavigationBar();
        // On a resume before the service is bound this is skipped, and onServiceConnected loads
        // the list instead.
        if (mHiCarService != null) {
            addRealData(mHiCarService.getTrustDeviceWrapped());
        }
    }

    public void initView() {

        deviceAdapter = new DeviceAdapter(this, new DeviceAdapter.IShowListener() {
            @Override
            public void onDelete(DeviceBean bean) {
                Log.d(TAG, "onDelete: id2Delete:" + bean.getPhoneId());
                temp2DeleteList.add(bean);
            }

            @Override
            public void onConnect(DeviceBean deviceBean, boolean connect) {
                if (deviceBean != null) {
                    Log.d(TAG, "onConnect:PhoneName: " + deviceBean.getPhoneName() + " connect:" + connect);
                }
                // Connecting only shows a toast when the service already has a connected phone,
                // otherwise it reconnects by the row's Bluetooth MAC; disconnecting targets the
                // service's current connected phone id, not the row's id.
                if (connect) {
                    if (mHiCarService != null) {
                        if (mHiCarService.isConnectedDevice()) {
                            Toast.makeText(DeviceManagerActivity.this, R.string.already_has_connect, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceManagerActivity.this, R.string.hint_reconnect, Toast.LENGTH_SHORT).show();
                            mHiCarService.startReconnect(deviceBean.getPhoneBrMac());
                        }
                    }
                } else {
                    if (mHiCarService != null && mHiCarService.isConnectedDevice()) {
                        mHiCarService.disconnectDevice(HiCarService.getConnectedPhoneId());
                    }
                }
                deviceAdapter.notifyDataSetChanged();
            }
        });
        iv_back = findViewById(R.id.iv_back);
        tv_manage = findViewById(R.id.tv_manage);
        tv_cancel = findViewById(R.id.tv_cancel);
        rv_deviceList = findViewById(R.id.rv_devicelist);
        iv_back.setOnClickListener(this);
        tv_manage.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tbAutoConnect = findViewById(R.id.tb_auto_connect);
        // Defaults to off when the property is unset; each toggle writes it back as "true" or
        // "false".
        tbAutoConnect.setChecked(SystemProperties.getBoolean("persist.hicar.reconnect", false));
        tbAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                SystemProperties.set("persist.hicar.reconnect", String.valueOf(isChecked));
            }
        });
        rv_deviceList.setAdapter(deviceAdapter);
        rv_deviceList.setDivider(getResources().getDrawable(R.drawable.main_list_divider_line, null));

    }

    private void hideStatusNavigationBar() {
        Log.i(TAG, "hideStatusNavigationBar");
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder must be a HiCarService.MyBind, otherwise this cast throws
                // ClassCastException.
                HiCarService.MyBind myBind = (HiCarService.MyBind) iBinder;
                mHiCarService = myBind.getService();
                if (mHiCarService == null) {
                    Log.d(TAG, "onServiceConnected: mHiCarService is null");
                } else {
                    List<DeviceBean> deviceBeanList = mHiCarService.getTrustDeviceWrapped();
                    // The refresh callback resends the list fetched above rather than calling
                    // getTrustDeviceWrapped again, so each refresh redraws that same list object.
                    mHiCarService.setiManageStateRefresh(new IManageStateRefresh() {
                        @Override
                        public void onRefresh() {
                            addRealData(deviceBeanList);
                        }
                    });
                    DFLog.d("mHiCarService.getTrustDeviceWrapped.size = " + deviceBeanList.size());
                    addRealData(deviceBeanList);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                DFLog.d("onServiceDisconnected");
                mHiCarService = null;
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Leaving while in edit mode discards staged deletions and hands the adapter
                // realDeviceBeanList before the activity finishes.
                if (!getStatus()) {
                    tv_manage.setText(MANAGE);
                    controlManageAndFinish();
                    controlCancelVisible();
                    temp2DeleteList.clear();
                    deviceAdapter.addData(realDeviceBeanList);
                }
                finish();
                break;
            // While the label still reads "管理", getStatus is true, so delete icons turn on; when
            // leaving edit mode it passes false and hides them. The label then toggles, and
            // changeManageAndFinish commits staged deletions once the label is back to "管理".
            case R.id.tv_manage:
                if (deviceAdapter != null) {
                    deviceAdapter.setFlagNeedShowDelete(getStatus());
                }
                controlManageAndFinish();
                changeManageAndFinish();
                break;
            // Toggles the label from "完成" back to "管理", hides cancel, drops staged deletions and
            // reloads the list from the service so rows removed only in the adapter reappear.
            case R.id.tv_cancel:
                controlManageAndFinish();
                controlCancelVisible();
                if (deviceAdapter != null) {
                    deviceAdapter.setFlagNeedShowDelete(false);
                }
                temp2DeleteList.clear();
                if (mHiCarService != null) {
                    addRealData(mHiCarService.getTrustDeviceWrapped());
                }
                break;
            default:
                break;

        }
    }

    /**
     * Runs right after the label toggles: on entering edit mode it only shows cancel; on leaving
     * it deletes each staged device in the service, also disconnecting it when its id matches the
     * connected phone id, then drops the staged beans from realDeviceBeanList. When the service is
     * unbound nothing is sent, but the staged list is still cleared.
     */
    public void changeManageAndFinish() {
        controlCancelVisible();
        if (temp2DeleteList != null && temp2DeleteList.size() > 0 && getStatus()) {
            if (mHiCarService != null) {
                for (int i = 0; i < temp2DeleteList.size(); i++) {
                    mHiCarService.deleteTrustDevice(temp2DeleteList.get(i).getPhoneId());
                    if (temp2DeleteList.get(i).getPhoneId() != null
                            && temp2DeleteList.get(i).getPhoneId().equals(HiCarService.getConnectedPhoneId())) {
                        mHiCarService.disconnectDevice(HiCarService.getConnectedPhoneId());
                    }
                }
            }
            realDeviceBeanList.removeAll(temp2DeleteList);
            temp2DeleteList.clear();
        }

        deviceAdapter.notifyDataSetChanged();
    }


    /**
     * Posted with runOnUiThread so the adapter is only changed on the UI thread, whichever thread
     * calls this.
     */
    private void addRealData(List<DeviceBean> deviceBeanList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.addData(rangeLetConnectedDeviceFirst(deviceBeanList));
                }
            }
        });
    }


    /**
     * Moves each connected device to the front of the given list in place and returns that same
     * list. Example: [A, B*, C] with B connected: at i=1, B is inserted at 0, giving [B, A, B, C],
     * then index 2 is removed, giving [B, A, C]. With several connected devices, later ones end up
     * ahead of earlier ones.
     */
    private List<DeviceBean> rangeLetConnectedDeviceFirst(List<DeviceBean> deviceBeanList) {
        for (int i = 0; i < deviceBeanList.size(); i++) {
            if (deviceBeanList.get(i).isConnect()) {
                deviceBeanList.add(0, deviceBeanList.get(i));
                deviceBeanList.remove(i + 1);
            }
        }
        return deviceBeanList;
    }


    /**
     * Flips the label: "完成" when currently not editing, "管理" when editing.
     */
    public void controlManageAndFinish() {
        tv_manage.setText(getStatus() ? FINISH : MANAGE);
    }

    /**
     * Cancel is visible only in edit mode.
     */
    public void controlCancelVisible() {
        tv_cancel.setVisibility(getStatus() ? View.GONE : View.VISIBLE);
    }

    /**
     * True when not in edit mode, meaning the label does not read "完成".
     */
    public boolean getStatus() {
        return !FINISH.equals(tv_manage.getText());
    }


    public List<DeviceBean> getRealDeviceBeanList() {
        return realDeviceBeanList;
    }

    public void setRealDeviceBeanList(List<DeviceBean> realDeviceBeanList) {
        this.realDeviceBeanList = realDeviceBeanList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the callback before unbinding so the service stops calling addRealData on this
        // destroyed activity.
        if (mHiCarService != null) {
            mHiCarService.setiManageStateRefresh(null);
        }
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }
}
