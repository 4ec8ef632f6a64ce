package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// ================================================================
// PhotoUploader - 拍照与照片上传
// 实现了 CommandListener 接口，在取景、命名输入框、网络选择等表单间切换。
// 网络A：请求发往 WAP 网关（设置 gateway），真正的远程主机通过 X-Online-Host 请求头指定；
// 网络B：直接连接配置的 URL。
// Payload: [user \x1D pass \x1A name 0x00 lenLo lenHi photoBytes]
// ================================================================
public final class PhotoUploader implements CommandListener, Runnable {

    // UI state machine
    private static final byte UI_IDLE = 0;      // 无活跃 UI
    private static final byte UI_NAME_ENTRY = 1;      // 正在输入照片名
    private static final byte UI_NET_CHOICE = 2;      // 选择网络

    // ---- instance fields ----
    public Player player;
    public VideoControl videoControl = null;  // null until camera started
    public Form form;
    public TextField nameField;
    public ChoiceGroup networkChoice;
    public String photoName;
    public byte[] photoData;        // snapshot PNG bytes
    public byte[] payload;          // full upload payload (credentials + name + photo)
    public int networkSelection;
    public byte uiState = UI_IDLE;

    // ================================================================
    // startCamera()  -  first screen shown
    // Starts the camera preview via JSR-135. On success, shows a viewfinder
    // Form with 拍照 (snapshot) / 返回 commands. On any failure, falls back
    // to the main canvas with a 调用照像功能失败 message.
    // ================================================================
    public final void startCamera() {
        try {
            player = Manager.createPlayer("capture://video"); // device camera source
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
                form = new Form("拍照");
                Item viewfinder = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                viewfinder.setLayout(Item.LAYOUT_CENTER);
                form.append(viewfinder); // live preview
                form.addCommand(new Command("拍照", Command.OK, 1)); // snapshot
                form.addCommand(new Command("返回", Command.BACK, 1));      // abandon
                form.setCommandListener(this);
                MainCanvas.setCurrent(form);
                player.start(); // begin preview
            }
            videoControl.setVisible(true);
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            MainCanvas.setCurrent(MainCanvas.canvas);
            MainCanvas.pendingMessages.addElement("<pmg>调用照像功能失败");
        }
        uiState = UI_IDLE;
    }

    // ================================================================
    // commandAction()  -  CommandListener
    // 按命令标签处理拍照与发送流程：
    //   ① "返回"：在网络选择界面时回到命名输入框，否则回到主画面。
    //   ② "拍照"：对视频控件进行快照，然后提示输入照片名称。
    //   ③ "确定"：验证输入的名称（至少 4 个字符），然后显示网络选择框。
    //   ④ "发送"：准备 payload 并在后台线程中上传。
    //   ⑤ "放弃"：放弃上传，回到主画面。
    // ================================================================
    public final void commandAction(Command cmd, Displayable d) {
        if (d != form) return; // only handle commands from our form
        String label = cmd.getLabel();
        if ("返回".equals(label)) {
            if (uiState == UI_NET_CHOICE) {
                // re-enter photo name
                showNameInput("请为照片命名(4~16字)", photoName);
                return;
            }
            player.close(); // release the camera
            MainCanvas.setCurrent(MainCanvas.canvas); // exit camera
            MainCanvas.pendingWait = -1;
            return;
        }
        if ("拍照".equals(label)) {
            try {
                // 160x120 PNG snapshot
                photoData = videoControl.getSnapshot("encoding=png&width=160&height=120");
                showNameInput("请为照片命名(4~16字)", photoName);
                return;
            } catch (MediaException e) {
                player.close();
                MainCanvas.setCurrent(MainCanvas.canvas);
                MainCanvas.pendingMessages.addElement("<pmg>对不起，拍照失败");
                return;
            }
        }
        if ("确定".equals(label)) {
            photoName = nameField.getString();
            if (photoName.length() < 4) {
                showNameInput("您输入的名字太短了(4~16字)！！！", photoName); // name too short
                return;
            }
            showNetworkChoice("请选择网络连接", 0, false); // A / B
            return;
        }
        if ("发送".equals(label)) {
            networkSelection = networkChoice.getSelectedIndex();
            player.close();
            if (payload == null) buildPayload();
            if (payload != null) {
                MainCanvas.pendingWait = 60;
                new Thread(this).start(); // spawn upload thread
            } else {
                MainCanvas.pendingWait = -1;
                MainCanvas.pendingMessages.addElement("<pmg>准备数据出现错误");
            }
            MainCanvas.setCurrent(MainCanvas.canvas);
            return;
        }
        if ("放弃".equals(label)) {
            MainCanvas.pendingWait = -1; // give up upload, back to canvas
            MainCanvas.setCurrent(MainCanvas.canvas);
        }
    }

    // Form with a single TextField for the photo name (up to 16 characters).
    // Adds 确定 / 返回 commands; commandAction routes "确定".
    private void showNameInput(String title, String text) {
        form = new Form("");
        nameField = new TextField(title, "", 16, TextField.ANY); // 最多 16 字
        if (text != null) {
            nameField.setString(text);
        }
        form.append(nameField);
        form.addCommand(new Command("确定", Command.OK, 1));
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        MainCanvas.setCurrent(form);
        uiState = UI_NAME_ENTRY;
    }

    // Exclusive ChoiceGroup with 网络A / 网络B. "发送" uploads with the selected network.
    // uploadFailed:   false = shown after naming (adds 返回),
    //                 true = shown after a failed upload (adds 放弃).
    private void showNetworkChoice(String title, int selected, boolean uploadFailed) {
        form = new Form("");
        String[] networks = {"网络A", "网络B"};
        networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, networks, null);
        networkChoice.setSelectedIndex(0, selected == 0);
        networkChoice.setSelectedIndex(1, selected == 1);
        form.append(networkChoice);
        form.addCommand(new Command("发送", Command.OK, 1));
        if (uploadFailed) form.addCommand(new Command("放弃", Command.BACK, 1));  // 放弃 / 返回
        else form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        MainCanvas.setCurrent(form);
        uiState = UI_NET_CHOICE;
    }

    // ================================================================
    // run()  -  upload thread
    // POSTs payload: 网络A goes through the WAP gateway (setting "gateway") with the
    // real host in X-Online-Host, 网络B connects to the "photo" URL directly.
    //
    // If HTTP 2xx, return to the main canvas with 照片发送成功.
    // Otherwise reopen showNetworkChoice with 发送失败，请重新选择网络
    // and let the user retry another network.
    // ================================================================
    public final void run() {
        String siteUrl = MainCanvas.getConfig("photo");
        String target = null;
        HttpConnection conn = null;
        OutputStream out = null;
        MainCanvas.pendingWait = 60;

        int hostEnd = siteUrl.indexOf("/", 8); // after "http://"
        if (hostEnd > 0) target = siteUrl.substring(7, hostEnd);
        else target = siteUrl.substring(7);
        String requestUrl = MainCanvas.getConfig("gateway")
                + siteUrl.substring(siteUrl.indexOf("/", 8));
        try {
            if (networkSelection == 0) {
                // Tunnel: connect to local gateway but name the real host in X-Online-Host
                conn = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE, true);
                conn.setRequestProperty("X-Online-Host", target);
            } else {
                // Direct connection to the real URL
                conn = (HttpConnection) Connector.open(siteUrl, Connector.READ_WRITE, true);
            }
            configureConnection(conn);
            conn.setRequestProperty("Content-Length", "" + payload.length);
            out = conn.openOutputStream();
            out.write(payload);
            out.close();
            int status = conn.getResponseCode();
            if (status >= 200 && status < 300) {
                MainCanvas.setCurrent(MainCanvas.canvas); // success -> main canvas
                MainCanvas.pendingWait = -1;
                MainCanvas.pendingMessages.addElement("<pmg>照片发送成功");
            } else {
                // Reopen network choice so the player can retry
                showNetworkChoice("发送失败，请重新选择网络", networkSelection, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reopen network choice so the player can retry
            showNetworkChoice("发送失败，请重新选择网络", networkSelection, true);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // Fixed headers for the non-standard photo-upload request.
    private static void configureConnection(HttpConnection c) throws IOException {
        c.setRequestMethod("POST");
        c.setRequestProperty("Connection", "close");
        c.setRequestProperty("Pragma", "no-cache");
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setRequestProperty("accept", "text/plain");
    }

    // Build payload = [user \x1D pass \x1A photoName \x00 lenLo lenHi photoBytes] and register
    // it via MainCanvas.setPayload(). Requires user and pass to be known.
    private void buildPayload() {
        String user = MainCanvas.getConfig("usr");
        String pass = MainCanvas.getConfig("pwd");
        if (user == null || pass == null) {
            payload = null;
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(user.getBytes("UTF-8"));
            buf.write(29); // 0x1D credentials separator
            buf.write(pass.getBytes("UTF-8"));
            buf.write(26);  // 0x1A
            buf.write(photoName.getBytes("UTF-8"));
            buf.write(0);   // null-byte separator
            buf.write(photoData.length & 255); // low byte of the photo length
            buf.write(photoData.length >> 8 & 255); // high byte
            buf.write(photoData);
            payload = buf.toByteArray();
            MainCanvas.setPayload(payload);
        } catch (Exception e) {
            payload = null;
        }
    }

}
