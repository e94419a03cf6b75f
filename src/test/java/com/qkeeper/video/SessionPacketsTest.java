/*
 * Checks the camera session protocol without Robolectric. wire encodes a packet and splits its
 * bytes into head and body the way they are read off the socket. The tests then decode the result
 * or feed it into NVDeviceSSLIOHandler, whose callbacks all append their argument to got, so got
 * records what reached the callbacks and in what order. The last test connects NVSSLConnector to a
 * local TLS server that sends fixed packets and uses waitFor to poll got.
 */
package com.qkeeper.video;

import com.belvenix.business.BusinessConstants;
import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.tran.CALL_TYPE;
import com.belvenix.net.packet.tran.CT2T_LOGIN_ACKPKT;
import com.belvenix.net.packet.tran.CT2T_LOGIN_V2_REQPKT;
import com.belvenix.net.packet.tran.LOGIN_FAILURE_REASON;
import com.belvenix.net.packet.tran.T2CT_START_TRANSESSION_REQPKT;
import com.belvenix.nvs.ssl.SSLClientContextGenerator;
import com.belvenix.nvs.ssl.SSLServerContextGenerator;
import com.melsatra.client.ssl.socket.NVDeviceSSLIOHandler;
import com.melsatra.client.ssl.socket.NVSSLConnector;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.control.NVCameraConnectionType;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraControlIOHandlerCallbackInterf;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraShortMessageWritterV3;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.media.NVMediaFrame;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_DATA_PKT;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;
import com.qkeeper.stubs.camera.CameraStandIn;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;

import static org.junit.Assert.*;

/** The camera session's packets: encoded, sent as bytes, read back as NVSSLConnector does, and handled by NVDeviceSSLIOHandler. */
public class SessionPacketsTest {
    /**
     * Synchronized because callbacks may be called on a thread other than the test's, which reads
     * the list.
     */
    final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Each callback adds its argument, so later checks can index got by arrival; onErrorHappend
     * adds the string "error", which the connector test waits for.
     */
    final NVDeviceSSLIOHandler handler = new NVDeviceSSLIOHandler(new NVCameraControlCallbackInterf() {
        public void onMediaAvaliable(NVMediaFrame f) { got.add(f); }
        public void onClientLoginError(LOGIN_FAILURE_REASON r) { got.add(r); }
        public void onRingCallComplete(String body) { got.add(body); }
        public void onChannelSelected(List<NVCameraChannelInfo> ch) { got.add(ch); }
        public void onPluginInfoAvaliable(NVCameraPluginInfo p) { got.add(p); }
        public void onErrorFromClientHappend(int code) { got.add(code); }
    }, NVCameraConnectionType.MEDIA, new NVCameraControlIOHandlerCallbackInterf() {
        public void onErrorHappend() { got.add("error"); }
        public void onConnectionOpen(NVCameraConnectionType type) { }
        public void onConnectionLost() { }
    });

    /** the bytes of a packet read back: head first, then the body the head announces */
    static NetviewPacket wire(NetviewAbstractPacket p) {
        byte[] all = p.encode().getAllBytes();
        // The head alone is parsed first; its getHeadSize must equal the body's byte count and its
        // type must pass protocolIsValid.
        NetviewPacket pkt = new NetviewPacket(Arrays.copyOf(all, NetviewPacket.HEAD_SIZE));
        assertEquals(all.length - NetviewPacket.HEAD_SIZE, pkt.head.getHeadSize());
        assertTrue(NetConstant.protocolIsValid(pkt.head.getHeadType()));
        pkt.setBody(Arrays.copyOfRange(all, NetviewPacket.HEAD_SIZE, all.length));
        return pkt;
    }

