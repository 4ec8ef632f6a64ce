package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** Server menus, prompts and forms, one test per job, through key 1's quick menu (stubs.MenuContent). */
public class MenuJobsTest {
    private Game g;

    @After
    public void close() throws Exception {
        if (g != null) {
            g.close();
        }
    }

    /** Enters the world and waits until the map takes keys with nothing over it. */
    private void enter() throws Exception {
        g = new Game().start().enterWorld();
        g.phone.waitFor(() -> Game.top() == null && MainCanvas.getConfig("1") != null && !MainCanvas.movementLocked);
    }

    /** Key 1 opens the quick menu, whose item the number key picks: the stand-in answers with its demo. Returns the quick menu. */
    private MenuView demo(char item) throws Exception {
        g.key('1');
        MenuView q = shown(MenuView.class, null);
        g.key(item);
        return q;
    }

    /** The top sub-screen once it is one of this class other than old, painted once. */
    private <T> T shown(Class<T> c, Object old) throws Exception {
        g.phone.waitFor(() -> c.isInstance(Game.top()) && Game.top() != old);
        int f = MainCanvas.frameCount;
        g.phone.waitFor(() -> MainCanvas.frameCount > f + 1);
        return c.cast(Game.top());
    }

    /** Waits until every key is taken and two more frames have run. */
    private void settle() throws Exception {
        g.phone.waitFor(() -> MainCanvas.keyQueue.isEmpty() && MainCanvas.pendingPress == null);
        int f = MainCanvas.frameCount;
        g.phone.waitFor(() -> MainCanvas.frameCount > f + 2);
    }

    /** A tap on the game's screen, once a frame has taken it. */
    private void tap(int x, int y) throws Exception {
        int[] before = MainCanvas.touchPoint;
        g.phone.tap(x, y);
        g.phone.waitFor(() -> MainCanvas.touchPoint != before && MainCanvas.pendingPress == null);
    }

    /** How many times the stand-in received exactly this command. */
    private int count(String command) {
        synchronized (g.server.received) {
            int n = 0;
            for (String s : g.server.received) {
                n += s.equals(command) ? 1 : 0;
            }
            return n;
        }
    }

    /** The menu's items as the server wrote them (with their numbers), "|"-joined. */
    private static String items(MenuView m) {
        StringBuilder s = new StringBuilder();
        for (int i = m.fixedCount; i < m.items.size(); i++) {
            s.append(i > m.fixedCount ? "|" : "").append(((TextLine2) m.items.elementAt(i)).command);
        }
        return s.toString();
    }

    /** A row's label and drawn text as shown, "label:text" without the markup codes. */
    private static String row(MenuView m, int i) {
        TextLine2 t = (TextLine2) m.items.elementAt(m.fixedCount + i);
        StringBuilder s = new StringBuilder(t.label + ":");
        for (String part : t.text.split("\t")) {
            s.append(part.length() > 0 && part.charAt(0) >= ' ' ? part : ""); // markup tokens: colours, icons
        }
        return s.toString();
    }

