/*
 * Lists cloud video recordings with their start time, an answered or unanswered bell icon, and a
 * download control whose look follows each item's load status or a finished local MP4 file. The
 * adapter keeps its own copy of the items, which the notifyDataSetChanage overloads replace.
 * setMode, allSelect and cancelAllSelect change delete mode and each item's delete flag before
 * redrawing. In delete mode, rows show a checkbox whose clicks write straight into the item, and
 * getDelItemList collects the flagged items. Otherwise, tapping the download button marks the item
 * as downloading, starts the row animation and passes the item to the registered listener.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.application.NVAppConfig;
import com.melsatra.loadImage.ImageUtil;
import com.melsatra.manager.NVCloudVideoManager;
import com.qkeeper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoListAdpater extends BaseAdapter {

    /**
     * These formatters are static, so every adapter instance shares them.
     */
    static private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
    static private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Drives Holder.bind: when true, every row shows its checkbox and hides the download controls.
     */
    boolean isDelMode = false;
    List<NVCloudVideoManager.NVClodVideoItem> data = new ArrayList<NVCloudVideoManager.NVClodVideoItem>();
    Context context;
    LayoutInflater mInflater;

    /**
     * Copies the given list, so the caller's list can change without affecting the rows until a
     * refresh.
     */
    public VideoListAdpater(Context context, List<NVCloudVideoManager.NVClodVideoItem> list) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data.clear();
        data.addAll(list);
    }

    /**
     * May be null; the download button then updates only the item and its row, without notifying
     * anyone.
     */
    onDownClilkListener onDownClickListener;

    public void setOnDownClickListener(onDownClilkListener l) {
        onDownClickListener = l;
    }

    public interface onDownClilkListener {
        void onDownLoadClik(NVCloudVideoManager.NVClodVideoItem item, View v);
    }

    public boolean isDelMode() {
        return isDelMode;
    }

    public void notifyDataSetChanage(List<NVCloudVideoManager.NVClodVideoItem> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanage(boolean isDelMode, List<NVCloudVideoManager.NVClodVideoItem> list) {
        this.isDelMode = isDelMode;
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Switching mode in either direction clears every item's delete flag.
     */
    public void setMode(boolean isDelMode) {
        this.isDelMode = isDelMode;
        for (NVCloudVideoManager.NVClodVideoItem item : data) {
            item.setDel(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Also turns delete mode on, so the checked boxes are visible.
     */
    public void allSelect() {
        isDelMode = true;
        for (NVCloudVideoManager.NVClodVideoItem it : data) {
            it.setDel(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps delete mode on while unchecking every item.
     */
    public void cancelAllSelect() {
        isDelMode = true;
        for (NVCloudVideoManager.NVClodVideoItem item : data) {
            item.setDel(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Items come back in the adapter's list order.
     */
    public List<NVCloudVideoManager.NVClodVideoItem> getDelItemList() {
        List<NVCloudVideoManager.NVClodVideoItem> delList = new ArrayList<NVCloudVideoManager.NVClodVideoItem>();
        for (NVCloudVideoManager.NVClodVideoItem item : data) {
            if (item.isDel()) {
                delList.add(item);
            }
        }
        return delList;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public NVCloudVideoManager.NVClodVideoItem getItem(int position) {
        return data.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row reuses the Holder from its tag; bind then resets each widget, since the
        // row still carries the previous item's state.
        Holder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_video_list, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.bind(data.get(position), context, position);
        return convertView;
    }

    private class Holder {
        TextView event_tv;
        CheckBox cb;
        ImageView down_pb;
        ImageView event_download_btn;
        TextView download_word_tv;
        ImageView image_tv;
        TextView event_type_tv;

        public Holder(View convertView) {
            event_tv = (TextView) convertView.findViewById(R.id.event_tv);
            cb = (CheckBox) convertView.findViewById(R.id.event_remove_cb);
            down_pb = (ImageView) convertView.findViewById(R.id.down_im);
            event_download_btn = (ImageView) convertView.findViewById(R.id.event_download_tv);
            download_word_tv = (TextView) convertView.findViewById(R.id.download_word_tv);
            image_tv = (ImageView) convertView.findViewById(R.id.image_tv);
            event_type_tv = (TextView) convertView.findViewById(R.id.event_type_tv);
        }

        /**
         * The progress image's background must be an AnimationDrawable, or the cast fails.
         */
        private void stopDownloadAnmotion() {
            AnimationDrawable animationDrawable = (AnimationDrawable) down_pb.getBackground();
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }

        /**
         * setOneShot(false) makes the frames loop until one of the other states stops them.
         */
        private void UIstartLoading() {
            down_pb.setVisibility(View.VISIBLE);
            event_download_btn.setVisibility(View.GONE);
            AnimationDrawable animationDrawable = (AnimationDrawable) down_pb.getBackground();
            if (!animationDrawable.isRunning()) {
                animationDrawable.setOneShot(false);
                animationDrawable.start();
            }
        }

        private void UIloadingComplete() {
            down_pb.setVisibility(View.GONE);
            event_download_btn.setVisibility(View.VISIBLE);
            event_download_btn.setImageResource(R.drawable.cloud_scuess);
            stopDownloadAnmotion();
        }

        private void UIneedLoading() {
            down_pb.setVisibility(View.GONE);
            event_download_btn.setVisibility(View.VISIBLE);
            event_download_btn.setImageResource(R.drawable.cloud_un);
            stopDownloadAnmotion();
        }

        private void UIUnDeleteModel() {
            down_pb.setVisibility(View.GONE);
            event_download_btn.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            stopDownloadAnmotion();
        }

        private void UIDeleteModle() {
            down_pb.setVisibility(View.GONE);
            event_download_btn.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            stopDownloadAnmotion();
        }

        /**
         * Unlike the other states, this leaves the animation as it is and only hides the progress
         * view.
         */
        private void UINoFile() {
            down_pb.setVisibility(View.GONE);
            event_download_btn.setVisibility(View.GONE);
            cb.setVisibility(View.GONE);
        }

        /**
         * Picks the icon and label from the recording's isAnswered flag.
         */
        private void setIsCall(NVCloudVideoManager.NVClodVideoItem item) {
            if (item.getVido().isAnswered) {
                image_tv.setImageResource(R.drawable.bellgreed);
                event_type_tv.setText(context.getString(R.string.call_video_cloud));
            } else {
                image_tv.setImageResource(R.drawable.bellred);
                event_type_tv.setText(context.getString(R.string.un_call_video_cloud));
            }
        }

        public void bind(final NVCloudVideoManager.NVClodVideoItem item, Context context, final int position) {
            if (item != null) {
                setIsCall(item);
                // Delete mode takes priority over any download status.
                if (isDelMode) {
                    UIDeleteModle();
                } else {
                    UIUnDeleteModel();
                    // load status 2: downloading, 5: no file on the server
                    if (item.getLoadStatus() == NVCloudVideoManager.STATUS_DOWNLOADING) {
                        // The downloading status is checked before the local file, so a row being
                        // fetched keeps its animation. After that, a file on disk takes priority
                        // over a no-file status.
                        UIstartLoading();
                    } else if (isItemExists(item)) {
                        UIloadingComplete();
                    } else if (item.getLoadStatus() == NVCloudVideoManager.STATUS_NO_FILE) {
                        UINoFile();
                    } else {
                        UIneedLoading();
                    }
                }
                // the download button's word shows with the button or its download animation
                download_word_tv.setVisibility(event_download_btn.getVisibility() == View.VISIBLE || down_pb.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                // Date and time come from the same start time and are joined as "yyyy-MM-dd
                // HH:mm:ss" followed by the video label.
                event_tv.setText(sdfDate.format(new Date(item.getVido().startTime)) + " " + sdfTime.format(new Date(item.getVido().startTime)) + " " + context.getString(R.string.video));
                // Restores the box from the item's flag, since a recycled row keeps the previous
                // row's check state.
                cb.setChecked(item.isDel());

                // A new listener is set on each bind so it refers to the item now in the row; it
                // copies the box's state into that item.
                cb.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (cb.isChecked()) {
                            item.setDel(true);
                        } else {
                            item.setDel(false);
                        }

                    }
                });

                event_download_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The status is set before the listener is called, so a redraw during the
                        // download keeps showing the animation.
                        item.setStatus(NVCloudVideoManager.STATUS_DOWNLOADING);
                        UIstartLoading();
                        if (onDownClickListener != null) {
                            onDownClickListener.onDownLoadClik(item, v);
                        }
                    }
                });
            }
        }

    }

    /**
     * A recording counts as downloaded when a file named after its uniqueID with an .mp4 suffix
     * exists under VIDEO_MP4_PATH.
     */
    public boolean isItemExists(NVCloudVideoManager.NVClodVideoItem item) {
        String mp4path = NVAppConfig.VIDEO_MP4_PATH + item.getVido().uniqueID + ".mp4";
        if (ImageUtil.fileIsExists(mp4path)) {
            return true;
        } else
            return false;
    }
}
