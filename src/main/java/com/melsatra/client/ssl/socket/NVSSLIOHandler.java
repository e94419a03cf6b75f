/*
 * Callbacks NVSSLConnector makes: each received packet with the connector itself, I/O errors, and
 * connection open and loss.
 */
package com.melsatra.client.ssl.socket;

import com.belvenix.net.packet.NetviewPacket;

public interface NVSSLIOHandler {
	//连接的数据处理回调
	//这是消息接受函数,解析一个packet
	public void messageReceived(NetviewPacket pkt, NVSSLConnector connector);
	public void messageSent(NetviewPacket pkt);
	//异常获取函数
	public void exceptionCaught(Exception e);
	//链接建立的时候,链接断开的时候回调函数
	public void onConnected();
	public void onConnectionLost();
}