    /** Numbered items picked by number keys or OK; (g:) levels: <pop>, back one level, back past level a sends "?"; (u) tabs. */
    @Test
    public void menuLevels() throws Exception {
        enter();
        MenuView a = shown(MenuView.class, demo('1'));
        assertEquals('a', a.menuLevel);
        assertEquals("1.药水\u0018z|2.长剑\u00181|3.皮甲|4.下一级菜单", items(a));
        g.key('4');
        g.sent("uilevel");
        MenuView b = shown(MenuView.class, a);
        assertEquals(31, b.menuType); // (s): docked at the bottom
        assertEquals("1.确认|2.取消", items(b));
        g.key(Phone.FIRE);
        g.sent("uilv 1"); // prefix + tag; the stand-in answers <pop>b: back at level a
        a = shown(MenuView.class, b);
        assertEquals('a', a.menuLevel);
        g.key('4');
        b = shown(MenuView.class, a);
        assertEquals('b', b.menuLevel);
        g.key(Phone.SOFT_RIGHT); // back one level
        a = shown(MenuView.class, b);
        assertEquals('a', a.menuLevel);
        assertEquals(0, count("?"));
        g.key(Phone.SOFT_RIGHT); // back past the first level
        g.sent("?");
        g.phone.waitFor(() -> Game.top() == null);

        // (u): the quick menu has the tabs of the quick keys; a tap on another opens that key's menu
        g.key('1');
        MenuView q = shown(MenuView.class, null);
        assertTrue(q.showChannelTabs);
        assertEquals("1", MapScreen.currentTab);
        int h = MainCanvas.lineHeight + 4, drawn = (q.width + 10) / 7, tab3 = q.left - 5 + drawn + q.width + 9 - drawn * 6;
        java.awt.image.BufferedImage screen = g.phone.screen();
        boolean label = false; // the tab's "3", in the frame's colour
        for (int x = tab3 + 2; x < tab3 + drawn - 1; x++) {
            for (int y = q.top - h + 2; y < q.top - 2; y++) {
                label |= (screen.getRGB(x, y) & 0xFFFFFF) == 0xE0C070;
            }
        }
        assertTrue(label);
        int w = (q.width + 10 - 26 + 5) / 6;
        tap(q.left - 5 + w + 25 + w / 2, q.top - h / 2); // the tab after "1": key 3
        g.phone.waitFor(() -> "3".equals(MapScreen.currentTab) && Game.top() != q);
    }

    /** (c:) sub-options behind 操作, (r:)/(l:) paging past the last/first item, a (b)(ran) page. */
    @Test
    public void menuOptions() throws Exception {
        enter();
        MenuView a = shown(MenuView.class, demo('1'));
        assertEquals("操作", a.softKeyLabels[1]);
        g.key(Phone.FIRE); // 药水: every sub-option
        g.phone.waitFor(() -> a.subMenu != null);
        assertEquals("使用|丢弃", items(a.subMenu));
        g.key(Phone.DOWN);
        g.key(Phone.SOFT_LEFT);
        assertEquals("uim 1 drop", g.sent("uim 1"));
        g.phone.waitFor(() -> Game.top() == null);

        MenuView a2 = shown(MenuView.class, demo('1'));
        g.key('2'); // 长剑: sub-option 1 only
        g.phone.waitFor(() -> a2.subMenu != null);
        assertEquals(1, a2.subMenu.items.size());
        g.key(Phone.FIRE);
        assertEquals("uim 2 drop", g.sent("uim 2"));
        g.phone.waitFor(() -> Game.top() == null);

        MenuView a3 = shown(MenuView.class, demo('1'));
        g.key(Phone.RIGHT); // past the last item: (r:uimp)
        g.sent("uimp");
        MenuView p = shown(MenuView.class, a3);
        assertTrue(p.allowBack);
        assertEquals("返回", p.softKeyLabels[3]);
        String page = items(p); // (ran): unnumbered, one of them moved to the top
        assertTrue(page, page.length() == 8 && page.contains("盾牌") && page.contains("头盔") && page.contains("戒指"));
        g.key(Phone.LEFT); // before the first item: (l:uimenu)
        g.phone.waitFor(() -> count("uimenu") == 4);
        MenuView a4 = shown(MenuView.class, p);
        g.key(Phone.RIGHT);
        g.phone.waitFor(() -> count("uimp") == 2);
        shown(MenuView.class, a4);
        g.key(Phone.SOFT_RIGHT); // (b): back just closes
        g.phone.waitFor(() -> Game.top() == null);
    }

