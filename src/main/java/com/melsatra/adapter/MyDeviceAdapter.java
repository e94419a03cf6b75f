/*
 * Adapts a list of device nodes to rows showing each device's name and a state string. Clicks and
 * long clicks are forwarded to the listener given at construction. The list is replaced as a whole
 * through notifyDataSetChanged(List), which copies it, so later changes to the caller's list are
 * not seen until the next call. isWifiEnabled is read while rows are built and only changes how
 * local-only devices are labelled.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

/** rows of the device lists: name and state; click opens, long click (e.g. delete) */
public class MyDeviceAdapter extends BaseAdapter {

    public interface onItemClickListener {
        void onItemClick(NVDeviceNode node);

        void onItemLongClick(NVDeviceNode node, int position);
    }

    public boolean isWifiEnabled = true;
    private final Context context;
    private final onItemClickListener listener;
    private List<NVDeviceNode> nodes = new ArrayList<NVDeviceNode>();

    public MyDeviceAdapter(Context context, onItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void notifyDataSetChanged(List<NVDeviceNode> list) {
        // The list is copied, and a null list throws from the ArrayList constructor.
        nodes = new ArrayList<NVDeviceNode>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public NVDeviceNode getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; the listeners below are set again every time, so they always
        // refer to the current node and position.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.mydevice_item, parent, false);
        // The row shows the serial number when the device has no name.
        final NVDeviceNode node = nodes.get(position);
        ((TextView) v.findViewById(R.id.device_name_tv)).setText(
                node.deviceName != null ? node.deviceName : node.serialNumber);
        ((TextView) v.findViewById(R.id.device_state_tv)).setText(stateText(node));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onItemClick(node);
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) listener.onItemLongClick(node, position);
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });
        return v;
    }

    private String stateText(NVDeviceNode node) {
        // A device reachable only locally shows as local while Wi-Fi is marked enabled, and as
        // offline otherwise.
        if (node.reachable == NVDeviceNode.NodeReachable.LOCAL) {
            return context.getString(isWifiEnabled ? R.string.device_state_local : R.string.device_state_offline);
        }
        // Any other device shows as online when it reports online or is reachable both through the
        // cloud and locally.
        return context.getString(node.online || node.reachable == NVDeviceNode.NodeReachable.BOTH_CLOUD_LOCAL
                ? R.string.device_state_online : R.string.device_state_offline);
    }
}
