/*
 * Wraps a PopupWindow that drops down under an anchor view and shows either help text or a
 * caller's view. The view constructor builds a full-screen popup with no background. The text
 * constructor inflates the help layout with the string and makes the popup as wide as the screen.
 * show toggles the popup, opening it when hidden and closing it when showing.
 */
package com.melsatra.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qkeeper.R;

public class HelpPopuoMeum {

    PopupWindow popupWindow;
    Activity context;
    LayoutInflater inflate;
    View view;

    TextView help_tv;

    public HelpPopuoMeum(Activity activity, View view) {       
        setContentView(activity, view);
    }
    
    public HelpPopuoMeum(Activity activiaty, String helpStr){
        setContentDefaultView(activiaty,helpStr);
    }

    private void setContentView(Activity activiaty, View v) {
        context = activiaty;
        this.view = v;
        if (null == popupWindow) {
            popupWindow = new PopupWindow(view, android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT);
        }
        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(null);
    }
    
    
    private void setContentDefaultView(Activity activiaty, String helpStr){
        context = activiaty;
        inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflate.inflate(R.layout.help_meum_layout, null);
        help_tv = (TextView) view.findViewById(R.id.help_tv);
        // The concatenation turns a null helpStr into the text null rather than failing.
        help_tv.setText(""+helpStr);
        setConfig();   
    }
    
    private void setConfig(){
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        int wide = dm.widthPixels;
        // Semi-transparent black backdrop behind the help content.
        ColorDrawable dw = new ColorDrawable(0xb0000000); 
        // The popup is created only once; later calls only reapply focus and the background.
        if (null == popupWindow) {
            popupWindow = new PopupWindow(view , wide,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(dw);
    }
    
    
    public void setDismissListener(PopupWindow.OnDismissListener listener){
        popupWindow.setOnDismissListener(listener);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dissmiss() {
        popupWindow.dismiss();
    }

    public void show(View dropDownView) {
        // setConfig runs on every show, so a popup built from a caller's view also gets the
        // translucent background.
        setConfig();
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(dropDownView);
        } else {
            popupWindow.dismiss();
        }
    }
}
