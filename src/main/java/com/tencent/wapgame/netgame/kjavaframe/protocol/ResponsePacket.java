/*
 * Base for server replies. The constructor checks the leading four-byte length against the array
 * size and copies everything after a ten-byte header into body. It then calls the subclass
 * parseBody and copies session into sid.
 */
package com.tencent.wapgame.netgame.kjavaframe.protocol;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

public abstract class ResponsePacket {

	/**完整的包数据*/
	protected byte[] data;
	/**业务包体内容*/
	protected byte[] body;
	
	//******************************包头**************************************//
	/**包总长度*/
	protected int packetLength;
	/**应答类型*/
	public byte command;
	/**会话ID*/
	public String session;
	/**会话ID（sid），与session相同*/
	public String sid;
	//*************************************end***********************************//
	
	//******************************包体参数***********************************//
	/** 扩展参数*/
	public byte[] extra;
	/**理由*/
	public String reason;
	//*************************************end***********************************//
	
	public ResponsePacket(byte[] data) {
		this.data = data;
		// parseBody runs here, before subclass field initializers, so subclass fields must not get
		// initial values or those values would overwrite parsed data. The boolean result is
		// dropped.
		parseHeader();
		sid = session;
	}
	
	/**
	 * 解包
	 */
	private final boolean parseHeader() {

		packetLength = ByteCodec.readInt(data, 0);
		
		// 如果包体长度与总包中的长度不符合，返回false
		if(packetLength != data.length){
			ByteCodec.logDebug("\u5305\u4f53\u957f\u5ea6\u4e0eLen\u5b57\u6bb5\u503c\u4e0d\u4e00\u81f4,\u9000\u51fa\u89e3\u6790\uff01");
			return false;
		}

		// Example: a 30-byte packet gives a 20-byte body taken from offsets 10 to 29. A length of
		// 10 or less stops before parseBody, leaving every field at its default.
		int blen = packetLength - 4 - 1 - 4 - 1;
		if(blen <= 0){
			return false;
		}
		body = new byte[blen];
		/** 包头长度：4+1+4+1 */
		ByteCodec.readBytes(data, 4 + 1 + 4 + 1, body, blen);

		return parseBody();
	}

	public abstract boolean parseBody();
}
