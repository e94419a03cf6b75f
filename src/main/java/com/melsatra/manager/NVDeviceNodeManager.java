/*
 * Keeps the device list the UI shows by merging devices from the cloud REST API with devices found
 * on the local network, keyed by serial number, sorting them, and reporting progress to one
 * onRequestListener. Cloud list fetches, live-info lookups and deletions run as AsyncTasks on the
 * app thread pool, and they start only when NVAppManager reports login mode. Local discovery goes
 * through a camera finder that calls back onDeviceFound and onSearchEnd. Each instance holds the
 * merged view in nodes plus nodesCache, while static state (cloudNodes and the SharedPreferences
 * sets of device IDs) is shared by every instance to track owned devices and which devices are
 * new.
 */
package com.melsatra.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melsatra.application.NVApp;
import com.melsatra.client.sdkandroid2.R;
import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.control.NVCameraFinderCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderInterf;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceLiveinfoRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest.NVGetDevicesCallType;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest.NVGetDevicesCallVersion;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRemoveDeviceRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceLiveinfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NVDeviceNodeManager implements NVCameraFinderCallbackInterf {

	/**
	 * Read from the application context, so the stored ID sets do not depend on any one manager or
	 * activity.
	 */
	private static SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(NVApp.app);
    public static boolean registNewDevice = false;
	/**
	 * Base keys for the two stored device-ID sets; until setSharedPrefKey runs with a loaded
	 * credential, both lists are stored under these bare keys.
	 */
	private static String MY_DEVICE_SET_KEY   = "my_device_list";
	private static String SHARE_DEVICE_SET_KEY   = "share_device_list";
	/**
	 * Static copy of the last owned-device fetch, holding only nodes not reachable solely by
	 * LOCAL; getNVDevice, hasNewEvent and clean all use it.
	 */
	private static List<NVDeviceNode> cloudNodes 	 = new ArrayList<NVDeviceNode>();
	public static final int MY_DEVICE_LIST    = 0;
	public static final int SHARE_DEVICE_LIST    = 1;
	/**
	 * Appends the username so each user has separate ID sets; if no credential is loaded, the keys
	 * keep whatever value they last had.
	 */
	public static  void setSharedPrefKey(){
		if(null != NVRestFactory.getKeyManager().loadUserCredential()) {
			MY_DEVICE_SET_KEY   = "my_device_list" + NVRestFactory.getKeyManager().loadUserCredential().username;
			SHARE_DEVICE_SET_KEY   = "share_device_list" + NVRestFactory.getKeyManager().loadUserCredential().username;
		}
	}

	public List<NVDeviceNode> getNodeList() {
		return nodes;
	}

	/**
	 * MY_DEVICE_LIST returns the static cloudNodes list itself, so changes by the caller change
	 * it. SHARE_DEVICE_LIST builds a new list of the current nodes that have a cloud path. Any
	 * other listType gives an empty list.
	 */
	public List<NVDeviceNode> getCloudDeviceNodeList(int listType) {
		List<NVDeviceNode> cloudNodes = new ArrayList<NVDeviceNode>();
		if(listType== MY_DEVICE_LIST) {
			cloudNodes =NVDeviceNodeManager.cloudNodes;
		} else if( listType==SHARE_DEVICE_LIST) {
			List<NVDeviceNode> nodeList = nodes;
			for (NVDeviceNode node : nodeList) {
				if (isCloudNode(node)) {
					cloudNodes.add(node);
				}
			}
		}
		return cloudNodes;
	}
	
	NVDeviceSettingManager manager;
	/**
	 * Runs on the delete task's background thread; a thrown NVAPIException propagates, so the
	 * remove request is never sent.
	 */
	private void cleanSettingRequst(NVDeviceNode targetNode) throws NVAPIException{
		manager = new NVDeviceSettingManager(activity, targetNode.deviceID, null);
		manager.cleanSettingRequst();
	}

	
	public static List<NVDeviceNode> getCloudNodeList() { return cloudNodes;  }

	/**
	 * Refills in place rather than replacing the list, so references obtained from
	 * getCloudNodeList see the new content; CLOUD and BOTH_CLOUD_LOCAL nodes are kept.
	 */
	private void saveCloudNode(List<NVDeviceNode> nList) {
		cloudNodes.clear();
		for(NVDeviceNode node : nList) {
			if(node.reachable!= NVDeviceNode.NodeReachable.LOCAL) {
				cloudNodes.add(node);
			}
		}
	}

	public NVDeviceNode getBySerialNumber(String serialNumber) {
		return nodesCache.get(serialNumber);
	}

	/**
	 * An out-of-range index, including -1 from indexOf, returns null and changes nothing;
	 * otherwise nodes and nodesCache are updated together.
	 */
	public NVDeviceNode remove(int index) {
		NVDeviceNode rmNode = null;
		if (index < 0 || index >= nodes.size()) {
			rmNode = null;
		} else {
			rmNode = nodes.remove(index);
			nodesCache.remove(rmNode.serialNumber);
		}
		return rmNode;
	}

	public int size() {
		return nodes.size();
	}

	public void clear() {
		nodes.clear();
		nodesCache.clear();
	}

	/**
	 * Clears first so the UI empties at once; a successful fetch clears again before adding its
	 * results.
	 */
	public void refreshOwnedList() {
		clearDeviceNodes();
		startCloudSearch(NVGetDevicesCallType.owned);
	}
	
	/**
	 * No clear here: the cloud fetch and the local search run side by side, and their nodes merge
	 * through addAndMergeDeviceNode.
	 */
	public void refreshSharedList() {
		startCloudSearch(NVGetDevicesCallType.shared);
		this.startLocalSearch(null);
	}
	
	public void refreshLocalList() {
		clearDeviceNodes();
		this.startLocalSearch(null);
	}
	
	/**
	 * The local search is limited to this one serial number, while the live info is fetched for a
	 * separate node filled by copyNode.
	 */
	public void refreshNode(NVDeviceNode node) {
		clearDeviceNodes();
		List<String> ids = new ArrayList<String>();
		ids.add(node.serialNumber);
		this.startLocalSearch(ids);
		this.startCloudUpdateLiveinfo(new NVDeviceNode().copyNode(node));
		
	}
	
	public void refreshOwnedAndLocalList() {
		this.startCloudSearch(NVGetDevicesCallType.owned);
		this.startLocalSearch(null);
	}

	public static boolean hasNodeOfDeviceId(long deviceID, List<NVDeviceNode> nodeList) {
		boolean isExist = false;
		for (NVDeviceNode n : nodeList) {
			if (n.deviceID == deviceID) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * Each job is stopped and its field nulled, with exceptions printed so one failure does not
	 * skip the rest; cancelled AsyncTasks do not run onPostExecute, so no listener callbacks
	 * follow from them.
	 */
	public void stopRefresh() {
		if (refreshCameraListTask != null) {
			try {
				refreshCameraListTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshCameraListTask = null;
		}
		if (refreshLiveinfoTask != null) {
			try {
				refreshLiveinfoTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshLiveinfoTask = null;
		}
		if (cameraFinder != null) {
			try {
				cameraFinder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			cameraFinder = null;
		}

		if (delDeviceTask != null) {
			try {
				delDeviceTask.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			delDeviceTask = null;
		}
	}

	/**
	 * Example: stored set {"1"}; devices are ID 1 "A" (cloud), ID 2 "B" (cloud) and ID 3 "C"
	 * (LOCAL only); only "B" is new and reachable by cloud, so the result is "B".
	 */
	public static  String getNewDevicesNames(int listType, List<NVDeviceNode> devices) {
		StringBuffer newDeviceNameString = new StringBuffer();
		if((devices.size())!=0) {
		    List<NVDeviceNode> newDeviceNodeList = getNewDevicesNodeList(listType,devices);
			if(newDeviceNodeList.size()>0) {
				for(NVDeviceNode node : newDeviceNodeList) {
					if(isCloudNode(node)) {
						if(newDeviceNameString.length()>0) {
							newDeviceNameString.append(",").append(node.deviceName);
						} else {
							newDeviceNameString.append(node.deviceName);
						}
					}
				}
			}
		}
		return newDeviceNameString.toString();
	}

	/**
	 * Replaces the whole stored set for the list type with the IDs as decimal strings; any other
	 * listType stores nothing, and apply writes asynchronously.
	 */
	public static void saveDeviceIdList(List<NVDeviceNode> newDevices,int listType) {
		Set<String> deviceIdSet = new HashSet<String>();
		for(NVDeviceNode node : newDevices) {
			deviceIdSet.add(Long.toString(node.deviceID));
			}
        if(listType == MY_DEVICE_LIST) {
            mSharedPreferences.edit().putStringSet(MY_DEVICE_SET_KEY,deviceIdSet).apply();
        } else if(listType == SHARE_DEVICE_LIST) {
            mSharedPreferences.edit().putStringSet(SHARE_DEVICE_SET_KEY,deviceIdSet).apply();
        }
	}

	/**
	 * Works on a copy, so the caller's list is unchanged; a device counts as new when its decimal
	 * ID string is not in the stored set.
	 */
	public static List<NVDeviceNode> getNewDevicesNodeList(int listType, List<NVDeviceNode> devices) {
		List<NVDeviceNode> sameDeviceNodeList = new ArrayList<NVDeviceNode>();
		Set<String> deviceIdSet = getDeviceIdSet(listType);
		List<NVDeviceNode> newDeviceNodeList = new ArrayList<NVDeviceNode>();
		newDeviceNodeList.addAll(devices);
		for(NVDeviceNode node : newDeviceNodeList){  // 查找重复的设备
			if(deviceIdSet.contains(Long.toString(node.deviceID))) {
				sameDeviceNodeList.add(node);
			}
		}
		newDeviceNodeList.removeAll(sameDeviceNodeList);//删除重复的设备
		return newDeviceNodeList;
	}


	/**
	 * An unknown listType, or a key that has never been saved, yields an empty set.
	 */
	public static Set<String> getDeviceIdSet(int listType){
		if(listType== MY_DEVICE_LIST) {
			return mSharedPreferences.getStringSet(MY_DEVICE_SET_KEY,new HashSet<String>());
		} else if(listType==SHARE_DEVICE_LIST) {
			return mSharedPreferences.getStringSet(SHARE_DEVICE_SET_KEY,new HashSet<String>());
		}
		return new HashSet<String>();
	}

	public static void showDeleteDeviceSuccessDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(context.getString(R.string.delete_device_success_dialog_content))
				.setPositiveButton(R.string.util_err_alert_button_ok_str, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		builder.create().show();
	}
	
	/**
	 * nodes is the ordered list the UI indexes into; nodesCache maps each serial number to the
	 * same node objects, so the two must always change together.
	 */
	private List<NVDeviceNode> nodes = new ArrayList<NVDeviceNode>();
	private Map<String, NVDeviceNode> nodesCache = new HashMap<String, NVDeviceNode>();
	private Activity activity;

	/**
	 * Handles kept so stopRefresh can cancel them; starting a new job overwrites the field without
	 * cancelling the earlier one.
	 */
	private NVCameraFinderInterf cameraFinder;
	private AsyncTask<Void, Void, List<NVDeviceNode>> refreshCameraListTask;
	private AsyncTask<Void, Void, NVDeviceLiveinfo> refreshLiveinfoTask;

	private AsyncTask<Void, Void, Boolean> delDeviceTask;

	/**
	 * Relies on the sorted order: returns the first node that is online, has UPnP enabled or is
	 * reachable both ways; otherwise the first node; null when the list is empty.
	 */
	public NVDeviceNode getDefaultNode() {
		if (!nodes.isEmpty()) {
			for (NVDeviceNode node : nodes) {
				if (node.online||node.upnpEnabled||node.reachable.ordinal()==NVDeviceNode.NodeReachable.BOTH_CLOUD_LOCAL.ordinal()) {
					return node;
				} 
			}
			return nodes.get(0);
		}
		return null;
	}

	public static boolean isCloudNode(NVDeviceNode node){
		boolean isCloud = false;
		if(node.reachable.ordinal()== NVDeviceNode.NodeReachable.CLOUD.ordinal() ||node.reachable.ordinal()==NVDeviceNode.NodeReachable.BOTH_CLOUD_LOCAL.ordinal()) {
			return true;
		}
		return isCloud;
	}

	onRequestListener listener;

	/**
	 * onSuccessUIRefresh is also called with true after a clear and at the end of a local search.
	 */
	public static interface onRequestListener {
		public void onRequestStartUIRefrsh();

		/**	
		 * @param dniUpdate true: local UI update; false: cloud UI update	
		 */
		public void onSuccessUIRefresh(boolean dniUpdate);

		public void onDeleteScuessUIRefresh();

		public void onErrorUIRefresh(NVAPIException ex);

	}

	public NVDeviceNodeManager(Activity activity) {
		this.activity = activity;
	}

	public void setOnRequestListener(onRequestListener listener) {
		this.listener = listener;
	}

	public NVDeviceNode get(int index) {
		return (index < 0 || index >= nodes.size()) ? null : nodes.get(index);
	}

	/**
	 * For own devices (isMy) the settings are cleared before the remove request. If the app is not
	 * in login mode, the task is built but never run, and no callbacks fire.
	 */
	public void startDelCloudDevice(final NVDeviceNode device, final int position, final boolean isMy) {
		delDeviceTask = new AsyncTask<Void, Void, Boolean>() {

			NVAPIException nVAPIException;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (listener != null) {
					listener.onRequestStartUIRefrsh();
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					if(isMy) {
						cleanSettingRequst(device);
					}
					NVRestAPIRemoveDeviceRequest requeset = new NVRestAPIRemoveDeviceRequest(device.deviceID);
					NVRestFactory.getRestClient().removeDevice(requeset);
					return true;
				} catch (NVAPIException e) {
					e.printStackTrace();
					nVAPIException = e;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				if (result) {
					// indexOf gives -1 when the node is no longer present, for example after a
					// refresh cleared the list, and remove then does nothing.
					remove(nodes.indexOf(device));
					if (listener != null) {
						listener.onDeleteScuessUIRefresh();
					}
				} else {
					if (listener != null) {
						listener.onErrorUIRefresh(nVAPIException);
					}
				}
				super.onPostExecute(result);
			}

		};
		if(NVAppManager.getInstance().isLoginMode(activity)){
			delDeviceTask.executeOnExecutor(NVApp.getTaskThreadPool());
		}
	}

	/**
	 * Replaces cameraFinder without stopping the previous finder; found devices and the end of the
	 * search come back through the callbacks below.
	 */
	private void startLocalSearch(List<String> deviceSnList) {
		cameraFinder = NVCameraControlFactory.getCameraFinder(this);
		cameraFinder.startSearch(10, deviceSnList);
	}
	
	/**
	 * A thrown error other than NVAPIException is wrapped as UNKNOWN_ERROR, so a thrown failure
	 * always reaches the listener as an NVAPIException.
	 */
	private void startCloudSearch(final NVGetDevicesCallType callType) {
		refreshCameraListTask = new AsyncTask<Void, Void, List<NVDeviceNode>>() {

			NVAPIException nVAPIException;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (listener != null) {
					listener.onRequestStartUIRefrsh();
				}
			}

			@Override
			protected List<NVDeviceNode> doInBackground(Void... params) {
				try {
					return NVRestFactory.getRestClient()
							.getDevices(new NVRestAPIGetDevicesRequest(callType, NVGetDevicesCallVersion.v1)).devices;
				} catch (NVAPIException e) {
					e.printStackTrace();
					nVAPIException = e;
				} catch (Exception e) {
					e.printStackTrace();
					nVAPIException = new NVAPIException(null, NVRestAPIReturnErrorCode.UNKNOWN_ERROR, e.toString());
				}
				return null;
			}

			@Override
			protected void onPostExecute(List<NVDeviceNode> result) {

				// On success the list is rebuilt: the clear posts a local refresh, then the
				// results are merged and sorted. Only owned fetches refill the static cloudNodes,
				// so a shared fetch never overwrites it.
				if (result != null) {
					clearDeviceNodes();
					addDeviceNodes(result);
					if (callType.ordinal() == NVGetDevicesCallType.owned.ordinal()) {
						saveCloudNode(result);
					}

					if (listener != null) {
						listener.onSuccessUIRefresh(false);

					}
				} else {
					if (listener != null) {
						listener.onErrorUIRefresh(nVAPIException);
					}
				}
				super.onPostExecute(result);

			}

		};
		if(NVAppManager.getInstance().isLoginMode(activity)){
			refreshCameraListTask.executeOnExecutor(NVApp.getTaskThreadPool());
		}
	}

	private void startCloudUpdateLiveinfo(final NVDeviceNode node) {
		refreshLiveinfoTask = new AsyncTask<Void, Void, NVDeviceLiveinfo>() {

			NVAPIException nVAPIException;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (listener != null) {
					listener.onRequestStartUIRefrsh();
				}
			}

			@Override
			protected NVDeviceLiveinfo doInBackground(Void... params) {
				NVDeviceLiveinfo liveinfo = null;
				try {
					// A null node or a deviceID of 0 skips the request, so the result is null and
					// the listener receives onErrorUIRefresh with a null exception.
					if (node != null && node.deviceID != 0) {
						liveinfo = NVRestFactory.getRestClient()
								.getDeviceLiveinfo(new NVRestAPIGetDeviceLiveinfoRequest(node.deviceID)).liveinfo;
					}
				} catch (NVAPIException e) {
					e.printStackTrace();
					nVAPIException = e;
				} catch (Exception e) {
					e.printStackTrace();
					nVAPIException = new NVAPIException(null, NVRestAPIReturnErrorCode.UNKNOWN_ERROR, e.toString());
				}
				return liveinfo;
			}

			@Override
			protected void onPostExecute(NVDeviceLiveinfo result) {

				if (result != null) {
					// Marking the merged node CLOUD makes addAndMergeDeviceNode always accept it
					// as a replacement for the cached entry.
					NVDeviceNode newNode = node.mergeLiveInfo(result);
					newNode.reachable = NVDeviceNode.NodeReachable.CLOUD;
					addDeviceNode(newNode, false);

				} else {
					if (listener != null) {
						listener.onErrorUIRefresh(nVAPIException);
					}
				}
				super.onPostExecute(result);
			}

		};
		if(NVAppManager.getInstance().isLoginMode(activity)){
			refreshLiveinfoTask.executeOnExecutor(NVApp.getTaskThreadPool());

		}
	}

	/**
	 * The finder may call this off the UI thread; addDeviceNode moves the merge onto the UI
	 * thread.
	 */
	@Override
	public void onDeviceFound(NVDeviceNode node) {
		addDeviceNode(node, true);
	}

	/**
	 * A refresh is sent at the end of the search only outside login mode; in login mode the cloud
	 * task's callbacks drive the UI.
	 */
	@Override
	public void onSearchEnd() {
		if (!(NVAppManager.getInstance().isLoginMode(activity))) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (listener != null) {
						listener.onSuccessUIRefresh(true);

					}
				}
			});
		}
	}

	@Override
	public void onSearchStart() {
	}

	@Override
	public void onConfigSucc(String serialNumber, String name) {

	}

	/**
	 * The clear happens at once on the calling thread, and the listener refresh is posted to the
	 * UI thread.
	 */
	protected void clearDeviceNodes() {
		synchronized (this) {
			clear();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (listener != null) {
							listener.onSuccessUIRefresh(true);

						}
					}
				});
			}
		}
	}
	
	/**
	 * The lock only covers posting the Runnable; the merge and sort run later on the UI thread,
	 * and the listener is told only when the merge changed the list.
	 */
	protected void addDeviceNode(final NVDeviceNode node, final boolean isLocal) {
		synchronized (this) {
			if (activity != null) {
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(addAndMergeDeviceNode(node)){
							sort();
							if (listener != null) {
								listener.onSuccessUIRefresh(isLocal);
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Merges and sorts on the calling thread; in this class that is the cloud task's
	 * onPostExecute.
	 */
	protected void addDeviceNodes(final List<NVDeviceNode> nodes) {
		synchronized (this) {
			for (NVDeviceNode node : nodes) {
				addAndMergeDeviceNode(node);
				}
			sort();
		}
	}


	/**
	 * Online nodes come first. Within the same online state, nodes with equal reachability or both
	 * cloud-reachable are ordered by name, with null names placed first. Otherwise cloud-reachable
	 * nodes precede local-only ones. Example: online LOCAL "A" and online CLOUD "Z" give "Z"
	 * before "A".
	 */
	private void sort() {
		if (!nodes.isEmpty()) {
			Collections.sort(nodes, new Comparator<NVDeviceNode>() {
				@Override
				public int compare(NVDeviceNode arg0, NVDeviceNode arg1) {
					//在线
					if(arg0.online != arg1.online){
						return Boolean.valueOf(arg1.online).compareTo(arg0.online);
					} else {
						 //两个node连接方式相同，或都含有Cloud connection：按名称排序
						if(arg1.reachable.ordinal()==arg0.reachable.ordinal() ||(isCloudNode(arg0) && isCloudNode(arg1))) {
							if(arg0.deviceName !=null && arg1.deviceName!= null){
								return arg0.deviceName.compareTo(arg1.deviceName);
							}else if((arg0.deviceName ==null && arg1.deviceName==null)){
								return 0;
							}else if(arg1.deviceName != null){
								return -1;
							}else{
								return 1;
							}
						} else if(isCloudNode(arg0) && !isCloudNode(arg1)){
							return -1; //arg0排前面,arg1排后面
						} else {
							return 1; 
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns true when the list changed. A new serial is appended. An existing entry is replaced
	 * by old.mergeNode(node) when the incoming node is CLOUD, or when it is LOCAL and the old node
	 * had no local path. A LOCAL rediscovery of a LOCAL or BOTH_CLOUD_LOCAL node is ignored. The
	 * merged node goes to the end, so callers sort afterwards.
	 */
	protected boolean addAndMergeDeviceNode(NVDeviceNode node){
		NVDeviceNode old = nodesCache.get(node.serialNumber);
		boolean add = false;
		if(old==null){
			nodesCache.put(node.serialNumber, node);
			nodes.add(node);
			add = true;
		} else if(node.reachable == NVDeviceNode.NodeReachable.LOCAL 
				&& (old.reachable != NVDeviceNode.NodeReachable.LOCAL && old.reachable !=NVDeviceNode.NodeReachable.BOTH_CLOUD_LOCAL)||
				(node.reachable == NVDeviceNode.NodeReachable.CLOUD)){
			NVDeviceNode newNode = old.mergeNode(node);
			nodes.remove(old);
			nodes.add(newNode);
			nodesCache.remove(old.serialNumber);
			nodesCache.put(newNode.serialNumber, newNode);
			add = true;
		} 
		return add;
	}

	/**
	 * Searches only the static cloudNodes and returns an empty string when no match is found.
	 */
	public static  String getDeviceName(Long deviceId) {
		NVDeviceNode node = getNVDevice(deviceId);
		return node!=null ? node.deviceName : "";
	}

    public static  NVDeviceNode getNVDevice(Long deviceId) {
		return getNVDevice(deviceId,null);
	}

	/**
	 * The static cloudNodes are checked before shareList, so an ID present in both resolves to the
	 * owned node.
	 */
	public static  NVDeviceNode getNVDevice(Long deviceId,List<NVDeviceNode> shareList) {
		for(NVDeviceNode node : cloudNodes) {
			if(node.deviceID==deviceId) {
				return node;
			}
		}
		if(shareList!=null) {
			for (NVDeviceNode node : shareList) {
				if (node.deviceID == deviceId) {
					return node;
				}
			}
		}
		return null;
	}
	/**
	 * Total unread count across cloudNodes as of the last hasNewEvent call.
	 */
	static  Integer unread = 0;
	
	/**
	 * True whenever the total differs from the stored one, including a decrease, and the stored
	 * total is updated each call. Example: stored 3, nodes with 2 and 2 give 4, so it returns true
	 * and stores 4; an unchanged second call returns false.
	 */
	public static  boolean hasNewEvent() {
		boolean isHas = false; 
		Integer new_un_read = 0; 
		for (NVDeviceNode n : cloudNodes) {
			new_un_read += n.unread;
		}
		if(new_un_read.intValue()!=unread.intValue()) {
			isHas  = true;
		}
		Log.w("count","count  unread before:"+unread);
	    unread = new_un_read;
		Log.w("count","count  unread after:"+unread);
		
		return isHas;
	}
	
	/**
	 * Also empties the static cloudNodes, which every instance and the static lookups share.
	 */
	public void clean() {
		nodes.clear();
		cloudNodes.clear();
		nodesCache.clear();
		
	}

	
}
