/*
 * Shows the event images of one alarm in a grid, three per row, with the height sized to the rows
 * needed. setData fills the grid from an already loaded ExpandlistviewItem. setDataReuqest
 * registers a callback on the NVAlarmManager singleton and resets its event list for the alarm;
 * refresh then rebuilds the adapter and the grid size when the list arrives or after a delete. A
 * tap either toggles a cell's delete checkbox in delete mode or opens AlarmShowActivity with the
 * tapped image and every path in the grid.
 */
package com.melsatra.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.melsatra.AlarmShowActivity;
import com.melsatra.adapter.AlarmEventGridAdapter;
import com.melsatra.adapter.TimeAlbumAdapter;
import com.melsatra.android.common.NVUtils;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.misc.ExpandChildItem;
import com.melsatra.misc.ExpandlistviewItem;
import com.melsatra.misc.WarningDialog;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmChildView extends LoadingRelativeLayout {

    Activity context;
    GridView gridView;

    NVDeviceNode mNode;
    AlarmEventGridAdapter adapter;
    ExpandlistviewItem currboard;
    public AlarmChildView(Context context) {
        super(context);
        init(context);
    }
    public AlarmChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlarmChildView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The cast requires an Activity context; inflating this view from any other context throws
     * ClassCastException.
     */
    private void init(Context context){

        this.context = ((Activity) context);
    }

    public void setData(NVDeviceNode node,AmazonClientManager clientManager, ExpandlistviewItem board){
        // The grid is looked up once and kept for later calls.
        if(gridView == null){
            gridView = (GridView) this.findViewById(R.id.gridView1);
        }
        mNode= node;
        currboard = board;
        // Width is the screen width minus 10 px; height comes from the number of items in the
        // board.
        gridView = setGridViewHeight(board.getList(),gridView,context);
        adapter =new AlarmEventGridAdapter(node, context, clientManager, board.modeDel);
        gridView.setAdapter(adapter);

        adapter.notifyDataSetChanged(board.getList());
    }
     
    private GridView setGridViewHeight(List<ExpandChildItem> list,GridView gv, Context context) {
    	gv.setLayoutParams(new RelativeLayout.LayoutParams(NVUtils.getScreenWidth(context)-10, getGridViewHight(list,context)));
        return gv;
    }
    
    // Three images per row; at least one row even when the list is empty
    private int getGridViewHight(List<ExpandChildItem> list,Context context) {
    	int count = list.size()/3;
    	if(list.size()%3!=0||count==0){
    		count = count+1;
    	}
    	// Example: 7 items give 7/3 = 2 with remainder 1, so 3 rows, which is 3 image widths plus
    	// 90 px. 0 items still give 1 row.
    	return (count)*AlarmEventGridAdapter.getGridViewImageWidth(context)+(count)*30;
    }
    
    final AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In delete mode the cell's checkbox is flipped and the position is passed to the
            // adapter, so the visible box and the adapter's selection stay in step.
            if(adapter.isDelMode()){
                CheckBox cb = (CheckBox) view.findViewById(R.id.remove_cb);
                cb.setChecked(!cb.isChecked());
                adapter.setCheckBoxCheck(position);
            }else{                
                List<ExpandChildItem> list = adapter.getData();                
                List<String> pathList = new ArrayList<String>();
                // Builds the image path of every event from its first key and type, so
                // AlarmShowActivity gets the full list together with the tapped event's path and
                // time.
                for (ExpandChildItem expandChildItem : list) {
                    String path = TimeAlbumAdapter.getImagePathV2(expandChildItem.getEvent().keys[0],expandChildItem.getEvent().type,mNode);
                    pathList.add(path);
                }
                String currPath = TimeAlbumAdapter.getImagePathV2(list.get(position).getEvent().keys[0],list.get(position).getEvent().type,mNode);
                AlarmShowActivity.goToAlarmShowActivity(list.get(position).getEvent().time,currboard.getNVDeviceAlarm().cameraID, context, currPath, "", pathList);
            }
        }
    };

    
    
    /**
     * Starts from an empty adapter, so nothing stale shows while the request runs. It then points
     * the NVAlarmManager singleton at this device and alarm; the results come back through the
     * callback below.
     */
    public void setDataReuqest(NVDeviceNode node,final ExpandlistviewItem board, AmazonClientManager clientManager,final long deviceID, 
            Long alamid) {
        if(gridView == null){
            gridView = (GridView) this.findViewById(R.id.gridView1);
        }
        mNode = node;
        gridView.setOnItemClickListener(itemlistener);
        adapter =new AlarmEventGridAdapter(node, context, clientManager,board.modeDel);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged(new ArrayList<ExpandChildItem>());
        final AmazonClientManager manager=clientManager;
        
        NVAlarmManager.getNVAlarmManager().init(clientManager, deviceID, null);
        NVAlarmManager.getNVAlarmManager().setAlarmEventRequstCallBack(new NVDeviceEventManager.onRequstCallBack() {

            @Override
            public void onUIStart() {

            }

            @Override
            public void onUIGetListScuess() {

                // Both success paths rebuild from the manager's current list, so after a delete
                // the grid shows the remaining events.
                refresh(mNode, board, manager);
            }

            @Override
            public void onUIDeleteScuess(Object obj) {
                refresh(mNode, board, manager);
            }

            @Override
            public void onUIError(NVAPIException e) {
                dissmissProgressBar();
                new WarningDialog(context,e).show();
            }
        });
        NVAlarmManager.getNVAlarmManager().alarmEventListReset(alamid);
    }
    
    /**
     * Copies the manager's event list into the board first, because the adapter contents and the
     * grid height below are both read from the board's list. The click listener and the current
     * board are set again so taps use this board.
     */
    private void refresh(NVDeviceNode node,ExpandlistviewItem board,AmazonClientManager clientManager){
    	mNode = node;
    	adapter = new AlarmEventGridAdapter(node, context, clientManager,board.modeDel);
        gridView.setAdapter(adapter);
        board.updateList(NVAlarmManager.getNVAlarmManager().alarmEventList());
        adapter.notifyDataSetChanged(board.getList());
        gridView = setGridViewHeight(board.getList(),gridView,context);
        gridView.setOnItemClickListener(itemlistener);
        this.currboard = board;
        dissmissProgressBar();
    }
}
