/*
 * Keeps one socket link to the game server and runs two threads over it. start() launches run() on
 * a worker thread, which opens the link with connect() and spawns a reader thread. The reader
 * pulls length-prefixed packets and hands them to MessageSender.parseMessage, while the worker
 * drains sendQueue until stop() clears running. send() and stop() share sendQueue's monitor with
 * the worker, so both new data and shutdown wake it through notify. On exit the worker ends the
 * reader, waits for it, and closes the streams and connection through closeStreams().
 */
package com.tencent.wapgame.netgame.kjavaframe.communication;

import com.tencent.wapgame.netgame.kjavaframe.FrameState;
import com.tencent.wapgame.netgame.kjavaframe.MGNetFrame;
import com.tencent.wapgame.netgame.kjavaframe.RechargeFlow;
import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;
import com.tencent.wapgame.netgame.kjavaframe.common.RecordStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class SocketConnection implements Runnable {
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int MAX_RETRY_TIMES = 3; // 失败重连次数
	/**
	 * The constructor overwrites this when the proxy property is set, and connect() compares
	 * serverUrl against it by reference to tell whether fallback has already happened.
	 */
	private static String DEFAULT_URL = "socket://203.0.113.10:14000"; // 默认连接地址
	private static final int MAX_PACKET_LENGTH = 10240; // 接收包最大长度

	public static String serverUrl = null; // 网络服务器地址
	private MessageSender listener; // 数据包监听器
	private volatile boolean running = false; // 运行标志
	private volatile boolean receiving = false; // 接收线程标志
	private volatile boolean connected = false; // 连接状态标志
	private Thread workerThread = null; // 工作线程
	private Thread readerThread = null; // 数据读取线程
	private StreamConnection connection; // SOCKET连接
	private DataInputStream inputStream; // 输入流
	private DataOutputStream outputStream; // 输出流
	private Vector sendQueue = new Vector(); // 包发送队列
	private byte state = STATE_DISCONNECTED; // 当前连接状态

	/**
	 * 构造函数
	 * @param listener
	 *            数据包监听器
	 */
	public SocketConnection(MessageSender listener) {
		connection = null;
		this.listener = listener;
		// 获取已存IP地址
		String ip = RecordStorage.loadGlobalString();
		// The JAD property proxy, when set, replaces the placeholder default, also as the
		// fallback after failed attempts.
		String proxy = MGNetFrame.appInstance.getAppProperty("proxy");
		if (proxy != null)
			DEFAULT_URL = proxy;
		// A stored address is used only if it has at least two non-blank characters; connect()
		// stores a single space to clear it, which fails this test.
		if (ip != null && ip.trim().length() > 1) {
			StringBuffer b = new StringBuffer("socket://");
			b.append(ip);
			serverUrl = b.toString();
		} else
			serverUrl = DEFAULT_URL;

	}

	/**
	 * 工作线程
	 */
	public final void run() {
		// When connect() fails after showing its alert, the thread ends with no reader started.
		if (!connect())
			return;
		ByteCodec.logDebug(new StringBuffer("server: ").append(serverUrl)
				.append(",curState: ").append(state).toString());
		// 建立数据读取线程
		if (readerThread == null) {
			receiving = true;
			readerThread = new Thread(new Runnable() {
				public final void run() {
					while (receiving) {
						try {
							if (inputStream != null
									&& inputStream.available() > 0) {
								// 如果输入流中有数据了则读取一个包完整进行解析
								int p = inputStream.readInt() - 4;
								if (p > 0 && p < MAX_PACKET_LENGTH) {
									int l = p;
									byte[] buffer = new byte[p];
									int count = 0;
									// 保证一个包完整读完
									while (l > 0
											&& (count = inputStream.read(
													buffer, p - l, l)) != -1)
										l -= count;
									// Any packet that arrives cancels the countdown that the
									// sender loop starts before each write.
									FrameState.rechargeFlow.stopCountdown();
									MessageSender.parseMessage(buffer);
								}
								// Skipping the sleep lets back-to-back packets be read at once;
								// the 500 ms pause applies only when no data is waiting.
								continue;
							}
							Thread.sleep(500L);
						} catch (Exception e) {
							ByteCodec
									.logDebug(new StringBuffer(
											"接收线程异常！详细信息：").append(e
											.toString()).toString());
						}
					}
				}
			});
			readerThread.start();
		}

		// 进入发送循环
		while (running)
			try {
				// The queue lock is held while writing, so send() callers block until the queue is
				// drained or the worker waits.
				synchronized (sendQueue) {
					while (running && sendQueue.size() > 0)
						try {
							FrameState.rechargeFlow.startCountdown();
							outputStream.write((byte[]) sendQueue.elementAt(0));
							outputStream.flush();
							// The head is removed only after a successful write and flush, so a
							// failed packet stays first and is sent again once connect() succeeds.
							sendQueue.removeElementAt(0);
						} catch (Exception e1) {
							ByteCodec.logDebug(new StringBuffer("发送线程异常！详细信息： ")
									.append(e1.toString()).toString());
							ByteCodec.logDebug("重新建立连接...");
							// A reconnect opens new streams in place of the old ones; if it fails,
							// the loop ends and shutdown begins.
							if (!connect())
								running = false;
						}
					// Releases the queue lock until send() or stop() calls notify; a stop() that came
					// before the lock was taken has already cleared running.
					if (running)
						sendQueue.wait();
				}
			} catch (Exception e) {
			}
		// 退出
		receiving = false;
		try {
			// Waits for the reader to see receiving as false, at most one 500 ms sleep later,
			// before closing the streams it reads.
			readerThread.join();
		} catch (InterruptedException ie) {
		} catch (Exception e) {
		}
		readerThread = null;
		closeStreams();
		state = STATE_DISCONNECTED;
	}

	private boolean connect() {
		// One counter covers all three stages (open, streams, registration), so at most four
		// attempts are made in total before the alert.
		byte retry = 0;

		while (true) {
			try {
				state = STATE_CONNECTING;
				ByteCodec.logDebug(new StringBuffer("uri: ").append(serverUrl)
						.toString());
				connection = (StreamConnection) Connector.open(serverUrl,
						Connector.READ_WRITE, false);
			} catch (SecurityException se) {
				// 当程序网络安全警告时
				FrameState.rechargeFlow.showAlert("警告",
						"对不起，您的游戏没有权限访问网络，请确认程序的网络访问权限！",
						FrameState.rechargeFlow, RechargeFlow.EXIT, null);
				return false;
			} catch (IOException e) {
				// 网络异常，尝试使用默认地址连接N次
				if (retry < MAX_RETRY_TIMES) {
					// 尝试N次，重新连接
					if (serverUrl != DEFAULT_URL) {
						RecordStorage.saveGlobalString(" ");
						serverUrl = DEFAULT_URL;
					}
					retry++;
					state = STATE_DISCONNECTED;
					continue;
				}
				// 默认IP地址连接服务器失败
				FrameState.rechargeFlow.showAlert("警告",
						"您的网络设置不正确导致无法访问游戏服务器，请重新设置！或者，您的游戏版本太低，请重新下载！",
						FrameState.rechargeFlow, RechargeFlow.EXIT, null);
				ByteCodec.logDebug(new StringBuffer("创建socket连接失败！详细信息：")
						.append(e.toString()).toString());
				state = STATE_DISCONNECTED;
				return false;
			} catch (Exception e) {
				// 当发生未知网络异常
				if (retry < MAX_RETRY_TIMES) {
					if (serverUrl != DEFAULT_URL) {
						RecordStorage.saveGlobalString(" ");
						serverUrl = DEFAULT_URL;
					}
					state = STATE_DISCONNECTED;
					retry++;
				} else {
					FrameState.rechargeFlow.showAlert("警告", new StringBuffer(
							"未知的网络连接错误！ 请检查您的网络设置！ERROR1(").append(
							e.toString()).append(")").toString(),
							FrameState.rechargeFlow, RechargeFlow.EXIT, null);
					e.printStackTrace();
					return false;
				}
				continue;
			}
			try {
				outputStream = ((OutputConnection) connection)
						.openDataOutputStream();
				inputStream = ((InputConnection) connection)
						.openDataInputStream();
			} catch (Exception e) {
				// 获取输出和输入流出错，尝试重新连接
				if (retry < MAX_RETRY_TIMES) {
					retry++;
				} else {
					FrameState.rechargeFlow.showAlert("警告",
							"未知的网络连接错误！ 请检查您的网络设置！ERROR2", FrameState.rechargeFlow,
							RechargeFlow.EXIT, null);
					return false;
				}
				continue;
			}
			try {
				// Each new link first sends the service-id packet built by MessageSender, before
				// any queued data.
				outputStream.write(MessageSender.buildServiceIdPacket());
				outputStream.flush();
			} catch (Exception e) {
				// 发送注册包错误
				if (retry < MAX_RETRY_TIMES) {
					retry++;
				} else {
					FrameState.rechargeFlow.showAlert("警告",
							"未知的网络连接错误！ 请检查您的网络设置！ERROR3", FrameState.rechargeFlow,
							RechargeFlow.EXIT, null);

					return false;
				}
				continue;
			}
			break;
		}

		// 连接成功
		connected = true;
		state = STATE_CONNECTED;
		return true;
	}

	/**
	 * A resource is set to null only when its close succeeds, but connected is cleared either way
	 * so that start() can run again.
	 */
	private void closeStreams() {
		if (inputStream != null)
			try {
				inputStream.close();
				inputStream = null;

			} catch (Exception e) {
				ByteCodec.logDebug(new StringBuffer("释放输入流资源时异常。详细信息：")
						.append(e.toString()).toString());
			}
		if (outputStream != null)
			try {
				outputStream.close();
				outputStream = null;
			} catch (Exception e) {
				ByteCodec.logDebug(new StringBuffer("释放输出流资源时异常。详细信息：")
						.append(e.toString()).toString());
			}
		if (connection != null)
			try {
				connection.close();
				connection = null;
			} catch (Exception e) {
				ByteCodec.logDebug(new StringBuffer("释放连接资源时异常。详细信息：")
						.append(e.toString()).toString());
			}
		connected = false;
		System.gc();
	}

	/**
	 * 启动连接
	 */
	public final boolean start() {
		// connected is set by connect() and cleared only in closeStreams(), so start() returns
		// false until a previous worker has finished its shutdown.
		if (connected)
			return false;
		ByteCodec.logDebug("开始建立SOCKET连接");
		running = true;
		workerThread = null;
		workerThread = new Thread(this);
		workerThread.start();
		return true;
	}

	/**
	 * 关闭连接
	 */
	public final boolean stop() {
		try {
			if (workerThread != null && workerThread.isAlive()) {
				// Because running is set under the lock, the worker either sees false before it
				// waits or is woken from wait() by notifyAll.
				synchronized (sendQueue) {
					running = false;
					sendQueue.notifyAll();
				}
			}
		} catch (Exception e) {
			ByteCodec.logDebug(new StringBuffer("关闭连接异常！详细信息：").append(
					e.toString()).toString());
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 发送数据
	 */
	public final boolean send(byte[] data) {
		synchronized (sendQueue) {
			// Data is queued even when no worker is running and stays in the queue until a worker
			// drains it.
			sendQueue.addElement(data);
			sendQueue.notify();
		}
		return true;
	}

	/**
	 * socket连接状态
	 */
	public final boolean isConnected() {
		return connected;
	}
}
