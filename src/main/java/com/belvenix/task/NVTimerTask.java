/*
 * Base TimerTask whose run does nothing. Subclasses supply the work and may set period, while
 * delay is fixed at 1000.
 */
package com.belvenix.task;

import java.util.TimerTask;

public class NVTimerTask extends TimerTask {

	protected long period;
    protected final long delay;

	public NVTimerTask() {
        delay = 1000L;
	}

	@Override
	public void run() {

	}

    public long getPeriod() {
        return period;
    }

    public long getDelay() {
        return delay;
    }
}
