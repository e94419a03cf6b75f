// Stand-in for a QKeeper camera on the local network together with its transfer (relay) server, which this
// machine cannot have: it answers the UDP search and the Wi-Fi config broadcast, and serves the camera session
// over TLS (login, channels, H.264 video it encodes itself with jcodec, PCM audio, audio direction, talk audio).
package com.qkeeper.stubs.camera;

import com.belvenix.business.BusinessConstants;
import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.tran.CALL_TYPE;
import com.belvenix.net.packet.tran.CT2T_LOGIN_ACKPKT;
import com.belvenix.net.packet.tran.CT2T_LOGIN_V2_REQPKT;
import com.belvenix.net.packet.tran.LOGIN_FAILURE_REASON;
import com.belvenix.net.packet.tran.T2CT_START_TRANSESSION_REQPKT;
import com.belvenix.nvs.ssl.SSLServerContextGenerator;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.cmdunit.req.ClientSelectChannelReq;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.media.NVMediaFrame;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_DATA_PKT;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamWiFi.NVCameraWiFiCryptType;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;

public class CameraStandIn {
    public static final String KEYSTORE = "stubs/server/camera-keystore.jks";
    public static final String KEYSTORE_PASSWORD = "qkeeper";
    /** the colour bars of the picture, left to right (RGB); the bottom quarter is black with a moving white square */
    public static final int[] BAR_COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
    public static final int FRAME_RATE = 10;
    public static final int AUDIO_SAMPLE_RATE = 8000;
    /** video sizes by quality level (0 best) */
    public static final int[][] VIDEO_SIZES = {{320, 240}, {160, 120}};
    /** the name of the Wi-Fi plugin in the plugin list */
    private static final String PLUGIN_WIFI = "wifi";

    public final String serialNumber;
    public final String deviceName;
    public final String firmware;
    private final int searchPort, wifiConfigPort;
    private int transferPort;
    private String keystore = KEYSTORE;

    private final String wifiSSID = "QKeeper-Home";
    private volatile String qrKeyId, qrKeySecret;
    private volatile boolean configured;
    private volatile LOGIN_FAILURE_REASON loginFailure;
    private volatile String ringTicket;
    private final java.util.Map<String, Boolean> relayed = new java.util.concurrent.ConcurrentHashMap<String, Boolean>();
    private volatile CT2T_LOGIN_V2_REQPKT lastLogin;
    private volatile ClientSelectChannelReq lastSelect;
    private volatile NVCameraAudioDirection audioDirection = NVCameraAudioDirection.DEVICE2CLIENT;
    private volatile int audioFramesSent;
    private final ByteArrayOutputStream talkAudio = new ByteArrayOutputStream();

    private DatagramSocket searchSocket, wifiConfigSocket;
    private SSLServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();

    /** ports: UDP search, UDP Wi-Fi config, TLS transfer (0 = any free port) */
    public CameraStandIn(String serialNumber, String deviceName, String firmware, int searchPort, int wifiConfigPort, int transferPort) {
        this.serialNumber = serialNumber;
        this.deviceName = deviceName;
        this.firmware = firmware;
        this.searchPort = searchPort;
        this.wifiConfigPort = wifiConfigPort;
        this.transferPort = transferPort;
    }

    public CameraStandIn setKeystore(String path) {
        keystore = path;
        return this;
    }

