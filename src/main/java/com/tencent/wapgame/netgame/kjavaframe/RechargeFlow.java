/*
 * Drives an in-game login and payment flow on MIDP screens as a state machine keyed by the byte
 * field step. Game code starts a purchase through one of the public start methods, which store the
 * product in FrameState, send a request through FrameState.messageSender and set a waiting step.
 * The payment, card, balance and goods callbacks act only when step still holds their waiting
 * value, then show the next form. User input arrives through the two commandAction methods and
 * moves step between form and waiting states, while a background thread ticks a countdown shared
 * under lock and shows a timeout screen chosen by step. resetState stops that thread and drops all
 * screens and cached responses.
 */
package com.tencent.wapgame.netgame.kjavaframe;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;
import com.tencent.wapgame.netgame.kjavaframe.common.RecordStorage;
import com.tencent.wapgame.netgame.kjavaframe.protocol.LoginResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.QBBuyResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.RefreshPicResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.ResponsePacket;
import com.tencent.wapgame.netgame.kjavaframe.protocol.ShenZhouFuBuyResponse;
import com.tencent.wapgame.netgame.kjavaframe.protocol.SmsBuyResponse;
import com.tencent.wapgame.netgame.kjavaframe.sms.SmsSender;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Registered as the command, item-command and item-state listener of the screens it builds, so
 * user input on those screens reaches this one object.
 */
public final class RechargeFlow implements CommandListener, ItemCommandListener, ItemStateListener {
   private List historyList;
   private Form infoForm;
   private Form loginForm;
   private TextField qqField;
   private TextField passwordField;
   private ChoiceGroup saveCheck;
   private Form verifyForm;
   private ImageItem captchaImage;
   private StringItem refreshItem;
   private TextField captchaField;
   private Form cardForm;
   private TextField cardNumberField;
   private TextField cardPasswordField;
   private ChoiceGroup faceValueChoice;
   private Form noticeForm;
   private ChoiceGroup noticeCheck;
   /**
    * Set when the refresh button asks for a new login captcha, so onLoginResponse accepts the
    * reply outside steps 2 and 4; cleared once an image arrives.
    */
   private boolean pendingCaptcha;
   /**
    * Current stage: 0 idle, 1 login form, 2 and 4 login sent, 3 login captcha form, 5 SMS info
    * requested, 6 SMS form, 7 SMS sending, 8 notice form, 9 card info requested, 10 card form, 11
    * card payment sent, 12 balance info requested, 13 purchase form without captcha, 14 payment
    * sent, 15 purchase form with captcha, 16 history list. Handlers and callbacks branch on it.
    */
   public byte step;
   /**
    * Kept from onBalanceResponse; its resultCode and session are reused by submitPayment, the
    * refresh button and back from step 15.
    */
   private QBBuyResponse balanceResponse;
   /**
    * Kept from onGoodsResponse for sendSms, which reads smsPort, smsAddress and resultCode from
    * it.
    */
   private SmsBuyResponse goodsResponse;
   /**
    * Kept from onCardResponse; submitCardPayment sends its resultCode.
    */
   private ShenZhouFuBuyResponse cardResponse;
   private Thread worker;
   /**
    * Loop flag of the timeout thread; resetState clears it to end the loop.
    */
   private boolean running;
   /**
    * -1 means disarmed, a positive value is the number of 500 ms ticks left, and 0 fires the
    * timeout once before returning to -1.
    */
   private long countdown;
   /**
    * Guards countdown between the timeout thread and startCountdown or stopCountdown.
    */
   private Object lock;
   /**
    * Shared by all instances; starts at 1, becomes 0 after the password field is edited, and is
    * passed to every login call.
    */
   public static byte passType = 1;
   public static final Command EXIT;
   private static final Command loginCommand;
   private static final Command reloginCommand;
   private static final Command submitCommand;
   private static final Command confirmCommand;
   private static final Command sendSmsCommand;
   private static final Command backCommand;
   private static final Command retryCommand;
   private static final Command returnGameCommand;
   private static final Command deleteCommand;
   private static final Command selectCommand;
   private static final Command registerQQCommand;
   private static final Command historyCommand;
   private static final Command gameCenterCommand;
   private static final Command refreshCommand;
   /**
    * Created lazily by sendSms with this as its owner and reused for later messages.
    */
   SmsSender smsSender;

   /**
    * Opens the login screen at once: builds loginForm from the saved account, enters step 1,
    * starts the timeout thread and displays the form.
    */
   public RechargeFlow() {
      this.pendingCaptcha = false;
      this.step = 0;
      this.worker = null;
      this.running = false;
      this.countdown = -1L;
      this.lock = new Object();
      this.smsSender = null;
      this.step = 0;
      buildLoginForm();
      this.step = 1;
      startWorker();
      FrameState.display.setCurrent(loginForm);
   }

   /**
    * Rebuilds the saved-number list each time it is called; it sets step 16 but leaves displaying
    * the list to the caller.
    */
   private void showHistoryList() {
      String[] numbers = FrameState.recentItems.listIds();
      this.historyList = new List("历史号码", List.IMPLICIT, numbers, null);
      // Select and delete are added only when there is at least one entry, so they cannot be
      // chosen on an empty list, where getSelectedIndex returns -1.
      if(numbers.length > 0) {
         this.historyList.addCommand(selectCommand);
         this.historyList.addCommand(deleteCommand);
      }

      this.historyList.addCommand(backCommand);
      this.historyList.setCommandListener(this);
      this.step = 16;
   }

