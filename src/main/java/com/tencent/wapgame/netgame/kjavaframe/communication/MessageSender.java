/*
 * Builds binary request packets for a login and recharge protocol, sends them over a shared
 * connection, and routes decrypted server replies to the recharge flow by command byte. Each
 * request method lays out a payload from its arguments and shared FrameState values, then passes
 * it to doSend with a command number. doSend picks the service id, starts the proxy if it is not
 * connected, and hands the payload to encodePkg, which adds a 10-byte header, encrypts it and
 * prefixes the total length. parseMessage reverses this: it decrypts an incoming message with the
 * same static key and reads the command from byte 9, where encodePkg put it.
 */
package com.tencent.wapgame.netgame.kjavaframe.communication;

import com.tencent.wapgame.netgame.kjavaframe.FrameState;
import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;
import com.tencent.wapgame.netgame.kjavaframe.crypt.BlockCipher;
import com.tencent.wapgame.netgame.kjavaframe.crypt.Digest;
import com.tencent.wapgame.netgame.kjavaframe.protocol.LoginResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.QBBuyResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.QBPayResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.RefreshPicResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.ShenZhouFuBuyResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.ShenZhouFuPayResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.SmsBuyResponse;

/**
 * Request methods are instance methods, while parsing, packet encoding and the service-id packet
 * are static and share the static key and serviceId.
 */
public final class MessageSender {

