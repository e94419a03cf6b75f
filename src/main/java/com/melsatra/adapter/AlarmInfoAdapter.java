/*
 * Lists alarm summaries newest first; each row shows a thumbnail, the camera name with a day
 * string, an event count and a capture time in the device's time zone. notifyDataSetChanged(list)
 * and addData replace or extend the data and then reset selection through initSelected. Selection
 * is tracked by position in the static isSelected map, which setCheckBoxCheck toggles and which
 * getDeleteList and getDeletePostion read. Rows bind through a Holder that reloads its thumbnail
 * only when isRefreshImage is set or the row now shows another item.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.loadImage.LoadImage;
import com.melsatra.manager.NVDeviceNodeManager;
import com.qkeeper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmInfoAdapter extends BaseAdapter{

    private List<NVDeviceAlarmInfo> data;
    /**
     * Static, so every instance of this adapter shares one selection map. Keys are list positions,
     * so the entries are rebuilt whenever the data changes.
     */
    public static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
    public static int NO_DELETE_SELECT = -1;
    /**
     * Static delete-mode flag set by isDeleteMode and shared by all instances.
     */
    private static boolean checkBoxed = false;
    private static String cameraName = "";
    
    /**
     * These formatters are static and shared; bind changes the time formatter's zone before each
     * use.
     */
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd E");
    
    private Context context;
    private LayoutInflater mInflater;
    private AmazonClientManager clientManager;
    private NVUserCredential nvuc;

    private volatile HashMap<Long, Boolean> noNeedDownloadImage = new HashMap<Long, Boolean>();
    public boolean isRefreshImage = true;


    public AlarmInfoAdapter(Context context,AmazonClientManager clientManager)
    {
        data = new ArrayList<NVDeviceAlarmInfo>();
        this.context = context;
        this.clientManager = clientManager;
        this.nvuc = NVRestFactory.getKeyManager().loadUserCredential();
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<NVDeviceAlarmInfo> getData() {
        return data;
    }

    /**
     * The position must already have an entry from initSelected; a missing key makes get return
     * null, and unboxing it throws NullPointerException. Clearing isRefreshImage lets the redraw
     * keep existing thumbnails.
     */
    public void setCheckBoxCheck(int postion){
        isRefreshImage = false;
        if (isSelected.get(postion)) {
            isSelected.put(postion, false);
            notifyDataSetChanged();
        } else {
            isSelected.put(postion, true);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Leaving delete mode resets every selection to false and turns image refresh back on.
     */
    public void isDeleteMode(boolean isDel){
        checkBoxed = isDel;
        if(!isDel){
            initSelected();
        }
        notifyDataSetChanged();
    }
    
    /**
     * Maps each selected position back to its alarm. HashMap iteration order is not defined, so
     * the result need not follow list order.
     */
    public List<NVDeviceAlarmInfo> getDeleteList() {
        List<NVDeviceAlarmInfo> deviceList = new ArrayList<NVDeviceAlarmInfo>();
        for(Map.Entry<Integer, Boolean> e : isSelected.entrySet()) {
            if(e.getValue()) {
                deviceList.add(data.get(e.getKey()));
            }
        }
        return deviceList;
    }
    
    public void stop(){
        LoadHelper.getInstance().stop();
    }

    /**
     * Returns one selected position, the first met in map iteration order, or NO_DELETE_SELECT
     * (-1) when nothing is selected.
     */
    public int getDeletePostion(){
        for(Map.Entry<Integer, Boolean> e : isSelected.entrySet()) {
            if(e.getValue()) {
                return e.getKey();
            }
        }
        return NO_DELETE_SELECT;
    }

    /**
     * Creates one false entry per data index, so positions 0 to size - 1 are present after every
     * data change.
     */
    public void initSelected(){
        isSelected.clear();
        isRefreshImage = true;
        for(int i = 0 ; i < data.size() ; i ++){
            isSelected.put(i, false);
        }
    }
    
    /**
     * Appends at the end without sorting again, and clears any existing selection.
     */
    public void addData(NVDeviceAlarmInfo data){
        this.data.add(data);
        initSelected();
        notifyDataSetChanged();
    }


    /**
     * Copies the caller's list into a new one, sorts the copy and resets selection, so later adds
     * or removals on the caller's list do not reach the adapter.
     */
    public void notifyDataSetChanged(List<NVDeviceAlarmInfo> data)
    {
        this.data = new ArrayList<NVDeviceAlarmInfo>();
        this.data.addAll(data);
        // newest alarms first
        Collections.sort(this.data, new Comparator<NVDeviceAlarmInfo>() {
            @Override
            public int compare(NVDeviceAlarmInfo arg0, NVDeviceAlarmInfo arg1) {
                // Sorts by descending time: for times 100 (arg0) and 200 (arg1) the result is
                // positive, so the alarm at 200 comes first.
                return arg1.time == arg0.time ? 0
                        : (new Long(arg1.time)).compareTo(new Long(arg0.time));
            }
        });
        initSelected();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.data != null ? this.data.size() : 0;
    }

    @Override
    public NVDeviceAlarmInfo getItem(int position)
    {
        // Returns null instead of throwing for a position past the end.
        return (position < this.getCount()) ? this.data.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Holder holder = null;
        if (convertView == null)
        {
            convertView = this.mInflater.inflate(R.layout.item_alarm, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        // Reads the data list directly instead of using getItem, so the position must be within
        // range.
        holder.bind(this.data.get(position), this.context, position);

        return convertView;
    }


    private class Holder
    {
        LoadImage iconView;
        TextView  timeView;
        TextView  dateView;
        TextView  cnameView;
        TextView countView;
        NVDeviceAlarmInfo shown;

        public Holder(View convertView)
        {
            iconView = (LoadImage) convertView.findViewById(R.id.item_image_id);
            timeView = (TextView) convertView.findViewById(R.id.movelist_item_time_id);
            dateView = (TextView) convertView.findViewById(R.id.movelist_item_date_id);
            cnameView = (TextView) convertView.findViewById(R.id.movelist_item_cname_id);
            countView = (TextView) convertView.findViewById(R.id.count_tv);
        }

        /**
         * Looks up the device node by cameraID, as a long, for the shared download helper and uses
         * a blank background as the placeholder.
         */
        public void setImageUrl(NVDeviceAlarmInfo item){
            TimeAlbumAdapter.downLoadAwsImageV2(item.type, NVDeviceNodeManager.getNVDevice(Long.valueOf(item.cameraID)), clientManager, 
                    item.bucket, item.keys, iconView, R.drawable.blank_background_large);
        }
        
         public void bind(NVDeviceAlarmInfo item, Context a_context, int position)
         {
            if (item != null) {
                // Reloads when a refresh is requested or when the recycled row now holds a
                // different item; otherwise the loaded image is kept.
                if(isRefreshImage || shown != item) {
                    setImageUrl(item);
                    shown = item;
                }
                NVDeviceNode node = NVDeviceNodeManager.getNVDevice(Long.valueOf(item.cameraID));
                // The day string is computed with the device node, which can be null when no
                // device matches the camera id.
                cnameView.setText(NVDeviceNodeManager.getDeviceName(Long.valueOf(item.cameraID))+" "+ NVBusinessUtilA.getDeviceDayStr(item.date, a_context, node));
                countView.setText(item.count + a_context.getResources().getString(R.string.count));
                // Default caption, kept when the node is null.
                String data = a_context.getResources().getString(R.string.m_catch);
                if(node != null){
                    // serial numbers starting with 01/02 use the UTC caption
                    if(node.serialNumber.startsWith("01")||node.serialNumber.startsWith("02")){
                         data = a_context.getResources().getString(R.string.m_utc_catch);
                    }else{
                         data = a_context.getResources().getString(R.string.m_catch);
                    }
                }
                
                // The shared formatter's zone is set from the device just before formatting, so
                // each row's time is shown in its own device's zone.
                sdfTime.setTimeZone(NVBusinessUtilA.getDeviceTimeZone(a_context, node));
                // The caption resource is used as a format string, with the formatted time put in
                // its place.
                data = String.format(data, sdfTime.format(new Date(item.time)));
                timeView.setText(data);
            }
        }
    }
}
