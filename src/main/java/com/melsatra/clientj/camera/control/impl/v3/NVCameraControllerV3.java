/*
 * Runs a camera session over SSL, one connection at a time. login connects, sends a login packet
 * with the client ID, ticket and call type, then polls until the handler reports the session
 * ready, a login failure or a lost link, or until TIMEOUT_MS passes. selectChannel then sends the
 * channel request and polls for its acknowledgement the same way. Each connection gets its own
 * Link that records these outcomes, and only the Link in the link field forwards events to the
 * player. connectMedia and connectRing can therefore block for up to twice TIMEOUT_MS.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.tran.CALL_TYPE;
import com.belvenix.net.packet.tran.CT2T_LOGIN_V2_REQPKT;
import com.belvenix.net.packet.tran.LOGIN_FAILURE_REASON;
import com.melsatra.client.ssl.socket.NVDeviceSSLIOHandler;
import com.melsatra.client.ssl.socket.NVSSLConnector;
import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.control.NVCameraConnectionType;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.media.NVMediaFrame;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_DATA_PKT;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 摄像头会话: 经 SSL 连接中转地址, 登录, 选择通道, 收媒体, 发对讲音频
 */
public class NVCameraControllerV3 implements NVCameraControllerInterf {
    /** 等待登录与会话建立, 通道应答的时间 */
    public static long TIMEOUT_MS = 10000;

    private final NVCameraControlCallbackInterf callback;
    private final NVDeviceNode node;
    private final NVKeyManager keyManager;
    /**
     * Both fields are replaced on each login and read from other threads, for example by the
     * handler thread when Link.current compares link.
     */
    private volatile NVSSLConnector connector;
    private volatile Link link;
    /**
     * Task type of the last channel selection. changeChannel reuses it so that a channel change
     * keeps live or replay mode.
     */
    private volatile int lastTaskType;

    public NVCameraControllerV3(NVCameraControlCallbackInterf callback, NVDeviceNode node, NVKeyManager keyManager) {
        this.callback = callback;
        this.node = node;
        this.keyManager = keyManager;
    }

    /** 只有 SSL 一种传输 (CameraPlayerV1 用 SSL 时把端口改为 444) */
    @Override
    public void useSSLConnect() {
    }

    @Override
    public boolean connectMedia(int taskType, Map<NVMediaChannelMediaType, Integer> typeAndLevel, long startMs, long stopMs) {
        // The server address is preferred over the local address. A null pair fails the connect
        // before any socket opens.
        NetviewAddrPair addr = NetviewAddrPair.getInstance(node.serverAddr != null ? node.serverAddr : node.localAddr);
        if (addr == null)
            return false;
        return login(addr.addr, addr.port, node.serialNumber, CALL_TYPE.MEDIA, NVCameraConnectionType.MEDIA)
                && selectChannel(typeAndLevel, taskType, startMs, stopMs);
    }

    @Override
    public boolean connectRing(int taskType, Map<NVMediaChannelMediaType, Integer> typeAndLevel, long startMs, long stopMs,
                               String ticket, String addr, int port) {
        // The ring ticket takes the place of the serial number that connectMedia sends as the
        // login ticket.
        return login(addr, port, ticket, CALL_TYPE.RING, NVCameraConnectionType.RING)
                && selectChannel(typeAndLevel, taskType, startMs, stopMs);
    }

    /** 门铃呼叫由 connectRing 的票据区分 */
    @Override
    public void setRingCall(boolean ringCall) {
    }

    private boolean login(String host, int port, String ticket, CALL_TYPE callType, NVCameraConnectionType type) {
        // Any previous connection is closed first, so this controller holds at most one socket.
        closeConnection();
        Link l = new Link();
        // The same Link serves as both of the handler's callbacks, so connection events and
        // session events land in one object.
        NVDeviceSSLIOHandler h = new NVDeviceSSLIOHandler(l, type, l);
        // Publishing the new Link before connecting makes current() reject events that still
        // arrive from the old Link.
        link = l;
        try {
            NVSSLConnector c = new NVSSLConnector(NVCameraControlFactory.getSSLContext());
            c.setSocketHandler(h);
            connector = c;
            c.connect(host, port);
            // Checks both the Link's lost flag and the connector, since either one can show that
            // the connect did not hold.
            if (l.lost || !c.isConnected()) {
                closeConnection();
                return false;
            }
            CT2T_LOGIN_V2_REQPKT req = new CT2T_LOGIN_V2_REQPKT();
            req.clientID = clientID();
            req.ticket = ticket;
            req.callType = callType;
            c.write(req.encode());
        } catch (Exception e) {
            e.printStackTrace();
            closeConnection();
            return false;
        }
        // With TIMEOUT_MS at 10000 and a 20 ms sleep, the loop checks at most about 500 times
        // before giving up.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!h.tranSessionReady && l.loginFailure == null && !l.lost && System.currentTimeMillis() < end)
            sleep();
        // All three conditions are checked again because the loop may also have ended on timeout;
        // a login failure reported after readiness still counts as failure.
        if (h.tranSessionReady && l.loginFailure == null && !l.lost)
            return true;
        closeConnection();
        return false;
    }

