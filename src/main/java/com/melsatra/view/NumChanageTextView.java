/*
 * startTextNumChange shows the start number and posts a Runnable to a main-thread Handler. The
 * Runnable fires onChangeStart at once, then each second steps the number by one, shows it and
 * reports it, until the target is reached. Starting a new count cancels the old one, so at most
 * one runs at a time.
 */
package com.melsatra.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView counting once a second from one number to another; callbacks on the UI thread */
public class NumChanageTextView extends TextView {
    /**
     * Any mode other than MODE_DES counts upwards.
     */
    public static final int MODE_DES = 0;

    public interface onNumChanageListener {
        void onChangeStart();

        void onChangeing(int num);

        void onChangeStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private onNumChanageListener listener;
    /**
     * The pending tick; it is null when no count runs, which lets cancel() tell that there is
     * nothing to remove.
     */
    private Runnable tick;
    private int num;

    public NumChanageTextView(Context context) {
        super(context);
    }

    public NumChanageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumChanageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnNumChanageListener(onNumChanageListener listener) {
        this.listener = listener;
    }

    public void startTextNumChange(final int from, final int to, final int mode) {
        cancel();
        num = from;
        setText(String.valueOf(num));
        tick = new Runnable() {
            // The first run only signals the start, so the first step comes one second later.
            boolean started;

            @Override
            public void run() {
                if (!started) {
                    started = true;
                    if (listener != null) listener.onChangeStart();
                    handler.postDelayed(this, 1000);
                    return;
                }
                num += mode == MODE_DES ? -1 : 1;
                setText(String.valueOf(num));
                if (listener != null) listener.onChangeing(num);
                // Stops on reaching or passing to, so at least one step is always taken: from 5 to
                // 5 with MODE_DES shows 4, because 4 <= 5, then stops.
                if (mode == MODE_DES ? num <= to : num >= to) {
                    tick = null;
                    if (listener != null) listener.onChangeStop();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(tick);
    }

    /**
     * Removes the pending tick without calling onChangeStop.
     */
    public void cancel() {
        if (tick != null) {
            handler.removeCallbacks(tick);
            tick = null;
        }
    }
}