   /**
    * Fills the login fields from the current saved account and reuses loginForm when it exists;
    * after resetState has nulled it, a new Form is created.
    */
   private void buildLoginForm() {
      int lastQQ = FrameState.recentItems.getCurrentId();
      String password = FrameState.recentItems.getSavedPassword();
      boolean savePassword;
      // The password is prefilled only when the save flag is set and a password is stored; with
      // the flag unset the short-circuit clears it without testing its length.
      if(!(savePassword = FrameState.recentItems.isCurrentFlag()) || password.length() <= 0) {
         password = "";
      }

      // Logs a mask instead of the password text.
      ByteCodec.logDebug("psw:" + (password.length() > 0 ? "******" : ""));
      // A stored id of 0 means none and leaves the field empty; NUMERIC with at most 10 characters
      // bounds the number entry.
      this.qqField = new TextField("QQ号码：", lastQQ == 0?"":Integer.toString(lastQQ), 10, TextField.NUMERIC);
      this.passwordField = new TextField("QQ密码：", password, 16, TextField.PASSWORD);
      this.saveCheck = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
      this.saveCheck.append("保存密码", null);
      this.saveCheck.setSelectedIndex(0, savePassword);
      // deleteAll removes the old fields; re-adding the same Command objects below has no effect
      // on a Form that already holds them, per Displayable.addCommand.
      if(this.loginForm != null) {
         this.loginForm.setTitle("QQ验证");
         this.loginForm.deleteAll();
      } else {
         this.loginForm = new Form("QQ验证");
      }

      this.loginForm.append(this.qqField);
      this.loginForm.append(this.passwordField);
      this.loginForm.append(this.saveCheck);
      this.loginForm.addCommand(loginCommand);
      this.loginForm.addCommand(historyCommand);
      this.loginForm.addCommand(registerQQCommand);
      this.loginForm.addCommand(gameCenterCommand);
      this.loginForm.addCommand(EXIT);
      this.loginForm.setCommandListener(this);
      // The item listener lets itemStateChanged see edits to the password field.
      this.loginForm.setItemStateListener(this);
   }

   /**
    * Begins a card-payment order. It is rejected while another transaction is in progress (step
    * not 0). The product index is kept in FrameState.productIndex, which later requests read back.
    */
   public final void startGoodsOrder(Displayable screen, short productIndex, String productName) {
      if(this.step != 0) {
         this.showAlert("警告", "当前正在进行交易处理，请稍候...", this, returnGameCommand, (Command)null);
      } else {
         // resetState nulls the worker, so a new timeout thread is started for each transaction
         // after a return to the game.
         if(this.worker == null) {
            this.startWorker();
         }

         FrameState.returnScreen = screen;
         FrameState.productName = productName;
         FrameState.productIndex = productIndex;
         // The flag is stored by confirmCommand from the do-not-show-again box; when it is true
         // the notice is skipped and card info is requested at once.
         if(RecordStorage.loadFlag()) {
            this.requestGoodsInfo();
         } else {
            this.showNoticeForm();
         }

      }
   }

   /**
    * Shows a wait screen, sends the card-goods request and enters step 9, the only step in which
    * onCardResponse handles a reply.
    */
   private void requestGoodsInfo() {
      this.showAlert("温馨提示", "正在获取商品信息，请稍候...", this, returnGameCommand, (Command)null);
      FrameState.messageSender.sendShenZhouFuBuyGood(FrameState.productName, FrameState.productIndex, FrameState.recentItems.getCurrentUserId(), FrameState.uid);
      this.step = 9;
   }

   /**
    * platformRequest returns true when the MIDlet must exit before the browser can act; only then
    * is an INFO alert shown for 5000 ms before loginForm. A false result leaves the screen as is,
    * and ConnectionNotFoundException is only printed.
    */
   private void openPlatformUrl(String url) {
      try {
         if(!FrameState.midlet.platformRequest(url)) {
            return;
         }

         Alert alert;
         (alert = new Alert("", "该功能已经启动wap浏览器,退出QQ后会给出确认提示,选择确认即可登录到相关页面!", (Image)null, AlertType.INFO)).setTimeout(5000);
         FrameState.display.setCurrent(alert, this.loginForm);
      } catch (ConnectionNotFoundException e) {
         e.printStackTrace();
      }

   }

   /**
    * Starts the timeout thread; it loops until running is cleared by resetState.
    */
   private void startWorker() {
      this.worker = null;
      this.running = true;
      this.worker = new Thread(new Runnable() {
         public final void run() {
            // Ticks every 500 ms; when the countdown reaches zero a timeout alert is shown.
            while(RechargeFlow.this.running) {
               long start = System.currentTimeMillis();
               synchronized(RechargeFlow.this.lock) {
                  // Counting and the timeout check run under lock so startCountdown and
                  // stopCountdown cannot interleave with them. Armed at 60, the countdown fires
                  // after about 60 ticks, roughly 30 seconds.
                  if(RechargeFlow.this.countdown > 0L) {
                     --RechargeFlow.this.countdown;
                  } else if(RechargeFlow.this.countdown == 0L) {
                     // Login waits (steps 2, 4) lead to an exit screen, purchase waits lead back
                     // to the game, and any other step only disarms the countdown.
                     switch(RechargeFlow.this.step) {
                     case 2:
                     case 4:
                        RechargeFlow.this.showAlert("登录提示", "登录超时，请检查您的网络设置", RechargeFlow.this, EXIT, (Command)null);
                        break;
                     case 5:
                     case 7:
                     case 9:
                     case 11:
                     case 12:
                     case 14:
                        RechargeFlow.this.showAlert("购买提示", "服务器连接超时，请检查您的网络设置", RechargeFlow.this, RechargeFlow.returnGameCommand, (Command)null);
                        break;
                     default:
                        break;
                     }

                     // Reset to -1 so the timeout screen is shown once per arming.
                     RechargeFlow.this.countdown = -1L;
                  }
               }

               // Sleeps for the rest of the 500 ms tick: if the work took 120 ms, delay is 380 ms;
               // a tick that overran skips the sleep.
               long delay = 500L - System.currentTimeMillis() + start;
               if(delay > 0L) {
                  try {
                     Thread.sleep(delay);
                  } catch (Exception e) {
                  }
               }
            }

         }
      });
      this.worker.start();
   }

