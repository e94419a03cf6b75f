/*
 * Runs one timed UDP request and answer exchange at a time on a daemon thread. start replaces any
 * running exchange, and the thread resends the request every second and passes each reply to
 * onAnswer until the time is up, onAnswer returns true, or the socket is closed. onStart runs on
 * that thread before the first send. onEnd runs only when the exchange finishes by itself, not
 * when stop or a newer start closed its socket.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.melsatra.clientj.shade.org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * 局域网 UDP 问答: 每秒向目标地址发一次请求, 在给定时间内把收到的每个应答交给 onAnswer
 */
public abstract class NVCameraUdpExchange {
    /**
     * Holds only the newest exchange's socket; each worker keeps its own reference, so closing
     * this one makes that worker's next send or receive fail.
     */
    private volatile DatagramSocket socket;

    /** 收到一个应答; 返回 true 结束本次问答 */
    protected abstract boolean onAnswer(JSONObject answer);

    protected abstract void onStart();

    protected abstract void onEnd();

    public synchronized void start(final InetSocketAddress target, final JSONObject request, final int seconds) {
        stop();
        final DatagramSocket s;
        try {
            s = new DatagramSocket();
        } catch (IOException e) {
            e.printStackTrace();
            // On socket failure no thread starts, and neither onStart nor onEnd is called.
            return;
        }
        socket = s;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                exchange(s, target, request, seconds);
            }
        }, "camera-udp");
        t.setDaemon(true);
        t.start();
    }

    private void exchange(DatagramSocket s, InetSocketAddress target, JSONObject request, int seconds) {
        onStart();
        byte[] req = request.toString().getBytes();
        byte[] buf = new byte[8192];
        // With seconds 0 or less the loop never runs, so nothing is sent and onEnd follows onStart
        // at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        long nextSend = 0;
        try {
            for (long now; (now = System.currentTimeMillis()) < end; ) {
                if (now >= nextSend) {
                    s.send(new DatagramPacket(req, req.length, target));
                    nextSend = now + 1000;
                }
                // The wait reaches the next resend or the end, whichever comes first, and the
                // floor of 1 keeps it from 0, which setSoTimeout treats as no timeout. For seconds
                // 3 started at t=0, the request is sent at 0 with a wait of 1000; an answer at 400
                // leaves a wait of 600 before the resend at 1000.
                s.setSoTimeout((int) Math.max(1, Math.min(end, nextSend) - now));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                try {
                    if (onAnswer(new JSONObject(new String(p.getData(), 0, p.getLength()))))
                        break;
                } catch (RuntimeException e) {
                    // A reply that is not valid JSON, or a failure inside onAnswer, is printed and
                    // the loop goes on.
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // stop() 关闭了 socket
            if (!s.isClosed())
                e.printStackTrace();
        }
        if (!s.isClosed()) {
            s.close();
            onEnd();
        }
    }

    public synchronized void stop() {
        if (socket != null)
            socket.close();
        socket = null;
    }
}
