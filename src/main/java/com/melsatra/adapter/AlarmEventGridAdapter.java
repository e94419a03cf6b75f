/*
 * Shows alarm events as a grid of square thumbnails, each with its event id and a checkbox that is
 * visible only in delete mode. Callers load events with notifyDataSetChanged(list), which copies
 * them and sorts them newest first. getView binds each row through a Holder that reloads the
 * thumbnail only when needed. Selection lives in each ExpandChildItem's del flag: getDeleteList
 * collects the selected events and remembers their items, and delNotifyDataSetChanged must follow
 * it to drop those items from the grid.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsatra.android.common.NVUtils;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.loadImage.LoadImage;
import com.melsatra.manager.NVAppManager;
import com.melsatra.misc.ExpandChildItem;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmEventGridAdapter extends BaseAdapter{
    
    private NVDeviceNode node;
    private LayoutInflater mInflater;
    List<ExpandChildItem> mList = new ArrayList<>();
    
    private Context context;
    boolean isDelMode ;
    /**
     * Side length in pixels of each square thumbnail, computed once from the screen width in the
     * constructor.
     */
    private int imageWidth = 0;
    AmazonClientManager clientManager ;
    NVUserCredential nvuc;
    
    /**
     * Items picked by the last getDeleteList call; delNotifyDataSetChanged removes exactly these
     * from mList.
     */
    List<ExpandChildItem> delList = new ArrayList<ExpandChildItem>();
    
    /**
     * When false, a Holder keeps its current image if it is still bound to the same item, so
     * redraws after a selection toggle do not reload thumbnails.
     */
    public boolean isRefreshImage = true;
    public static int NO_DELETE_SELECT = -1;
    
    public AlarmEventGridAdapter(NVDeviceNode node,Context context , AmazonClientManager clientManager, boolean isDelMode)
    {
        this.node = node;
        this.context = context;
        this.isDelMode = isDelMode;
        this.clientManager = clientManager;
        nvuc = NVRestFactory.getKeyManager().loadUserCredential();
    
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageWidth = getGridViewImageWidth(context);
        // Applies the initial mode and triggers a redraw; mList is still empty here, so no item
        // flags change.
        setDelMode(isDelMode);
    }
    
    /**
     * Call after getDeleteList, which fills delList; otherwise the items from an earlier call, or
     * none, are removed. Images are refreshed because rows shift to new items after removal.
     */
    public void delNotifyDataSetChanged()
    {
        isRefreshImage = true;
        mList.removeAll(delList);
        notifyDataSetChanged();
    }
    
    public void makeAllSelect(boolean isSelect) {
        allSelect(isSelect);
        notifyDataSetChanged();
    }
    private void allSelect(boolean isSelect) {
        for(ExpandChildItem e : mList) {
            e.setDel(isSelect);
        }
    }
    
    
    /**
     * Leaving delete mode clears every selection so old checks do not carry into the next delete
     * session; entering it keeps existing flags.
     */
    public void setDelMode(boolean isDel){
        this.isDelMode = isDel;
        if(!isDel){
            for(ExpandChildItem item : mList){
                item.setDel(false);
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * Subtracts 30 pixels from the screen width and splits the rest into 6 columns on a pad or 3
     * otherwise, using integer division. For example, a 1080-pixel phone screen gives (1080 - 30)
     * / 3 = 350.
     */
    public static int getGridViewImageWidth(Context context)
    {
        int width = (NVUtils.getScreenWidth(context));
        if(NVAppManager.getInstance().isPad()){
            width = (width - 30)/6;
        }else{
            width = (width - 30)/3;
        }
        return width;
    }

    public List<ExpandChildItem> getData() {
        return mList;
    }
    
    
    
    /**
     * Toggles the del flag of the item at this position and returns the item when it becomes
     * selected, or null when it is deselected. The adapter is not notified, because the clicked
     * checkbox already shows its new state. isRefreshImage is cleared so a later redraw keeps
     * existing thumbnails.
     */
    public ExpandChildItem setCheckBoxCheck(int postion){
        ExpandChildItem item = null;
        isRefreshImage = false;
        if (mList.get(postion).getDel()) {
            mList.get(postion).setDel(false);
        } else {
            mList.get(postion).setDel(true);
            item = mList.get(postion);
        }
        return item;
    }

    public boolean isDelMode() {
        return isDelMode;
    }

    /**
     * Rebuilds delList from the currently flagged items and returns their events in grid order; an
     * empty list means nothing is selected.
     */
    public List<NVDeviceEventV2> getDeleteList() {
        List<NVDeviceEventV2> list = new ArrayList<NVDeviceEventV2>();
        delList = new ArrayList<ExpandChildItem>();
        for(ExpandChildItem m : mList) {
            if(m.getDel()) {
                delList.add(m);
                list.add(m.getEvent());
            }
        }
        return list;
    }
    
    public void stop(){
        LoadHelper.getInstance().stop();
    }


    /**
     * Replaces mList with a new list holding the same items, so a list returned earlier by getData
     * no longer tracks the adapter.
     */
    public void notifyDataSetChanged(List<ExpandChildItem> data)
    {
        mList = new ArrayList<ExpandChildItem>();
        for(ExpandChildItem e : data) {
            mList.add(e);
        }
        // newest events first
        Collections.sort(mList, new Comparator<ExpandChildItem>() {
            @Override
            public int compare(ExpandChildItem arg0, ExpandChildItem arg1) {
                // Sorts by descending time: for times 100 (arg0) and 200 (arg1) it compares 200
                // with 100, which is positive, so the event at 200 comes first. Equal times return
                // 0, and the stable sort keeps their input order.
                return arg1.getEvent().time == arg0.getEvent().time ? 0
                        : (new Long(arg1.getEvent().time)).compareTo(new Long(arg0.getEvent().time));
            }
        });
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public ExpandChildItem getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder = null;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_alam_event, null);
            holder = new Holder(convertView);
            // The holder is kept as the tag so that a recycled view can be rebound without looking
            // up its child views again.
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        holder.bind(mList.get(position), position);

        return convertView;
    }


    private class Holder
    {
        LoadImage  iconView;
        CheckBox   cb;
        TextView   id_tv;
        /**
         * Item whose thumbnail was last requested for this recycled row, compared by reference in
         * bind.
         */
        ExpandChildItem shown;

        public Holder(View convertView)
        {
            iconView = (LoadImage) convertView.findViewById(R.id.image);
            cb = (CheckBox) convertView.findViewById(R.id.remove_cb);
            id_tv = (TextView) convertView.findViewById(R.id.id_tv);
        }


        public void bind(final ExpandChildItem item,final int position)
        {
            id_tv.setText(""+item.getEvent().eventID);
            // A new listener is set on every bind so a click toggles the position this row shows
            // now, not the one it showed before recycling.
            cb.setTag(position);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setCheckBoxCheck(position);
                }
            });
            
            // The checked state is set from the model on every bind because a recycled row keeps
            // the previous row's checkbox state.
            cb.setChecked(item == null ? false : item.getDel());
            
            if(isDelMode){
                cb.setVisibility(View.VISIBLE);
            } else {
                cb.setVisibility(View.INVISIBLE);
            }
            // Forces the thumbnail to the precomputed square size, whatever size the layout
            // declares.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
            iconView.setLayoutParams(params);
            // Reloads when a refresh was requested or when the recycled row now shows a different
            // item; otherwise the already loaded image is kept.
            if(isRefreshImage || shown != item) {
                TimeAlbumAdapter.downLoadAwsImageV2(item.getEvent().type, node, clientManager, item.getEvent().bucket, item.getEvent().keys,
                        iconView, R.drawable.lens_icon);
                shown = item;
            }
        }
    }
}
