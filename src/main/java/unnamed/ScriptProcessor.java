package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 剧本处理器 - 解析和渲染界面命令。
 * 管理气泡队列、菜单、输入框、面板等
 * 各种游戏界面元素。主要负责 paint() 绘制循环和 dispatchCommand() 命令分发。
 * 管理聊天系统和 IM 系统，处理子屏幕和气泡文本显示。
 */
public final class ScriptProcessor implements CanvasScreen {
    public boolean popupActive;
    public boolean menuLocked;
    public byte state;
    public String title;
    public int countdown;
    public ChannelPage chatPanel;
    public MenuView popupMenu;
    public int bubbleY;
    public int bubbleX;
    public int animTick;
    public Vector subScreens;
    public Vector pendingBubbles;
    public TextLine2 currentBubble;
    public int bubblePhase;
    public TextFlow bubbleQueue;
    public MessageStore imState;
    public ShopSellMenu sellPanel;
    public boolean loggedIn;
    public int titleColor;
    public GameMap mapView;
    public String[] autoConnectHosts = null;
    public String pilotMenu;
    private int waitCountdown = -1;

    public ScriptProcessor() {
        this.subScreens = new Vector();
        this.chatPanel = new ChannelPage();
        this.bubbleQueue = new TextFlow();
        this.popupMenu = new MenuView(7);
        this.pendingBubbles = new Vector();
        this.imState = new MessageStore();
        this.imState.buildMenu();
        this.titleColor = 0xFFFFFF;
    }

    public final int keyPressed(int key) {
        if (key == Canvas.KEY_STAR) {
            if (this.mapView != null) {
                this.mapView.infoVisible = !this.mapView.infoVisible;
                return -1000;
            }
            if (!(MainCanvas.currentScreen instanceof BattleScreen)) {
                int starKeyCfg = 2;
                String cfgVal;
                if ((cfgVal = MainCanvas.getConfig("setStarKey")) != null) {
                    starKeyCfg = Integer.parseInt(cfgVal);
                }
                if (starKeyCfg == 2) {
                    if (MainCanvas.starCount > 0) {
                        MainCanvas.starCount = 0;
                    } else {
                        MainCanvas.starCount = 2;
                    }
                } else {
                    MainCanvas.starCount++;
                    if (MainCanvas.starCount >= starKeyCfg) {
                        MainCanvas.starCount = 0;
                    }
                }
                return -1000;
            }
        } else {
            if (key == Canvas.KEY_POUND && !(MainCanvas.currentScreen instanceof CharacterSelectScreen)) {
                if (!MainCanvas.inputLocked) {
                    if (this.imState.unreadCount > 0 && this.loggedIn && this.state == 0 && this.imState.state == 0) {
                        this.imState.keepOpen = true;
                        this.imState.buildMenu();
                        MainCanvas.pendingMessages.addElement(new StringBuffer().append("<imAcc ").append(this.imState.lastSender).append(" look").toString());
                    } else if (this.imState.state != 2) {
                        this.nextState();
                        this.imState.keepOpen = false;
                    } else {
                        this.state = 0;
                        this.imState.state = 0;
                        this.imState.closeChat();
                        this.imState.keepOpen = false;
                    }
                }
                return -1000;
            }
            if (this.subScreens.size() > 0 && (key = ((CanvasScreen) this.subScreens.lastElement()).keyPressed(key)) == -1000) {
                return -1000;
            }
        }
        return key;
    }

    public final int[] handlePointer(int[] point) {
        if (point != null && this.state == 1 && MainCanvas.hitTest(point, 0, MainCanvas.screenHeight + 30, 40, 30)) {
            this.keyPressed(Canvas.KEY_NUM7);
        }
        if (this.subScreens.size() > 0) {
            ((CanvasScreen) this.subScreens.lastElement()).handlePointer(point);
            return null;
        }
        return point;
    }