   /**
    * Arms the timeout with 60 ticks; calling it again restarts from 60.
    */
   public final void startCountdown() {
      synchronized(this.lock) {
         this.countdown = 60L;
      }
   }

   /**
    * Disarms the timeout before it reaches zero.
    */
   public final void stopCountdown() {
      synchronized(this.lock) {
         this.countdown = -1L;
      }
   }

   /**
    * Handles submit in steps 13 and 15. It proceeds when a captcha was typed, or when no captcha
    * image is shown (step 13), in which case captcha may be null and null bytes are sent.
    */
   private void submitPayment() {
      String captcha = null;
      if(this.captchaField != null) {
         captcha = this.captchaField.getString();
      }

      // && binds before ||: in step 15 with an empty field the error screen appears, and its retry
      // command redisplays verifyForm.
      if(captcha != null && captcha.length() > 0 || this.captchaImage == null) {
         this.showAlert("温馨提示", "正在提交服务器，请稍候...", this, backCommand, (Command)null);
         System.out.println("开始QB付费");
         // Step 14 is set before sending so onPayResponse already accepts a reply that arrives
         // quickly.
         this.step = 14;
         FrameState.messageSender.submitQbPayment(FrameState.productName, FrameState.recentItems.getCurrentUserId(), this.balanceResponse.resultCode, captcha == null?null:captcha.getBytes(), FrameState.recentItems.getSavedPassword(), false);
      } else {
         this.showAlert("错误提示", "请输入验证码！", this, retryCommand, (Command)null);
      }
   }

   /**
    * Starts a balance purchase of count items; rejected while step is not 0, and for count 0 or
    * below after the product is already stored in FrameState.
    */
   public final void startBuyByCount(Displayable screen, String productName, short productIndex, int count) {
      if(this.step != 0) {
         this.showAlert("警告", "当前正在进行交易处理，请稍候...", this, returnGameCommand, (Command)null);
      } else {
         if(this.worker == null) {
            this.startWorker();
         }

         FrameState.returnScreen = screen;
         FrameState.productIndex = productIndex;
         FrameState.productName = productName;
         if(count <= 0) {
            this.showAlert("警告", "购买数量错误，购买数量必须大于零！", this, returnGameCommand, (Command)null);
         } else {
            this.showAlert("温馨提示", "正在获取商品信息，请稍候...", this, returnGameCommand, (Command)null);
            // Step 12 is the only step in which onBalanceResponse handles the reply.
            this.step = 12;
            FrameState.messageSender.sendQBBuyGood(FrameState.productName, FrameState.recentItems.getCurrentUserId(), productIndex, count);
         }
      }
   }

   /**
    * Starts an SMS purchase; payType goes unchanged to requestSmsInfo and onGoodsResponse handles
    * the reply in step 5.
    */
   public final void startBuyByType(Displayable screen, String productName, short productIndex, byte payType) {
      if(this.step != 0) {
         this.showAlert("警告", "当前正在进行交易处理，请稍候...", this, returnGameCommand, (Command)null);
      } else {
         if(this.worker == null) {
            this.startWorker();
         }

         FrameState.returnScreen = screen;
         FrameState.productName = productName;
         FrameState.productIndex = productIndex;
         this.showAlert("温馨提示", "正在获取商品信息，请稍候...", this, returnGameCommand, (Command)null);
         this.step = 5;
         FrameState.messageSender.requestSmsInfo(productName, payType, productIndex, FrameState.recentItems.getCurrentUserId());
      }
   }

   /**
    * Validates the card form in the order card number, card password, face value, captcha,
    * stopping at the first failure with an error screen whose retry command returns to cardForm.
    * Nothing happens when the form fields do not exist.
    */
   private void submitCardPayment() {
      if(this.cardNumberField != null && this.cardPasswordField != null && this.faceValueChoice != null) {
         String cardNumber = this.cardNumberField.getString();
         String cardPassword = this.cardPasswordField.getString();
         if(cardNumber != null && cardNumber.length() > 0) {
            if(cardPassword != null && cardPassword.length() > 0) {
               // Index 0 is the placeholder entry, so only indexes 1 to 3 pass.
               if(this.faceValueChoice.getSelectedIndex() < 1) {
                  this.showAlert("错误提示", "请选择神州付卡金额", this, retryCommand, (Command)null);
               } else {
                  String captcha = null;
                  if(this.captchaField != null) {
                     captcha = this.captchaField.getString();
                  }

                  // Checked only when a captcha field exists, which showCardForm creates only with
                  // a captcha image; without one, captcha stays null and null bytes are sent.
                  if(captcha != null && captcha.length() <= 0) {
                     this.showAlert("错误提示", "请输入验证码！", this, retryCommand, (Command)null);
                  } else {
                     this.showAlert("温馨提示", "正在提交服务器，请稍候...", this, backCommand, (Command)null);
                     // Step 11 is set before sending so onPayResponse accepts the reply.
                     this.step = 11;
                     // Choice index 1, 2, 3 map to face values 30, 50, 100.
                     FrameState.messageSender.sendShenZhouFuPayGood(FrameState.productName, FrameState.recentItems.getCurrentUserId(), this.cardResponse.resultCode, captcha == null?null:captcha.getBytes(), this.cardNumberField.getString(), this.cardPasswordField.getString(), (short)(this.faceValueChoice.getSelectedIndex() == 1?30:(this.faceValueChoice.getSelectedIndex() == 2?50:100)));
                  }
               }
            } else {
               this.showAlert("错误提示", "请输入神州付卡密码", this, retryCommand, (Command)null);
            }
         } else {
            this.showAlert("错误提示", "请输入神州付卡号", this, retryCommand, (Command)null);
         }

      }
   }

