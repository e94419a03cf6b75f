/*
 * Owns one SSL socket made from the given SSLContext. connect opens it, notifies the handler and
 * queues a receive loop on a single-thread executor. write queues packets on a second
 * single-thread executor, so writes go out in call order. close stops the loop and releases the
 * streams and socket. The loop reads a fixed-size head, then exactly the body length it gives, and
 * hands packets of valid type to the handler. The handler should be set before connect, since the
 * error path calls it without a null check.
 */
package com.melsatra.client.ssl.socket;

import com.belvenix.business.BusinessConstants;
import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.task.NVTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

//只进行Socket 的处理: 连接、收包、发包
public class NVSSLConnector extends NVTask {
	private InputStream is;
	private OutputStream os;

	//SSL的Socket 对象
	private SSLSocket	socket;
	// 通过改变标志位停止接收
	private volatile boolean startReceiving = true;
	private NVSSLIOHandler ioHandler;

	/**
	 * One thread, so a loop queued by a later connect starts only after the earlier loop has
	 * exited.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	private final Executor writeDataExecutor = Executors.newSingleThreadExecutor();
	private final  SSLSocketFactory sslSocketFactory;

	public NVSSLConnector(SSLContext sc) {
        sslSocketFactory = sc.getSocketFactory();
	}
	// 设置Socket 的处理接口
	public void setSocketHandler(NVSSLIOHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	// 建立socket 连接,并开始接收数据
    public void connect(String host, int port){
		try {//创建Socket 对象,并且设置属性
			this.socket = (SSLSocket) sslSocketFactory.createSocket(host, port);
            socket.setEnabledCipherSuites(BusinessConstants.ANDROID_SUPPORTED_CIPHER_SUITES);
            socket.setUseClientMode(true);
            // 握手时校验证书是否属于所连的主机
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);

			is = socket.getInputStream();
			os = socket.getOutputStream();
			// Reset here because a previous close cleared it.
			startReceiving = true;
			if (ioHandler != null)
				ioHandler.onConnected();
		} catch (IOException e) {
			// After a failed connect, close has cleared startReceiving, so the loop queued next
			// exits at once.
			exceptionCaught(e, true);
		}
// 在线程中执行run()方法,一直接收消息
		executor.execute(this);
	}

	private void exceptionCaught(Exception e, boolean close) {
		if (close)
			close();
		ioHandler.exceptionCaught(e);
	}

	public boolean isConnected(){
		// Socket.isConnected stays true after the socket is closed, so this tells whether the
		// current socket was ever connected.
		return this.socket != null && this.socket.isConnected();
	}

	public void write(NetviewPacket pkt){
		writeDataExecutor.execute(new WriteTask(pkt));
	}

	class WriteTask implements Runnable{
		NetviewPacket writePkt;
		public WriteTask(NetviewPacket pkt) {
			writePkt = pkt;
		}
		@Override
		public void run() {
			try {
				// Write and flush each have their own catch. Either failure closes the connection
				// and reports the error.
				os.write(writePkt.getAllBytes());//传来一个包,获取所有数据
			} catch (IOException e) {
				exceptionCaught(e, true);
			}try {
				os.flush();
			} catch (IOException e) {
				exceptionCaught(e, true);
			}
		}

	}

	public void close() {
		startReceiving = false;
		try {
			if (is!= null)
				is.close();
		} catch (IOException e) {
			exceptionCaught(e, false);
		}
		try {
			if (os!= null)
				os.close();
		} catch (IOException e) {
			exceptionCaught(e, false);
		}

		//同时是必须要进行SocK的关闭的
		final SSLSocket socketToClose = socket;
		// The socket is captured in a final local, so a later connect that replaces the field does
		// not change which socket is closed. The close runs on its own thread and the caller does
		// not wait for it.
		if (socketToClose != null)
            //在新线程中关闭socket
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						socketToClose.close();
					} catch (IOException e) {
						exceptionCaught(e, false);
					}
				}
			}).start();

		// Called on every close, whether or not a connection was open.
		if (ioHandler != null)
			ioHandler.onConnectionLost();
	}

	public NVSSLIOHandler getSocketHandler(){
		return ioHandler;
	}

	//接收循环: 先读包头,再读包体,然后回调处理
	public void run(){
		// The catch below compares this copy with the field to tell an old connection's error from
		// the current one's.
		InputStream is = this.is; // 本次连接的输入流
		while(startReceiving){
			try {
                int overallReadSize = 0;
                int currentReadSize = 0;
                // 包头固定16字节
                byte[] bytes = new byte[NetviewPacket.HEAD_SIZE];
                do{
                    // The loop ends when a read asks for zero bytes and gets 0. With a 16-byte
                    // head, reads of 10 and 6 bytes fill it, then a read of length 0 returns 0.
                    currentReadSize = is.read(bytes, overallReadSize, NetviewPacket.HEAD_SIZE - overallReadSize);
                    if (currentReadSize < 0)
                        throw new IOException("connection closed");
                    if (currentReadSize > 0)
                        overallReadSize += currentReadSize;
                }while(currentReadSize > 0);

				NetviewPacket rspPkt = new NetviewPacket(bytes);//解析包头
                int bodySize = rspPkt.head.getHeadSize();
                int type = rspPkt.head.getHeadType();
                //有包体时读取包体 (类型无效的包也读完, 免得包体被当作包头)
                if (bodySize > 0){
                    overallReadSize = 0;
                    currentReadSize = 0;
                    // 包体按块读取,缓冲随实际收到的数据增长
                    ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(bodySize, 4096));
                    byte[] chunk = new byte[Math.min(bodySize, 4096)];
                    do{
                        // Reads at most one chunk and never past the end of the body. For a
                        // 10000-byte body, reads return up to 4096, 4096 and 1808 bytes, then a
                        // zero-length read ends the loop.
                        currentReadSize = is.read(chunk, 0, Math.min(chunk.length, bodySize - overallReadSize));
                        if (currentReadSize < 0)
                            throw new IOException("connection closed");
                        if (currentReadSize > 0) {
                            body.write(chunk, 0, currentReadSize);
                            overallReadSize += currentReadSize;
                        }
                    }while(currentReadSize > 0);
                    rspPkt.setBody(body.toByteArray());
                }
				// 类型有效时回调收消息函数 (包体可以为空)
                if (NetConstant.protocolIsValid(type))
                    ioHandler.messageReceived(rspPkt, this);
			} catch (Exception e) {
				if (!startReceiving || is != this.is)
					break; // 已关闭或已重新连接: 旧连接的异常不再处理
				// Cleared before close so this loop exits after the error is reported.
				startReceiving = false;
                e.printStackTrace();
				exceptionCaught(e, true);
			}
		}
	}

}
