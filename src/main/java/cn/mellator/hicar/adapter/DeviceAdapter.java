/*
 * Binds a list of DeviceBean rows to a ListView, showing each phone's icon, name, connection state
 * and a connect/disconnect button, plus a delete icon when delete mode is on. The list is replaced
 * wholesale by addData and is the caller's own list object, so removals made here are visible to
 * the caller. Row clicks are forwarded to an IShowListener: delete reports the bean and then
 * removes it from the list, and the connect button reports the requested state.
 */
package cn.mellator.hicar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mellator.hicar.R;
import cn.mellator.hicar.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    /**
     * Holds the list object passed to addData itself, not a copy.
     */
    private List<DeviceBean> lists;
    private boolean flagNeedShowDelete;
    private Context context;
    private IShowListener listener;

    public DeviceAdapter(Context context, IShowListener listener) {
        lists = new ArrayList<>();
        flagNeedShowDelete = false;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list, possible if addData is given null, counts as empty, and getItem then
        // returns null.
        return lists != null ? lists.size() : 0;
    }

    @Override
    public DeviceBean getItem(int position) {
        return lists != null ? lists.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;
        // Rows are recycled: a view is inflated and its children cached in a ViewHolder tag only
        // when ListView has none to reuse.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.device_item, parent, false);
            viewHolder.iv_delete = view.findViewById(R.id.iv_delete);
            viewHolder.iv_bluetooth = view.findViewById(R.id.iv_bluetooth);
            viewHolder.tv_bluetooth_name = view.findViewById(R.id.tv_bluetooth_name);
            viewHolder.tv_link_status = view.findViewById(R.id.tv_link_status);
            viewHolder.tv_go_connect = view.findViewById(R.id.tv_go_connect);
            viewHolder.iv_delete.setVisibility(isFlagNeedShowDelete() ? View.VISIBLE : View.GONE);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        DeviceBean deviceBean = getItem(position);
        if (viewHolder != null) {
            viewHolder.iv_bluetooth.setImageResource(deviceBean.getPic());
            viewHolder.tv_bluetooth_name.setText(deviceBean.getPhoneName());
            viewHolder.tv_link_status.setText(deviceBean.isConnect() ? "已连接" : "未连接");
            // Reapplied on every bind because a recycled row may still show the delete state from
            // an earlier mode.
            viewHolder.iv_delete.setVisibility(isFlagNeedShowDelete() ? View.VISIBLE : View.GONE);
            viewHolder.tv_go_connect.setText(deviceBean.isConnect() ? "断开" : "连接");
        }
        // Listeners are set anew on each bind so they capture this row's position; the listener is
        // told before the removal, so getItem(position) still returns the deleted bean.
        viewHolder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getItem(position).getPhoneId();

                if (listener != null) {
                    listener.onDelete(getItem(position));
                }

                if (lists != null && lists.size() > 0) {
                    lists.remove(position);//按位置删除
                    notifyDataSetChanged();
                }
            }
        });
        viewHolder.tv_go_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnecting also clears the bean's connect flag after the callback; connecting
                // leaves the flag alone, so the row keeps showing "连接" until the list is reloaded.
                if (getItem(position).isConnect()) {
                    if (listener != null) {
                        listener.onConnect(getItem(position), false);
                    }
                    getItem(position).setConnect(false);
                } else {
                    if (listener != null) {
                        listener.onConnect(getItem(position), true);
                    }
                }
            }
        });
        return view;
    }


    static class ViewHolder {
        ImageView iv_delete;
        ImageView iv_bluetooth;
        TextView tv_bluetooth_name;
        TextView tv_link_status;
        TextView tv_go_connect;
    }

    public void addData(List<DeviceBean> deviceBeans) {
        lists = deviceBeans;
        notifyDataSetChanged();
    }


    public boolean isFlagNeedShowDelete() {
        return flagNeedShowDelete;
    }

    /**
     * Redraws so each visible row re-reads the flag in getView.
     */
    public void setFlagNeedShowDelete(boolean flagNeedShowDelete) {
        this.flagNeedShowDelete = flagNeedShowDelete;
        notifyDataSetChanged();
    }

    /**
     * Called from row click handlers on the UI thread, with the bean at the clicked row's
     * position.
     */
    public interface IShowListener {
        /**
         * 删除回调
         */
        void onDelete(DeviceBean deviceBean);

        /**
         * 控制连接回调
         */
        void onConnect(DeviceBean deviceBean, boolean connect);
    }
}
