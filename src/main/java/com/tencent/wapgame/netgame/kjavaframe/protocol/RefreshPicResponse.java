/*
 * Parses the reply to a picture refresh. It fills command, session and extra the same way the
 * other replies do, and reports success with true.
 */
package com.tencent.wapgame.netgame.kjavaframe.protocol;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

public final class RefreshPicResponse extends ResponsePacket{

	public RefreshPicResponse(byte[] data) {
		super(data);
	}

	// 解析更新图片结果
	public final boolean parseBody(){
		
		if(body == null) {
			ByteCodec.logDebug("RefreshPicResponse.parseMsg->\u4e1a\u52a1\u5305\u4f53\u4e3aNULL\uff0c\u9000\u51fa\u89e3\u6790\uff01");
			return false;
		}
		
		command = body[0];
		int pos = 0;
		int extraLen = 0;
		//****************session******************************//
		short sessionLen = ByteCodec.readShort(body, pos+1);
		pos += 2+1;
		session = ByteCodec.readUTF2(body, pos, sessionLen);
		pos += sessionLen;
		//************************end*************************//
		
		//****************其他扩展参数******************//
		extraLen = ByteCodec.readInt(body, pos);
		pos += 4;
		// Returns false when the declared extra length overruns the body; a length of zero or less
		// leaves extra as null.
		if(extraLen > body.length - pos){
			return false;
		}
		if(extraLen > 0){
			extra = new byte[extraLen];
			ByteCodec.readBytes(body, pos, extra, extraLen);
			pos += extraLen;
		}
		//**********************end***************************//
		
		// 末尾的文本被读取但不保存
		byte textLen = body[pos++];
		ByteCodec.readUTF2(body, pos, textLen);
		
		return true;
	}
}
