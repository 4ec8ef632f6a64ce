/*
 * Decodes the reply to a QB purchase request: the command byte, the session with its two-byte
 * length, then a four-byte result code. The result code is the last field read, and there is no
 * extra block in this layout.
 */
package com.tencent.wapgame.netgame.kjavaframe.protocol;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

public final class QBBuyResponse extends ResponsePacket{

	/**返回码*/
	public int resultCode;

	public QBBuyResponse(byte[] data) {
		super(data);
	}

	// 解析消息
	public final boolean parseBody(){
		
		if(body == null) {
			ByteCodec.logDebug("QBBuyReponse.parseMsg->\u4e1a\u52a1\u5305\u4f53\u4e3aNULL\uff0c\u9000\u51fa\u89e3\u6790\uff01");
			return false;
		}
		
		command = body[0];//应答类型
		int pos = 0;
		//*****************session**************************//
		short sessionLen = ByteCodec.readShort(body, pos+1);//会话ID长度
		pos += 2 + 1;
		session = ByteCodec.readUTF2(body, pos, sessionLen);
		pos += sessionLen;
		//**********************end*************************//
		
		//***************状态码******************//
		resultCode = ByteCodec.readInt(body, pos); 
		//********************end**************************//

		return true;
	}
}
