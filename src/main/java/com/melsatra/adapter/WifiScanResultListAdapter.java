/*
 * Shows Android Wi-Fi scan results, each with the network name and a signal icon whose level comes
 * from the result's RSSI; the layout's state label is always hidden. getView stores the row's RSSI
 * in a field and getLevel reads it back, so the two must run in that order for the same row.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qkeeper.R;

import java.util.List;

public class WifiScanResultListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater = null;
    private List<ScanResult> wifiList = null;
    private Context mainContext = null;
    private int resourceId = 0;
    /**
     * Holds only the signal of the row being bound and is overwritten on every getView call.
     */
    private int mRssi = Integer.MAX_VALUE;

    public WifiScanResultListAdapter(Context context, List<ScanResult> list, int id) {
        super();
        mainContext = context;
        this.wifiList = list;
        this.resourceId = id;
        layoutInflater = LayoutInflater.from(mainContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("ItemAdapter", "getView " + position + " " + convertView + " " + parent);
        // A position past the end gives null instead of a row.
        if (wifiList.size() <= position) {
            return null;
        }
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(resourceId, null);
        }
        try {
            ScanResult rs = wifiList.get(position);
            Log.d("ItemAdapter", "getView " + view.getHeight());
            WifiItem item = new WifiItem();
            item.wifiName = (TextView) view.findViewById(R.id.wifi_item_wifiname_id);
            item.wifiStatusImage = (ImageView) view.findViewById(R.id.wifi_status_image);
            item.wifiName.setText(rs.SSID);
            TextView wifiState = (TextView) view.findViewById(R.id.wifi_item_state);
            wifiState.setVisibility(View.GONE);
            mRssi = rs.level;
            item.wifiStatusImage.setImageLevel(getLevel());
            view.setTag(item);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    int getLevel() {
        // Maps the RSSI onto four levels, 0 to 3, using the platform's Wi-Fi signal calculation.
        return WifiManager.calculateSignalLevel(mRssi, 4);
    }

    class WifiItem {

        ImageView wifiStatusImage;
        TextView wifiName;
    }

    @Override
    public int getCount() {
        // Unlike getView and getItem, this handles a null list by reporting zero rows.
        return wifiList == null ? 0 : wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        if (wifiList.size() <= position) {
            return null;
        }
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
