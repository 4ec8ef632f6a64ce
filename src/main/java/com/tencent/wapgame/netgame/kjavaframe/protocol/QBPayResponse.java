/*
 * Decodes a QB payment reply into the inherited fields: command, session, the length-prefixed
 * extra bytes and a closing reason string.
 */
package com.tencent.wapgame.netgame.kjavaframe.protocol;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

public final class QBPayResponse extends ResponsePacket{

	public QBPayResponse(byte[] data) {
		super(data);
	}

	// 解析消息
	public final boolean parseBody(){
		
		if(body == null) {
			ByteCodec.logDebug("QBPayReponse.parseMsg->\u4e1a\u52a1\u5305\u4f53\u4e3aNULL\uff0c\u9000\u51fa\u89e3\u6790\uff01");
			return false;
		}
		
		command = body[0];
		int pos = 0;
		int extraLen = 0;
		//*****************session**************************//
		short sessionLen = ByteCodec.readShort(body, pos+1);
		pos += 2+1;
		session = ByteCodec.readUTF2(body, pos, sessionLen);
		pos += sessionLen;
		//*****************end******************************//
		
		//*******************extra：扩展参数****************//
		extraLen = ByteCodec.readInt(body, pos);
		pos += 4;
		// A negative length passes this check but is skipped by the next test, leaving extra null
		// and pos unchanged. An oversized length aborts before reason is read.
		if(extraLen > body.length - pos){
			return false;
		}
		if(extraLen > 0){
			extra = new byte[extraLen];
			ByteCodec.readBytes(body, pos, extra, extraLen);
			pos += extraLen;
		}
		//**************************end******************//
		
		//****************理由，1字节长度加内容******************//
		byte reasonLen = body[pos++];
		reason = ByteCodec.readUTF2(body, pos, reasonLen);
		//*************************end*************************//

		return true;
	}
}
