/*
 * Shows a list of time-album snapshots. Each row has a picture loaded from local storage or cloud
 * storage, its device's day text and the device name, and the adapter tracks which rows are marked
 * for deletion. notifyDataSetChanged(List) copies the entries and sorts them newest first, then
 * initSelected rebuilds the position-to-flag map so every row starts unmarked. getView binds each
 * row through a Holder, which calls downLoadAwsImageV2 and then downImage to show a cached file or
 * hand the key to the image view for download. The selection map is static, so every adapter
 * instance shares it.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.application.NVAppConfig;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventType;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.loadImage.ImageUtil;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.loadImage.LoadImage;
import com.melsatra.manager.NVDeviceNodeManager;
import com.qkeeper.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeAlbumAdapter extends BaseAdapter{
	private List<NVTimeAlbum> data = new ArrayList<NVTimeAlbum>();
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Keyed by row position, not by item, so initSelected must rebuild it whenever the list
	 * changes.
	 */
	public static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
    public static int NO_DELETE_SELECT = -1;
    private static boolean checkBoxed = false;
    private volatile HashMap<Long, Boolean> noNeedDownloadImage = new HashMap<Long, Boolean>();
    private NVUserCredential nvuc;
    private NVDeviceNode cameraNode;
    private AmazonClientManager clientManager;
    /**
     * When false, Holder.bind skips requesting the picture again for a row still showing the same
     * item. setCheckBoxCheck clears it so toggling a mark does not reload every image, and
     * initSelected sets it back.
     */
    public boolean isRefreshImage = true;
    private static String cameraName = "";
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
	public TimeAlbumAdapter(Context context, AmazonClientManager clientManager){
		this.context = context;
		this.clientManager = clientManager;
		nvuc = NVRestFactory.getKeyManager().loadUserCredential();
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public List<NVTimeAlbum> getData(){
		return data;
	}
	
	/**
	 * Expects initSelected to have put an entry for this position; flips its flag and redraws the
	 * list.
	 */
	public void setCheckBoxCheck(int postion){
		isRefreshImage = false;
		if(isSelected.get(postion)){
			isSelected.put(postion,false);
			this.notifyDataSetChanged();
		}else{
			isSelected.put(postion,true);
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Leaving delete mode drops all marks by rebuilding the map with every row false.
	 */
	public void isDeleteMode(boolean isDel){
		checkBoxed = isDel;
		if(!isDel){
			initSelected();
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Collects marked items in HashMap iteration order, which is not guaranteed to follow row
	 * order.
	 */
	public List<NVTimeAlbum> getDeleteList(){
		List<NVTimeAlbum> deviceList = new ArrayList<NVTimeAlbum>();
		for(Map.Entry<Integer, Boolean> e : isSelected.entrySet()){
			if(e.getValue()){
				deviceList.add(data.get(e.getKey()));
			}
		}
		return deviceList;
	}
	
	public void stop(){
		LoadHelper.getInstance().stop();
		return;
	}
	
	/**
	 * Returns the key of the first marked entry met in iteration, or NO_DELETE_SELECT (-1) when
	 * nothing is marked or the map is empty.
	 */
	public int getDeletePostion(){
		for(Map.Entry<Integer, Boolean> e : isSelected.entrySet()){
			if(e.getValue()){
				return e.getKey();
			}
		}
		return NO_DELETE_SELECT;
	}
	
	public void initSelected(){
		isSelected.clear();
		isRefreshImage = true;
		for(int i=0; i<data.size(); i++) {
			isSelected.put(i, false);
		}
	}
	/**
	 * Appends without sorting and resets every mark, because the positions are rebuilt.
	 */
	public void addData(NVTimeAlbum data){
		this.data.add(data);
		initSelected();
		notifyDataSetChanged();
	}


	public void notifyDataSetChanged(List<NVTimeAlbum> data){
		// Copies the given list, so later changes to the caller's list do not reach the adapter.
		this.data = new ArrayList<NVTimeAlbum>();
		this.data.addAll(data);
		Collections.sort( this.data, new Comparator<NVTimeAlbum>() {
			@Override
			public int compare(NVTimeAlbum lhs, NVTimeAlbum rhs) {
				// Equal times compare as 0; otherwise comparing rhs to lhs puts the larger time
				// first, e.g. times 5 and 9 come out as 9, 5.
				if(rhs.time == lhs.time){
					return 0;
				}
				return new Long(rhs.time).compareTo(lhs.time);
			}
		});
		initSelected();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public NVTimeAlbum getItem(int position) {
		// A position past the end gives null rather than throwing.
		return position < getCount() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the Holder stored in the view's tag when a row is recycled, so the views are
		// looked up only once per inflated row.
		Holder holder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_time_album,null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		holder.bind(data.get(position), context, position);
		return convertView;
	}
	private class Holder{
        LoadImage iconView;
        TextView timeView;
        TextView dataTimeView;
        TextView name_tv;
        /**
         * The item last bound to this row, so a recycled row reloads its picture only when it now
         * shows a different item or a refresh was asked for.
         */
        NVTimeAlbum shown;
		public Holder(View convertView){
            iconView = (LoadImage)convertView.findViewById(R.id.album_time_image);
            timeView = (TextView)convertView.findViewById(R.id.time_tv);
            dataTimeView = (TextView)convertView.findViewById(R.id.data_tv);
            name_tv = (TextView)convertView.findViewById(R.id.name_tv);
		}
		
		public void bind(NVTimeAlbum item,Context context,final int position){
			NVDeviceNode node = NVDeviceNodeManager.getNVDevice(Long.valueOf(item.deviceID));
			if(item != null){
				if(isRefreshImage || shown != item){
					// Uses only the first key; the placeholder drawable serves as background until
					// a picture is shown.
					downLoadAwsImageV2(item.type,node,clientManager,item.bucket,item.keys, iconView, R.drawable.blank_background_large);
					shown = item;
				}
				// Without a known device both texts are cleared, so a recycled row does not keep
				// the previous row's date and name.
				if(node != null){
					dataTimeView.setText(NVBusinessUtilA.getDeviceDayStr(item.date,context,node));
					name_tv.setText(""+node.deviceName);
					name_tv.setShadowLayer(1, 1, 1, context.getResources().getColor(R.color.black));
				}else{
					dataTimeView.setText("");
					name_tv.setText("");
				}
			}
		}
	}

	/**
	 * Builds the same local path as downLoadAwsImageV2 without loading anything. New-motion and
	 * time-album keys go straight under IMAGE_PATH, while motion keys are first turned into a
	 * per-user, per-device name with a .jpg suffix. Any other type, or a missing credential or
	 * node, gives an empty string.
	 */
	public static String getImagePathV2(String imageKey,int type,NVDeviceNode node){
		String nImageKey = "";
		String localPath = "";
		if (type == NVDeviceEventType.NEW_MOTION.ordinal() || type == NVDeviceEventType.TIME_ALBUM.ordinal()) {
			nImageKey = imageKey;
			localPath = NVAppConfig.IMAGE_PATH+nImageKey;
		} else if (type == NVDeviceEventType.MOTION.ordinal()) {
			NVUserCredential nvuc = NVRestFactory.getKeyManager().loadUserCredential();
			if(nvuc!=null && node!=null){
				nImageKey = NVBusinessUtilA.getMCKey(nvuc.username,node.serialNumber,imageKey)+".jpg";
				localPath = NVAppConfig.IMAGE_PATH+nImageKey;
			}
		}
		return localPath;
	}

    /**
     * Returns the first image key once a load has been started. When the node is null it returns
     * an empty string and only clears the view.
     */
    public static String downLoadAwsImageV2(int type,NVDeviceNode node,AmazonClientManager clientManager, String bucket,String[] imageKey, LoadImage view, int defaultSrc){
        String key = "";
        String mImageKey = "";
		String localPath = "";
		if(node==null){
			view.setImageFile(null);
			return key;
		}
		// Locks on the device node, so loads for rows of the same device run one at a time.
		synchronized(node){

			if (type == NVDeviceEventType.NEW_MOTION.ordinal() || type == NVDeviceEventType.TIME_ALBUM.ordinal()) {
				mImageKey = imageKey[0];
				localPath = NVAppConfig.IMAGE_PATH+imageKey[0];
			} else if (type == NVDeviceEventType.MOTION.ordinal()) {
				NVUserCredential nvuc = NVRestFactory.getKeyManager().loadUserCredential();
				if(nvuc!=null && node!=null){
					mImageKey = NVBusinessUtilA.getMCKey(nvuc.username,node.serialNumber,imageKey[0])+".jpg";
					localPath = NVAppConfig.IMAGE_PATH+mImageKey;
				}
			}
			downImage(node.ownerID ,clientManager, view, defaultSrc, bucket, mImageKey, localPath);
			key = imageKey[0];
		}
        return key;
    }

    private static void downImage(long uid,AmazonClientManager clientManager,LoadImage view, int defaultSrc, String bucket,String imageKey,String localPath)
    {
        // Clears the previous picture first, so a recycled view does not show the last row's image
        // while loading.
        view.setImageFile(null);

        // A file already on disk is shown directly and the placeholder background removed.
        // Otherwise the placeholder is set, and the download is requested only when
        // clientManager.s3() is non-null.
        if (ImageUtil.fileIsExists(localPath))
        {
            view.setBackgroundResource(0);
            view.setImageFile(new File (localPath));
        }
        else
        {
            view.setBackgroundResource(defaultSrc);
            if (clientManager.s3() == null)
            {
            }
            else
            {
                try {
                    view.setImageUrl(localPath, clientManager, bucket, imageKey, true, uid);
                }catch(Exception e){
                }
            }
        }
    }
}
