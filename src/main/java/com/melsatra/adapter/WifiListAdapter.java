/*
 * Shows Wi-Fi networks reported by a camera. Each row has the network name, an open or lock signal
 * icon whose level comes from its strength, and a state label shown only on the network whose
 * trimmed SSID matches the one the device has stored. The adapter holds the list passed in rather
 * than a copy, so refreshWfiList clears and refills that same list object before redrawing.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamWiFi;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.qkeeper.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater = null;
    private List<NVCameraPluginParamWiFi> wifiList = null;
    private Context mainContext = null;
    private int resourceId = 0;
    private NVDeviceNode device ;

    public WifiListAdapter(Context context, List<NVCameraPluginParamWiFi> list, int id,NVDeviceNode node) {
        super();
        mainContext = context;
        this.wifiList = list;
        this.resourceId = id;
        this.device = node;
        layoutInflater = LayoutInflater.from(mainContext);
    }

    /**
     * Changes the caller's list in place, since the adapter holds the same reference.
     */
    public void refreshWfiList(List<NVCameraPluginParamWiFi> list){
        wifiList.clear();
        wifiList.addAll(list);
        notifyDataSetChanged();
    }
    public List<NVCameraPluginParamWiFi> getData() {
        return wifiList;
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
        // Any failure while filling the row is printed, and the view is returned as far as it was
        // filled.
        try {
            Log.d("ItemAdapter", "getView " + view.getHeight());
            WifiItem item = new WifiItem();
            item.wifiStatusImage = (ImageView) view.findViewById(R.id.wifi_status_image);
            item.wifiName = (TextView) view.findViewById(R.id.wifi_item_wifiname_id);
            item.wifiName.setText(wifiList.get(position).ssid);
            item.wifiState = (TextView) view.findViewById(R.id.wifi_item_state);
            // With no stored SSID on the device, no row shows the state label. Otherwise both
            // names are compared after trimming spaces.
            if(device.wifiSSID==null){
                item.wifiState.setVisibility(View.GONE);
            }else{
                if(wifiList.get(position).ssid.trim().equals(device.wifiSSID.trim())){
                    item.wifiState.setVisibility(View.VISIBLE);
                }else{
                    item.wifiState.setVisibility(View.GONE);
                }
            }
            // The icon is chosen first and its level set afterwards, so the level applies to the
            // newly set drawable.
            setWifiStatusImageSrc(item.wifiStatusImage, wifiList.get(position).cryptType);
            setWifiLevel(item.wifiStatusImage,wifiList.get(position).level);
            view.setTag(item);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    class WifiItem {

        ImageView wifiStatusImage;
        TextView wifiName;
        TextView wifiState;
    }

    private void setWifiStatusImageSrc(ImageView wifiStatusImageView, NVCameraPluginParamWiFi.NVCameraWiFiCryptType cryptType) {
        wifiStatusImageView.setImageResource(cryptType.equals(NVCameraPluginParamWiFi.NVCameraWiFiCryptType.OPEN) ? R.drawable.wifi_signal_open : R.drawable.wifi_signal_lock);
    }

    private void setWifiLevel(ImageView wifiStatusImageView, int level) {
        // Integer division sorts the value into steps of 34 and then adds one: 0 to 33 gives 1, 50
        // gives 2, and 100 gives 3 + 1 = 4.
        int levelNum = (level / 34) + 1;

        wifiStatusImageView.setImageLevel(levelNum);
    }

    @Override
    public int getCount() {
        return wifiList.size();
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
