/*
 * Each constructor calls addLoadingView right after super, so the spinner-and-text box becomes a
 * child during construction, before any children inflated from XML. The two dismiss methods hide
 * both parts, and nothing here shows them again.
 */
package com.melsatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qkeeper.R;

/** RelativeLayout with a centred loading indicator (progress bar and text) over its children */
public class LoadingRelativeLayout extends RelativeLayout {
    private ProgressBar progressBar;
    private TextView loadingText;

    public LoadingRelativeLayout(Context context) {
        super(context);
        addLoadingView(context);
    }

    public LoadingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addLoadingView(context);
    }

    public LoadingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addLoadingView(context);
    }

    private void addLoadingView(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // Centres the spinner and the text horizontally inside the vertical box.
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context);
        // Fixed ids let other code look up the spinner and the text with findViewById.
        progressBar.setId(R.id.loading_progress_bar);
        loadingText = new TextView(context);
        loadingText.setId(R.id.loading_text);
        loadingText.setText(R.string.appcore_loading_str);
        box.addView(progressBar);
        box.addView(loadingText);
        // WRAP_CONTENT together with CENTER_IN_PARENT keeps the box at its natural size in the
        // middle of the layout.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(box, lp);
    }

    /**
     * Same effect as dissmissText: it hides the text as well as the progress bar.
     */
    public void dissmissProgressBar() {
        dissmissText();
    }

    /** loading is over: hides the text and the progress bar */
    public void dissmissText() {
        // GONE rather than INVISIBLE, so both views take no space once loading is over.
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }
}
