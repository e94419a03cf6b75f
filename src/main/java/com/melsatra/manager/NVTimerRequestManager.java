/*
 * Polls a request on a daemon Timer until it yields a non-null result and reports to the subclass
 * on the main thread. startCycleRequest and stopCycleRequest are synchronized and share the
 * volatile timer field. That field also tells a running task whether it still belongs to the
 * current cycle.
 */
package com.melsatra.manager;

import android.os.Handler;
import android.os.Looper;

import com.belvenix.task.NVTimerTask;
import com.melsatra.clientj.webapi.exception.NVAPIException;

import java.util.Timer;

/**
 * Runs onRequest() off the UI thread in an NVTimerTask (first after the task's delay, then every delay ms) until a
 * result comes (onComplete) or it is stopped; errors go to onError and the cycle goes on. Callbacks on the UI thread.
 */
public abstract class NVTimerRequestManager<T> {
    /**
     * Milliseconds from start to the end of the latest attempt, reset to 0 on each start.
     */
    public long totalTime;
    private long delay = 3000;
    private volatile Timer timer;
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
        final Timer t = new Timer("NVTimerRequest", true);
        timer = t;
        NVTimerTask task = new NVTimerTask() {
            {
                period = delay;
            }

            @Override
            public void run() {
                try {
                    final T res = onRequest();
                    // A null result keeps polling. The timer == t check drops a result from a
                    // cycle that was stopped or replaced while onRequest ran, so onComplete fires
                    // at most once per cycle.
                    if (res != null && timer == t) {
                        stopCycleRequest();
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
            }
        };
        // delay is copied into period when the task is built, so setRequestDelayTime only affects
        // later starts.
        t.schedule(task, task.getDelay(), task.getPeriod());
    }

    public synchronized void stopCycleRequest() {
        Timer t = timer;
        timer = null;
        if (t != null) {
            t.cancel();
        }
    }
}