    /**
     * Login identity: the username of the stored user credential, or "guest" when there is no key
     * manager or no credential.
     */
    private String clientID() {
        NVUserCredential user = keyManager == null ? null : keyManager.loadUserCredential();
        return user == null ? "guest" : user.username;
    }

    private boolean selectChannel(Map<NVMediaChannelMediaType, Integer> typeAndLevel, int taskType, long startMs, long stopMs) {
        Link l = link;
        // Cleared before sending, so an acknowledgement from an earlier request cannot end this
        // wait.
        l.channelAck = false;
        lastTaskType = taskType;
        if (!write(NVCameraShortMessageWritterV3.selectChannel(taskType, typeAndLevel, startMs, stopMs)))
            return false;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!l.channelAck && !l.lost && System.currentTimeMillis() < end)
            sleep();
        return l.channelAck && !l.lost;
    }

    private boolean write(NetviewPacket pkt) {
        NVSSLConnector c = connector;
        // The connector is read once into a local variable, so a concurrent closeConnection that
        // nulls the field cannot intervene between the check and the write. link is only checked
        // when a connector exists, and login always sets link before connector.
        if (c == null || link.lost || !c.isConnected())
            return false;
        c.write(pkt);
        return true;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Later sleeps then return at once, so the wait loops
            // spin until their own end condition is met.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void closeConnection() {
        // The field is cleared before closing, so write refuses to send from this point; link is
        // left unchanged.
        NVSSLConnector c = connector;
        connector = null;
        if (c != null)
            c.close();
    }

    @Override
    public void setAudioDirection(NVCameraAudioDirection direction) {
        write(NVCameraShortMessageWritterV3.audioDirection(direction));
    }

    @Override
    public boolean changeChannel(Map<NVMediaChannelMediaType, Integer> typeAndLevel, long startMs, long stopMs) {
        // Does not wait for the acknowledgement; returns true as soon as the request is written.
        return write(NVCameraShortMessageWritterV3.selectChannel(lastTaskType, typeAndLevel, startMs, stopMs));
    }

    @Override
    public boolean sendAudioData(byte[] pcm, int length) {
        // Only the first length bytes of pcm are copied into a frame stamped with the current
        // time, so the caller can reuse its buffer.
        NVMediaFrame frame = new NVMediaFrame(NVMediaChannelMediaType.AUDIO, true, 0, System.currentTimeMillis(),
                Arrays.copyOf(pcm, length));
        return write(new CT2CA_DATA_PKT(frame).encode());
    }

    /**
     * 一次连接的状态: 记下登录结果, 通道应答和断开, 并把回调转给播放器 (只转当前连接的)
     */
    private class Link implements NVCameraControlCallbackInterf, NVCameraControlIOHandlerCallbackInterf {
        volatile LOGIN_FAILURE_REASON loginFailure;
        volatile boolean lost;
        volatile boolean channelAck;

        /**
         * An event counts only while this Link is the controller's current one and a player
         * callback exists.
         */
        private boolean current() {
            return link == this && callback != null;
        }

        @Override
        public void onErrorHappend() {
            lost = true;
        }

        @Override
        public void onConnectionOpen(NVCameraConnectionType type) {
        }

        @Override
        public void onConnectionLost() {
            lost = true;
        }

        @Override
        public void onMediaAvaliable(NVMediaFrame frame) {
            if (current())
                callback.onMediaAvaliable(frame);
        }

        @Override
        public void onClientLoginError(LOGIN_FAILURE_REASON reason) {
            // Recorded before forwarding so that login's wait loop ends whether or not the event
            // reaches the player.
            loginFailure = reason;
            if (current())
                callback.onClientLoginError(reason);
        }

        @Override
        public void onRingCallComplete(String body) {
            if (current())
                callback.onRingCallComplete(body);
        }

        @Override
        public void onChannelSelected(List<NVCameraChannelInfo> channels) {
            // Set before forwarding, so selectChannel's wait ends even when this Link is no longer
            // current.
            channelAck = true;
            if (current())
                callback.onChannelSelected(channels);
        }

        @Override
        public void onPluginInfoAvaliable(NVCameraPluginInfo plugin) {
            if (current())
                callback.onPluginInfoAvaliable(plugin);
        }

        @Override
        public void onErrorFromClientHappend(int errCode) {
            if (current())
                callback.onErrorFromClientHappend(errCode);
        }
    }
}