    @Test
    public void clientRequestsRoundTrip() {
        CT2T_LOGIN_V2_REQPKT login = new CT2T_LOGIN_V2_REQPKT();
        login.clientID = "demo";
        login.ticket = "video-ticket-106";
        login.callType = CALL_TYPE.RING;
        CT2T_LOGIN_V2_REQPKT read = new CT2T_LOGIN_V2_REQPKT();
        // Decoding must restore client id, ticket and call type; a packet class of another type
        // must refuse the same bytes.
        assertTrue(read.decode(wire(login)));
        assertEquals("demo", read.clientID);
        assertEquals("video-ticket-106", read.ticket);
        assertEquals(CALL_TYPE.RING, read.callType);
        assertFalse("a packet of another type is not decoded", new CT2T_LOGIN_ACKPKT().decode(wire(login)));

        // LinkedHashMap keeps VIDEO before AUDIO; the levels object must come out with exactly
        // those two keys.
        Map<NVMediaChannelMediaType, Integer> levels = new LinkedHashMap<NVMediaChannelMediaType, Integer>();
        levels.put(NVMediaChannelMediaType.VIDEO, 1);
        levels.put(NVMediaChannelMediaType.AUDIO, 0);
        CT2CA_CMD_PKT cmd = new CT2CA_CMD_PKT();
        // selectChannel(1, levels, 1000, 5000) must decode as a command whose first unit is a
        // channel select with task type 1 and those start and stop times.
        assertTrue(cmd.decode(NVCameraShortMessageWritterV3.selectChannel(1, levels, 1000L, 5000L)));
        JSONObject select = cmd.jsonArray.getJSONObject(0);
        assertEquals(CmdUnitConstants.CLIENT_SELECT_CHANNEL_REQ, CmdUnitConstants.parseUnitType(select));
        assertEquals(1, select.getInt("taskType"));
        assertEquals(1000L, select.getLong("startTime"));
        assertEquals(5000L, select.getLong("stopTime"));
        assertEquals(1, select.getJSONObject("levels").getInt("VIDEO"));
        assertEquals(0, select.getJSONObject("levels").getInt("AUDIO"));
        assertEquals(2, select.getJSONObject("levels").length());

        byte[] pcm = {1, 2, 3, 4};
        CT2CA_DATA_PKT talk = new CT2CA_DATA_PKT();
        // An audio frame with four bytes and timestamp 77 must survive encoding unchanged.
        assertTrue(talk.decode(wire(new CT2CA_DATA_PKT(new NVMediaFrame(NVMediaChannelMediaType.AUDIO, true, 1, 77L, pcm)))));
        assertTrue(talk.mediaFrame.isAudioFrame());
        assertEquals(77L, talk.mediaFrame.getTimestamp());
        assertArrayEquals(pcm, talk.mediaFrame.getMediaData());
    }

    @Test
    public void cameraPacketsReachTheCallback() {
        CT2T_LOGIN_ACKPKT ack = new CT2T_LOGIN_ACKPKT();
        // An ack with no failure reason set reaches no callback; once DEVICE_OFFLINE is set it is
        // reported exactly once, at index 0.
        handler.messageReceived(wire(ack), null);
        assertTrue("a successful login is no error", got.isEmpty());
        ack.failureReason = LOGIN_FAILURE_REASON.DEVICE_OFFLINE;
        handler.messageReceived(wire(ack), null);
        assertEquals(Arrays.asList((Object) LOGIN_FAILURE_REASON.DEVICE_OFFLINE), got);

        JSONObject wifi = new JSONObject().put("name", "wifi").put("wifiList", new JSONArray());
        JSONObject plugins = CmdUnitConstants.newUnit(CmdUnitConstants.CLIENT_LIST_PLUGIN_INFO_ACK).put("plugins", new JSONArray().put(wifi));
        T2CT_START_TRANSESSION_REQPKT start = new T2CT_START_TRANSESSION_REQPKT();
        start.sessionID = 3;
        // The session start carries a JSON array holding a plugin list unit; the handler must mark
        // the session ready and report plugin wifi at index 1.
        start.rawdata = new JSONArray().put(plugins).toString().getBytes();
        handler.messageReceived(wire(start), null);
        assertTrue(handler.tranSessionReady);
        assertEquals("wifi", ((NVCameraPluginInfo) got.get(1)).name);

        NVCameraChannelInfo video = new NVCameraChannelInfo();
        video.mediaType = NVMediaChannelMediaType.VIDEO;
        video.width = 160;
        video.height = 120;
        JSONObject selected = CmdUnitConstants.newUnit(CmdUnitConstants.CLIENT_SELECT_CHANNEL_ACK).put("channels", new JSONArray().put(video.writeToJSON()));
        // A channel select ack must fill currentChannels with the channel's type and size.
        handler.messageReceived(wire(new CT2CA_CMD_PKT(selected)), null);
        NVCameraChannelInfo ch = handler.currentChannels.get(0);
        assertEquals(NVMediaChannelMediaType.VIDEO, ch.mediaType);
        assertEquals(160, ch.width);
        assertEquals(120, ch.height);

        byte[] h264 = {0, 0, 0, 1, 0x67, 0x42};
        handler.messageReceived(wire(new CT2CA_DATA_PKT(new NVMediaFrame(NVMediaChannelMediaType.VIDEO, true, 0, 1234L, h264))), null);
        // The frame is expected at index 3, after the three entries recorded above.
        NVMediaFrame f = (NVMediaFrame) got.get(3);
        assertTrue(f.isVideoFrame() && f.isKeyFrame());
        assertEquals(1234L, f.getTimestamp());
        assertArrayEquals(h264, f.getMediaData());

        // A ring call ack's body is handed to onRingCallComplete as a string.
        handler.messageReceived(new NetviewPacket(NetConstant.T2CT_RING_CALL_ACK, "{\"ticket\":\"t\"}".getBytes()), null);
        assertEquals("{\"ticket\":\"t\"}", got.get(4));
        assertEquals(-1, new NetviewPacket(new byte[NetviewPacket.HEAD_SIZE]).head.getHeadType());
        assertFalse("a head without the magic is no packet", NetConstant.protocolIsValid(-1));
    }

