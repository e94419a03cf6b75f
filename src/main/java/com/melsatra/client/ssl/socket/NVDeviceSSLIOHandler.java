/*
 * Receives packets read by NVSSLConnector and acts on their head type. Media frames are counted
 * and passed to the camera callback. Command packets and the start-session payload are JSON arrays
 * of command units handled one by one. Login failures and ring call answers go to the callback,
 * and a stop-session packet closes the connector. Connection open, loss and errors go to the IO
 * handler callback instead. Every callback is null-checked, so the no-argument constructor gives a
 * handler that only counts and keeps channel state, which lives in public fields written from the
 * receive thread.
 */
package com.melsatra.client.ssl.socket;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.tran.CT2T_LOGIN_ACKPKT;
import com.belvenix.net.packet.tran.LOGIN_FAILURE_REASON;
import com.belvenix.net.packet.tran.T2CT_START_TRANSESSION_REQPKT;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.cmdunit.ack.ClientListChannelInfoAck;
import com.melsatra.clientj.camera.cmdunit.ack.ClientListPluginInfoAck;
import com.melsatra.clientj.camera.cmdunit.ack.ClientSelectChannelAck;
import com.melsatra.clientj.camera.cmdunit.req.CameraSendErrorToClientReq;
import com.melsatra.clientj.camera.control.NVCameraConnectionType;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVStreamCounterInterf;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraControlIOHandlerCallbackInterf;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_DATA_PKT;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.List;

public class NVDeviceSSLIOHandler implements NVSSLIOHandler {
	private NVCameraControlCallbackInterf callback;
    private NVCameraControlIOHandlerCallbackInterf ioHandlerCallback;
    public NVCameraConnectionType connectionType;
    public NVStreamCounterInterf videoStreamCounter;
    public NVStreamCounterInterf audioStreamCounter;
    public NVStreamCounterInterf totalStreamCounter;
    /**
     * Set to true when the relay announces a session start, before that packet is decoded. Nothing
     * in this class sets it back.
     */
    public volatile Boolean tranSessionReady = false;

    /**
     * Replaced by each select-channel ack.
     */
    public List<NVCameraChannelInfo> currentChannels;
    public List<NVCameraChannelInfo> allChannels;

    public NVDeviceSSLIOHandler(){}

    public NVDeviceSSLIOHandler(NVCameraControlCallbackInterf callbackInterf, NVCameraConnectionType connectionType,
                                NVCameraControlIOHandlerCallbackInterf  ioHandlerCallback) {
        this.callback=callbackInterf;
        this.connectionType=connectionType;
        this.ioHandlerCallback = ioHandlerCallback;
    }

    /**
     * Any counter left null is simply not updated.
     */
    public void setCounters(NVStreamCounterInterf videoCounter, NVStreamCounterInterf audioCounter, NVStreamCounterInterf totalCounter){
        this.videoStreamCounter = videoCounter;
        this.audioStreamCounter = audioCounter;
        this.totalStreamCounter = totalCounter;
    }

	@Override
	public void messageReceived(NetviewPacket pkt, NVSSLConnector connector) {

        // Counts the body length of every packet, including types the switch below ignores. A
        // packet without a body counts 0.
        if (totalStreamCounter != null)
            totalStreamCounter.plus((pkt.bodyBuf == null) ? 0 : pkt.bodyBuf.length);

		int type = pkt.head.getHeadType();
        System.out.println("RecvBodyType:"+type);
        if (type != NetConstant.CT2CA_DATA && pkt.bodyBuf != null)
            System.out.println("RecvBody:"+ new String(pkt.bodyBuf));
		switch (type) {
            // 媒体数据包
            case NetConstant.CT2CA_DATA:
            {
                CT2CA_DATA_PKT dataPkt = new CT2CA_DATA_PKT();
                // A packet that fails to decode is dropped without notice.
                if (dataPkt.decode(pkt)){
                    // Each frame adds to the video or audio counter by its kind. The callback gets
                    // the frame whether or not counters are set.
                    if (videoStreamCounter != null && dataPkt.mediaFrame.isVideoFrame())
                    {
                        System.out.println("video dataLength:"+dataPkt.mediaFrame.getMediaData().length);
                        videoStreamCounter.plus(dataPkt.mediaFrame.getMediaData().length);
                    }
                    if (audioStreamCounter != null && dataPkt.mediaFrame.isAudioFrame())
                    {
                        System.out.println("aduio dataLength:"+dataPkt.mediaFrame.getMediaData().length);
                        audioStreamCounter.plus(dataPkt.mediaFrame.getMediaData().length);
                    }

                    if (callback != null)
                        callback.onMediaAvaliable(dataPkt.mediaFrame);
                }
                break;
            }

            // 命令包
			case NetConstant.CT2CA_CMD:
            {
                CT2CA_CMD_PKT cmdPkt = new CT2CA_CMD_PKT();
                // Unlike the start-session case, units here are parsed only when a callback is
                // set. With no callback, a select-channel ack in a command packet does not update
                // currentChannels.
                if (cmdPkt.decode(pkt) && callback != null && cmdPkt.jsonArray != null){
                    for (int i = 0; i < cmdPkt.jsonArray.length(); i++) {
                        handleCMDUnit(cmdPkt.jsonArray.getJSONObject(i));
                    }
                }
				break;
            }

            // 开始中转会话
            case NetConstant.T2CT_START_TRANSESSION:
            {
                synchronized (tranSessionReady) {
                    // Marked ready as soon as the packet type is seen, even if the decode below
                    // fails.
                    tranSessionReady = true;
                }
                T2CT_START_TRANSESSION_REQPKT startSessionPkt = new T2CT_START_TRANSESSION_REQPKT();
                if (startSessionPkt.decode(pkt)) {
                    if (startSessionPkt.rawdata != null && startSessionPkt.rawdata.length > 0) {
                        // The raw payload is read as the text of a JSON array of command units,
                        // the same form a command packet carries.
                        JSONArray jsonArray = new JSONArray(new String(startSessionPkt.rawdata));
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                handleCMDUnit(jsonArray.getJSONObject(i));
                            }
                        }
                    }
                }
                break;
            }