    public final void paint(Graphics g) {
        if (this.popupActive && this.bubbleQueue.items.size() > 0) {
            if (this.animTick == 30 || this.animTick > 39) {
                if (this.animTick > 39) {
                    this.animTick = 31;
                }
                this.bubbleQueue.items.removeElementAt(0);
                int scrollOffset = 0;
                for (int i = 0; i < (this.bubbleQueue.items.size() > 4 ? 4 : this.bubbleQueue.items.size()); i++) {
                    scrollOffset += ((TextLine2) this.bubbleQueue.items.elementAt(i)).height;
                }
                this.bubbleQueue.top = MainCanvas.screenHeight - scrollOffset;
            }
            if (this.bubbleQueue.items.size() == 0) {
                this.animTick = 0;
                this.popupActive = false;
            } else {
                this.bubbleQueue.paint(g);
            }
            this.animTick++;
        }
        if (this.subScreens.size() > 0) {
            int screenCount = this.subScreens.size();
            for (int i = 0; i < this.subScreens.size(); i++) {
                // 只绘制最上面的两层子屏幕
                if (i >= this.subScreens.size() - 2) {
                    ((CanvasScreen) this.subScreens.elementAt(i)).paint(g);
                    if (screenCount > this.subScreens.size()) {
                        i--;
                        screenCount = this.subScreens.size();
                    }
                }
            }
        }
        if (this.pendingBubbles.size() > 0 && this.currentBubble == null) {
            this.currentBubble = (TextLine2) this.pendingBubbles.elementAt(0);
            this.pendingBubbles.removeElementAt(0);
            this.bubblePhase = 0;
            this.bubbleY = -this.currentBubble.height;
            this.bubbleX = 0;
        }
        if (this.currentBubble != null) {
            if (this.bubbleY < 0) {
                this.bubbleY += 2;
            } else if (this.bubblePhase >= 0) {
                this.bubblePhase++;
                if (this.bubblePhase > 12) {
                    this.bubblePhase = -1;
                }
            }
            if (this.bubblePhase == -1) {
                if (this.bubbleX + this.currentBubble.textWidth > MainCanvas.screenWidth) {
                    this.bubbleX -= 8;
                } else {
                    this.bubblePhase = -20;
                }
            }
            MainCanvas.canvas.drawBackground(g, "tou5", 0, this.bubbleY, MainCanvas.screenWidth, this.currentBubble.height);
            this.currentBubble.draw(g, 0xFFFFFF, this.bubbleX, this.bubbleY, false);
            if (this.bubblePhase <= -10) {
                this.bubblePhase--;
                if (this.bubblePhase < -20) {
                    this.currentBubble = null;
                }
            } else if (this.bubblePhase < 0 && this.bubbleX + this.currentBubble.textWidth <= MainCanvas.screenWidth) {
                this.bubblePhase = -10;
            }
        }
        if (this.subScreens.size() == 0) {
            int bubbleOffset = this.currentBubble != null ? this.currentBubble.height : 0;
            if (this.title != null) {
                if (this.countdown > 0) {
                    MainCanvas.drawText(g, 1, bubbleOffset + 1, new StringBuffer().append(this.title).append("   倒计时：").append(this.countdown).append("秒").toString(), 0, Graphics.TOP | Graphics.LEFT);
                    MainCanvas.drawText(g, 0, bubbleOffset, new StringBuffer().append(this.title).append("   倒计时：").append(this.countdown).append("秒").toString(), this.titleColor, Graphics.TOP | Graphics.LEFT);
                    if (MainCanvas.frameCount % 10 == 0) {
                        this.countdown--;
                    }
                } else {
                    MainCanvas.drawText(g, 1, bubbleOffset + 1, this.title, 0, Graphics.TOP | Graphics.LEFT);
                    MainCanvas.drawText(g, 0, bubbleOffset, this.title, this.titleColor, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (this.imState.unreadCount > 0 && this.loggedIn) {
                if (MainCanvas.frameCount % 8 > 3) {
                    MainCanvas.canvas.drawIcon(g, MainCanvas.screenWidth - 20, bubbleOffset, 23, false);
                } else {
                    MainCanvas.canvas.drawIcon(g, MainCanvas.screenWidth - 20, bubbleOffset, 42, false);
                }
            }
        }
        if (this.waitCountdown >= 0) {
            int oscOffset = MainCanvas.frameCount % 60 - 30 > 0 ? MainCanvas.screenWidth - 64 - (MainCanvas.frameCount % 60 - 30) * 2 : MainCanvas.screenWidth - 64 - 60 + MainCanvas.frameCount % 60 * 2;
            int yOffset = MainCanvas.frameCount % 6 - 3;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(MainCanvas.loadImage("deplugin"), oscOffset, 30 + yOffset, Graphics.TOP | Graphics.LEFT);
            int totalSeconds = this.waitCountdown / 10;
            int minutes;
            if ((minutes = totalSeconds / 60) > 0) {
                MainCanvas.canvas.drawString(g, oscOffset - 1, 70 + yOffset, new StringBuffer().append("").append(minutes).toString(), 2, 2);
            }
            MainCanvas.canvas.drawString(g, oscOffset + 31, 70 + yOffset, new StringBuffer().append("").append(totalSeconds % 60).toString(), 2, 2);
            this.waitCountdown--;
        }
    }

    public final byte processMessages(Vector commands) {
        int i = 0;
        while (i < commands.size()) {
            Object element = commands.elementAt(i);
            byte result = 0;
            if (!element.getClass().isArray()) {
                result = this.dispatchCommand((String) element);
            }
            // 已处理的命令移出队列；负值表示需中断处理
            if (result != 0) {
                if (commands.size() > i) {
                    commands.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    public final byte dispatchCommand(String command) {
        TextLine2.outlineSet = false;
        TextLine2.flashSet = false;
        if (command.startsWith("chl")) {
            int channelIndex = command.charAt(3) - 48;
            int channelAction = command.charAt(4) - 48;
            if (channelAction == 1) {
                MainCanvas.channelEnabled[channelIndex] = true;
            } else if (channelAction == 2) {
                MainCanvas.channelEnabled[channelIndex] = false;
            }
            MainCanvas.putCache("channelSet", MainCanvas.buildChannelState());
            MainCanvas.sendCommand("\u001cchannelSet");
            MainCanvas.saveSettings();
            return 1;
        }
        if (command.startsWith("fmode")) {
            int modeIndex = command.charAt(5) - 48;
            int modeAction = command.charAt(6) - 48;
            if (modeAction == 1) {
                MainCanvas.fModeEnabled[modeIndex] = true;
            } else if (modeAction == 2) {
                MainCanvas.fModeEnabled[modeIndex] = false;
            }
            MainCanvas.putCache("fModeSet", MainCanvas.canvas.buildModeString());
            MainCanvas.sendCommand("\u001cfModeSet");
            MainCanvas.refreshMenu();
            return 1;
        }
        if (command.startsWith("<r>")) {
            return 0;
        }
        if (command.startsWith("<a>")) {
            return 0;
        }
        if (command.startsWith("map ")) {
            return this.mapView == null ? (byte) 1 : this.mapView.handleCommand(command);
        }
        if (command.startsWith("<msg")) {
            this.addMessage(command);
        } else if (command.startsWith("<cnt>")) {
            MainCanvas.pendingWait = -1;
            MainCanvas.movementLocked = false;
        } else {
            if (command.startsWith("<pmg")) {
                if (!MainCanvas.inputLocked && MapScreen.waitCountdown <= 0) {
                    MainCanvas.pendingWait = -1;
                    MainCanvas.movementLocked = false;
                    return this.addPrompt(command);
                }
                return 0;
            }
            if (command.startsWith("<qmsg")) {
                MainCanvas.pendingWait = -1;
                this.layoutMenu(this.popupMenu, command, true);
            } else if (command.startsWith("<lucky")) {
                MainCanvas.pendingWait = -1;
                this.addLuckyPanel(command);
            } else if (command.startsWith("<menu")) {
                MainCanvas.pendingWait = -1;
                MainCanvas.movementLocked = false;
                this.addMenu(command, true);
            } else if (command.startsWith("<mission")) {
                HazardSprite dropMenu;
                (dropMenu = new HazardSprite()).parseTags(command);
                int menuStart;
                if ((menuStart = command.indexOf("(menu:")) > 0) {
                    this.addMenu(command.substring(menuStart + 6, command.indexOf(")", menuStart)), false);
                }
                this.subScreens.addElement(dropMenu);
            } else if (command.startsWith("<addp")) {
                this.addPanel(command);
            } else if (command.startsWith("<sell")) {
                this.sellPanel = new ShopSellMenu();
                if (command.startsWith("(tou:", 5)) {
                    this.sellPanel.menuId = command.substring(5, command.indexOf(")", 5) + 1);
                } else {
                    this.sellPanel.menuId = "";
                }
                this.sellPanel.buildMenu(command);
            } else if (command.startsWith("<pop")) {
                MenuView.goBack(null, command.charAt(5));
            } else if (command.startsWith("<input")) {
                MainCanvas.pendingWait = -1;
                new EmojiInputForm().parseTemplate(command);
            } else if (command.startsWith("<smg")) {
                this.addBubble(command, '1', true);
            } else if (command.startsWith("<pilot>")) {
                if (command.startsWith("delete", 7)) {
                    this.subScreens.removeElement(this.mapView);
                    this.mapView = null;
                } else if (command.startsWith("menu:", 7)) {
                    this.pilotMenu = command.substring(12);
                }
            } else if (command.startsWith("<title")) {
                this.title = command.substring(command.indexOf(">") + 1);
                int colorIndex;
                if ((colorIndex = this.title.indexOf("0x")) > 0) {
                    this.titleColor = Integer.parseInt(this.title.substring(colorIndex + 2), 16);
                    this.title = this.title.substring(0, colorIndex);
                } else {
                    this.titleColor = 0xFFFFFF;
                }
            } else if (command.startsWith("<countdown>")) {
                this.countdown = Integer.parseInt(command.substring(11));
            } else {
                if (command.startsWith("<table(cells:")) {
                    CellGrid cellGridPanel;
                    if ((cellGridPanel = new CellGrid()).parse(command)) {
                        this.subScreens.addElement(cellGridPanel);
                    }
                    return 1;
                }
                if (command.startsWith("<note>")) {
                    MainCanvas.canvas.tokens.removeAllElements();
                    if (command.length() >= 8) {
                        MainCanvas.canvas.tokenize(command, 6, "\u001d");
                        String token;
                        while ((token = MainCanvas.canvas.nextToken()) != null) {
                            MainCanvas.canvas.tokens.addElement(token);
                        }
                        MainCanvas.canvas.tokens.trimToSize();
                    }
                } else if (command.startsWith("<cid")) {
                    MainCanvas.cidValue = command.substring(5);
                    MainCanvas.cidChecksum = 0;
                    for (int ci = 0; ci < MainCanvas.cidValue.length(); ci++) {
                        MainCanvas.cidChecksum += MainCanvas.cidValue.charAt(ci);
                    }
                } else {
                    if (command.startsWith("<login")) {
                        String loginToken = null;
                        int gtIndex = command.indexOf(62);
                        int pipeIndex;
                        if ((pipeIndex = command.indexOf(124, gtIndex + 1)) > 0) {
                            loginToken = command.substring(pipeIndex + 1);
                            MainCanvas.cityId = command.substring(gtIndex + 1, pipeIndex);
                        } else {
                            MainCanvas.cityId = command.substring(gtIndex + 1);
                        }
                        if (this.subScreens.size() > 0) {
                            this.subScreens.removeAllElements();
                            MapTransition.transitioning = false;
                        }
                        this.state = 0;
                        this.imState.state = 0;
                        MainCanvas.loginPending = false;
                        MainCanvas.loginToken = loginToken;
                        MainCanvas.loginTimeout = 200;
                        MainCanvas.startLogin();
                        return -1;
                    }
                    if (command.startsWith("<cover")) {
                        MainCanvas.cachedImage = null;
                        this.title = null;
                        System.gc();
                        MainCanvas.currentScreen = new CharacterSelectScreen();
                    } else if (command.startsWith("<quitgame")) {
                        MainCanvas.quitRequested = true;
                    } else {
                        if (command.startsWith("<ua>finish")) {
                            MainCanvas.pendingMessages.addElement("<r>finish_getua");
                            if (!this.loggedIn) {
                                this.subScreens.removeAllElements();
                                this.menuLocked = false;
                                MainCanvas.pendingWait = -1;
                            }
                            if (command.endsWith("_0")) {
                                MainCanvas.pendingMessages.addElement("<pmg>联网测试成功");
                                MainCanvas.putRecord("ua_finish", "yes");
                            }
                            return -1;
                        }
                        if (command.startsWith("<jump>timeout")) {
                            return 1;
                        }
                        if (command.startsWith("<photo")) {
                            MainCanvas.pendingWait = -1;
                            new PhotoUploader().startCamera();
                        } else if (command.startsWith("<clrp")) {
                            MainCanvas.imageCache.remove(command.substring(6));
                        } else if (command.startsWith("<clr")) {
                            this.imState.state = 0;
                            this.state = 0;
                        } else if (command.startsWith("<cach")) {
                            int colonIdx;
                            if ((colonIdx = command.indexOf(58, 7)) > 0) {
                                String cacheKey = command.substring(7, colonIdx);
                                String cacheVal = command.substring(colonIdx + 1);
                                if ('e' == command.charAt(5)) {
                                    MainCanvas.putRecord(cacheKey, cacheVal);
                                } else {
                                    MainCanvas.putCache(cacheKey, cacheVal);
                                }
                            } else {
                                MainCanvas.sendCommand(new StringBuffer().append("\u001c").append(command.substring(7)).toString());
                            }
                        } else {
                            if (command.startsWith("<log_suc")) {
                                this.loggedIn = true;
                                if (!(MainCanvas.currentScreen instanceof MapScreen)) {
                                    MainCanvas.currentScreen = null;
                                    MainCanvas.currentScreen = new MapScreen();
                                }
                                if (MainCanvas.getRecord("usr") != null && MainCanvas.getRecord("pwd") != null) {
                                    MainCanvas.putRecord("usr", MainCanvas.getRecord("usr"));
                                    MainCanvas.putRecord("pwd", MainCanvas.getRecord("pwd"));
                                }
                                MainCanvas.putRecord("line", new StringBuffer().append("").append(CharacterSelectScreen.lineNumber).toString());
                                MainCanvas.putRecord("server", CharacterSelectScreen.areaName);
                                MainCanvas.putRecord("cityID", MainCanvas.cityId);
                                MainCanvas.flushStore();
                                System.gc();
                                if ("105".equals(MainCanvas.getConfig("servertype"))) {
                                    MainCanvas.pendingMessages.addElement("<pmg>这是10.5！");
                                } else if ("81".equals(MainCanvas.getConfig("servertype"))) {
                                    MainCanvas.pendingMessages.addElement("<pmg>这是81！！！！");
                                }
                                if (MainCanvas.currentId == null || !MainCanvas.currentId.equals(MainCanvas.getConfig("lastID"))) {
                                    MainCanvas.sendCommand("update menu");
                                }
                                MainCanvas.putRecord("lastID", MainCanvas.currentId);
                                return -1;
                            }
                            if (command.startsWith("<newproxy")) {
                                MainCanvas.putRecord("newproxy", command);
                            } else if (command.startsWith("<newacc")) {
                                int colonIdx = command.indexOf(":");
                                String accUser = command.substring(8, colonIdx);
                                String accPwd = command.substring(colonIdx + 1);
                                MainCanvas.putRecord("usr", accUser);
                                MainCanvas.putRecord("pwd", accPwd);
                                MainCanvas.putCache("usr", accUser);
                                MainCanvas.putCache("pwd", accPwd);
                                MainCanvas.flushStore();
                            } else if (command.startsWith("<setv>")) {
                                if (command.length() > 6) {
                                    MainCanvas.putRecord("ver", command.substring(6));
                                }
                                MainCanvas.flushStore();
                            } else if (command.startsWith("<down>")) {
                                MainCanvas.cachedImage = null;
                                try {
                                    MainCanvas.midlet.platformRequest(command.substring(6));
                                } catch (ConnectionNotFoundException cnfex) {
                                    cnfex.printStackTrace();
                                }
                                MainCanvas.quitRequested = true;
                            } else if (command.startsWith("<netstop")) {
                                MainCanvas.closeNetwork(MainCanvas.canvas);
                                MainCanvas.cachedImage = null;
                                MainCanvas.pendingWait = -1;
                            } else if (command.startsWith("<sms(")) {
                                final String smsCommand = command;
                                new Thread() {
                                    public final void run() {
                                        ScriptProcessor.sendSmsCommand(ScriptProcessor.this, smsCommand);
                                    }
                                }.start();
                            } else if (command.startsWith("<echo>")) {
                                MainCanvas.sendCommand(command.substring(6));
                            } else if (command.startsWith("<pisa>")) {
                                try {
                                    MapScreen.visibleActorLimit = Integer.parseInt(command.substring(6));
                                    MainCanvas.putRecord("pisa", new StringBuffer().append(MapScreen.visibleActorLimit).append("").toString());
                                } catch (NumberFormatException nfex) {
                                }
                            } else {
                                if (command.startsWith("<rule")) {
                                    if (command.charAt(5) == '0') {
                                        MainCanvas.cachedImage = null;
                                        this.title = null;
                                        System.gc();
                                        MainCanvas.currentScreen = new CharacterSelectScreen();
                                    } else {
                                        MainCanvas.currentScreen = new CharacterSelectScreen();
                                    }
                                    return 1;
                                }
                                if (command.startsWith("<setting")) {
                                    if (command.charAt(8) >= '0' && command.charAt(8) < '5') {
                                        int choiceIdx = command.charAt(8) - 48;
                                        String[] choiceLabels = {"网络A", "网络B", "高速1", "高速2", "设置说明"};
                                        if (choiceIdx == 4) {
                                            MainCanvas.pendingMessages.addElement("<pmg>高速1：最常用最快的网络连接方式，推荐所有手机用户使用。\u001a高速2：仅nokia6020类的机型可以选用\u001a网络A：较为适合北京地区使用的慢速网络\u001a网络B：较为适合广东江浙等地用户使用的慢速网络\u001a推荐尝试顺序 高速1>网络A>网络B>高速2，模拟器用户建议选用网络B连接。");
                                        } else {
                                            MainCanvas.serverChoice = choiceIdx;
                                            MainCanvas.pendingMessages.addElement(new StringBuffer().append("<pmg(x:\u001b)>你选择了").append(choiceLabels[MainCanvas.serverChoice]).append("，如果此连接无法进入游戏，请再尝试其他连接方式。").toString());
                                        }
                                        MainCanvas.putRecord("setting", new StringBuffer().append("").append(MainCanvas.serverChoice).toString());
                                        MainCanvas.flushStore();
                                    }
                                } else {
                                    if (command.startsWith("<im")) {
                                        return this.imState.handleCommand(command);
                                    }
                                    if (command.startsWith("sell")) {
                                        return this.sellPanel.handleCommand(command);
                                    }
                                    if (command.startsWith("<setStarKey>")) {
                                        MainCanvas.putRecord("setStarKey", command.substring(12));
                                        MainCanvas.flushStore();
                                    } else if (command.startsWith("<getua>")) {
                                        String urlOverride = null;
                                        if (command.length() > 10) {
                                            urlOverride = command.substring(9);
                                        }
                                        openClientUa(command.charAt(7) - 48, urlOverride);
                                    } else if (command.startsWith("<wapcz>")) {
                                        Vector wapcz = new Vector();
                                        MainCanvas.canvas.tokenize(command, 7, "|");
                                        int i = 1;
                                        String wapUrl;
                                        while ((wapUrl = MainCanvas.canvas.nextToken()) != null) {
                                            // 仅第一个地址附加用户名
                                            if (i != 0) {
                                                wapUrl = new StringBuffer().append(wapUrl).append("&tdusrname=").append(MainCanvas.getConfig("usr")).toString();
                                            }
                                            wapcz.addElement(wapUrl);
                                            i = 0;
                                        }
                                        MainCanvas.pendingWait = 60;
                                        new RequestTask(wapcz, "cz", 0, 0L);
                                    } else {
                                        if (command.startsWith("<mp>")) {
                                            return handleMap(command.substring(4));
                                        }
                                        if (command.startsWith("<wg>")) {
                                            if (command.length() > 4) {
                                                this.waitCountdown = Integer.parseInt(command.substring(4)) * 10;
                                            } else {
                                                this.waitCountdown = -1;
                                            }
                                        } else if (command.startsWith("<channel>")) {
                                            String tabSpec = command.substring(9);
                                            this.chatPanel.setChannels(tabSpec);
                                        } else if (command.startsWith("<autoConn>")) {
                                            if (command.length() < 12) {
                                                this.autoConnectHosts = null;
                                            } else {
                                                this.autoConnectHosts = new String[3];
                                                MainCanvas.canvas.tokenize(command, 10, ",");
                                                for (int i = 0; i < 3; i++) {
                                                    this.autoConnectHosts[i] = MainCanvas.canvas.nextToken();
                                                }
                                            }
                                        } else if (command.startsWith("<page")) {
                                            ItemListScreen itemSelector;
                                            (itemSelector = new ItemListScreen(MainCanvas.display)).load(command);
                                            this.subScreens.addElement(itemSelector);
                                        } else if (command.startsWith("<id4login>")) {
                                            MainCanvas.loginToken = command.substring(10);
                                        } else if (command.startsWith("<QBBG>")) {
                                            MainCanvas.canvas.tokenize(command, 6, ",");
                                            String qbGoodsInfo = MainCanvas.canvas.nextToken();
                                            short qbQuantity = (short) Integer.parseInt(MainCanvas.canvas.nextToken());
                                            int qbAmount = Integer.parseInt(MainCanvas.canvas.nextToken());
                                            Heart.qbBuyGoods(MainCanvas.canvas, qbGoodsInfo, qbQuantity, qbAmount);
                                        } else if (command.startsWith("<SZFBG>")) {
                                            MainCanvas.canvas.tokenize(command, 7, ",");
                                            String szfGoodsInfo = MainCanvas.canvas.nextToken();
                                            short szfQuantity = (short) Integer.parseInt(MainCanvas.canvas.nextToken());
                                            Heart.shenZhouFuBuyGoods(MainCanvas.canvas, szfGoodsInfo, szfQuantity);
                                        } else if (command.startsWith("<SMSBG>")) {
                                            MainCanvas.canvas.tokenize(command, 7, ",");
                                            String smsGoodsInfo = MainCanvas.canvas.nextToken();
                                            short smsQuantity = (short) Integer.parseInt(MainCanvas.canvas.nextToken());
                                            Heart.smsBuyGoods(MainCanvas.canvas, smsGoodsInfo, smsQuantity);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return 1;
    }

    private static byte handleMap(String mapData) {
        GameMap gameMap;
        (gameMap = new GameMap()).load(mapData);
        return 1;
    }

    public static void openClientUa(int method, String url) {
        Vector urls = new Vector();
        if (url != null) {
            urls.addElement(url);
        } else {
            String uaBaseUrl = MainCanvas.getConfig("uaurl");
            String version;
            String fullUrl;
            if ((version = MainCanvas.getVersion(null)).length() < 30) {
                fullUrl = new StringBuffer().append(uaBaseUrl).append("?ver=").append(version).toString();
            } else {
                fullUrl = new StringBuffer().append(uaBaseUrl).append("?ver=0").toString();
            }
            urls.addElement(fullUrl);
        }
        if ("gongwang".equals(MainCanvas.getConfig("servertype"))) {
            new RequestTask(urls, "CLIENTUA", method, 60000L);
        } else {
            new RequestTask(urls, "CLIENTUA", 0, 60000L);
        }
    }

    public final byte addMessage(String command) {
        String messageText = command.substring(findTagEnd(command) + 1);
        int imTag;
        if ((imTag = command.indexOf("(im:")) > 0 && imTag < command.indexOf(">")) {
            this.imState.receiveMessage(command, true);
        } else if (this.imState.state > 0 && this.state > 0) {
            this.addBubble(command, '9', false);
        }
        int channelIdx = this.chatPanel.findChannelIndex(command);
        String chatIdConfig = null;
        String chatNameConfig = null;
        if (this.chatPanel.tabCodes != null) {
            if (command.indexOf("(id:") != -1) {
                chatIdConfig = command.substring(command.indexOf("id:") + 3, command.indexOf(")", command.indexOf("id:")));
            }
            if (command.indexOf("(name:") != -1) {
                chatNameConfig = command.substring(command.indexOf("name:") + 5, command.indexOf(")", command.indexOf("name:")));
            }
            if ((this.imState.state <= 0 || this.state <= 0) && MainCanvas.channelEnabled != null && MainCanvas.channelEnabled[channelIdx]) {
                this.bubbleQueue.layout(messageText, '9', MainCanvas.screenWidth);
                if (!this.popupActive) {
                    this.bubbleQueue.top = MainCanvas.screenHeight;
                    this.popupActive = true;
                }
            }
        }
        this.chatPanel.addMessage(messageText, '9', channelIdx, chatIdConfig, chatNameConfig);
        int scrollOffset = 0;
        for (int i = 0; i < (this.bubbleQueue.items.size() > 4 ? 4 : this.bubbleQueue.items.size()); i++) {
            scrollOffset += ((TextLine2) this.bubbleQueue.items.elementAt(i)).height;
        }
        this.bubbleQueue.top = MainCanvas.screenHeight - scrollOffset;
        return 1;
    }

    private byte addPanel(String command) {
        MenuView panel = new MenuView(8);
        int cmdEnd = findTagEnd(command);
        int scanPos = 5;
        while (scanPos > 0 && scanPos < cmdEnd) {
            if (command.startsWith("(c:", scanPos)) {
            } else if (command.startsWith("(x:", scanPos)) {
                panel.prefix = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(b:", scanPos)) {
                panel.pointsLabel = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(g:", scanPos)) {
                panel.menuLevel = command.charAt(scanPos + 3);
            } else if (command.startsWith("(t:", scanPos)) {
                panel.alignment = command.charAt(scanPos + 3);
            } else if (command.startsWith("(p:", scanPos)) {
                panel.points = Integer.parseInt(command.substring(scanPos + 3, command.indexOf(41, scanPos)));
            } else if (command.startsWith("(tou:", scanPos)) {
                panel.tou = command.substring(scanPos + 5, command.indexOf(")", scanPos));
                if (!"3".equals(panel.tou) && !"5".equals(panel.tou) && !"7".equals(panel.tou)) {
                    panel.tou = null;
                } else {
                    panel.tou = new StringBuffer().append("tou").append(panel.tou).toString();
                }
            }
            scanPos = command.indexOf(")", scanPos) + 1;
        }
        if (panel.menuLevel == '\u0000') {
            MainCanvas.menuHistory.removeAllElements();
        } else if (panel.menuLevel == 'X') {
            panel.menuLevel = 0;
        } else {
            MainCanvas.applyTag(command, panel.menuLevel);
        }
        panel.left = 10;
        panel.width = MainCanvas.screenWidth - panel.left * 2;
        int headerEnd;
        if ((headerEnd = command.indexOf(29, cmdEnd)) > -1) {
            panel.headerEntry = new TextLine2();
            panel.headerEntry.wrapLine(command.substring(cmdEnd + 1, headerEnd), 0, 10000, '0', '0');
            panel.headerHeight = panel.headerEntry.height + 5;
            panel.totalHeight += panel.headerHeight;
            cmdEnd = headerEnd;
        } else {
            panel.softKeyType = 1;
        }
        int separatorPos;
        if ((separatorPos = command.indexOf("\u001e")) >= 0) {
            String itemsText = command.substring(cmdEnd + 1, separatorPos);
            panel.totalHeight += panel.addItems(itemsText, '0', panel.width);
        } else {
            separatorPos = cmdEnd;
        }
        MainCanvas.canvas.tokenize(command, separatorPos + 2, "|[");
        panel.fixedCount = panel.items.size();
        panel.scrollIndex = panel.fixedCount;
        String itemToken;
        while ((itemToken = MainCanvas.canvas.nextToken()) != null) {
            TextLine2 item;
            int closeBracket;
            (item = new TextLine2()).label = itemToken.substring(1, closeBracket = itemToken.indexOf("]"));
            String itemText;
            // 以 \u001f 结尾的条目不隐藏
            if ((itemText = itemToken.substring(closeBracket + 1)).charAt(itemText.length() - 1) == '\u001f') {
                itemText = itemText.substring(0, itemText.length() - 1);
                item.hidden = false;
            } else {
                item.hidden = true;
            }
            item.linkId = 0;
            int dollarPos;
            // "$" 之后的文本作为该条目的子面板
            if ((dollarPos = itemText.indexOf("$")) != -1) {
                String subItemText = itemText.substring(dollarPos + 1);
                itemText = itemText.substring(0, dollarPos);
                MenuView subPanel = new MenuView(40);
                item.owner = subPanel;
                subPanel.width = MainCanvas.screenWidth - 14;
                subPanel.totalHeight += subPanel.addItems(subItemText, '0', subPanel.width);
                subPanel.panelStyle = 0;
                subPanel.left = 7;
            } else {
                item.owner = null;
            }
            item.wrapLine(itemText, 0, 1000, '0', '0');
            if (item.height < 20) {
                item.height = 20;
            }
            panel.totalHeight += item.height;
            panel.items.addElement(item);
        }
        panel.cursor = 0;
        panel.top = 10;
        panel.bottom = panel.top + panel.totalHeight;
        if (panel.bottom < 60) {
            panel.bottom = 60;
        }
        if (panel.bottom > MainCanvas.screenHeight - 25) {
            panel.bottom = MainCanvas.screenHeight - 25;
        }
        panel.softKeyLabels = buildButtons("[]{ok}确定", "[cl]{del}返回");
        this.subScreens.addElement(panel);
        return 1;
    }

    private void addLuckyPanel(String command) {
        LuckyDrawPanel lotteryPanel = new LuckyDrawPanel();
        int cmdEnd = findTagEnd(command);
        int scanPos = 6;
        while (scanPos > 0 && scanPos < cmdEnd) {
            if (command.startsWith("(tou:", scanPos)) {
                lotteryPanel.backgroundImage = command.substring(scanPos + 5, command.indexOf(")", scanPos));
                if (!"3".equals(lotteryPanel.backgroundImage) && !"5".equals(lotteryPanel.backgroundImage) && !"7".equals(lotteryPanel.backgroundImage)) {
                    lotteryPanel.backgroundImage = null;
                } else {
                    lotteryPanel.backgroundImage = new StringBuffer().append("tou").append(lotteryPanel.backgroundImage).toString();
                }
            }
            scanPos = command.indexOf(")", scanPos) + 1;
        }
        int titleStart = cmdEnd + 1;
        int headerEnd;
        if ((headerEnd = command.indexOf(29)) == -1) {
            headerEnd = titleStart;
        }
        lotteryPanel.title = new TextLine2();
        lotteryPanel.title.wrapLine(command.substring(cmdEnd + 1, headerEnd), 0, 1000, '0', '0');
        MainCanvas.canvas.tokenize(command, headerEnd + 1, "|");
        String itemToken;
        while ((itemToken = MainCanvas.canvas.nextToken()) != null) {
            TextLine2 item;
            (item = new TextLine2()).wrapLine(itemToken, 0, 1000, '0', '0');
            if (item.height < 30) {
                item.height = 30;
            }
            lotteryPanel.entries.addElement(item);
        }
        this.subScreens.addElement(lotteryPanel);
    }

    public final MenuView addMenu(String command, boolean addToScreen) {
        MenuView menuPanel = new MenuView(3);
        int noNumbers = 0;
        int randomOrder = 0;
        int cmdEnd = findTagEnd(command);
        int scanPos = 5;
        while (scanPos > 0 && scanPos < cmdEnd) {
            if (command.startsWith("(c:", scanPos)) {
                String subItemsStr = command.substring(scanPos + 3, command.indexOf(41, scanPos));
                Vector subItemVector = new Vector();
                MainCanvas.canvas.tokenize(subItemsStr, 0, "|[");
                String subItem;
                while ((subItem = MainCanvas.canvas.nextToken()) != null) {
                    subItemVector.addElement(subItem);
                }
                if (subItemVector.size() > 0) {
                    menuPanel.subItems = new String[subItemVector.size()];
                    subItemVector.copyInto(menuPanel.subItems);
                }
            } else if (command.startsWith("(x:", scanPos)) {
                menuPanel.prefix = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(sel:", scanPos)) {
                menuPanel.cursor = Integer.parseInt(command.substring(scanPos + 5, command.indexOf(")", scanPos)));
            } else if (command.startsWith("(g:", scanPos)) {
                menuPanel.menuLevel = command.charAt(scanPos + 3);
            } else if (command.startsWith("(s)", scanPos)) {
                menuPanel.menuType = 31;
                menuPanel.width = 0;
                menuPanel.left = 7;
                menuPanel.softKeyType = 1;
                menuPanel.panelStyle = 0;
            } else if (command.startsWith("(b)", scanPos)) {
                menuPanel.allowBack = true;
                menuPanel.panelStyle = 0;
            } else if (command.startsWith("(c)", scanPos)) {
                menuPanel.isServerList = true;
                menuPanel.panelStyle = 0;
            } else if (command.startsWith("(nonum)", scanPos)) {
                noNumbers = 1;
            } else if (command.startsWith("(ran)", scanPos)) {
                randomOrder = 1;
            } else if (command.startsWith("(bg)", scanPos)) {
                menuPanel.panelStyle = -1;
                menuPanel.softKeyType = 0;
            } else if (command.startsWith("(mm)", scanPos)) {
                menuPanel.showPortrait = true;
            } else if (command.startsWith("(u)", scanPos)) {
                menuPanel.showChannelTabs = true;
            } else if (command.startsWith("(t:", scanPos)) {
                menuPanel.alignment = command.charAt(scanPos + 3);
            } else if (command.startsWith("(tou:", scanPos)) {
                menuPanel.tou = command.substring(scanPos + 5, command.indexOf(")", scanPos));
                if (!"3".equals(menuPanel.tou) && !"5".equals(menuPanel.tou) && !"7".equals(menuPanel.tou)) {
                    menuPanel.tou = null;
                } else {
                    menuPanel.tou = new StringBuffer().append("tou").append(menuPanel.tou).toString();
                }
            } else if (command.startsWith("(l:", scanPos)) {
                menuPanel.backCommand = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(r:", scanPos)) {
                menuPanel.nextCommand = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(line:", scanPos)) {
                CharacterSelectScreen.lineData = command.substring(scanPos + 6, command.indexOf(41, scanPos));
            }
            scanPos = command.indexOf(")", scanPos) + 1;
        }
        if (menuPanel.menuLevel == '\u0000') {
            if (addToScreen) {
                MainCanvas.menuHistory.removeAllElements();
            }
        } else if (menuPanel.menuLevel == 'X') {
            menuPanel.menuLevel = 0;
        } else {
            MainCanvas.applyTag(command, menuPanel.menuLevel);
        }
        char formatLayout = menuPanel.allowBack ? '9' : '0';
        menuPanel.left = 10;
        int contentStart = cmdEnd + 1;
        // 选项列表前有标题文本时，先排版标题
        if (!command.startsWith("|[", contentStart)) {
            contentStart = command.indexOf("|[", contentStart);
            menuPanel.width = MainCanvas.screenWidth - menuPanel.left * 2;
            int prefixMarker;
            if ((prefixMarker = command.indexOf(29)) == -1) {
                prefixMarker = contentStart;
            }
            menuPanel.headerEntry = new TextLine2();
            menuPanel.headerEntry.wrapLine(command.substring(cmdEnd + 1, prefixMarker), 0, 1000, '0', '0');
            if (menuPanel.headerEntry.height < 20) {
                menuPanel.headerEntry.height = 20;
            }
            menuPanel.headerHeight = menuPanel.headerEntry.height + 5;
            menuPanel.totalHeight += menuPanel.headerHeight;
            if (prefixMarker != contentStart) {
                menuPanel.totalHeight += menuPanel.addItems(command.substring(prefixMarker + 1, contentStart), formatLayout, menuPanel.width);
            }
            menuPanel.fixedCount = menuPanel.items.size();
            menuPanel.scrollIndex = menuPanel.fixedCount;
        }
        MainCanvas.canvas.tokenize(command, contentStart + 1, "|[");
        menuPanel.nextNumber = 1;
        String menuItemToken;
        while ((menuItemToken = MainCanvas.canvas.nextToken()) != null) {
            TextLine2 menuLine;
            (menuLine = new TextLine2()).label = menuItemToken.substring(1, menuItemToken.indexOf("]"));
            String menuItemText;
            int nextDelimiter;
            menuItemText = menuItemToken.substring(menuItemToken.indexOf("]") + 1);
            // 自动编号：最后一项为第 10 项时编号为 0
            if (noNumbers == 0 && randomOrder == 0) {
                if ((nextDelimiter = MainCanvas.canvas.source.indexOf(MainCanvas.canvas.delimiter, MainCanvas.canvas.cursor - 1)) == -1 && menuPanel.nextNumber == 10) {
                    menuItemText = new StringBuffer().append("0.").append(menuItemText).toString();
                } else {
                    menuItemText = new StringBuffer().append(menuPanel.nextNumber).append(".").append(menuItemText).toString();
                }
                menuPanel.nextNumber++;
            }
            menuLine.wrapLine(menuItemText, 0, 1000, formatLayout, formatLayout);
            if (menuLine.height < 20) {
                menuLine.height = 20;
            }
            menuPanel.totalHeight += menuLine.height;
            menuPanel.items.addElement(menuLine);
            if (menuPanel.width < menuLine.textWidth) {
                menuPanel.width = menuLine.textWidth;
            }
        }
        if (menuPanel.totalHeight < 80 && menuPanel.menuType != 31) {
            menuPanel.totalHeight = 80;
        }
        if (randomOrder != 0) {
            int randomIndex = MainCanvas.frameCount % (menuPanel.items.size() - menuPanel.fixedCount) + menuPanel.fixedCount;
            Object savedItem = menuPanel.items.elementAt(randomIndex);
            menuPanel.items.setElementAt(menuPanel.items.elementAt(menuPanel.fixedCount), randomIndex);
            menuPanel.items.setElementAt(savedItem, menuPanel.fixedCount);
        }
        if (menuPanel.width > MainCanvas.screenWidth - menuPanel.left * 2) {
            menuPanel.width = MainCanvas.screenWidth - menuPanel.left * 2;
        }
        if (!menuPanel.showPortrait) {
            menuPanel.top = 10;
            menuPanel.bottom = menuPanel.top + menuPanel.totalHeight;
            if (menuPanel.bottom < 60) {
                menuPanel.bottom = 60;
            }
            if (menuPanel.bottom > MainCanvas.screenHeight - MainCanvas.lineHeight - 9) {
                menuPanel.bottom = MainCanvas.screenHeight - MainCanvas.lineHeight - 9;
            }
        } else {
            menuPanel.bottom = MainCanvas.screenHeight - 50;
            menuPanel.top = menuPanel.bottom - menuPanel.totalHeight;
            if (menuPanel.top < 10) {
                menuPanel.top = 10;
            }
        }
        menuPanel.softKeyLabels = buildButtons("[]{ok}确定", "[]{del}返回");
        if (menuPanel.subItems != null) {
            menuPanel.softKeyLabels[1] = "操作";
        }
        if (menuPanel.allowBack) {
            menuPanel.softKeyLabels = buildButtons("[]{ok}确定", "[\u001bback]{del}返回");
        }
        if (menuPanel.panelStyle == 0) {
            menuPanel.softKeyType = 1;
        }
        if (menuPanel.menuType == 31) {
            menuPanel.bottom = MainCanvas.screenHeight - MainCanvas.lineHeight - 9;
            menuPanel.left = 8;
            menuPanel.top = menuPanel.bottom - menuPanel.totalHeight;
        }
        if (addToScreen) {
            this.subScreens.addElement(menuPanel);
        }
        return menuPanel;
    }

    public final void layoutMenu(MenuView menuPanel, String command, boolean addToScreen) {
        int cmdEnd = findTagEnd(command);
        int scanPos = 5;
        while (scanPos > 0 && scanPos < cmdEnd) {
            if (command.startsWith("(c:", scanPos)) {
                String subItemsStr = command.substring(scanPos + 3, command.indexOf(41, scanPos));
                Vector subItemVector = new Vector();
                MainCanvas.canvas.tokenize(subItemsStr, 0, "|[");
                String subItem;
                while ((subItem = MainCanvas.canvas.nextToken()) != null) {
                    subItemVector.addElement(subItem);
                }
                if (subItemVector.size() > 0) {
                    menuPanel.subItems = new String[subItemVector.size()];
                    subItemVector.copyInto(menuPanel.subItems);
                }
            } else if (command.startsWith("(x:", scanPos)) {
                menuPanel.prefix = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(clr)", scanPos)) {
                menuPanel.items.removeAllElements();
                menuPanel.totalHeight = 0;
                menuPanel.top = 0;
                menuPanel.bottom = 0;
                menuPanel.subItems = null;
                menuPanel.softKeyLabels = null;
                menuPanel.subMenu = null;
                menuPanel.scrollIndex = 0;
                menuPanel.lastIndex = 0;
                this.imState.state = 0;
                this.state = 0;
            } else if (command.startsWith("(im:", scanPos)) {
                this.imState.receiveMessage(command, true);
            }
            scanPos = command.indexOf(")", scanPos) + 1;
        }
        int itemsBefore = menuPanel.items.size();
        menuPanel.totalHeight += menuPanel.addItems(command.substring(cmdEnd + 1), '9', MainCanvas.screenWidth - 10);
        menuPanel.bottom = MainCanvas.screenHeight - 26;
        if (menuPanel.subItems != null) {
            if (menuPanel.subItems.length == 2) {
                menuPanel.softKeyLabels = new String[4];
                int bracketIdx = menuPanel.subItems[0].indexOf(93);
                menuPanel.softKeyLabels[0] = menuPanel.subItems[0].substring(1, bracketIdx);
                menuPanel.softKeyLabels[1] = menuPanel.subItems[0].substring(bracketIdx + 1);
                int bracketIdx2 = menuPanel.subItems[1].indexOf(93);
                menuPanel.softKeyLabels[2] = menuPanel.subItems[1].substring(1, bracketIdx2);
                menuPanel.softKeyLabels[3] = menuPanel.subItems[1].substring(bracketIdx2 + 1);
                menuPanel.subItems = null;
            } else {
                menuPanel.softKeyLabels = new String[4];
                menuPanel.softKeyLabels[0] = "";
                menuPanel.softKeyLabels[1] = "菜单";
                menuPanel.softKeyLabels[2] = "";
                menuPanel.softKeyLabels[3] = "返回";
            }
        }
        menuPanel.left = 5;
        menuPanel.width = MainCanvas.screenWidth - 10;
        // 用户已滚动离开末尾时保持当前位置
        if (menuPanel.lastIndex > 0 && menuPanel.lastIndex != itemsBefore - 1) {
            return;
        }
        menuPanel.scrollIndex = menuPanel.lastIndex = menuPanel.items.size() - 1;
        int availableHeight = menuPanel.bottom - menuPanel.top;
        menuPanel.tou = "tou7";
        while (menuPanel.scrollIndex > 0 && (availableHeight -= ((TextLine2) menuPanel.items.elementAt(menuPanel.scrollIndex)).height) > MainCanvas.lineHeight) {
            menuPanel.scrollIndex--;
        }
        if (addToScreen && !this.subScreens.contains(menuPanel)) {
            this.subScreens.addElement(menuPanel);
        }
    }

    public final byte addPrompt(String command) {
        if (this.menuLocked) {
            return 0;
        }
        MenuView promptPanel = new MenuView(2);
        int formatLayout = 0;
        int cmdEnd = findTagEnd(command);
        int scanPos = 4;
        while (scanPos > 0 && scanPos < cmdEnd) {
            if (command.startsWith("(c:", scanPos)) {
                String btnConfig = command.substring(scanPos + 3, command.indexOf(41, scanPos));
                int pipePos;
                if ((pipePos = btnConfig.indexOf(124)) > 0) {
                    if (pipePos < btnConfig.length() - 1 && btnConfig.charAt(pipePos + 1) != '[') {
                        pipePos = btnConfig.indexOf(124, pipePos + 1);
                    }
                    promptPanel.softKeyLabels = buildButtons(btnConfig.substring(0, pipePos), btnConfig.substring(pipePos + 1));
                } else {
                    promptPanel.softKeyLabels = buildButtons(btnConfig, "");
                }
            } else if (command.startsWith("(i)", scanPos)) {
                promptPanel.menuType = 4;
                promptPanel.panelStyle = 0;
                promptPanel.softKeyType = 0;
            } else if (command.startsWith("(mm)", scanPos)) {
                promptPanel.showPortrait = true;
                formatLayout = 1;
            } else if (command.startsWith("(x:", scanPos)) {
                promptPanel.prefix = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(g:", scanPos)) {
                promptPanel.menuLevel = command.charAt(scanPos + 3);
            } else if (command.startsWith("(im:", scanPos)) {
                this.imState.receiveMessage(command, true);
            } else if (command.startsWith("(_)", scanPos)) {
                formatLayout = 1;
            } else if (command.startsWith("(t:", scanPos)) {
                promptPanel.alignment = command.charAt(scanPos + 3);
            } else if (command.startsWith("(a)", scanPos)) {
                promptPanel.autoScroll = true;
            } else if (command.startsWith("(w)", scanPos)) {
                promptPanel.animating = true;
                promptPanel.animVisible = 0;
            } else if (command.startsWith("(tou:", scanPos)) {
                promptPanel.tou = command.substring(scanPos + 5, command.indexOf(")", scanPos));
                if (!"3".equals(promptPanel.tou) && !"5".equals(promptPanel.tou) && !"7".equals(promptPanel.tou)) {
                    promptPanel.tou = null;
                } else {
                    promptPanel.tou = new StringBuffer().append("tou").append(promptPanel.tou).toString();
                }
            } else if (command.startsWith("(u)", scanPos)) {
                promptPanel.showChannelTabs = true;
            } else if (command.startsWith("(l:", scanPos)) {
                promptPanel.backCommand = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(r:", scanPos)) {
                promptPanel.nextCommand = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(cc:", scanPos)) {
                String ccText = command.substring(scanPos + 4, command.indexOf(41, scanPos));
                Vector ccVector = new Vector();
                MainCanvas.canvas.tokenize(ccText, 0, "|[");
                String ccToken;
                while ((ccToken = MainCanvas.canvas.nextToken()) != null) {
                    ccVector.addElement(ccToken);
                }
                if (ccVector.size() > 0) {
                    promptPanel.subItems = new String[ccVector.size()];
                    ccVector.copyInto(promptPanel.subItems);
                }
                promptPanel.softKeyLabels = buildButtons("[]{ok}操作", "[cl]{del}返回");
            }
            scanPos = command.indexOf(")", scanPos) + 1;
        }
        int formatType = promptPanel.menuType == 4 ? 57 : 48;
        if (promptPanel.menuLevel == '\u0000') {
            MainCanvas.menuHistory.removeAllElements();
        } else if (promptPanel.menuLevel == 'X') {
            promptPanel.menuLevel = 0;
        } else {
            MainCanvas.applyTag(command, promptPanel.menuLevel);
        }
        promptPanel.left = 8;
        promptPanel.width = MainCanvas.screenWidth - promptPanel.left * 2;
        int headerSepPos;
        if ((headerSepPos = command.indexOf(29, cmdEnd)) > -1) {
            promptPanel.headerEntry = new TextLine2();
            promptPanel.headerEntry.wrapLine(command.substring(cmdEnd + 1, headerSepPos), 0, 10000, '0', '0');
            promptPanel.headerHeight = promptPanel.headerEntry.height + 5;
            promptPanel.totalHeight += promptPanel.headerHeight;
            this.chatPanel.addMessage(command.substring(cmdEnd + 1, headerSepPos), '9', 0, null, null);
            cmdEnd = headerSepPos;
        } else {
            promptPanel.headerEntry = null;
            promptPanel.softKeyType = 1;
        }
        String body = command.substring(cmdEnd + 1);
        promptPanel.totalHeight += promptPanel.addItems(body, (char) formatType, promptPanel.width);
        this.chatPanel.addMessage(body, '9', 0, null, null);
        promptPanel.bottom = MainCanvas.screenHeight - MainCanvas.lineHeight - 9;
        if (promptPanel.menuType == 4) {
            promptPanel.top = 8;
            if (promptPanel.softKeyLabels == null) {
                promptPanel.softKeyLabels = buildButtons("[\u001b]继续", null);
            }
        } else {
            if (promptPanel.totalHeight > MainCanvas.lineHeight * 3) {
                promptPanel.top = promptPanel.bottom - promptPanel.totalHeight;
            } else {
                promptPanel.top = promptPanel.bottom - MainCanvas.lineHeight * 3;
                if (promptPanel.headerEntry != null) {
                    promptPanel.top -= promptPanel.headerHeight;
                }
            }
            int freeSpace = MainCanvas.screenHeight - 30 - (promptPanel.bottom - promptPanel.top);
            if (promptPanel.softKeyLabels == null) {
                promptPanel.bottomText = "按 5 键继续";
                freeSpace -= MainCanvas.lineHeight;
            }
            if (formatLayout == 0 && freeSpace > 0) {
                promptPanel.top -= freeSpace / 2;
                promptPanel.bottom -= freeSpace / 2;
            }
            if (formatLayout != 0 && promptPanel.bottomText != null && promptPanel.bottom > MainCanvas.screenHeight - 2 * MainCanvas.lineHeight - 5) {
                promptPanel.top -= promptPanel.bottom - (MainCanvas.screenHeight - 2 * MainCanvas.lineHeight - 5);
                promptPanel.bottom = MainCanvas.screenHeight - 2 * MainCanvas.lineHeight - 5;
            }
            int minHeight = 3 * MainCanvas.lineHeight;
            if (promptPanel.headerEntry != null) {
                minHeight += promptPanel.headerEntry.height;
            }
            if (promptPanel.softKeyLabels == null) {
                minHeight += MainCanvas.lineHeight;
            }
            if (promptPanel.bottom - promptPanel.top < minHeight) {
                promptPanel.top = promptPanel.bottom - minHeight;
            } else {
                promptPanel.top = promptPanel.bottom - promptPanel.totalHeight;
            }
            if (promptPanel.top < 10) {
                promptPanel.top = 10;
            }
        }
        this.menuLocked = true;
        this.subScreens.addElement(promptPanel);
        return 1;
    }

    private void addBubble(String command, char style, boolean logChat) {
        TextLine2 bubbleItem = new TextLine2();
        String bubbleText = command.substring(command.indexOf(">") + 1);
        bubbleItem.wrapLine(bubbleText, 0, 100000, style, style);
        if (logChat) {
            this.chatPanel.addMessage(bubbleText, '9', 0, null, null);
        }
        bubbleItem.scrollOffset = MainCanvas.screenWidth;
        this.pendingBubbles.addElement(bubbleItem);
        if (this.pendingBubbles.size() > 10) {
            this.pendingBubbles.removeElementAt(0);
        }
    }

    public static String[] buildButtons(String leftCmd, String rightCmd) {
        String[] labels = new String[4];
        int closeBracket;
        if (leftCmd != null && (closeBracket = leftCmd.indexOf(93)) > 0 && closeBracket < leftCmd.length()) {
            labels[0] = leftCmd.substring(1, closeBracket);
            int braceClose;
            String afterBracket;
            if ((braceClose = (afterBracket = leftCmd.substring(closeBracket + 1)).indexOf(125)) > 0) {
                MainCanvas.buttonIndexA = findIndex(afterBracket.substring(1, braceClose));
                labels[1] = afterBracket.substring(braceClose + 1);
            } else {
                MainCanvas.buttonIndexA = -1;
                labels[1] = afterBracket;
            }
        }
        if (rightCmd != null && (closeBracket = rightCmd.indexOf(93)) > 0 && closeBracket < rightCmd.length()) {
            labels[2] = rightCmd.substring(1, closeBracket);
            int braceClose;
            String afterBracket2;
            if ((braceClose = (afterBracket2 = rightCmd.substring(closeBracket + 1)).indexOf(125)) > 0) {
                MainCanvas.buttonIndexB = findIndex(afterBracket2.substring(1, braceClose));
                labels[3] = afterBracket2.substring(braceClose + 1);
            } else {
                MainCanvas.buttonIndexB = -1;
                labels[3] = afterBracket2;
            }
        }
        return labels;
    }

    public static String[] buildButtonsSplit(String softKeyStr) {
        int pipePos;
        if ((pipePos = softKeyStr.indexOf(124)) > 0) {
            return buildButtons(softKeyStr.substring(0, pipePos), softKeyStr.substring(pipePos + 1));
        }
        return buildButtons(softKeyStr, "");
    }

    private static int findIndex(String typeName) {
        for (int i = 0; i < MainCanvas.iconNames.length; i++) {
            if (typeName.equals(MainCanvas.iconNames[i])) {
                return i;
            }
        }
        return -1;
    }

    private static void sendSms(String command) {
        String smsCommand = "sms10 ";
        int sendCount = 1;
        int cmdEnd = command.indexOf(62);
        int scanPos = 4;
        while (scanPos >= 0 && scanPos < cmdEnd) {
            if (command.startsWith("(x:", scanPos)) {
                smsCommand = command.substring(scanPos + 3, command.indexOf(41, scanPos));
            } else if (command.startsWith("(", scanPos)) {
                sendCount = Integer.parseInt(command.substring(scanPos + 1, command.indexOf(41, scanPos)));
            }
            scanPos = command.indexOf(41, scanPos) + 1;
        }
        int colonIdx;
        String recipient = command.substring(cmdEnd + 1, colonIdx = command.indexOf(58, cmdEnd));
        String SMSContent = command.substring(colonIdx + 1);
        int sentCount = 0;
        for (int idx = 0; idx < sendCount; idx++) {
            MessageConnection messageConnection = null;
            try {
                TextMessage textMessage = (TextMessage) (messageConnection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(recipient).toString())).newMessage("text");
                textMessage.setPayloadText(SMSContent);
                messageConnection.send(textMessage);
                messageConnection.close();
                sentCount++;
            } catch (SecurityException e) {
                MainCanvas.pendingMessages.addElement("<pmg>请注意，您选择了不发送短信，部分手机在退出游戏之前，无法再次用短信换取金币。重新进入游戏之后可正常换取。");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (messageConnection != null) {
                    try {
                        messageConnection.close();
                    } catch (IOException ioex) {
                    }
                }
            }
        }
        MainCanvas.sendCommand(new StringBuffer().append(smsCommand).append(sentCount).append("/").append(sendCount).toString());
    }

    // 标签内若嵌套了 "<"，则取第二个 ">" 作为标签结束位置
    private static int findTagEnd(String command) {
        int firstClose = command.indexOf(62);
        int nextOpen;
        if ((nextOpen = command.indexOf(60, 1)) >= 0 && nextOpen <= firstClose) {
            int secondClose;
            if ((secondClose = command.indexOf(62, firstClose + 1)) > firstClose) {
                firstClose = secondClose;
            }
        }
        return firstClose;
    }

    private void nextState() {
        this.state++;
        if (this.state > 2) {
            this.state = 0;
        }
        if (this.state != 1) {
            this.subScreens.removeElement(this.chatPanel);
        }
        if (this.state != 2) {
            this.imState.closeChat();
        }
        if (this.state == 1) {
            this.chatPanel.selectedIndex[this.chatPanel.currentTab] = this.chatPanel.messageCounts[this.chatPanel.currentTab] - 1;
            if (this.chatPanel.currentTab == 0) {
                this.chatPanel.currentMessage = this.chatPanel.allMessages.size();
            } else {
                this.chatPanel.currentMessage = this.chatPanel.tabMessages[this.chatPanel.currentTab].size();
            }
            this.chatPanel.scrollOffsets[this.chatPanel.currentTab] = this.chatPanel.currentMessage - (MainCanvas.screenHeight - 20 - this.chatPanel.bottomY) / (MainCanvas.lineHeight < 20 ? 20 : MainCanvas.lineHeight);
            this.subScreens.addElement(this.chatPanel);
            if (this.chatPanel.scrollOffsets[this.chatPanel.currentTab] < 0) {
                this.chatPanel.scrollOffsets[this.chatPanel.currentTab] = 0;
            }
            if (this.chatPanel.scrollStart < 0) {
                this.chatPanel.scrollStart = 0;
            }
            this.bubbleQueue.items.removeAllElements();
        }
        if (this.state == 2) {
            this.imState.openNextChat();
        }
    }

    public static void sendSmsCommand(ScriptProcessor uiHandler, String SMSInfo) {
        sendSms(SMSInfo);
    }
}