    /** NVSSLConnector against a TLS server with the camera stand-in's key that sends each client the same packets */
    @Test
    public void connectorHandsOnEveryPacket() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three packets sent back to back: one of unknown type 999, a ring ack with no body and a
        // ring ack with body "ring".
        out.write(new NetviewPacket(999, "{\"of a type the app doesn't know\":1}".getBytes()).getAllBytes());
        out.write(new NetviewPacket(NetConstant.T2CT_RING_CALL_ACK, null).getAllBytes());
        out.write(new NetviewPacket(NetConstant.T2CT_RING_CALL_ACK, "ring".getBytes()).getAllBytes());
        // The same keystore serves as the server's key store and the client's trust store, so the
        // client trusts that certificate.
        String ks = CameraStandIn.KEYSTORE, pw = CameraStandIn.KEYSTORE_PASSWORD;
        try (SSLServerSocket ss = (SSLServerSocket) new SSLServerContextGenerator().setKeystoreFilePath(ks).setKeyStorePassword(pw)
                .setKeyPassword(pw).getSslContext().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            ss.setEnabledCipherSuites(BusinessConstants.ANDROID_SUPPORTED_CIPHER_SUITES);
            // Each accepted client gets the same bytes; closing the server socket when the try
            // block ends makes accept throw and the thread end.
            new Thread(() -> {
                try {
                    while (true) ss.accept().getOutputStream().write(out.toByteArray());
                } catch (IOException closed) { }
            }).start();
            NVSSLConnector c = new NVSSLConnector(new SSLClientContextGenerator().setTruststoreFilePath(ks).setTrustStorePassword(pw).getSslContext());
            c.setSocketHandler(handler);
            // the unknown packet is skipped, the empty one handed on; again after closing and connecting anew
            for (int i = 0; i < 2; i++, c.close(), got.clear()) {
                c.connect("127.0.0.1", ss.getLocalPort());
                waitFor("ring");
                // Type 999 adds nothing and the empty ring ack arrives as "", so exactly these two
                // entries are expected.
                assertEquals(Arrays.asList("", "ring"), got);
            }
            c.connect("localhost", ss.getLocalPort()); // the certificate names 127.0.0.1 only
            // The failed host check must reach onErrorHappend before any packet is handed on.
            waitFor("error");
            assertFalse(got.contains("ring"));
        }
    }

    /**
     * Polls every 20 ms for up to 5 s, then fails with got's contents in the message.
     */
    private void waitFor(Object o) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !got.contains(o) && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertTrue(got.toString(), got.contains(o));
    }
}