    /** A prompt's header, body and soft keys; the next prompt waits; "按 5 键继续" and any key; the (i) full page. */
    @Test
    public void prompts() throws Exception {
        enter();
        MenuView p = shown(MenuView.class, demo('2'));
        assertEquals(2, p.menuType);
        assertEquals("提示", p.headerEntry.command);
        assertEquals("这是一个带软键的提示。", ((TextLine2) p.items.elementAt(0)).command);
        assertEquals("好的", p.softKeyLabels[1]);
        assertEquals("不要", p.softKeyLabels[3]);
        g.phone.waitFor(() -> MainCanvas.pendingMessages.contains("<pmg>第二个提示，等第一个关闭后才出现。"));
        settle();
        assertEquals(1, MainCanvas.scriptProcessor.subScreens.size()); // the second one waits
        g.key(Phone.SOFT_LEFT);
        g.sent("uipmga");
        MenuView p2 = shown(MenuView.class, p);
        assertEquals("按 5 键继续", p2.bottomText);
        assertNull(p2.softKeyLabels);
        g.key('5');
        MenuView info = shown(MenuView.class, p2); // (i): the full page
        assertEquals(4, info.menuType);
        assertEquals(8, info.top - info.headerHeight);
        assertEquals("继续", info.softKeyLabels[1]);
        g.key(Phone.SOFT_LEFT);
        g.sent("?");
        g.phone.waitFor(() -> Game.top() == null);
    }

    /** The message window at the bottom: lines append, (clr) empties it, its soft keys send their tags. */
    @Test
    public void messageWindow() throws Exception {
        enter();
        MenuView w = shown(MenuView.class, demo('3'));
        assertSame(MainCanvas.scriptProcessor.popupMenu, w);
        assertEquals(MainCanvas.screenHeight - 26, w.bottom);
        assertEquals("null:系统消息：欢迎|null:第二行", row(w, 0) + "|" + row(w, 1));
        assertEquals("追加", w.softKeyLabels[1]);
        g.key(Phone.SOFT_LEFT);
        g.sent("uiqa");
        g.phone.waitFor(() -> Game.top() == w && w.items.size() == 3);
        assertEquals("null:新的一行", row(w, 2));
        g.key(Phone.SOFT_RIGHT);
        g.sent("uiqc");
        g.phone.waitFor(() -> Game.top() == w && w.items.size() == 1);
        assertEquals("null:窗口已清空", row(w, 0));
    }

    /** A phone form of two fields (a phone number); the emoticon page inserts {name} by two digits and by taps; the chat shows the faces as icons; a text box; an empty answer sends "?". */
    @Test
    public void textInput() throws Exception {
        enter();
        shown(MenuView.class, demo('4'));
        g.key('1');
        g.phone.waitFor(() -> g.phone.current() instanceof Form);
        assertEquals("留言\n内容\n电话10086\n可以插入表情", g.phone.text());
        assertEquals(TextField.PHONENUMBER, ((TextField) ((Form) g.phone.current()).get(1)).getConstraints());
        Form form = (Form) g.phone.current();
        g.phone.type("内容", "你好");
        g.phone.command("表情");
        g.phone.waitFor(() -> g.phone.current() instanceof EmojiInputForm.FaceCanvas);
        g.phone.key('1'); // cell 1, face 2
        g.phone.key('2');
        g.phone.waitFor(() -> g.phone.current() == form);
        g.phone.command("表情");
        g.phone.waitFor(() -> g.phone.current() instanceof EmojiInputForm.FaceCanvas);
        EmojiInputForm.FaceCanvas faces = (EmojiInputForm.FaceCanvas) g.phone.current();
        g.phone.screen(); // painted: the grid is centred
        int x = faces.leftMargin + 2 * faces.cellSpacing + 5, y = 2 + faces.scrollY + 5; // cell 1, face 3
        g.phone.tap(x, y); // selects
        g.phone.tap(x, y); // inserts
        g.phone.waitFor(() -> g.phone.current() == form);
        assertEquals("留言\n内容你好{:-)}{:-(}\n电话10086\n可以插入表情", g.phone.text());
        g.phone.command("确定");
        assertEquals("uii 你好{:-)}{:-(}\u001e10086", g.sent("uii "));
        g.phone.waitFor(() -> ((TextLine2) MainCanvas.scriptProcessor.chatPanel.allMessages.lastElement()).command.equals("小红：你好{:-)}{:-(}"));
        TextLine2 said = (TextLine2) MainCanvas.scriptProcessor.chatPanel.allMessages.lastElement();
        assertTrue(said.text, said.text.contains("\t\u00011\t\t\u00012\t")); // icons 1 and 2

        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        shown(MenuView.class, demo('4'));
        g.key('2');
        g.phone.waitFor(() -> g.phone.current() instanceof TextBox);
        TextBox box = (TextBox) g.phone.current();
        assertEquals("电话号码\n10086", g.phone.text());
        assertEquals(TextField.PHONENUMBER, box.getConstraints());
        assertEquals(11, box.getMaxSize());
        g.phone.command("确定");
        g.sent("uib 10086");

        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        shown(MenuView.class, demo('4'));
        g.key('3');
        g.phone.waitFor(() -> g.phone.current() instanceof TextBox);
        assertEquals("请输入暗号\n", g.phone.text());
        g.phone.command("确定");
        g.sent("?");
    }