   /**
    * Repeats the login with the number and password that submitQqLogin kept in FrameState plus the
    * typed captcha; step 4 marks the wait.
    */
   private void submitCaptchaLogin() {
      String captcha;
      if((captcha = this.captchaField.getString()) != null && captcha.length() > 0) {
         this.showAlert("温馨提示", "正在登录验证服务器，请稍候...", this, backCommand, (Command)null);
         this.step = 4;
         FrameState.messageSender.login(FrameState.userId, FrameState.sid, FrameState.qqNumber, FrameState.password, captcha.getBytes(), passType, false);
         ByteCodec.logDebug("开始带图片验证码登录...");
      } else {
         this.showAlert("错误提示", "验证码不能为空，请重新输入！", this, retryCommand, (Command)null);
      }
   }

   /**
    * FrameState.userId is looked up for the typed QQ number before the number is validated.
    */
   private void submitQqLogin() {
      // A parse result of 0 or below is rejected below with an error screen whose retry command
      // shows loginForm again.
      FrameState.qqNumber = ByteCodec.parseQQNum(this.qqField.getString());
      FrameState.password = this.passwordField.getString();
      FrameState.userId = FrameState.recentItems.getUserIdById(FrameState.qqNumber);
      if(FrameState.qqNumber <= 0) {
         this.showAlert("错误提示", "请输入正确的QQ号码！", this, retryCommand, (Command)null);
      } else if(FrameState.password != null && FrameState.password.length() > 0) {
         this.showAlert("温馨提示", "正在登录验证服务器，请稍候...", this, backCommand, (Command)null);
         ByteCodec.logDebug("开始登录...");
         this.step = 2;
         // The first attempt carries no captcha; a reply with code 2 asks for one.
         FrameState.messageSender.login(FrameState.userId, FrameState.sid, FrameState.qqNumber, FrameState.password, null, passType, false);
      } else {
         this.showAlert("错误提示", "密码不能为空！", this, retryCommand, (Command)null);
      }
   }

   /**
    * Builds a new Form on each call, not an LCDUI Alert, and replaces infoForm; it stays shown
    * until a command or another screen replaces it. Either command may be null, and with both
    * null, as in sendSms, the screen has no commands.
    */
   public final void showAlert(String title, String text, CommandListener listener, Command first, Command second) {
      this.infoForm = new Form(title);
      this.infoForm.append(text);
      if(first != null) {
         this.infoForm.addCommand(first);
      }

      if(second != null) {
         this.infoForm.addCommand(second);
      }

      this.infoForm.setCommandListener(listener);
      FrameState.display.setCurrent(this.infoForm);
   }

   /**
    * Builds the verification form from a reply: session is the prompt and extra, when not empty,
    * is decoded as the captcha image. Mode 1 is login (step 3), 4 payment (step 15) and 7 SMS
    * (step 6); any other mode keeps step.
    */
   private void showVerifyForm(ResponsePacket response, byte mode) {
      this.verifyForm = null;
      this.captchaImage = null;
      this.captchaField = null;
      this.refreshItem = null;
      String text = response.session;
      Image image = null;
      if(response.extra != null && response.extra.length > 0) {
         image = Image.createImage(response.extra, 0, response.extra.length);
      }

      if(text == null || text.length() <= 0) {
         text = "为了您的帐户安全，请输入验证码。";
      }

      this.verifyForm = new Form("验证检查");
      this.verifyForm.append(text + "\n");
      // Captcha field, image and refresh button are created only with an image, so code that tests
      // captchaImage or captchaField can tell whether a captcha is shown.
      if(image != null) {
         this.captchaField = new TextField("验证码：", "", 6, TextField.NUMERIC);
         this.captchaImage = new ImageItem(null, image, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "验证图片");
         this.refreshItem = new StringItem(null, "刷新", Item.BUTTON);
         this.refreshItem.setItemCommandListener(this);
         // The default command makes pressing the button call commandAction(Command, Item) with
         // refreshCommand.
         this.refreshItem.setDefaultCommand(refreshCommand);
         this.refreshItem.setLayout(Item.LAYOUT_LEFT);
         this.verifyForm.append(this.captchaField);
         this.verifyForm.append(this.captchaImage);
         this.verifyForm.append(this.refreshItem);
      }

      // The SMS form sends through sendSmsCommand; the other modes use submitCommand.
      if(mode == 7) {
         this.verifyForm.addCommand(sendSmsCommand);
      } else {
         this.verifyForm.addCommand(submitCommand);
      }

      // Login and payment captcha forms offer back; the SMS form only offers a return to the game.
      if(mode == 1 || mode == 4) {
         this.verifyForm.addCommand(backCommand);
      } else {
         this.verifyForm.addCommand(returnGameCommand);
      }

      this.verifyForm.setCommandListener(this);
      switch(mode) {
      case 1:
         this.step = 3;
         break;
      case 4:
         this.step = 15;
         break;
      case 7:
         this.step = 6;
         break;
      default:
         break;
      }

      FrameState.display.setCurrent(this.verifyForm);
   }

   /**
    * Shows the card-payment notice with the do-not-show box unchecked (the flags array starts all
    * false) and enters step 8, where confirmCommand stores the box and continues.
    */
   private void showNoticeForm() {
      this.noticeForm = null;
      this.noticeCheck = null;
      this.noticeForm = new Form("注意事项");
      boolean[] flags = new boolean[1];
      this.noticeCheck = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
      this.noticeCheck.append("不再提示", null);
      this.noticeCheck.setSelectedFlags(flags);
      this.noticeForm.append(this.noticeCheck);
      this.noticeForm.append("1.支持【中国移动】发行的【全球通】、【动感地带】或【神州行】手机话费充值卡，可在售卡处（如报刊亭，移动营业厅）购买。\n2.当前仅支持的面值为【30元】，【50元】和【100元】的充值卡，选择的【充值卡面值】必须和【实际卡面值】一致，否则会导致您支付失败，同时卡内金额被【一次性扣费】，并且短时间内无法给您提供您购买的服务。\n");
      this.noticeForm.addCommand(confirmCommand);
      this.noticeForm.addCommand(returnGameCommand);
      this.noticeForm.setCommandListener(this);
      this.step = 8;
      FrameState.display.setCurrent(this.noticeForm);
   }

