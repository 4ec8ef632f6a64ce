/*
 * Decodes a login reply body. After the shared command, session and extra block, it reads a token,
 * a user id, a nickname, a four-byte IP turned into dotted text, and an expiry value, filling the
 * public fields in that order. parseBody is invoked from the ResponsePacket constructor, so the
 * fields are already set once construction returns.
 */
package com.tencent.wapgame.netgame.kjavaframe.protocol;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

public final class LoginResponse extends ResponsePacket {

	/**令牌*/
	public String token;
	/**用户Id*/
	public int userId;
	/**用户呢称*/
	public String userName;
	/**用户IP地址*/
	public String ipAddress;
	/**认证过期时长*/
	public int expireTime;

	public LoginResponse(byte[] data) {
		super(data);
	}

	// 解析登录结果消息
	public final boolean parseBody(){
		
		if(body == null) {
			ByteCodec.logDebug("LoginResponse.parseMsg->\u4e1a\u52a1\u5305\u4f53\u4e3aNULL\uff0c\u9000\u51fa\u89e3\u6790\uff01");
			return false;
		}
		
		command = body[0];
		int pos = 0;
		int extraLen = 0;
		
		//*******************session**************************//
		short sessionLen = ByteCodec.readShort(body, pos+1);//会话ID长度
		pos += 2+1;
		session = ByteCodec.readUTF2(body, pos, sessionLen);
		pos += sessionLen;
		//************************end*************************//

		//********************extra*************************//
		extraLen = ByteCodec.readInt(body, pos);
		pos += 4;
		// A declared extra length larger than the bytes left ends parsing with false, and token,
		// user id and every later field then keep their defaults.
		if(extraLen > body.length - pos){
			return false;
		}
		if(extraLen > 0){
			extra = new byte[extraLen];
			ByteCodec.readBytes(body, pos, extra, extraLen);
			pos += extraLen;
		}
		//************************end*************************//
	
		//***********************token************************//
		int tokenLen = body[pos++] & 0xFF;
		token = ByteCodec.readUTF2(body, pos, tokenLen);
		pos += tokenLen;
		//***********************end************************//
		
		userId = ByteCodec.readInt(body, pos);
		pos += 4;
		
		int userNameLen = body[pos++] & 0xFF;
		userName = ByteCodec.readUTF2(body, pos, userNameLen);
		pos += userNameLen;

		// 四位字节的IP地址，低字节在前
		int ip = ByteCodec.readInt(body,pos);
		
		StringBuffer sb = new StringBuffer();
		
		int seg = ip & 0xff;		// 第一位
		sb.append(seg < 0 ? 256+seg : seg);

		sb.append(".");
		seg = ip >> 8 & 0xff;		// 二位
		sb.append(seg < 0 ? 256+seg : seg);

		sb.append(".");
		seg = ip >> 16 & 0xff;		// 三位
		sb.append(seg < 0 ? 256+seg : seg);
		
		sb.append(".");
		seg = ip >> 24 & 0xff;		// 最后一位
		sb.append(seg < 0 ? 256+seg : seg);
		
		ipAddress = sb.toString();
		pos += 4;
		
		//**********************expire*************************//
		expireTime = ByteCodec.readInt(body, pos);
		//*************************end*************************//
 		
		return true;
	}

}
