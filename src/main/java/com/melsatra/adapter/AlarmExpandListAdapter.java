/*
 * Lists alarms as expandable groups sorted by descending alarm id, where each group has one child
 * row that shows all of that alarm's events. notifyDataSetChanged(list) wraps each alarm in an
 * ExpandlistviewItem. AlarmGroupView draws each group, and AlarmChildView either requests the
 * events or shows those already loaded. Deletion takes two steps: getDelAlarms and getDelEvents
 * record the selected groups and events, then delNotifyDataSetChanged removes exactly what they
 * recorded. Delete mode and selection are stored as flags on the items themselves.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarms;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.misc.ExpandChildItem;
import com.melsatra.misc.ExpandlistviewItem;
import com.melsatra.view.AlarmChildView;
import com.melsatra.view.AlarmGroupView;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmExpandListAdapter extends BaseExpandableListAdapter{

    private  List<ExpandlistviewItem> alarmsList = new ArrayList<ExpandlistviewItem>();
    /**
     * Events recorded by the last getDelEvents call, which delNotifyDataSetChanged removes from
     * every group.
     */
    private List<ExpandChildItem> chilDelList = new ArrayList<>();
    /**
     * Groups recorded by the last getDelAlarms call.
     */
    private List<ExpandlistviewItem> groupDelItemList = new ArrayList<>();
    private final Context    context;

    private LayoutInflater mInflater;
    NVDeviceNode node;
    AmazonClientManager manager ;

    /**
     * Set to true by a deletion refresh and to false by a full reload; setDelRefush lets callers
     * set it directly.
     */
    boolean isDelRefush ;

    public AlarmExpandListAdapter(NVDeviceNode node, Context context, AmazonClientManager manager)
    {
        this.node = node;
        this.manager = manager;
        this.context = context;
        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void notifyDataSetChanged(List<NVDeviceAlarms> data)
    {
        isDelRefush = false;
        alarmsList.clear();
        alarmsList = new ArrayList<ExpandlistviewItem>();
        for(NVDeviceAlarms n : data) {
            alarmsList.add(new ExpandlistviewItem(n));
        }
        // highest alarm id first
        Collections.sort(alarmsList, new Comparator<ExpandlistviewItem>() {
            @Override
            public int compare(ExpandlistviewItem arg0, ExpandlistviewItem arg1) {
                // Sorts by descending alarm id: for ids 5 (arg0) and 9 (arg1) it compares 9 with
                // 5, which is positive, so alarm 9 is listed first.
                return arg1.getNVDeviceAlarm().alarmID == arg0.getNVDeviceAlarm().alarmID ? 0
                        : (new Long(arg1.getNVDeviceAlarm().alarmID)).compareTo(new Long(arg0.getNVDeviceAlarm().alarmID));
            }
        });
        notifyDataSetChanged();

    }

    /**
     * Call after getDelAlarms and getDelEvents. Recorded groups are removed first, then the
     * recorded events are removed from the remaining groups' event lists.
     */
    public void delNotifyDataSetChanged(){
        isDelRefush = true;
        alarmsList.removeAll(groupDelItemList);
        for(ExpandlistviewItem item : alarmsList){
            item.getList().removeAll(chilDelList);
        }
        notifyDataSetChanged();
    }

    public void setDelRefush(boolean isRefush) {
        this.isDelRefush = isRefush;
    }

    public List<NVDeviceEventV2> getDelEvents(){
        chilDelList = new ArrayList<ExpandChildItem>();
        List<NVDeviceEventV2> delList = new ArrayList<NVDeviceEventV2>();
        for(ExpandlistviewItem item : alarmsList){
            for(ExpandChildItem e : item.getList()){
                if(e.getDel()){
                    delList.add(e.getEvent());
                    chilDelList.add(e);
                }
            }
        }
        return delList;
    }

    public List<NVDeviceAlarms> getDelAlarms(){
        groupDelItemList = new ArrayList<ExpandlistviewItem>();
        List<NVDeviceAlarms> alarms = new ArrayList<>();
        for(ExpandlistviewItem item : alarmsList){
            // needDel is the group-level selection flag and is kept apart from the del flags of
            // the group's events.
            if(item.needDel){
                alarms.add(item.getNVDeviceAlarm());
                groupDelItemList.add(item);
            }
        }
        return alarms;
    }


    public void makeAllSelect(boolean isSelect) {
        allSelect(isSelect);
        notifyDataSetChanged();
    }
    /**
     * Sets both levels at once: the del flag of every event and the needDel flag of every group.
     */
    private void allSelect(boolean isSelect) {
        for(ExpandlistviewItem item : alarmsList) {
            for(ExpandChildItem e : item.getList()) {
                e.setDel(isSelect);
            }
            item.needDel = isSelect;
        }
    }
    
    /**
     * Always clears group selection and sets each group's modeDel; event flags are cleared only
     * when leaving delete mode.
     */
    public void setDelMode(boolean isDel){
        for(ExpandlistviewItem i : alarmsList){
            i.needDel = false;
            i.modeDel = isDel;
            if(!isDel){
                for(ExpandChildItem e: i.getList()){
                    e.setDel(false);
                }
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A recycled view is cast without a check, so the group layout must inflate to an
        // AlarmGroupView.
        AlarmGroupView view = (AlarmGroupView) convertView;
        if (view == null)
        {
            view = (AlarmGroupView)mInflater.inflate(R.layout.item_alarm_group, null);
        }
        ExpandlistviewItem board = getGroup(groupPosition);
        view.setData(board, node);
        
        return view;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        AlarmChildView view  = null;
        // Reuses the recycled view only if it is an AlarmChildView; any other view is dropped and
        // a new one is inflated.
        if(convertView != null && convertView instanceof AlarmChildView){
            view = (AlarmChildView)convertView;
        }
        
        if(view == null){
            view = (AlarmChildView) this.mInflater.inflate(R.layout.item_alarm_child, null);
        }
        ExpandlistviewItem board = getGroup(groupPosition);

         // The child is bound only when the group asks for an update; otherwise a recycled view
         // keeps what it last showed. An empty event list starts a request by camera id and alarm
         // id, while a filled list is shown directly.
         if(board.needUpadteData) {
            if(board.getList().isEmpty()) {
                view.setDataReuqest(node, board ,manager,board.getNVDeviceAlarm().cameraID, board.getNVDeviceAlarm().alarmID);
            } else{
                view.setData(node, manager , board);
            }
        }
        return view;
    }

    /**
     * Returns the group item, since the single child stands for the whole group.
     */
    @Override
    public ExpandlistviewItem getChild(int groupPosition, int childPosition)
    {
        return this.alarmsList.get(groupPosition);
    }
  
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are positions and hasStableIds is false, so ids change whenever items are reordered
        // or removed.
        return groupPosition;
    }
  
    /**
     * Every group has exactly one child row, which holds all of its events.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }
  
    @Override
    public ExpandlistviewItem getGroup(int groupPosition)
    {
        return this.alarmsList.get(groupPosition);
    }
  
    @Override
    public int getGroupCount()
    {
        return this.alarmsList.size();
    }
  
    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }
  
    @Override
    public boolean hasStableIds()
    {
        return false;
    }
  
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }



}