   /**
    * Clears the old captcha references first, so submitCardPayment skips the captcha check when
    * this reply carries no image.
    */
   private void showCardForm(ShenZhouFuBuyResponse response) {
      this.cardForm = null;
      this.cardNumberField = null;
      this.cardPasswordField = null;
      this.faceValueChoice = null;
      this.captchaField = null;
      this.captchaImage = null;
      Image image = null;
      if(response.extra != null && response.extra.length > 0) {
         image = Image.createImage(response.extra, 0, response.extra.length);
      }

      this.cardForm = new Form("手机充值卡支付");
      this.cardNumberField = new TextField("充值卡卡号：", "", 30, TextField.NUMERIC);
      this.cardPasswordField = new TextField("充值卡密码：", "", 30, TextField.NUMERIC);
      String[] faceValues;
      (faceValues = new String[4])[0] = "--请选择--";
      faceValues[1] = "30元";
      faceValues[2] = "50元";
      faceValues[3] = "100元";
      this.faceValueChoice = new ChoiceGroup("充值卡面额：", ChoiceGroup.POPUP, faceValues, null);
      if(image != null) {
         this.captchaField = new TextField("验证码：", "", 6, TextField.NUMERIC);
         this.captchaImage = new ImageItem(null, image, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "验证图片");
         this.refreshItem = new StringItem(null, "刷新", Item.BUTTON);
         this.refreshItem.setItemCommandListener(this);
         this.refreshItem.setDefaultCommand(refreshCommand);
         this.refreshItem.setLayout(Item.LAYOUT_LEFT);
      }

      this.cardForm.append(this.cardNumberField);
      this.cardForm.append(this.cardPasswordField);
      this.cardForm.append(this.faceValueChoice);
      if(image != null) {
         this.cardForm.append(this.captchaField);
         this.cardForm.append(this.captchaImage);
         this.cardForm.append(this.refreshItem);
      }

      this.cardForm.addCommand(submitCommand);
      this.cardForm.addCommand(returnGameCommand);
      this.cardForm.setCommandListener(this);
      // Step 10 routes submitCommand to submitCardPayment.
      this.step = 10;
      FrameState.display.setCurrent(this.cardForm);
   }

   /**
    * Dispatches by Command identity, which works because each command is a single static object;
    * the meaning of submit, back and retry depends on step.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == loginCommand) {
         this.submitQqLogin();
      } else if(command == submitCommand) {
         // Submit in step 3 is the login captcha, in 13 and 15 the purchase form, in 10 the card
         // form; other steps ignore it.
         if(this.step == 3) {
            this.submitCaptchaLogin();
         } else if(this.step == 13 || this.step == 15) {
            this.submitPayment();
         } else if(this.step == 10) {
            this.submitCardPayment();
         }
      } else if(command == backCommand) {
         // Back returns from a waiting or error screen to the form of the current stage, clearing
         // captcha text; steps without a case do nothing.
         switch(this.step) {
         case 2:
         case 3:
            this.step = 1;
            FrameState.display.setCurrent(this.loginForm);
            break;
         case 4:
            this.step = 3;
            this.captchaField.setString("");
            FrameState.display.setCurrent(this.verifyForm);
            break;
         case 6:
            this.captchaField.setString("");
            FrameState.display.setCurrent(this.verifyForm);
            break;
         case 7:
            this.step = 6;
            this.captchaField.setString("");
            FrameState.display.setCurrent(this.verifyForm);
            break;
         case 10:
            if(this.captchaField != null) {
               this.captchaField.setString("");
            }

            FrameState.display.setCurrent(this.cardForm);
            break;
         case 11:
            this.step = 10;
            if(this.captchaField != null) {
               this.captchaField.setString("");
            }

            FrameState.display.setCurrent(this.cardForm);
            break;
         case 14:
            if(this.captchaImage != null) {
               // Back from a sent payment returns to the captcha form (step 15) when a captcha
               // image exists, otherwise to the plain form (step 13).
               this.step = 15;
            } else {
               this.step = 13;
            }

            if(this.captchaField != null) {
               this.captchaField.setString("");
            }

            FrameState.display.setCurrent(this.verifyForm);
            break;
         case 15:
            // Leaving the captcha form rebuilds the plain purchase form from balanceResponse and
            // drops captchaImage, so submitPayment then sends without a captcha.
            this.verifyForm = new Form("购买道具");
            this.verifyForm.append(this.balanceResponse.session);
            this.verifyForm.addCommand(submitCommand);
            this.verifyForm.addCommand(returnGameCommand);
            this.verifyForm.setCommandListener(this);
            this.captchaImage = null;
            this.captchaField.setString("");
            this.step = 13;
            FrameState.display.setCurrent(this.verifyForm);
            break;
         case 16:
            this.step = 1;
            FrameState.display.setCurrent(this.loginForm);
            break;
         default:
            break;
         }
      } else if(command == returnGameCommand) {
         // Step 0 lets a start method run again, and resetState stops the timeout thread and drops
         // all screens before control returns to the game.
         this.step = 0;
         this.resetState();
         FrameState.returnToGame();
      } else if(command == retryCommand) {
         ByteCodec.logDebug("check_back, status:" + this.step);
         // Retry only redisplays the form for the current step without changing it: step 1 shows
         // loginForm, 10 cardForm, the others verifyForm.
         switch(this.step) {
         case 1:
            FrameState.display.setCurrent(this.loginForm);
            break;
         case 3:
         case 6:
         case 13:
         case 15:
            FrameState.display.setCurrent(this.verifyForm);
            break;
         case 10:
            FrameState.display.setCurrent(this.cardForm);
            break;
         default:
            break;
         }
      } else if(command == reloginCommand) {
         // Stops the proxy, then shows a rebuilt login form with the password cleared even if it
         // was saved.
         FrameState.proxy.stop();
         this.buildLoginForm();
         this.passwordField.setString("");
         this.step = 1;
         FrameState.display.setCurrent(this.loginForm);
      } else if(command == confirmCommand) {
         // Acts only on the notice form; in any other step confirm does nothing.
         if(this.step == 8) {
            boolean[] flags = new boolean[1];
            this.noticeCheck.getSelectedFlags(flags);
            // A stored true makes startGoodsOrder skip the notice next time.
            RecordStorage.saveFlag(flags[0]);
            this.noticeForm = null;
            this.noticeCheck = null;
            this.requestGoodsInfo();
         }
      } else if(command == sendSmsCommand) {
         if(this.goodsResponse != null) {
            this.sendSms(this.goodsResponse);
         }
      } else if(command == historyCommand || command == deleteCommand) {
         // After a delete the login form is rebuilt, since the current saved account may have
         // changed, and the list is rebuilt from the updated entries.
         if(command == deleteCommand) {
            FrameState.recentItems.remove(this.historyList.getSelectedIndex());
            this.buildLoginForm();
         }

         this.showHistoryList();
         FrameState.display.setCurrent(this.historyList);
      } else if(command == selectCommand) {
         // Makes the chosen entry current and refills the login form from it.
         FrameState.recentItems.select(this.historyList.getSelectedIndex());
         this.buildLoginForm();
         this.step = 1;
         FrameState.display.setCurrent(this.loginForm);
      } else if(command == EXIT) {
         FrameState.midlet.notifyDestroyed();
      } else if(command == registerQQCommand) {
         this.openPlatformUrl("http://register.example/g/s?aid=getAccount");
      } else if(command == gameCenterCommand) {
         this.openPlatformUrl("http://gamecenter.example/g/s?aid=gc_index&s_it=1");
      }

   }

   /**
    * Handles the captcha refresh button. In step 3 it repeats the login with the refresh flag and
    * raises pendingCaptcha so the reply is accepted; in step 15 it repeats the payment without a
    * captcha; elsewhere it asks for a new image, answered through onCaptchaResponse.
    */
   public final void commandAction(Command command, Item item) {
      if(command == refreshCommand) {
         if(this.step == 3) {
            this.pendingCaptcha = true;
            FrameState.messageSender.login(FrameState.userId, FrameState.sid, FrameState.qqNumber, FrameState.password, null, passType, true);
         } else if(this.step == 15) {
            FrameState.messageSender.submitQbPayment(FrameState.productName, FrameState.recentItems.getCurrentUserId(), this.balanceResponse.resultCode, null, FrameState.recentItems.getSavedPassword(), true);
         } else {
            FrameState.messageSender.refreshCaptcha(FrameState.cpId, FrameState.gameId, FrameState.uid, FrameState.sid);
         }
      }

   }

