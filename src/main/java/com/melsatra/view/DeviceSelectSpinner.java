/*
 * A spinner whose first entry means all devices and whose other entries are the names of the cloud
 * device nodes. It reports the chosen node to an onDeviceSelectListener, or null for the first
 * entry. init must be called with the hosting activity before use: it builds the adapter from
 * NVDeviceNodeManager.getCloudNodeList, selects the first entry without animation, and wires an
 * NVDeviceNodeManager whose success callback rebuilds the adapter. getDeviceList then asks that
 * manager to refresh the owned list.
 */
package com.melsatra.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.misc.WarningDialog;
import com.qkeeper.R;

import java.util.List;

public class DeviceSelectSpinner extends Spinner {

    onDeviceSelectListener sLitener;
    /**
     * Index i of this list matches spinner position i + 1.
     */
    List<NVDeviceNode> cloudNodeList;
    ArrayAdapter<String> sp_adapter;
    Activity activity;
    NVDeviceNodeManager manager;
    Context context;

    public DeviceSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;        
    }

    public DeviceSelectSpinner(Context context) {
        super(context);
        this.context = context;
    }

    public DeviceSelectSpinner(Context context, int mode) {
        super(context, mode);
        this.context = context;
    }

    public void setOnDeviceSelectListener(onDeviceSelectListener l){
        sLitener = l;
        setOnItemSelectedListener(itemClick);
    }

    AdapterView.OnItemSelectedListener itemClick = new OnItemSelectedListener() {

        // Child 0 is the selected item shown in the closed spinner. It is restyled black and
        // centred before the listener is told.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            ((TextView)parent.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
            ((TextView)parent.getChildAt(0)).setShadowLayer(1F, 1, 1, context.getResources().getColor(R.color.black));
            ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if( sLitener !=null){
                // Position 0 is the "all devices" entry; device entries are shifted by one
                if(position <=0){
                    sLitener.onDeviceSelet(null);
                }else{
                    // Positions beyond the node list are not reported.
                    if(position <=cloudNodeList.size()){
                        sLitener.onDeviceSelet(cloudNodeList.get(position-1));
                    }
                }
            }
            
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {            
            ((TextView)parent.getChildAt(0)).setTextColor(context.getResources().getColor(R.color.black));
            ((TextView)parent.getChildAt(0)).setShadowLayer(1F, 1, 1, context.getResources().getColor(R.color.black));
            ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            ((TextView) parent.getChildAt(0)).setText(context.getString(R.string.all_device));
        }
    };
    
    /**
     * Example: with two cloud nodes, names holds three entries, the all-devices text and then the
     * two device names, so position 2 maps to cloudNodeList.get(1). The adapter uses the activity
     * set in init, so this must not run before init.
     */
    private void initAdapter(){
        cloudNodeList = NVDeviceNodeManager.getCloudNodeList();        
        String[] names = new String[cloudNodeList.size() + 1];
        names[0] = context.getString(R.string.all_device);
        for (int i = 1; i < names.length; i++) {
            names[i] = cloudNodeList.get(i-1).deviceName;
        }
        sp_adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, names);
        sp_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(sp_adapter);
    }

    public void init(final Activity activity){
        this.activity = activity;
        initAdapter();
        // Passing false selects the all-devices entry without animation.
        setSelection(0,false);
        setOnItemSelectedListener(itemClick);        
        manager = new NVDeviceNodeManager(activity);
        manager.setOnRequestListener(new NVDeviceNodeManager.onRequestListener() {
            
            @Override
            public void onSuccessUIRefresh(boolean isLocal) {   
                // The adapter and its position mapping are rebuilt from the current node list.
                initAdapter();
            }
            
            @Override
            public void onRequestStartUIRefrsh() {
                
            }
            
            @Override
            public void onErrorUIRefresh(NVAPIException e) {                
                new WarningDialog(activity, e).show();
            }

			@Override
			public void onDeleteScuessUIRefresh() {
				
			}

        });
    }
    
    
    public void getDeviceList(){
        // Does nothing until init has created the manager.
        if(manager != null){
            manager.refreshOwnedList();
        }
    }
    public Spinner iniDeviceSelectSpiner(Spinner sp,AdapterView.OnItemSelectedListener l,Activity activity,String[] str){
        return sp;
    }

    public static interface onDeviceSelectListener{
        public void onDeviceSelet(NVDeviceNode node);
    }
}
