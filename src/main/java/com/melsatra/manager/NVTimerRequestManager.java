package com.melsatra.manager;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.clientj.webapi.exception.NVAPIException;

/**
 * Runs onRequest() off the UI thread every delay ms until a result comes (onComplete) or it is stopped;
 * errors go to onError and the cycle goes on. Callbacks on the UI thread.
 */
public abstract class NVTimerRequestManager<T> {
    public long totalTime;
    private long delay = 3000;
    private volatile Thread worker;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onPreExecute();

    public abstract T onRequest() throws NVAPIException;

    public abstract void onComplete(T res);

    public abstract void onError(NVAPIException e);

    public void setRequestDelayTime(long ms) {
        delay = ms;
    }

    public synchronized void startCycleRequest() {
        stopCycleRequest();
        onPreExecute();
        final long start = System.currentTimeMillis();
        totalTime = 0;
        worker = new Thread("NVTimerRequest") {
            @Override
            public void run() {
                while (worker == this) {
                    try {
                        final T res = onRequest();
                        if (res != null && worker == this) {
                            worker = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onComplete(res);
                                }
                            });
                        }
                    } catch (final NVAPIException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onError(e);
                            }
                        });
                    }
                    totalTime = System.currentTimeMillis() - start;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        worker.start();
    }

    public synchronized void stopCycleRequest() {
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