   /**
    * Any edit to the password field sets the shared passType to 0 for later login calls; nothing
    * in this class sets it back to 1.
    */
   public final void itemStateChanged(Item item) {
      if(item == this.passwordField) {
         passType = 0;
      }

   }

   /**
    * Acts only while a payment is in progress (steps 11, 14, 15); response.command selects the
    * outcome and session carries the message text.
    */
   public final void onPayResponse(ResponsePacket response) {
      if(this.step == 15 || this.step == 14 || this.step == 11) {
         ByteCodec.logDebug("支付应答状态status:" + response.command);
         switch(response.command) {
         case 0:
            // Step 11 is the card payment, which gets its own success title.
            if(this.step == 11) {
               this.showAlert("请求成功", response.session, this, returnGameCommand, (Command)null);
            } else {
               this.showAlert("购买成功", response.session, this, returnGameCommand, (Command)null);
            }

            // Success drops all cached responses so none is reused by a later submit.
            this.balanceResponse = null;
            this.goodsResponse = null;
            this.cardResponse = null;
            break;
         case 1:
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
            // After a sent payment, a new image in extra replaces the current captcha; the
            // warning's back command then returns to the form showing it.
            if(this.step == 14) {
               Image image = null;
               if(response.extra != null && response.extra.length > 0 && this.captchaImage != null) {
                  image = Image.createImage(response.extra, 0, response.extra.length);
                  this.captchaImage.setImage(image);
               }
            } else {
               // In steps 11 and 15 the old image is cleared, then replaced from extra or
               // requested anew; exceptions here are logged, not thrown.
               try {
                  this.captchaImage.setImage((Image)null);
                  Image image = null;
                  if(response.extra != null && response.extra.length > 0) {
                     image = Image.createImage(response.extra, 0, response.extra.length);
                     this.captchaImage.setImage(image);
                  } else if(this.step == 15) {
                     FrameState.messageSender.submitQbPayment(FrameState.productName, FrameState.recentItems.getCurrentUserId(), this.balanceResponse.resultCode, null, FrameState.recentItems.getSavedPassword(), true);
                  } else {
                     FrameState.messageSender.refreshCaptcha(FrameState.cpId, FrameState.gameId, FrameState.uid, FrameState.sid);
                  }
               } catch (Exception e) {
                  ByteCodec.logDebug("生成验证码图片错误！详细信息：" + e.toString());
               }
            }
            break;
         case 2:
            this.showAlert("警告", response.session, this, reloginCommand, (Command)null);
            break;
         case 3:
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
            break;
         case 4:
            this.showAlert("警告", response.session, this, returnGameCommand, (Command)null);
            break;
         case 5:
            ByteCodec.logDebug(" handlePayGoodsPkg, sid: " + response.sid);
            FrameState.sid = response.sid;
            // Code 5 asks for a payment captcha: the verify form in mode 4 with the new sid.
            this.showVerifyForm(response, (byte)4);
            this.step = 15;
            break;
         case 6:
            // Code 6 switches to the SMS route with payType 1; step 5 lets onGoodsResponse take
            // the reply.
            this.step = 5;
            FrameState.messageSender.requestSmsInfo(FrameState.productName, (byte)1, FrameState.productIndex, FrameState.recentItems.getCurrentUserId());
            break;
         default:
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
         }
      }

   }

