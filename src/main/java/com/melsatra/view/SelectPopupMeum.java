/*
 * A drop-down menu in a PopupWindow with setting, share and event items. Each item is forwarded to
 * an onMeumItemClickListener and then closes the popup. setConfig creates the popup and its
 * dismiss hook once, so every dismissal is reported through onDissmis when a listener is set,
 * whether it comes from an item, close or a second show. setItemClickListener must be called
 * before any item is tapped, since onClick calls the listener directly.
 */
package com.melsatra.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.qkeeper.R;

public class SelectPopupMeum implements View.OnClickListener {

    PopupWindow popupWindow;
    Activity context;
    LayoutInflater inflate;
    View view;

    onMeumItemClickListener listener;


    public SelectPopupMeum(Activity activity){      
        setContentView(activity);
    }

    /**
     * Looks up a view inside the inflated menu layout, not in the activity.
     */
    public View findViewById(int viewid){
        return this.view.findViewById(viewid);
    }

    private void setContentView(Activity activiaty) {
        context = activiaty;
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflate.inflate(R.layout.select_popu_meum, null);
        // Must run after inflation, because the PopupWindow is built around this view.
        setConfig();

        view.findViewById(R.id.setting_tv).setOnClickListener(this);
        view.findViewById(R.id.share_tv).setOnClickListener(this);
        view.findViewById(R.id.event_tv).setOnClickListener(this);
    }

    private void setConfig(){
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;

        ColorDrawable dw = new ColorDrawable(0xb0000000);
        if (null == popupWindow) {
            popupWindow = new PopupWindow(view , android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);            
            // Registered once with the popup, so it also reports dismissals triggered by onClick
            // and close.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                
                @Override
                public void onDismiss() {
                    if(listener != null){
                        listener.onDissmis();
                    }
                }
            });
        }
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(dw);
    }
    public void setItemClickListener(onMeumItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Calling show while the menu is open closes it instead, so the anchor works as a toggle.
     */
    public void show(View v){
        setConfig();
        if(!popupWindow.isShowing()){
            popupWindow.showAsDropDown(v);
        }else{
            popupWindow.dismiss();
        }
    }

    private void changeColor(View view){
    }
    
    public void close(){
        if(popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.setting_tv:
            // The item callback runs before dismiss, so the listener gets onDissmis after it.
            listener.onSettingClick();        
            popupWindow.dismiss();
            break;
        case R.id.share_tv:
            listener.onShareClick();
            popupWindow.dismiss();
            break;
        case R.id.event_tv:
            listener.onEventClick();
            popupWindow.dismiss();
            break;
        }
    }

    public static interface onMeumItemClickListener{
        public void onSettingClick();        
        public void onShareClick();
        public void onEventClick();
        public void onDissmis();
    }
}
