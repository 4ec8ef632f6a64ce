package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ================================================================
// ShopSellMenu - Shop selling menu
// ================================================================
public final class ShopSellMenu implements CanvasScreen {

    // ---- instance fields ----
    public int[] itemIds;
    public int[] sellCounts;
    private MenuView itemList;
    public String sellPrefix;         // from the "(x:...)" attribute of the menu text (default "sell ")
    public String pendingSell;       // built sell payload awaiting confirmation
    public String menuId;         // inserted into the generated sell menu
    public int selectedKinds = 0;

    public final byte processMessages(Vector panels) {
        return 0;
    }

    public final void buildMenu(String menuText) {
        int tagEnd = menuText.indexOf(">");
        for (int i = 5; i > 0 && i < tagEnd; i = menuText.indexOf(")", i) + 1) {
            if (menuText.startsWith("(x:", i)) {
                sellPrefix = menuText.substring(i + 3, menuText.indexOf(')', i));
            }
        }

        String modifyMenuText = "<menu(x:\u001bsells )" + menuId + "(c:[ a]\u5356\u51fa\u5168\u90e8|[ n]\u5356\u51fa\u82e5\u5e72|[ x]\u53d6\u6d88\u5356\u51fa|[ o]\u7ed3\u675f\u9009\u62e9)>" + menuText.substring(tagEnd + 1);
        itemList = MainCanvas.scriptProcessor.addMenu(modifyMenuText, true);
        this.sellCounts = new int[itemList.items.size() - itemList.fixedCount];
        this.itemIds = new int[this.sellCounts.length];
        int j;
        for (j = 0; j < this.itemIds.length; j++) {
            TextLine2 tm = (TextLine2) itemList.items.elementAt(itemList.fixedCount + j);
            int ti = tm.text.indexOf('.') + 1;
            tm.text = tm.text.substring(0, ti) + "\t\u000194\t" + tm.text.substring(ti) + "\u0018z";
            tm.command += "\u0018z"; // MenuView finds the sub-option marker in the item's command
            tm.textWidth += 16;
            this.itemIds[j] = Integer.parseInt(tm.label);
        }
        if (this.sellPrefix == null) {
            this.sellPrefix = "sell ";
        }
    }

    public final int[] handlePointer(int[] events) {
        if (events == null) {
            return events;
        }
        return null;
    }

    public final byte handleCommand(String cmd) {
        byte hit = 0;
        if (cmd.startsWith("sellsure")) {
            MainCanvas.sendCommand(this.pendingSell);
            MainCanvas.scriptProcessor.sellPanel = null;
            hit = 1;
        } else if (cmd.startsWith("sellback")) {
            if (!MainCanvas.scriptProcessor.subScreens.contains(this.itemList)) {
                MainCanvas.scriptProcessor.subScreens.addElement(this.itemList);
            }
            hit = (byte) 1;
        } else if (cmd.startsWith("sells ")) {
            if (cmd.equals("sells ?")) {
                MainCanvas.scriptProcessor.subScreens.removeElement(this.itemList);
                MainCanvas.scriptProcessor.sellPanel = null;
                return 1;
            }
            char op = cmd.charAt(cmd.length() - 1);
            int id = Integer.parseInt(cmd.substring(6, cmd.lastIndexOf(' ')));
            if (op == 'a') {
                if (selectedKinds >= 40) {
                    if (!MainCanvas.scriptProcessor.subScreens.contains(this.itemList)) {
                        MainCanvas.scriptProcessor.subScreens.addElement(this.itemList);
                    }
                    MainCanvas.pendingMessages.addElement("<pmg>一次不能选择40种以上的物品。");
                } else {
                    setSellCount(id, -1);
                }
            } else if (op == 'n') {
                if (selectedKinds >= 40) {
                    if (!MainCanvas.scriptProcessor.subScreens.contains(this.itemList)) {
                        MainCanvas.scriptProcessor.subScreens.addElement(this.itemList);
                    }
                    MainCanvas.pendingMessages.addElement("<pmg>一次不能选择40种以上的物品。");
                } else {
                    MainCanvas.pendingMessages.addElement("<input(num)(x:\u001bselln " + id + " )>请输入数量：");
                }
            } else if (op == 'x') {
                setSellCount(id, 0);
            } else if (op == 'o') {
                showSellConfirm();
            }
            hit = (byte) 1;
        } else if (cmd.startsWith("selln ")) {
            int sep = cmd.lastIndexOf(' ');
            int id = Integer.parseInt(cmd.substring(6, sep));
            int count = 0;
            if (sep < cmd.length() - 1) {
                count = Integer.parseInt(cmd.substring(sep + 1));
            }
            setSellCount(id, count);
            hit = (byte) 1;
        } else if (cmd.startsWith("sell")) {
            hit = (byte) 1;
        }
        return hit;
    }

    public final int keyPressed(int keyCode) {
        return keyCode;
    }

    public final void paint(Graphics g) {
    }

    private void setSellCount(int itemId, int n) {
        for (int i = 0; i < this.itemIds.length; i++) {
            if (itemId == this.itemIds[i]) {
                if (this.sellCounts[i] != 0 && n == 0) {
                    this.selectedKinds--;
                } else if (this.sellCounts[i] == 0 && n != 0) {
                    this.selectedKinds++;
                }
                this.sellCounts[i] = n;
                TextLine2 tm = (TextLine2) this.itemList.items.elementAt(this.itemList.fixedCount + i);
                StringBuffer line = new StringBuffer(tm.text);
                int p = tm.text.indexOf('.') + 3;
                line.setCharAt(p, (n == 0) ? '9' : '3');
                tm.text = line.toString();
                break;
            }
        }
        if (!MainCanvas.scriptProcessor.subScreens.contains(this.itemList)) {
            MainCanvas.scriptProcessor.subScreens.addElement(this.itemList);
        }
    }

    private void showSellConfirm() {
        StringBuffer dialog = new StringBuffer("<pmg(c:[\u001bsellsure]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>\u60a8\u8981\u5356\u51fa\u4ee5\u4e0b\u7269\u54c1:\u001a");
        StringBuffer sell = new StringBuffer(this.sellPrefix);
        boolean any = false;
        for (int i = 0; i < this.itemIds.length; i++) {
            if (this.sellCounts[i] != 0) {
                TextLine2 tm = (TextLine2) this.itemList.items.elementAt(this.itemList.fixedCount + i);
                int p = tm.text.indexOf('\u0018');
                if (p > 0) {
                    dialog.append(tm.text.substring(0, p));
                } else {
                    dialog.append(tm.text);
                }
                dialog.append(" ");
                if (this.sellCounts[i] < 0) {
                    dialog.append("全部");
                } else {
                    dialog.append(this.sellCounts[i]);
                }
                dialog.append("\u001a");
                sell.append(this.itemIds[i]);
                sell.append(",");
                sell.append(this.sellCounts[i]);
                sell.append(";");
                any = true;
            }
        }
        if (!any) {
            dialog.delete(0, dialog.length());
            dialog.append("<pmg(c:[\u001bsellback]{ok}\u786e\u5b9a|[\u001bsellback]{del}\u8fd4\u56de)>\u60a8\u9009\u62e9\u7269\u54c1\u7684\u6570\u91cf\u4e3a0,\u8bf7\u91cd\u65b0\u9009\u62e9");
        }
        MainCanvas.pendingMessages.addElement(dialog.toString());
        sell.deleteCharAt(sell.length() - 1);
        this.pendingSell = sell.toString();
    }

}