    /** A page form: the phone's text box edits a field; OK sends the header and the values, back sends header+"cancel". */
    @Test
    public void pageForm() throws Exception {
        enter();
        demo('5');
        shown(ItemListScreen.class, null);
        g.key(Phone.FIRE); // field 1
        g.phone.waitFor(() -> g.phone.current() instanceof TextBox);
        assertEquals("输入最多8字\n小红", g.phone.text());
        g.phone.command("返回");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        g.key(Phone.DOWN);
        g.key(Phone.FIRE); // field 2, a number
        g.phone.waitFor(() -> g.phone.current() instanceof TextBox);
        assertEquals("输入最多3字\n18", g.phone.text());
        assertEquals(TextField.NUMERIC, ((TextBox) g.phone.current()).getConstraints());
        g.phone.type("", "20");
        g.phone.command("确定");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        g.key(Phone.SOFT_LEFT);
        g.sent("uip 小红20");
        g.phone.waitFor(() -> Game.top() == null);

        demo('5');
        shown(ItemListScreen.class, null);
        g.key(Phone.SOFT_RIGHT);
        g.sent("uip cancel");
        g.phone.waitFor(() -> Game.top() == null);
    }

    /** A table: the focus moves by keys and taps, OK sends prefix+tag; with (row) the row's tag; back sends prefix?. */
    @Test
    public void table() throws Exception {
        enter();
        demo('6');
        CellGrid t = shown(CellGrid.class, null);
        g.key(Phone.RIGHT); // from 1 (the heading row is skipped) to 小红
        g.key(Phone.DOWN); // 小明
        g.key(Phone.FIRE);
        g.sent("uit 2");
        shown(CellGrid.class, t); // (row): 资料 has no tag, its row's 查看 counts
        g.key(Phone.RIGHT);
        g.key(Phone.SOFT_LEFT);
        g.sent("uitr look");
        g.phone.waitFor(() -> Game.top() == null);

        demo('6');
        CellGrid t2 = shown(CellGrid.class, null);
        int cw = MainCanvas.charWidth, rowHeight = MainCanvas.lineHeight + 2;
        int x = MainCanvas.screenWidth / 2 - 8 * cw / 2 + 2 * cw + 3, y = rowHeight + rowHeight + 3; // 小红: heading, row 0, row 1
        tap(x, y); // focus
        assertEquals(0, count("uit 1"));
        tap(x, y); // OK
        g.sent("uit 1");
        shown(CellGrid.class, t2);
        g.key(Phone.SOFT_RIGHT);
        g.sent("uitr ?");
        g.phone.waitFor(() -> Game.top() == null);
    }

    /** An input form whose second field is a number: OK sends both fields. */
    @Test
    public void numberField() throws Exception {
        enter();
        g.server.push("<input2(x:uin )(num-1)>名字\u001e数量");
        g.phone.waitFor(() -> g.phone.current() instanceof Form);
        g.phone.type("名字", "小红");
        g.phone.type("数量", "5");
        g.phone.command("确定");
        assertEquals("uin 小红\u001e5", g.sent("uin "));
    }

    /** A length for field 0 before a numeric option for field 1: the form is built with both. */
    @Test
    public void lengthBeforeFieldOption() throws Exception {
        enter();
        g.server.push("<input2(x:uio )(8)(num-1)>名字\u001e数量");
        g.phone.waitFor(() -> g.phone.current() instanceof Form);
        Form form = (Form) g.phone.current();
        assertEquals(8, ((TextField) form.get(0)).getMaxSize());
        assertEquals(TextField.NUMERIC, ((TextField) form.get(1)).getConstraints());
    }

