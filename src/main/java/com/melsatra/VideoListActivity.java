/*
 * Cloud video list fed by the static cacheList, which callers fill through setCacheList before
 * start. The manager is taken from the first item, and its callback drives a progress dialog. Edit
 * mode shows a delete bar, and a successful delete replaces cacheList and leaves edit mode.
 * Downloads go through each item's own manager and refresh the list when done.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatra.adapter.VideoListAdpater;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.manager.NVCloudVideoManager;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

/** the device's cloud videos: download one (it becomes an .mp4), or edit: select, select all, delete */
public class VideoListActivity extends Activity {
    /**
     * Static so it outlives the calling screen; setCacheList stores a new list holding the same
     * items, so later changes to the caller's list do not show here.
     */
    static List<NVCloudVideoManager.NVClodVideoItem> cacheList = new ArrayList<NVCloudVideoManager.NVClodVideoItem>();
    VideoListAdpater                                 adapter;
    NVCloudVideoManager                              manager;
    TextView                                         editTv;
    View                                             delBar;
    ProgressDialog                                   pd;

    public static void setCacheList(List<NVCloudVideoManager.NVClodVideoItem> list) {
        cacheList = new ArrayList<NVCloudVideoManager.NVClodVideoItem>(list);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, VideoListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list_layout);
        pd = new ProgressDialog(this);
        ((TextView)findViewById(R.id.navbar_label_tv)).setText(R.string.scr_cloud_videos);
        editTv = (TextView)findViewById(R.id.navbar_next_button_tv);
        editTv.setText(R.string.scr_edit);
        delBar = findViewById(R.id.del_ll);
        ListView lv = (ListView)findViewById(R.id.scr_video_lv);
        lv.setEmptyView(findViewById(R.id.scr_video_empty_tv));
        adapter = new VideoListAdpater(this, cacheList);
        lv.setAdapter(adapter);
        // With no items, manager stays null and no callback is registered.
        if (!cacheList.isEmpty()) {
            manager = cacheList.get(0).getManager();
            manager.setRequestCallBack(callBack);
        }
        adapter.setOnDownClickListener(new VideoListAdpater.onDownClilkListener() {
            @Override
            public void onDownLoadClik(NVCloudVideoManager.NVClodVideoItem item, View v) {
                // Each item's own manager downloads it, and the Runnable redraws the rows
                // afterwards.
                item.getManager().download(item, new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.navbar_back_button_tv:
                        finish();
                        break;
                    case R.id.navbar_next_button_tv:
                        // The same button enters and leaves edit mode; setEdit keeps its label in
                        // step.
                        setEdit(!adapter.isDelMode());
                        break;
                    case R.id.scr_select_all_tv:
                        adapter.allSelect();
                        break;
                    case R.id.scr_delete_tv:
                        List<NVCloudVideoManager.NVClodVideoItem> del = adapter.getDelItemList();
                        // An empty selection makes no delete call.
                        if (!del.isEmpty())
                            manager.delete(del);
                        break;
                }
            }
        };
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(l);
        editTv.setOnClickListener(l);
        findViewById(R.id.scr_select_all_tv).setOnClickListener(l);
        findViewById(R.id.scr_delete_tv).setOnClickListener(l);
    }

    /**
     * The mode, the button label and the delete bar always change together here, so every switch
     * of mode goes through this method.
     */
    void setEdit(boolean edit) {
        adapter.setMode(edit);
        editTv.setText(edit ? R.string.scr_done : R.string.scr_edit);
        delBar.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    NVCloudVideoManager.onRequstCallBack callBack = new NVCloudVideoManager.onRequstCallBack() {
        @Override
        public void onUIStart() {
            // Shown when a request starts; each of the other three callbacks dismisses it.
            pd.show();
        }

        @Override
        public void onUIGetListScuess(NVServiceInfo info) {
            pd.dismiss();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onUIDeleteScuess(Object mlist) {
            pd.dismiss();
            // The returned list also replaces the static cache, so the screen shows the
            // post-delete list when it is opened again.
            cacheList = (List<NVCloudVideoManager.NVClodVideoItem>)mlist;
            adapter.notifyDataSetChanage(cacheList);
            // Leaving edit mode after a delete hides the delete bar again.
            setEdit(false);
        }

        @Override
        public void onUIError(NVAPIException e) {
            pd.dismiss();
            // The exception is turned into a message and shown in an alert.
            NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(e, VideoListActivity.this),
                VideoListActivity.this);
        }
    };
}