   /**
    * Handles the card-goods reply only in step 9. Codes 0 and 5 store the sid and open the card
    * form, 2 offers a new login, and others show the server text or a fixed message.
    */
   public final void onCardResponse(ShenZhouFuBuyResponse response) {
      if(this.step == 9) {
         this.cardResponse = response;
         ByteCodec.logDebug("curSZB.status:" + this.cardResponse.command);
         switch(this.cardResponse.command) {
         case 0:
         case 5:
            FrameState.sid = this.cardResponse.sid;
            ByteCodec.logDebug("sid:" + this.cardResponse.sid);
            this.showCardForm(this.cardResponse);
            break;
         case 2:
            this.showAlert("警告", this.cardResponse.session, this, reloginCommand, (Command)null);
            break;
         default:
            if(this.cardResponse.session != null) {
               this.showAlert("警告", this.cardResponse.session, this, returnGameCommand, (Command)null);
            } else {
               this.showAlert("警告", "系统错误,请稍候再试", this, returnGameCommand, (Command)null);
            }
         }

      }
   }

   /**
    * Handles the balance reply only in step 12 and keeps it for submitPayment. Code 0 clears the
    * sid and shows the purchase form with the server text and no captcha, entering step 13.
    */
   public final void onBalanceResponse(QBBuyResponse response) {
      if(this.step == 12) {
         this.balanceResponse = response;
         ByteCodec.logDebug("curQBB.status:" + this.balanceResponse.command);
         switch(this.balanceResponse.command) {
         case 0:
            FrameState.sid = "";
            this.verifyForm = new Form("购买道具");
            this.verifyForm.append(response.session);
            this.verifyForm.addCommand(submitCommand);
            this.verifyForm.addCommand(returnGameCommand);
            this.verifyForm.setCommandListener(this);
            this.captchaImage = null;
            this.step = 13;
            FrameState.display.setCurrent(this.verifyForm);
            break;
         case 2:
            this.showAlert("警告", this.balanceResponse.session, this, reloginCommand, (Command)null);
            break;
         default:
            if(response.session != null) {
               this.showAlert("警告", response.session, this, returnGameCommand, (Command)null);
            } else {
               this.showAlert("警告", "系统错误,请稍候再试！", this, returnGameCommand, (Command)null);
            }
         }

      }
   }

   /**
    * Handles the SMS info reply only in step 5; codes 0 and 5 store the sid and open the SMS
    * verify form, entering step 6.
    */
   public final void onGoodsResponse(SmsBuyResponse response) {
      if(this.step == 5) {
         this.goodsResponse = response;
         switch(this.goodsResponse.command) {
         case 0:
         case 5:
            FrameState.sid = this.goodsResponse.sid;
            this.showVerifyForm(this.goodsResponse, (byte)7);
            break;
         default:
            if(this.goodsResponse.session != null) {
               this.showAlert("警告", this.goodsResponse.session, this, returnGameCommand, (Command)null);
            } else {
               this.showAlert("警告", "系统错误,请稍候再试", this, returnGameCommand, (Command)null);
            }
         }

      }
   }

   /**
    * Accepted in steps 2 and 4, or in any step while a captcha refresh is pending.
    */
   public final void onLoginResponse(LoginResponse response) {
      if(this.pendingCaptcha || this.step == 2 || this.step == 4) {
         ByteCodec.logDebug("LoginResponse.status:" + response.command + ";guid:" + response.userId);
         // An empty or missing sid keeps the previous one, and a userId of 0 keeps the previous
         // FrameState.userId.
         if(response.sid != null && response.sid.length() > 0) {
            FrameState.sid = response.sid;
         }

         ByteCodec.logDebug("sid:" + FrameState.sid);
         if(response.userId != 0) {
            FrameState.userId = response.userId;
         }

         if(response.ipAddress != null && !"0.0.0.0".equals(response.ipAddress) && response.expireTime > 0) {
            String address = response.ipAddress + ":" + response.expireTime;
            if(!address.equals(RecordStorage.loadGlobalString())) {
               RecordStorage.saveGlobalString(address);
            }
         }

         switch(response.command) {
         case 0:
            // saveCheck is read before resetState drops it; the password is stored only when the
            // box is ticked, otherwise an empty one is stored.
            boolean[] flags = new boolean[1];
            this.saveCheck.getSelectedFlags(flags);
            FrameState.recentItems.saveAccount(FrameState.qqNumber, flags[0]?FrameState.password:"", FrameState.userId, flags[0]);
            FrameState.qqMode = true;
            FrameState.uid = response.token;
            ByteCodec.logDebug("uid:" + response.token);
            // Clears the transaction and stops the timeout thread before the game starts.
            this.resetState();
            FrameState.proxy.stop();
            this.step = 0;
            MGNetFrame.startQQGame();
            break;
         case 1:
            // Step 3 makes back return to the login form, whose password has been cleared.
            this.step = 3;
            this.passwordField.setString("");
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
            break;
         case 2:
            // For a refresh, an image ends the wait; without one the refresh request is sent again
            // and pendingCaptcha stays set.
            if(this.pendingCaptcha) {
               try {
                  if(response.extra != null && response.extra.length > 0) {
                     Image image = Image.createImage(response.extra, 0, response.extra.length);
                     this.captchaImage.setImage(image);
                     this.pendingCaptcha = false;
                     return;
                  }

                  this.pendingCaptcha = true;
                  FrameState.messageSender.login(FrameState.userId, FrameState.sid, FrameState.qqNumber, FrameState.password, null, passType, true);
               } catch (Exception e) {
                  ByteCodec.logDebug("生成验证码图片错误！详细信息：" + e.toString());
               }
            } else {
               // Without a pending refresh, the first captcha request opens the login verify form
               // in step 3.
               this.showVerifyForm(response, (byte)1);
            }
            break;
         case 3:
            this.showAlert("警告", response.session, this, EXIT, (Command)null);
            break;
         case 4:
            // The captcha image is replaced by the one in extra or cleared; back in step 4 returns
            // to the verify form with an empty field.
            this.captchaImage.setImage((Image)null);
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
            Image image = null;
            if(response.extra != null && response.extra.length > 0) {
               image = Image.createImage(response.extra, 0, response.extra.length);
            }

            this.captchaImage.setImage(image);
            break;
         case 5:
            // Keeps the account entry with an empty password and userId 0 while preserving its
            // stored flag.
            FrameState.recentItems.saveAccount(FrameState.qqNumber, "", 0, FrameState.recentItems.getFlagById(FrameState.qqNumber));
            this.passwordField.setString("");
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
            break;
         default:
            ByteCodec.logDebug("未标识登录应答代码！");
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
         }

      }
   }