    /** A form of nine fields. */
    @Test
    public void nineFields() throws Exception {
        enter();
        g.server.push("<input9(x:uik )>一\u001e二\u001e三\u001e四\u001e五\u001e六\u001e七\u001e八\u001e九");
        g.phone.waitFor(() -> g.phone.current() instanceof Form);
        assertEquals("\n一\n二\n三\n四\n五\n六\n七\n八\n九", g.phone.text());
    }

    /** A list with a header row, scrolled down: a tap picks the row tapped and a second tap sends it. */
    @Test
    public void tapScrolledList() throws Exception {
        enter();
        StringBuilder list = new StringBuilder("<menu(x:uitap )>长列表\u001d说明");
        for (int i = 1; i <= 30; i++) {
            list.append("|[").append(i).append("]第").append(i).append("项");
        }
        g.server.push(list.toString());
        MenuView m = shown(MenuView.class, null);
        g.key(Phone.RIGHT); // the next page
        settle();
        assertTrue(m.scrollIndex > m.fixedCount);
        String first = ((TextLine2) m.items.elementAt(m.scrollIndex)).label; // the first row shown
        tap(m.left + 10, m.gridY + 5);
        tap(m.left + 10, m.gridY + 5);
        assertEquals("uitap " + first, g.sent("uitap "));
    }

