/*
 * Decodes the reply to an SMS purchase request. After command and session, it reads a result code,
 * the extra block, and three strings giving order id, SMS port and SMS address, filled in that
 * order.
 */
package com.tencent.wapgame.netgame.kjavaframe.protocol;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

public final class SmsBuyResponse extends ResponsePacket{

	/**短信端口*/
	public String smsPort;
	/**
	 * SMS address, taken from the last string in the body.
	 */
	public String smsAddress;
	/**订单号*/
	public String orderId;
	/**状态码*/
	public int resultCode;
	
	public SmsBuyResponse(byte[] data) {
		super(data);
	}
	
	// 解析消息
	public final boolean parseBody(){
		
		if(body == null) {
			ByteCodec.logDebug("SMSBuyResponse.parseMsg->\u4e1a\u52a1\u5305\u4f53\u4e3aNULL\uff0c\u9000\u51fa\u89e3\u6790\uff01");
			return false;
		}
		
		command = body[0];
		int pos = 0;// 业务包体中即读取部分的起始位置（相对业务包体）
		
		int extraLen = 0;
		//******************session************************//
		short sessionLen = ByteCodec.readShort(body, pos + 1);//会话ID长度
		pos += 2 + 1;
		session = ByteCodec.readUTF2(body, pos, sessionLen);//会话ID
		pos += sessionLen;
		//****************end******************************//
		
		//****************状态码******************//
		resultCode = ByteCodec.readInt(body, pos);
		pos += 4;
		//****************end******************************//
		
		//*******************extra：扩展参数******************//
		extraLen = ByteCodec.readInt(body, pos);
		pos += 4;
		// An overrun returns false with resultCode set and all three strings left null.
		if(extraLen > body.length - pos){
			return false;
		}
		if(extraLen > 0){
			extra = new byte[extraLen];
			ByteCodec.readBytes(body, pos, extra, extraLen);
			pos += extraLen;
		}
		//****************end******************************//
		
		//****************订单号、短信端口、短信地址，各为1字节长度加内容*******************//
		byte orderIdLen = body[pos++];
		orderId = ByteCodec.readUTF2(body, pos, orderIdLen);
		pos += orderIdLen;
		byte smsPortLen = body[pos++];
		smsPort = ByteCodec.readUTF2(body, pos, smsPortLen);
		pos += smsPortLen;
		byte smsAddressLen = body[pos++];
		smsAddress = ByteCodec.readUTF2(body, pos, smsAddressLen);
		//****************end******************************//

		return true;
	}
}