    public synchronized CameraStandIn start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        serverSocket = (SSLServerSocket) new SSLServerContextGenerator().setKeystoreFilePath(keystore)
                .setKeyStorePassword(KEYSTORE_PASSWORD).setKeyPassword(KEYSTORE_PASSWORD).getSslContext()
                .getServerSocketFactory().createServerSocket(transferPort, 50, lo);
        List<String> suites = new ArrayList<String>(Arrays.asList(BusinessConstants.SERVER_ACCEPTED_CIPHER_SUITES));
        suites.retainAll(Arrays.asList(serverSocket.getSupportedCipherSuites()));
        serverSocket.setEnabledCipherSuites(suites.toArray(new String[0]));
        transferPort = serverSocket.getLocalPort();
        searchSocket = new DatagramSocket(new InetSocketAddress(lo, searchPort));
        wifiConfigSocket = new DatagramSocket(new InetSocketAddress(lo, wifiConfigPort));
        daemon("camera-search", new Runnable() {
            public void run() {
                udpLoop(searchSocket);
            }
        });
        daemon("camera-wificonfig", new Runnable() {
            public void run() {
                udpLoop(wifiConfigSocket);
            }
        });
        daemon("camera-transfer", new Runnable() {
            public void run() {
                acceptLoop(serverSocket);
            }
        });
        return this;
    }

    /** sends "stop session" (247) to every client, then closes everything */
    public synchronized void stop() {
        for (Session s : sessions) {
            s.send(new NetviewPacket(NetConstant.T2CT_STOP_TRANSESSION, "stop".getBytes()));
            s.close();
        }
        for (java.io.Closeable c : new java.io.Closeable[]{searchSocket, wifiConfigSocket, serverSocket}) {
            try {
                if (c != null)
                    c.close();
            } catch (IOException e) {
                // closing
            }
        }
    }

    /** the transfer address the camera reports, "127.0.0.1:port" */
    public String getServerAddr() {
        return "127.0.0.1:" + transferPort;
    }

    /** the camera scans the phone's QR message and keeps its keyid and keysecret */
    public void scanQRCode(String qrMessage) {
        Matcher id = Pattern.compile("\"keyid\"\\s*:\\s*\"([^\"]*)\"").matcher(qrMessage);
        Matcher secret = Pattern.compile("\"keysecret\"\\s*:\\s*\"([^\"]*)\"").matcher(qrMessage);
        setQRKey(id.find() ? id.group(1) : null, secret.find() ? secret.group(1) : null);
    }

    public void setQRKey(String keyId, String keySecret) {
        qrKeyId = keyId;
        qrKeySecret = keySecret;
    }

    /** true once a config broadcast with its QR keyid reached it */
    public boolean isConfigured() {
        return configured;
    }

    /** every login is refused with this reason (null: logins with the right ticket succeed) */
    public void setLoginFailure(LOGIN_FAILURE_REASON reason) {
        loginFailure = reason;
    }

    /** the ticket a door-bell (RING) login must carry; a media login carries the serial number */
    public void setRingTicket(String ticket) {
        ringTicket = ticket;
    }

    /** as its transfer server it also takes media logins for this device; while it is offline they are refused (DEVICE_OFFLINE) */
    public void relay(String serialNumber, boolean online) {
        relayed.put(serialNumber, online);
    }

    public CT2T_LOGIN_V2_REQPKT getLastLogin() {
        return lastLogin;
    }

    /** the last channel request: task type, start/stop time, media levels */
    public ClientSelectChannelReq getLastSelect() {
        return lastSelect;
    }

    public NVCameraAudioDirection getAudioDirection() {
        return audioDirection;
    }

    /** the talk audio (PCM) the clients sent while the direction let it in */
    public byte[] getTalkAudio() {
        synchronized (talkAudio) {
            return talkAudio.toByteArray();
        }
    }

    public int getAudioFramesSent() {
        return audioFramesSent;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- UDP: search and Wi-Fi config

    private void udpLoop(DatagramSocket s) {
        byte[] buf = new byte[8192];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                JSONObject answer = answer(new JSONObject(new String(p.getData(), 0, p.getLength())));
                if (answer != null) {
                    byte[] out = answer.toString().getBytes();
                    s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject answer(JSONObject req) {
        int type = CmdUnitConstants.parseUnitType(req);
        if (type == CmdUnitConstants.CLIENT_SEARCH_REQ) {
            return searchMatches(req, serialNumber, configured) ? searchAck(CmdUnitConstants.CLIENT_SEARCH_ACK) : null;
        }
        if (type == CmdUnitConstants.CLIENT_BROADCAST_WIFI_CONFIG_REQ) {
            String key = req.getString("key"), op = req.getString("op"), value = req.getString("value");
            if (!"config.keyid".equals(key) || !"equal".equals(op) || qrKeyId == null || !qrKeyId.equals(value))
                return null;
            configured = true;
            return searchAck(CmdUnitConstants.CLIENT_BROADCAST_WIFI_CONFIG_ACK).put("keysecret", qrKeySecret);
        }
        return null;
    }

    /** whether the camera answers a search: an empty serial number list means every camera; onlyConfigured only one just configured */
    private static boolean searchMatches(JSONObject req, String serialNumber, boolean configured) {
        List<String> serialNumbers = new ArrayList<String>();
        JSONArray arr = req.optJSONArray("serialNumbers");
        for (int i = 0; arr != null && i < arr.length(); i++)
            serialNumbers.add(arr.optString(i));
        return (serialNumbers.isEmpty() || serialNumbers.contains(serialNumber)) && (!req.optBoolean("onlyConfigured") || configured);
    }

    /** the search answer: serial number, name, firmware, transfer address, Wi-Fi; the Wi-Fi config answer carries the same */
    private JSONObject searchAck(int unitType) {
        return CmdUnitConstants.newUnit(unitType).put("serialNumber", serialNumber).put("deviceName", deviceName)
                .put("currentFirmware", firmware).put("serverAddr", getServerAddr()).put("wifiSSID", wifiSSID).put("configured", configured);
    }

    // ---- TLS transfer session

    private void acceptLoop(SSLServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Session s = new Session(ss.accept());
                sessions.add(s);
                daemon("camera-session", new Runnable() {
                    public void run() {
                        s.readLoop();
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** the client's channel request: task type, playback start/stop time, a level for each media it wants */
    private static ClientSelectChannelReq readSelect(JSONObject unit) {
        ClientSelectChannelReq req = new ClientSelectChannelReq();
        req.taskType = unit.getInt("taskType");
        req.startTime = unit.optLong("startTime");
        req.stopTime = unit.optLong("stopTime");
        JSONObject levels = unit.getJSONObject("levels");
        for (Iterator<String> it = levels.keys(); it.hasNext(); ) {
            String k = it.next();
            req.typeAndLevel.put(NVMediaChannelMediaType.valueOf(k), levels.getInt(k));
        }
        return req;
    }

    /** the channel list answer, or the answer to a channel request */
    private static JSONObject channelsAck(int unitType, List<NVCameraChannelInfo> channels) {
        JSONArray arr = new JSONArray();
        for (NVCameraChannelInfo ch : channels)
            arr.put(ch.writeToJSON());
        return CmdUnitConstants.newUnit(unitType).put("channels", arr);
    }

    /** the plugin list answer: the Wi-Fi plugin with the network the camera is on */
    private static JSONObject pluginsAck(String wifiSSID) {
        JSONObject wifi = new JSONObject().put("ssid", wifiSSID).put("cryptType", NVCameraWiFiCryptType.WPA2.name()).put("level", 80);
        JSONObject plugin = new JSONObject().put("name", PLUGIN_WIFI).put("wifiList", new JSONArray().put(wifi));
        return CmdUnitConstants.newUnit(CmdUnitConstants.CLIENT_LIST_PLUGIN_INFO_ACK).put("plugins", new JSONArray().put(plugin));
    }

    static List<NVCameraChannelInfo> channels(ClientSelectChannelReq req) {
        List<NVCameraChannelInfo> list = new ArrayList<NVCameraChannelInfo>();
        for (NVMediaChannelMediaType t : NVMediaChannelMediaType.values()) {
            Integer level = req == null ? Integer.valueOf(0) : req.typeAndLevel.get(t);
            if (level == null)
                continue;
            NVCameraChannelInfo ch = new NVCameraChannelInfo();
            ch.mediaType = t;
            ch.channelID = t.ordinal();
            ch.level = Math.max(0, Math.min(VIDEO_SIZES.length - 1, level));
            if (t == NVMediaChannelMediaType.VIDEO) {
                ch.codec = "H264";
                ch.width = VIDEO_SIZES[ch.level][0];
                ch.height = VIDEO_SIZES[ch.level][1];
                ch.frameRate = FRAME_RATE;
            } else {
                ch.codec = "PCM_S16LE";
                ch.sampleRate = AUDIO_SAMPLE_RATE;
            }
            list.add(ch);
        }
        return list;
    }

    private class Session {
        final Socket socket;
        final OutputStream out;
        volatile List<NVCameraChannelInfo> selected;
        volatile ClientSelectChannelReq select;
        volatile Thread streamer;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(NetviewPacket pkt) {
            try {
                out.write(pkt.getAllBytes());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** a frame of a stream that a newer channel request has replaced is dropped */
        synchronized void sendFrom(Thread self, NetviewPacket pkt) {
            if (streamer == self)
                send(pkt);
        }

        void close() {
            sessions.remove(this);
            streamer = null;
            try {
                socket.close();
            } catch (IOException e) {
                // closing
            }
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[NetviewPacket.HEAD_SIZE];
                    in.readFully(head);
                    NetviewPacket pkt = new NetviewPacket(head);
                    byte[] body = new byte[pkt.head.getHeadSize()];
                    in.readFully(body);
                    pkt.setBody(body);
                    handle(pkt);
                }
            } catch (IOException e) {
                // client gone
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }

        void handle(NetviewPacket pkt) {
            switch (pkt.head.getHeadType()) {
                case NetConstant.CT2T_LOGIN_V2: {
                    CT2T_LOGIN_V2_REQPKT login = new CT2T_LOGIN_V2_REQPKT();
                    if (login.decode(pkt))
                        login(login);
                    break;
                }
                case NetConstant.CT2CA_CMD: {
                    CT2CA_CMD_PKT cmd = new CT2CA_CMD_PKT();
                    if (cmd.decode(pkt))
                        for (int i = 0; i < cmd.jsonArray.length(); i++)
                            command(cmd.jsonArray.getJSONObject(i));
                    break;
                }
                case NetConstant.CT2CA_DATA: {
                    CT2CA_DATA_PKT data = new CT2CA_DATA_PKT();
                    if (data.decode(pkt) && data.mediaFrame.isAudioFrame() && audioDirection != NVCameraAudioDirection.DEVICE2CLIENT)
                        synchronized (talkAudio) {
                            talkAudio.write(data.mediaFrame.getMediaData(), 0, data.mediaFrame.getMediaData().length);
                        }
                    break;
                }
                default:
                    break;
            }
        }

        void login(CT2T_LOGIN_V2_REQPKT login) {
            lastLogin = login;
            CT2T_LOGIN_ACKPKT ack = new CT2T_LOGIN_ACKPKT();
            boolean ring = login.callType == CALL_TYPE.RING;
            String ticket = ring ? ringTicket : relayed.containsKey(login.ticket) ? login.ticket : serialNumber;
            ack.failureReason = loginFailure != null ? loginFailure
                    : !ring && Boolean.FALSE.equals(relayed.get(login.ticket)) ? LOGIN_FAILURE_REASON.DEVICE_OFFLINE
                    : ticket != null && ticket.equals(login.ticket) ? LOGIN_FAILURE_REASON.SUCCESS : LOGIN_FAILURE_REASON.TICKET_INVALID;
            send(ack.encode());
            if (ack.failureReason != LOGIN_FAILURE_REASON.SUCCESS)
                return;
            T2CT_START_TRANSESSION_REQPKT start = new T2CT_START_TRANSESSION_REQPKT();
            start.sessionID = sessions.indexOf(this) + 1;
            start.rawdata = new JSONArray().put(channelsAck(CmdUnitConstants.CLIENT_LIST_CHANNEL_INFO_ACK, channels(null)))
                    .put(pluginsAck(wifiSSID)).toString().getBytes();
            send(start.encode());
            if (ring)
                send(new NetviewPacket(NetConstant.T2CT_RING_CALL_ACK, new JSONObject().put("serialNumber", serialNumber).put("ticket", login.ticket).toString().getBytes()));
        }

        void command(JSONObject unit) {
            int type = CmdUnitConstants.parseUnitType(unit);
            if (type == CmdUnitConstants.CLIENT_SELECT_CHANNEL_REQ) {
                ClientSelectChannelReq req = readSelect(unit);
                lastSelect = req;
                select = req;
                selected = channels(req);
                send(new CT2CA_CMD_PKT(channelsAck(CmdUnitConstants.CLIENT_SELECT_CHANNEL_ACK, selected)).encode());
                startStreaming();
            } else if (type == CmdUnitConstants.CLIENT_SET_AUDIO_DIRECTION_REQ) {
                audioDirection = NVCameraAudioDirection.valueOf(unit.getString("direction"));
            }
        }

        synchronized void startStreaming() {
            final Thread t = new Thread(new Runnable() {
                public void run() {
                    stream(Thread.currentThread());
                }
            }, "camera-stream");
            t.setDaemon(true);
            streamer = t;
            t.start();
        }

        void stream(Thread self) {
            NVCameraChannelInfo video = null;
            for (NVCameraChannelInfo ch : selected)
                if (ch.mediaType == NVMediaChannelMediaType.VIDEO)
                    video = ch;
            boolean audio = select.typeAndLevel.containsKey(NVMediaChannelMediaType.AUDIO);
            long base = select.taskType == 0 ? 0 : select.startTime;
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(FRAME_RATE);
            Picture pic = video == null ? null : Picture.create(video.width, video.height, ColorSpace.YUV420J);
            ByteBuffer buf = pic == null ? null : ByteBuffer.allocate(encoder.estimateBufferSize(pic));
            long t0 = System.currentTimeMillis();
            for (int n = 0; streamer == self && !socket.isClosed(); n++) {
                long ts = base == 0 ? System.currentTimeMillis() : base + n * 1000L / FRAME_RATE;
                if (pic != null) {
                    draw(pic, n);
                    buf.clear();
                    VideoEncoder.EncodedFrame f = encoder.encodeFrame(pic, buf);
                    ByteBuffer d = f.getData();
                    byte[] data = new byte[d.remaining()];
                    d.get(data);
                    sendFrom(self, new CT2CA_DATA_PKT(new NVMediaFrame(NVMediaChannelMediaType.VIDEO, f.isKeyFrame(), video.channelID, ts, data)).encode());
                }
                if (audio && audioDirection != NVCameraAudioDirection.CLIENT2DEVICE) {
                    sendFrom(self, new CT2CA_DATA_PKT(new NVMediaFrame(NVMediaChannelMediaType.AUDIO, true, 1, ts, tone(n))).encode());
                    audioFramesSent++;
                }
                long wait = t0 + (n + 1) * 1000L / FRAME_RATE - System.currentTimeMillis();
                try {
                    if (wait > 0)
                        Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** one frame period of a 440 Hz tone, PCM 16 bit little endian */
    static byte[] tone(int n) {
        int samples = AUDIO_SAMPLE_RATE / FRAME_RATE;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * samples + i) / AUDIO_SAMPLE_RATE));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** colour bars over the top three quarters; black bottom quarter with a white square moving with the frame number */
    static void draw(Picture pic, int n) {
        int w = pic.getWidth(), h = pic.getHeight();
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        int sq = h / 8, sx = (n * 8) % Math.max(1, w - sq), sy = h - h / 8 - sq / 2;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int rgb = row < h * 3 / 4 ? BAR_COLORS[col * BAR_COLORS.length / w]
                        : col >= sx && col < sx + sq && row >= sy && row < sy + sq ? 0xFFFFFF : 0;
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                y[row * w + col] = (byte) (Math.round(0.299 * r + 0.587 * g + 0.114 * b) - 128);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int i = (row / 2) * (w / 2) + col / 2;
                    u[i] = (byte) Math.min(127, Math.round(-0.169 * r - 0.331 * g + 0.5 * b));
                    v[i] = (byte) Math.min(127, Math.round(0.5 * r - 0.419 * g - 0.081 * b));
                }
            }
        }
    }
}