    /** A table longer than the screen shows the down arrow. */
    @Test
    public void longTable() throws Exception {
        enter();
        StringBuilder table = new StringBuilder("<table(cells:30*1)(x:uig )>长表");
        for (int i = 1; i <= 30; i++) {
            table.append("|[").append(i).append("]").append(i).append("/");
        }
        g.server.push(table.toString());
        shown(CellGrid.class, null);
        java.awt.image.BufferedImage screen = g.phone.screen();
        boolean arrow = false; // white, at the right edge just above the soft keys
        for (int y = MainCanvas.screenHeight - 34; y < MainCanvas.screenHeight - 23; y++) {
            arrow |= (screen.getRGB(MainCanvas.screenWidth - 6, y) & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(arrow);
    }

    /** A page form longer than the screen: down onto the field below scrolls until it shows. */
    @Test
    public void longPageForm() throws Exception {
        enter();
        StringBuilder page = new StringBuilder("<page(x:uiq )>名字：[(n:8)小红]\u001a");
        for (int i = 1; i <= 25; i++) {
            page.append("第").append(i).append("行说明\u001a");
        }
        g.server.push(page.append("年龄：[(t:n)(n:3)18]").toString());
        ItemListScreen p = shown(ItemListScreen.class, null);
        g.key(Phone.DOWN);
        java.lang.reflect.Field redraw = ItemListScreen.class.getDeclaredField("needsRedraw");
        redraw.setAccessible(true);
        settle();
        g.phone.waitFor(() -> {
            try {
                return !redraw.getBoolean(p); // cleared once the field is in view
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The point panel: rows with values and the points footer; left/right and the + icon move points; OK sends the deltas, back sends cl. */
    @Test
    public void pointPanel() throws Exception {
        enter();
        MenuView p = shown(MenuView.class, demo('7'));
        assertEquals(8, p.menuType);
        assertEquals("剩余点数：", p.pointsLabel);
        assertEquals(3, p.points);
        assertEquals("10:力量|8:敏捷|5:体力", row(p, 0) + "|" + row(p, 1) + "|" + row(p, 2));
        g.key(Phone.RIGHT);
        g.key(Phone.RIGHT);
        g.key(Phone.RIGHT);
        g.key(Phone.RIGHT); // none left
        g.key(Phone.LEFT);
        g.key(Phone.DOWN);
        g.key(Phone.DOWN);
        g.phone.waitFor(() -> p.cursor == 2);
        g.key(Phone.RIGHT); // 体力 is fixed
        g.key(Phone.UP);
        g.phone.waitFor(() -> p.cursor == 1);
        assertEquals("12:力量|8:敏捷|5:体力", row(p, 0) + "|" + row(p, 1) + "|" + row(p, 2));
        assertEquals(1, p.points);
        int y = p.gridY + ((TextLine2) p.items.elementAt(p.fixedCount)).height + 5;
        tap(p.width * 3 / 4 + 35, y); // + on 敏捷
        g.phone.waitFor(() -> p.points == 0 && !row(p, 1).startsWith("8:")); // the label changes after the points
        assertEquals("9:敏捷", row(p, 1));
        g.key(Phone.SOFT_LEFT);
        g.sent("uia 2,1,0,");
        shown(MenuView.class, p);
        g.key('5');
        g.phone.waitFor(() -> Game.top() == null);

        shown(MenuView.class, demo('7'));
        g.key(Phone.SOFT_RIGHT);
        g.sent("cl");
    }

    /** Selling: 卖出全部 and 卖出若干 (a number) per item, 结束选择 lists the choice, OK sends sell id,n;…. */
    @Test
    public void sell() throws Exception {
        enter();
        MenuView list = shown(MenuView.class, demo('8'));
        g.key(Phone.FIRE); // 木剑
        g.phone.waitFor(() -> list.subMenu != null);
        assertEquals("卖出全部|卖出若干|取消卖出|结束选择", items(list.subMenu));
        g.key(Phone.FIRE); // 卖出全部
        g.phone.waitFor(() -> Game.top() == list && list.subMenu == null);
        g.key(Phone.DOWN);
        g.key(Phone.FIRE); // 药水
        g.phone.waitFor(() -> list.subMenu != null);
        g.key(Phone.DOWN);
        g.key(Phone.FIRE); // 卖出若干
        g.phone.waitFor(() -> g.phone.current() instanceof Form);
        assertEquals("\n请输入数量：", g.phone.text());
        g.phone.type("请输入数量", "5");
        g.phone.command("确定");
        g.phone.waitFor(() -> Game.top() == list && list.subMenu == null);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> list.subMenu != null);
        g.key(Phone.UP); // 结束选择, the last
        g.key(Phone.FIRE);
        MenuView confirm = shown(MenuView.class, list);
        String shown = "";
        for (int i = 0; i < confirm.items.size(); i++) {
            shown += row(confirm, i) + "|";
        }
        assertEquals("null:您要卖出以下物品:|null:1.木剑 全部|null:2.药水 5|", shown);
        g.key(Phone.SOFT_LEFT);
        assertEquals("sell 101,-1;102,5", g.sent("sell"));
    }

    /** The lucky draw spins, slows and stops on the second-to-last entry; a key closes it and sends lucky over, as 100 frames do. */
    @Test
    public void luckyDraw() throws Exception {
        enter();
        LuckyDrawPanel l = shown(LuckyDrawPanel.class, demo('9'));
        g.phone.waitFor(() -> l.position == l.entries.size() - 2);
        assertEquals("宝石", ((TextLine2) l.entries.elementAt(l.position)).command);
        assertEquals(3, l.waitLimit); // one frame a step, then two
        g.key('5');
        g.sent("lucky over");
        g.phone.waitFor(() -> !MainCanvas.scriptProcessor.subScreens.contains(l));

        g.phone.waitFor(() -> Game.top() instanceof MenuView); // 恭喜获得宝石
        g.key('5');
        LuckyDrawPanel l2 = shown(LuckyDrawPanel.class, demo('9'));
        for (long end = System.currentTimeMillis() + 60000; MainCanvas.scriptProcessor.subScreens.contains(l2) && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        assertTrue(l2.finishTicks >= 100);
        g.phone.waitFor(() -> count("lucky over") == 2); // sent after the panel closes
    }

    /** The mission overlay takes the keys (key 1 opens no quick menu) and closes with the right soft key. */
    @Test
    public void missionPanel() throws Exception {
        enter();
        HazardSprite m = shown(HazardSprite.class, demo('0'));
        g.key('1'); // had the map this key, its quick menu would open over the panel and take the next key
        g.key(Phone.SOFT_RIGHT);
        g.phone.waitFor(() -> !MainCanvas.scriptProcessor.subScreens.contains(m));
        settle();
        assertNull(Game.top());
    }
}
