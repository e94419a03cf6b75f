package com.melsatra.nvs.minaprots;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter policing incoming connections. Connections are only allowed to be made at the given rate.
 * However, when an IP is blocked, its connections are rejected for the next 30 mins.
 * <p/>
 * See {@link #setAllowedInterval(long)}.
 * <p/>
 * The filter should be thread safe.
 *
 */
public class NVConnectionThrottleFilter extends IoFilterAdapter {
    private final static Logger LOG = LoggerFactory.getLogger(NVConnectionThrottleFilter.class);

    /**
     * The default value of millis between two connections from the same peer (1000ms).
     */
    private final static long DEFAULT_TIME = 1000L;

    /**
     * 30 minutes, or 1,800,000 ms.
     */
    private final static long BLOCK_PERIOD = 1000 * 60 * 30L;

    /**
     * The minimum number of ms. we need to wait between two sessions from the same
     * client. The default value is 1 second.
     */
    private long allowedInterval;

    /**
     * A Map containing the clients we have received some connection from, as long as
     * their next connection could still be blocked.
     */
    private final Map<String, SessionCreationInfo> clients;

    /**
     * The black listed IP addresses, mapped to the time they were blocked.
     * An entry older than 30 minutes is removed on the next connection attempt.
     */
    private final Map<String, Long> blackLists;

    /**
     * Guards both maps and allowedInterval; every read and write of them happens while holding it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Creates a new instance of ThrottleFilter, with the given allowed interval.
     */
    public NVConnectionThrottleFilter(long allowedIntervals) {
        allowedInterval = allowedIntervals;
        clients = new HashMap<>();
        blackLists = new HashMap<>();
    }

    public NVConnectionThrottleFilter() {
        this(DEFAULT_TIME);
    }

    /**
     * @param allowedInterval The time we have to wait before a connection from the same
     *            client is allowed again. Default value is one second.
     */
    public void setAllowedInterval(long allowedInterval) {
        lock.lock();
        try {
            this.allowedInterval = allowedInterval;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Check if the session is valid or not. It will be invalid if the client is blacklisted, or if it
     * has made 3 or more connections within that many times the allowed interval.
     *
     * @param session The session to check
     * @return <tt>true</tt> if the session is valid.
     */
    protected boolean isConnectionOk(IoSession session) {
        // Keyed by host address only, so all ports of one host share a counter. Assumes the remote
        // address is an InetSocketAddress.
        String ip = ((java.net.InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
        Long creationTime;

        long now = System.currentTimeMillis();

        lock.lock();
        try {
            // Forget the clients whose next connection can no longer be blocked
            for (Iterator<SessionCreationInfo> it = clients.values().iterator(); it.hasNext(); ) {
                SessionCreationInfo info = it.next();
                // An entry with times t is kept while its age is under interval*(t+1). With 1000
                // ms and times 1, it is dropped once 2000 ms have passed since its first
                // connection. With an interval of 0 or less every entry is dropped here, so no
                // client is ever blacklisted.
                if (now - info.creationTime >= allowedInterval * (info.times + 1))
                    it.remove();
            }

            // Now, if the client is in the blacklist, they may not retry, reject the connection
            if (blackLists.containsKey(ip)) {
                creationTime = blackLists.get(ip);
                // Expired entries are removed only when that IP connects again.
                if (now - creationTime.longValue() < BLOCK_PERIOD) {
                    LOG.error("IP: " + ip + " CONNECTIONS COMING TOO FREQUENTLY, CLOSING!");
                    // The client is blacklisted, do not accept the connection
                    return false;
                }

                blackLists.remove(ip);
            }

            if (clients.containsKey(ip)) {
                // Known client, count this attempt
                SessionCreationInfo creationInfo = clients.get(ip);
                // times counts connections since creationTime, with the first one counting as 1.
                creationInfo.times += 1;

                if (creationInfo.times >= 3) {
                    // WE got 3 times or more retries
                    if (now - creationInfo.creationTime < allowedInterval * creationInfo.times) {
                        // too many attempts within times * allowed connection interval
                        blackLists.put(ip, now);
                        LOG.error("IP:" + ip + " IS BLACKLISTED");
                        return false;
                    } else {
                        // Start counting afresh
                        clients.remove(ip);
                    }
                }

                return true;
            } else {
                clients.put(ip, new SessionCreationInfo(now, 1));
            }
        } finally {
            lock.unlock();
        }

        // allow connection.
        return true;
    }

    /**
     * This method is called when a new session is created. This method will forward
     * the session only if the client is not blocked, otherwise the session will be closed.
     * If the same client tried 3 or more times to connect within that many times the
     * allowed interval, then the client will be added to a blacklist for 30 minutes.
     *
     * @param nextFilter The next filter
     * @param session The session to be opened
     */
    @Override
    public void sessionCreated(IoFilter.NextFilter nextFilter, IoSession session) throws Exception {
        // A rejected session is closed here and never passed to later filters or the handler.
        if (!isConnectionOk(session)) {
            // Close the session immediatly if it's not OK.
            session.closeNow();
        } else {
            // Process the next filter
            nextFilter.sessionCreated(session);
        }
    }

    /**
     * Mutable; its fields are changed only under the filter lock.
     */
    private static class SessionCreationInfo {
        public int times;

        public long creationTime;

        public SessionCreationInfo(long creationTime, int times) {
            this.creationTime = creationTime;
            this.times = times;
        }
    }
}
