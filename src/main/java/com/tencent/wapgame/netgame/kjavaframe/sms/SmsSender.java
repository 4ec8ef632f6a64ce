package com.tencent.wapgame.netgame.kjavaframe.sms;

import com.tencent.wapgame.netgame.kjavaframe.RechargeFlow;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信发送
 */
public final class SmsSender implements Runnable {

	// 短信端口
	private String port = "1700";

	// 短信内容
	private String content = "";

	// 短信接收地址
	private String address = "sms://1700";

	private RechargeFlow listener = null;
	private int requestId;

	public SmsSender(RechargeFlow l) {
		listener = l;
	}

	// 发送短信
	public final boolean send(String p, String c, int requestId) {
		// Only ports of at most 20 characters that are all digits pass. An empty string passes
		// isNumeric, and a null p throws.
		if(p.length() > 20 || !isNumeric(p)) { // 端口号过长或不为纯数字返回
			return false;
		}else {
			port = p;
		}

		content = c;
		this.requestId = requestId;
		// The thread reads port and content from the fields, so a new send before the previous
		// result arrives can change what the earlier thread sends.
		Thread thread = new Thread(this);
		thread.start();
		return true;
	}

	// 发送短信
	private void sendMessage() {
		MessageConnection conn = null;

		try {
			address = new StringBuffer("sms://").append(port).toString();

			conn = (MessageConnection) Connector.open(address);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);

			msg.setPayloadText(content);

			if(address != null) {
				msg.setAddress(address);
			}

			conn.send(msg);

			// 短信发送成功
			if(listener != null){
				listener.onSmsResult(2);
			}
		} catch (SecurityException e) {
			if(listener != null)
				listener.onSmsResult(1);
		} catch (Exception e) {
			if(listener != null)
				listener.onSmsResult(1);
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// 线程体
	public final void run() {
		sendMessage();
	}

	// 判断字符是否为数字
	private static boolean isNumeric(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isDigit(chars[i])) {
				return false;
			}
		}

		return true;
	}

}