  // 加解密密钥（占位值）
  public static final byte[] cryptKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0 };
  /**
   * Shared mutable state: doSend writes it before each send, and buildServiceIdPacket reads it, so
   * that packet reflects the most recent doSend call.
   */
  public static int serviceId;
  

  //=============================================================

  public static void parseMessage(byte[] encodedMsg) {
    // Decrypts with the same static key that encodePkg encrypts with.
    byte[] msg = new BlockCipher().decrypt(encodedMsg, cryptKey);
    // At least 10 bytes are needed because the command sits at index 9; a null or shorter result
    // is logged and dropped.
    if (msg == null || msg.length < 10) {
      ByteCodec.logDebug("解密消息错误！");
      return;
    }
    // Index 9 is the command slot written by encodePkg: 4-byte length, 1 marker byte, 4 zero
    // bytes, then the command.
    byte cmd = msg[9];
    ByteCodec.logDebug("cmd:" + cmd);
    switch (cmd) {
    // Reply commands match the request commands: 12 captcha, 1 login, 3 QB buy, 4 QB pay, 7 SMS, 8
    // and 9 ShenZhouFu.
    case 12:
      // 返回一张图片
      RefreshPicResponse refreshPicResp = new RefreshPicResponse(msg);
      FrameState.rechargeFlow.onCaptchaResponse(refreshPicResp);
      break;
    case 1:
      // 登录成功后返回
      LoginResponse loginResp = new LoginResponse(msg);
      FrameState.rechargeFlow.onLoginResponse(loginResp);

      break;
    case 3:
      // 买货币的应答
      QBBuyResponse qbBuyResp = new QBBuyResponse(msg);
      FrameState.rechargeFlow.onBalanceResponse(qbBuyResp);
      break;
    // Commands 4 and 9 both go to onPayResponse, each with its own response type.
    case 4:
      // 支付货币还货的应答
      QBPayResponse qbPayResp = new QBPayResponse(msg);
      FrameState.rechargeFlow.onPayResponse(qbPayResp);
      break;
    case 7:
      // 买货应答
      SmsBuyResponse smsResp = new SmsBuyResponse(msg);
      FrameState.rechargeFlow.onGoodsResponse(smsResp);
      break;
    case 8:  
      // 神州付买货应答
      ShenZhouFuBuyResponse shenZhouBuyResp = new ShenZhouFuBuyResponse(msg);
      FrameState.rechargeFlow.onCardResponse(shenZhouBuyResp);
      break;
    case 9:
      // 神州付付钱还货应答
      ShenZhouFuPayResponse shenZhouPayResp = new ShenZhouFuPayResponse(msg);
      FrameState.rechargeFlow.onPayResponse(shenZhouPayResp);
      break;
    // Unknown commands are only logged, and nothing is dispatched.
    default:
      ByteCodec.logDebug("Engine.parseMsg(): cmd error" + cmd);
      break;
    }
  }

  public final void login(int uin, String wxUserId, int sid, String wxsid, byte[] signature,
      byte passType, boolean isRefreshPic) {
    // Without wxsid nothing is built or sent, and the caller gets no signal.
    if (wxsid == null) {
      return;
    }
    // This local digest of wxsid goes into the payload; it shadows the static cryptKey, which
    // encodePkg still uses for encryption.
    byte[] cryptKey = Digest.digest(wxsid);
    if (wxUserId == null)
      wxUserId = "";
    byte[] wxUserIdByte = wxUserId.getBytes();

    // Fixed fields plus the variable parts. For example, an 8-byte signature and user id "abc"
    // give 4+16+4+1+1+1+8+4+2+1+1+3 = 46 bytes.
    int itemSum = 4 + 16 + 4 + 1 + 1 + 1 + (signature != null ? signature.length : 0) + 4 + 2 + 1 + 1
        + wxUserIdByte.length;
    byte[] buffer = new byte[itemSum];
    int offset = 0;
    ByteCodec.writeInt(buffer, offset, sid); // header
    offset += 4;
    // Exactly 16 bytes of the digest are copied.
    ByteCodec.writeBytes(buffer, offset, cryptKey, 16);
    offset += 16;
    ByteCodec.writeInt(buffer, offset, uin);// qq号码 or others
    offset += 4;

    buffer[offset++] = passType;
    ByteCodec.logDebug("passType:"+passType);
    buffer[offset++] = (byte)(isRefreshPic ? 1 : 0);
    ByteCodec.logDebug("refreshPic:"+isRefreshPic);
    // The signature is length-prefixed with one byte; when it is absent, a single zero length byte
    // is written and no data follows.
    if (signature != null) {
      buffer[offset++] = (byte) signature.length;
      ByteCodec.writeBytes(buffer, offset, signature, signature.length);
      offset += signature.length;
    } else
      buffer[offset++] = 0;
    ByteCodec.writeInt(buffer, offset, FrameState.cpId);
    offset += 4;

    short gameId = FrameState.gameId;
    ByteCodec.writeShort(buffer, offset, gameId);
    offset += 2;
    ByteCodec.logDebug("gameId:"+gameId);

    // The login type is always written as the constant 1.
    buffer[offset++] = 1; // loginType
    buffer[offset++] = (byte) wxUserIdByte.length;
    ByteCodec.writeBytes(buffer, offset, wxUserIdByte, wxUserIdByte.length);
    offset += wxUserIdByte.length;
    // The finished offset must equal the precomputed size; if it does not, the packet is logged
    // and never sent.
    if (itemSum != offset) {
      ByteCodec.logDebug("packageLogin(): error");
      return;
    }
    ByteCodec.logDebug("start doSend...");
    doSend(buffer, (byte) 1);
  }

  /**
   * 发送购买Q币的请求（使用Q币支付）
   * 
   * @param qnum
   *          Q币数量
   * @param amount
   *          兑换的游戏货币数
   * @param index
   *          用户选择的档次索引
   * @param userId
   *          交易流水号
   * @param signature
   *          加密字串
   * @param isRefreshPic
   *          是否刷新图片
   */
  public final void submitQbPayment(String qnum, int amount, int index, byte[] userId, String signature,
      boolean isRefreshPic) {

    // A null quantity becomes an empty string, sent as a zero length byte.
    if (qnum == null)
      qnum = "";
    // The quantity is encoded as UTF-8, while uid and sid below use the platform default charset.
    byte[] qnumByte = ByteCodec.toUtf8(qnum);

    byte[] wxidbyte = FrameState.uid.getBytes();
    ByteCodec.logDebug("sid:"+FrameState.sid);
    byte[] sidByte = FrameState.sid.getBytes();
    // The 16-byte digest of the signature string is appended as the last field.
    byte[] cryptKey = Digest.digest(signature);
    // For example, a 5-byte uid, qnum "10", a 6-byte userId and an 8-byte sid give
    // 4+2+1+5+1+2+4+4+1+1+6+1+8+16 = 56 bytes.
    int dataLength = 4 + 2 + 1 + wxidbyte.length + 1 + qnumByte.length + 4 + 4 + 1 + 1
        + (userId != null ? userId.length : 0) + 1 + sidByte.length + 16;

    byte[] data = new byte[dataLength];
    int offset = 0;
    ByteCodec.writeInt(data, offset, FrameState.cpId); // CPID
    offset += 4;

    short gameId = FrameState.gameId;
    ByteCodec.writeShort(data, offset, gameId); // 游戏的ID
    offset += 2;

    data[offset++] = (byte) wxidbyte.length;
    ByteCodec.writeBytes(data, offset, wxidbyte, wxidbyte.length); // 用户ID
    offset += wxidbyte.length;

    data[offset++] = (byte) qnumByte.length;
    ByteCodec.writeBytes(data, offset, qnumByte, qnumByte.length); // Q币数量
    offset += qnumByte.length;

    ByteCodec.writeInt(data, offset, amount); // 获得游戏货币的数量
    offset += 4;

    ByteCodec.writeInt(data, offset, index); // 用户选择的档次索引
    offset += 4;

    data[offset++] = (byte)(isRefreshPic ? 1 : 0); // 是否刷新图片

    // As in login, a missing userId is sent as a single zero length byte.
    if (userId != null) {
      data[offset++] = (byte) (userId.length);
      ByteCodec.writeBytes(data, offset, userId, userId.length); // 流水号
      offset += userId.length;
    } else
      data[offset++] = 0;

    data[offset++] = (byte) sidByte.length;
    ByteCodec.writeBytes(data, offset, sidByte, sidByte.length); // sid
    offset += sidByte.length;

    ByteCodec.writeBytes(data, offset, cryptKey, 16);
    offset += 16;
    if (dataLength != offset) {
      ByteCodec.logDebug("sendQBPayGood->组包错误！");
      return;
    }
    System.out.println("sendQBPayGood...");
    doSend(data, (byte) 4);
  }

  /**
   * 发送购买Q币的请求
   * 
   * @param qnum
   *          Q币数量
   * @param index
   *          用户选择的档次索引
   */
  public final void sendQBBuyGood(String qnum, int isRefreshPic, short payType, int index) {
    if (qnum == null)
      qnum = "";
    // The request is sent as command 3, and its reply is dispatched to onBalanceResponse.
    byte[] qnumByte = ByteCodec.toUtf8(qnum);

    ByteCodec.logDebug("MGNetLib.uid:" + FrameState.uid);
    byte[] wxidByte = FrameState.uid.getBytes();

    // Fixed layout: cpId, gameId, length-prefixed uid, length-prefixed qnum, then a 4-byte int, a
    // 2-byte payType and a 4-byte index.
    int dataLength = 4 + 2 + 1 + wxidByte.length + 1 + qnumByte.length + 4 + 2 + 4;

    byte[] data = new byte[dataLength];
    int offset = 0;
    ByteCodec.writeInt(data, offset, FrameState.cpId); // CPID
    offset += 4;

    short gameId = FrameState.gameId;
    ByteCodec.writeShort(data, offset, gameId); // 游戏的ID
    offset += 2;

    data[offset++] = (byte) wxidByte.length;
    ByteCodec.writeBytes(data, offset, wxidByte, wxidByte.length); // 用户ID
    offset += wxidByte.length;

    data[offset++] = (byte) qnumByte.length;
    ByteCodec.writeBytes(data, offset, qnumByte, qnumByte.length); // Q币数量对应的数字串
    offset += qnumByte.length;

    ByteCodec.logDebug("guid:" + isRefreshPic);
    // Unlike the other senders, this refresh flag is an int written as four bytes, not as one
    // byte.
    ByteCodec.writeInt(data, offset, isRefreshPic);
    offset += 4;

    ByteCodec.writeShort(data, offset, payType); // 支付方式
    offset += 2;

    ByteCodec.writeInt(data, offset, index); // 选择哪一档
    offset += 4;

    if (dataLength != offset) {
      ByteCodec.logDebug("sendQBBuyGood->组包错误！");
      return;
    }
    ByteCodec.logDebug("sendQBBuyGood..............");

    doSend(data, (byte) 3);
  }

  /**
   * 发送购买短信的请求
   * 
   * @param smsNum
   *          携带的短信端口号
   * @param payType
   *          支付方式
   * @param state
   *          付费方式
   * @param index
   *          索引
   */
  public final void requestSmsInfo(String smsNum, byte payType, short state, int index) {
    if (smsNum == null)
      smsNum = "";
    byte[] smsNumByte = ByteCodec.toUtf8(smsNum);

    byte[] wxidByte = FrameState.uid.getBytes();

    // The trailing fields are written in the order index (4 bytes), state (2 bytes), payType (1
    // byte), which differs from the parameter order.
    int dataLength = 4 + 2 + 1 + wxidByte.length + 1 + smsNumByte.length + 4 + 2 + 1;

    byte[] data = new byte[dataLength];
    int offset = 0;
    ByteCodec.writeInt(data, offset, FrameState.cpId); // CPID
    offset += 4;

    short gameId = FrameState.gameId;
    ByteCodec.writeShort(data, offset, gameId); // 游戏的ID
    offset += 2;

    data[offset++] = (byte) wxidByte.length;
    ByteCodec.writeBytes(data, offset, wxidByte, wxidByte.length); // 用户ID
    offset += wxidByte.length;

    data[offset++] = (byte) smsNumByte.length;
    ByteCodec.writeBytes(data, offset, smsNumByte, smsNumByte.length); // 短信端口号
    offset += smsNumByte.length;

    ByteCodec.writeInt(data, offset, index);
    offset += 4;

    ByteCodec.writeShort(data, offset, state); // 付费方式
    offset += 2;

    // payType is written as a raw single byte.
    data[offset++] = payType;

    if (dataLength != offset) {
      ByteCodec.logDebug("sendSMSBuyGood->组包错误！");
      return;
    }
    System.out.println("sendSMSBuyGood..............");
    doSend(data, (byte) 7);
  }

  /**
   * 发送购买神州付额货币的请求
   * 
   * @param appId
   *          神州付卡密文
   * @param version
   *          版本号
   * @param index
   *          索引
   * @param appName
   *          神州付app名字
   */
  public final void sendShenZhouFuBuyGood(String appId, short version, int index, String appName) {
    if (appId == null)
      appId = "";
    if (appName == null)
      appName = "";
    int dataLength = 0;
    byte[] appIdByte = ByteCodec.toUtf8(appId);
    // appName uses the platform default charset while appId uses UTF-8, and neither user id nor
    // sid is included.
    byte[] appNameByte = appName.getBytes();
    dataLength = 4 + 2 + 1 + appNameByte.length + 1 + appIdByte.length + 4 + 2;
    byte[] data = new byte[dataLength];
    int offset = 0;
    ByteCodec.writeInt(data, offset, FrameState.cpId); // CPID
    offset += 4;

    short gameId = FrameState.gameId;
    ByteCodec.writeShort(data, offset, gameId); // 游戏的ID
    offset += 2;

    // The name is written before the card data, even though the parameters list them the other way
    // round.
    data[offset++] = (byte) appNameByte.length;
    ByteCodec.writeBytes(data, offset, appNameByte, appNameByte.length); // app名字
    offset += appNameByte.length;

    data[offset++] = (byte) appIdByte.length;
    ByteCodec.writeBytes(data, offset, appIdByte, appIdByte.length); // 卡密文
    offset += appIdByte.length;

    ByteCodec.writeInt(data, offset, index); // 索引
    offset += 4;

    // The version short is the last field, after the 4-byte index.
    ByteCodec.writeShort(data, offset, version); // 版本号
    offset += 2;

    if (dataLength != offset) {
      ByteCodec.logDebug("sendShenZhouFuBuyGood->组包错误！");
      return;
    }
    System.out.println("sendShenZhouFuBuyGood..............");

    doSend(data, (byte) 8);
  }

  /**
   * 发送神州付支付的请求
   * 
   * @param appId
   *          神州付的app的id
   * @param CPID
   *          该游戏的cpid
   * @param sid
   *          整个流程的判断标识
   * @param version
   *          流水号
   * @param appKey
   *          神州付encodekey
   * @param key
   *          密钥字串
   * @param payType
   *          支付方式
   */
  public final void sendShenZhouFuPayGood(String appId, int CPID, int sid, byte[] version, String appKey,
      String key, short payType) {
    if (appId == null)
      appId = "";
    byte[] appIdByte = ByteCodec.toUtf8(appId);
    byte[] wxidByte = FrameState.uid.getBytes();
    byte[] sidByte = FrameState.sid.getBytes();
    // appKey and key have no null guard, so both must be non-null before getBytes is called.
    byte[] appKeyByte = appKey.getBytes();
    byte[] keyByte = key.getBytes();
    // This sum leaves out the trailing 4-byte sid int; it is added when the array is allocated and
    // again in the final size check.
    int dataLength = 4 + 2 + 1 + wxidByte.length + 1 + appIdByte.length + 4 + 1 + appKeyByte.length + 1 + keyByte.length + 2 + 1;
    dataLength += version != null ? version.length : 0;
    dataLength += 1 + sidByte.length;
    byte[] data = new byte[dataLength + 4];
    int offset = 0;
    ByteCodec.writeInt(data, offset, FrameState.cpId); // CPID
    offset += 4;

    short gameId = FrameState.gameId;
    ByteCodec.writeShort(data, offset, gameId); // 游戏的ID
    offset += 2;

    data[offset++] = (byte) wxidByte.length;
    ByteCodec.writeBytes(data, offset, wxidByte, wxidByte.length); // 用户ID
    offset += wxidByte.length;

    data[offset++] = (byte) appIdByte.length;
    ByteCodec.writeBytes(data, offset, appIdByte, appIdByte.length); // app的id
    offset += appIdByte.length;
    // The CPID argument is written here as well as FrameState.cpId at the start, so the packet
    // carries both.
    ByteCodec.writeInt(data, offset, CPID);
    offset += 4;

    data[offset++] = (byte) appKeyByte.length;
    ByteCodec.writeBytes(data, offset, appKeyByte, appKeyByte.length); // encodekey
    offset += appKeyByte.length;

    data[offset++] = (byte) keyByte.length;
    ByteCodec.writeBytes(data, offset, keyByte, keyByte.length);
    offset += keyByte.length;
    ByteCodec.writeShort(data, offset, payType); // 支付方式
    offset += 2;
    // A missing version array is sent as a single zero length byte.
    if (version != null) {
      data[offset++] = (byte) version.length;
      ByteCodec.writeBytes(data, offset, version, version.length); // 流水号
      offset += version.length;
    } else
      data[offset++] = 0;

    data[offset++] = (byte) sidByte.length;
    ByteCodec.writeBytes(data, offset, sidByte, sidByte.length);
    offset += sidByte.length;
    // The int sid argument is appended after the length-prefixed FrameState.sid string.
    ByteCodec.writeInt(data, offset, sid);
    offset += 4;
    if (dataLength + 4 != offset) {
      ByteCodec.logDebug("sendShenZhouFuPayGood->组包错误！");
      return;
    }
    System.out.println("sendShenZhouFuPayGood...");
    doSend(data, (byte) 9);
  }

  /** 发送协议12，获得一张图片 */
  public final void refreshCaptcha(int CPID, short state, String wxopenId, String wxid) {
    if (wxopenId == null)
      wxopenId = "";
    if (wxid == null)
      wxid = "";
    
    // Both strings use the platform default charset; a null becomes a zero length byte.
    byte[] wxidByte = wxid.getBytes();
    byte[] wxopenIdByte = wxopenId.getBytes();
    int dataLength = 4 + 2 + 1 + wxopenIdByte.length + 1 + wxidByte.length + 1;
    byte[] data = new byte[dataLength];
    int offset = 0;
    // The CPID comes from the argument rather than FrameState.cpId, and no gameId is written.
    ByteCodec.writeInt(data, offset, CPID); // CPID
    offset += 4;

    ByteCodec.writeShort(data, offset, state);
    offset += 2;

    data[offset++] = (byte) wxopenIdByte.length;
    ByteCodec.writeBytes(data, offset, wxopenIdByte, wxopenIdByte.length);
    offset += wxopenIdByte.length;

    data[offset++] = (byte) wxidByte.length;
    ByteCodec.writeBytes(data, offset, wxidByte, wxidByte.length);
    offset += wxidByte.length;

    // A constant trailing byte of 1 ends the payload.
    data[offset++] = 1;

    if (dataLength != offset) {
      ByteCodec.logDebug("sendRefreshPic->组包错误！");
      return;
    }
    System.out.println("sendRefreshPic...");
    doSend(data, (byte) 12);
  }


  private void doSend(byte[] data, byte command) {
    // The login command uses service id 10 and every other command uses 11; this is set before the
    // proxy is started or used.
    if (command == 1)// 登录使用服务号10
      serviceId = 10;
    else
      // 其他协议使用服务号11
      serviceId = 11;

    // The connection is started lazily, on the first send or after a disconnect.
    if (!FrameState.proxy.isConnected())
      FrameState.proxy.start();
    byte[] encoded = encodePkg(data, command);
    FrameState.proxy.send(encoded);
  }

  /**
   * Returns null for null data, but every caller here passes a non-null array.
   */
  private static byte[] encodePkg(byte[] data, byte command) {
    ByteCodec.logDebug("start encodePkg...");
    if (data == null)
      return null;
    // The header is 10 bytes. For example, a 46-byte login payload gives iLens 56, and this inner
    // length includes the header itself.
    int iLens = 4 + 1 + 4 + 1 + data.length;
    byte[] srcData = new byte[iLens];
    ByteCodec.writeInt(srcData, 0, iLens);
    srcData[4] = 0x01;
    ByteCodec.writeInt(srcData, 5, 0);
    srcData[9] = command;
    ByteCodec.writeBytes(srcData, 10, data, data.length);

    // The whole header and payload are encrypted, so command byte 9 is only readable after
    // decryption.
    byte[] cryptBytes = new BlockCipher().encrypt(srcData, cryptKey);
    // The outer 4-byte length counts itself plus the ciphertext, so ciphertext of length n gives a
    // prefix value of n+4.
    int pkgLen = 4 + cryptBytes.length;
    byte[] pkgData = new byte[pkgLen];
    ByteCodec.writeInt(pkgData, 0, pkgLen);
    ByteCodec.writeBytes(pkgData, 4, cryptBytes, cryptBytes.length);
    ByteCodec.logDebug("end encodePkg.pkg length:" + pkgData.length);
    return pkgData;
  }

  // 信号通道标识包

  public static byte[] buildServiceIdPacket() {
    // A fixed 13-byte packet: marker byte 1, serviceId at offset 1, and zero ints at offsets 5 and
    // 9.
    byte[] buffer = new byte[13];
    buffer[0] = 1;
    ByteCodec.logDebug("serviceId:"+serviceId);
    ByteCodec.writeInt(buffer, 1, serviceId);
    ByteCodec.writeInt(buffer, 5, 0x00);
    ByteCodec.writeInt(buffer, 9, 0x00);
    return buffer;
  }

}// end class MessageSender