   /**
    * Applies a refreshed captcha only when a captcha image item exists; otherwise the reply is
    * logged and dropped. Code 0 with empty extra sets a null image, clearing it.
    */
   public final void onCaptchaResponse(RefreshPicResponse response) {
      if(this.captchaImage == null) {
         ByteCodec.logDebug("验证页不存在！退出");
      } else {
         switch(response.command) {
         case 0:
            Image image = null;
            if(response.extra != null && response.extra.length > 0) {
               image = Image.createImage(response.extra, 0, response.extra.length);
            }

            this.captchaImage.setImage(image);
            break;
         default:
            this.showAlert("警告", response.session, this, backCommand, (Command)null);
         }

      }
   }

   /**
    * Builds the purchase SMS and sends it from step 7. The body is smsPort followed by cpId,
    * gameId, uid, productName, resultCode and captcha, each preceded by one space, plus one trailing
    * space.
    */
   private void sendSms(SmsBuyResponse response) {
      String captcha = null;
      if(this.captchaField != null) {
         captcha = this.captchaField.getString();
      }

      // Only an existing but empty captcha field blocks the send.
      if(captcha != null && captcha.length() <= 0) {
         this.showAlert("错误提示", "请输入验证码！", this, retryCommand, (Command)null);
      } else {
         // A wait screen without commands; onSmsResult replaces it.
         this.showAlert("短信提示", "正在发送短信，请稍等...", this, (Command)null, (Command)null);
         String separator = " ";
         StringBuffer message;
         (message = new StringBuffer(response.smsPort)).append(separator);
         message.append(FrameState.cpId);
         message.append(separator);
         message.append(FrameState.gameId);
         message.append(separator);
         message.append(FrameState.uid);
         message.append(separator);
         message.append(FrameState.productName);
         message.append(separator);
         message.append(response.resultCode);
         message.append(separator);
         message.append(captcha);
         message.append(separator);
         message.append(separator);
         if(this.smsSender == null) {
            this.smsSender = new SmsSender(this);
         }

         // Step 7 makes back return to the SMS form in step 6.
         this.step = 7;
         this.smsSender.send(response.smsAddress, message.toString(), 10000);
      }
   }

   /**
    * Result 1 reports failure and 2 success; any other value shows nothing new. Every result drops
    * the goods reply and sets step 0 without resetState, so the timeout thread keeps running.
    */
   public final void onSmsResult(int result) {
      switch(result) {
      case 1:
         this.showAlert("短信提示", "发送短信失败", this, returnGameCommand, (Command)null);
         break;
      case 2:
         this.showAlert("短信提示", "发送短信成功", this, returnGameCommand, (Command)null);
      }

      this.goodsResponse = null;
      this.step = 0;
   }

   /**
    * Stops the timeout thread by clearing running and waiting in join, about one 500 ms tick at
    * most, then drops every screen and cached response so the next flow rebuilds them.
    */
   private void resetState() {
      if(this.worker != null) {
         this.running = false;

         try {
            this.worker.join();
         } catch (Exception e) {
         }

         this.worker = null;
      }

      this.historyList = null;
      this.infoForm = null;
      this.loginForm = null;
      this.qqField = null;
      this.passwordField = null;
      this.captchaField = null;
      this.saveCheck = null;
      this.verifyForm = null;
      this.captchaImage = null;
      this.refreshItem = null;
      this.cardForm = null;
      this.cardNumberField = null;
      this.cardPasswordField = null;
      this.faceValueChoice = null;
      this.noticeForm = null;
      this.noticeCheck = null;
      this.balanceResponse = null;
      this.goodsResponse = null;
      this.cardResponse = null;
   }

   static {
      EXIT = new Command("退出", Command.EXIT, 1);
      loginCommand = new Command("登录", Command.OK, 1);
      reloginCommand = new Command("重新登录", Command.OK, 1);
      submitCommand = new Command("提交", Command.OK, 1);
      confirmCommand = new Command("确定", Command.OK, 1);
      sendSmsCommand = new Command("发送短信", Command.OK, 4);
      backCommand = new Command("返回", Command.BACK, 2);
      retryCommand = new Command("重新输入", Command.BACK, 2);
      returnGameCommand = new Command("返回游戏", Command.BACK, 1);
      deleteCommand = new Command("删除", Command.SCREEN, 4);
      selectCommand = new Command("选择", Command.OK, 1);
      registerQQCommand = new Command("注册QQ号", Command.ITEM, 3);
      historyCommand = new Command("历史号码", Command.ITEM, 2);
      gameCenterCommand = new Command("游戏中心", Command.ITEM, 4);
      refreshCommand = new Command("刷新", Command.OK, 1);
   }

}