            // 登录中转服务器应答
            case NetConstant.CT2T_LOGIN_ACK:{
                CT2T_LOGIN_ACKPKT loginAckPkt=new CT2T_LOGIN_ACKPKT();
                if (loginAckPkt.decode(pkt)){
                    System.out.println("LoginTranServerAcK:"+loginAckPkt.packetType);
                    // Only failures are reported; a successful login ack gives no callback.
                    if (loginAckPkt.failureReason != LOGIN_FAILURE_REASON.SUCCESS)
                        if (callback != null)
                            callback.onClientLoginError(loginAckPkt.failureReason);
                }else{
                    System.out.println("LoginTranServerACK ERROR.");
                }
                break;
            }


            // 停止中转会话
            case NetConstant.T2CT_STOP_TRANSESSION:{
                System.out.println("Stop TranSession transfer recved..");
                // close also calls this handler's onConnectionLost, which forwards to
                // ioHandlerCallback.
                connector.close();
                break;
            }

            // 呼叫应答
            case NetConstant.T2CT_RING_CALL_ACK:{
                // A missing body reaches the callback as an empty string.
                String body = pkt.bodyBuf == null ? "" : new String(pkt.bodyBuf);
                System.out.println("RingCall ACK scuess:" + body);
                if (callback != null)
                    callback.onRingCallComplete(body);
                break;
            }

			default:
				break;
		}
	}

	@Override
	public void messageSent(NetviewPacket pkt) {
		
	}

	/**
	 * The connector calls this after it has already closed the connection for a read or write
	 * failure, and also for failures while closing.
	 */
	@Override
	public void exceptionCaught(Exception e) {
        e.printStackTrace();
        if (ioHandlerCallback != null)
            ioHandlerCallback.onErrorHappend();
    }

    /**
     * Reads the unit type from the JSON and parses the matching ack or request into its own
     * object. Unknown types are ignored.
     */
    private void handleCMDUnit(JSONObject json){
        int unitType = CmdUnitConstants.parseUnitType(json);
        switch (unitType) {
            // 通道列表应答
            case CmdUnitConstants.CLIENT_LIST_CHANNEL_INFO_ACK:{
                ClientListChannelInfoAck listChAck = new ClientListChannelInfoAck();
                listChAck.readFromJSON(json);
                break;
            }
            // 选择通道应答
            case CmdUnitConstants.CLIENT_SELECT_CHANNEL_ACK:{
                ClientSelectChannelAck selectChAck = new ClientSelectChannelAck();
                selectChAck.readFromJSON(json);
                // The selected channels replace the previous list, then the callback gets that
                // same list.
                currentChannels = selectChAck.channels;
                if (callback != null)
                    callback.onChannelSelected(currentChannels);
                break;
            }

            // 插件列表应答
            case CmdUnitConstants.CLIENT_LIST_PLUGIN_INFO_ACK:
            {
                ClientListPluginInfoAck pluginInfoAck = new ClientListPluginInfoAck();
                pluginInfoAck.readFromJSON(json);
                if (callback != null){
                    // One callback per plugin, in list order.
                    for (NVCameraPluginInfo camPluginInfo : pluginInfoAck.plugins) {
                        callback.onPluginInfoAvaliable(camPluginInfo);
                    }
                }
                break;
            }

            // 摄像头发给客户端的错误
            case CmdUnitConstants.CAMERA_SEND_ERROR_TO_CLIENT_REQ:{
                CameraSendErrorToClientReq sendErrorToClientReq = new CameraSendErrorToClientReq();
                sendErrorToClientReq.readFromJSON(json);
                if (callback != null)
                    callback.onErrorFromClientHappend(sendErrorToClientReq.errCode);
                break;
            }

            default:
                break;

        }
    }

	@Override
	public void onConnected() {
        // Passes on the connection type given at construction.
        if (ioHandlerCallback != null)
            this.ioHandlerCallback.onConnectionOpen(connectionType);
    }

	@Override
	public void onConnectionLost() {
        if (ioHandlerCallback != null)
            this.ioHandlerCallback.onConnectionLost();
    }
}
