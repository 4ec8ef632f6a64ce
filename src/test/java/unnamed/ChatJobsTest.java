package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Chat log, channel settings, acting on a chat line, private messages. */
public class ChatJobsTest {
    private final Game g = new Game();

    @After
    public void close() throws Exception {
        g.close();
    }

    private static ChannelPage log() {
        return MainCanvas.scriptProcessor.chatPanel;
    }

    /** Whether a line with this text waits in the rising bubbles. */
    private static boolean bubbling(String text) {
        for (Object o : MainCanvas.scriptProcessor.bubbleQueue.items) {
            if (((TextLine2) o).command.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean prompt() {
        return Game.top() instanceof MenuView && ((MenuView) Game.top()).menuType == 2;
    }

    private static MessageStore im() {
        return MainCanvas.scriptProcessor.imState;
    }

    /** Item n of the chat quick menu on key 3. */
    private void quick(char item) throws Exception {
        g.phone.waitFor(() -> log().allMessages.size() >= 3); // the world's chat, with the quick menu, has come
        g.key('3');
        g.phone.waitFor(() -> Game.menuShows("收私聊"));
        g.key(item);
    }

    /** In the list 私聊记录, the thread on item n and its action downs places below 查看消息. */
    private void threadAction(char item, int downs) throws Exception {
        quick('4');
        g.phone.waitFor(() -> Game.menuShows("全部删除"));
        g.key(item);
        g.phone.waitFor(() -> ((MenuView) Game.top()).subMenu != null);
        for (int i = 0; i < downs; i++) {
            g.key(Phone.DOWN);
        }
        g.key(Phone.FIRE);
    }

    /** # opens the log with the tabs of <channel>, 0 switches tab, # goes on to the IM list and closes; new lines rise as bubbles. */
    @Test
    public void chatLog() throws Exception {
        g.start().enterWorld();
        g.phone.waitFor(() -> log().allMessages.size() >= 3);
        g.server.push("<msg(im:900\u001d10003\u001d小刚\u001d路人)>小刚：在吗？"); // a private line, kept as read
        g.phone.waitFor(() -> im().threads.size() == 1);
        g.key('#');
        g.phone.waitFor(() -> Game.top() == log());
        assertEquals("[综合, 世界, 交易, 系统]", Arrays.toString(log().tabNames));
        assertEquals(0, ChannelPage.currentTab);
        g.key('0');
        g.phone.waitFor(() -> ChannelPage.currentTab == 1);
        assertEquals(1, log().tabMessages[1].size());
        assertTrue(((TextLine2) log().tabMessages[1].elementAt(0)).command.contains("大家好"));
        g.key('#');
        g.phone.waitFor(() -> Game.menuShows("小刚") && !MainCanvas.scriptProcessor.subScreens.contains(log())); // the IM list
        g.key('#');
        g.phone.waitFor(() -> MainCanvas.scriptProcessor.subScreens.isEmpty());
        g.server.push("<msg(chnl:2)(name:阿强)>阿强：收购铁矿");
        g.phone.waitFor(() -> bubbling("收购铁矿") && MainCanvas.scriptProcessor.popupActive); // the line is laid out before the bubble rises
    }

    /** The stored channelSet menu turns a channel off: it shows so at once, the channel's lines stop rising, and it stays off after a restart. */
    @Test
    public void channelSettings() throws Exception {
        g.start().enterWorld();
        g.phone.waitFor(() -> log().allMessages.size() >= 3);
        g.key('3'); // the chat quick menu
        g.phone.waitFor(() -> Game.menuShows("频道设置"));
        g.key('2');
        g.phone.waitFor(() -> Game.menuShows("{ok}世界"));
        g.key('2'); // 世界 off
        g.phone.waitFor(() -> Game.menuShows("{del}世界"));
        assertFalse(MainCanvas.channelEnabled[1]);
        g.server.push("<msg(chnl:1)(name:小明)>小明：有人在吗");
        g.server.push("<msg(chnl:2)(name:阿强)>阿强：收购铁矿");
        g.phone.waitFor(() -> bubbling("收购铁矿"));
        assertFalse(bubbling("有人在吗"));

        g.restart().enterWorld();
        g.phone.waitFor(() -> log().allMessages.size() >= 3);
        g.key('3');
        g.phone.waitFor(() -> Game.menuShows("频道设置"));
        g.key('2');
        g.phone.waitFor(() -> Game.menuShows("世界"));
        assertTrue(Game.menuShows("{del}世界"));
        assertTrue(Game.menuShows("{ok}交易"));
    }

    /** OK on a chat line with a player opens whisper / add friend / look at the item; each sends its chatfb command. */
    @Test
    public void actOnChatLine() throws Exception {
        g.start().enterWorld();
        g.phone.waitFor(() -> log().allMessages.size() >= 3);
        g.key('#');
        g.phone.waitFor(() -> Game.top() == log() && log().hasActionTarget); // the last line with a player: 阿强's
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> Game.menuShows("发悄悄话给阿强"));
        assertTrue(Game.menuShows("加阿强为好友"));
        assertTrue(Game.menuShows("查看物品"));
        g.key('1');
        g.phone.waitFor(() -> g.phone.current() != MainCanvas.canvas);
        assertTrue(g.phone.text().startsWith("请输入对话内容"));
        g.phone.type("", "你好");
        g.phone.command("确定");
        assertEquals("chatfb 1 阿强 你好", g.sent("chatfb 1"));
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas && Game.top() == log() && log().hasActionTarget);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> Game.menuShows("加阿强为好友"));
        g.key('2');
        assertEquals("chatfb 2 阿强", g.sent("chatfb 2"));
        g.phone.waitFor(() -> Game.top() == log() && log().hasActionTarget);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> Game.menuShows("查看物品"));
        g.key('3');
        assertEquals("chatfb 3 青龙剑", g.sent("chatfb 3"));
    }

    /** Private messages from more senders than threads are kept: the oldest thread is dropped, and stays dropped after a restart. */
    @Test
    public void threadLimit() throws Exception {
        g.start().enterWorld();
        g.phone.waitFor(() -> log().allMessages.size() >= 3);
        for (int i = 1; i <= 22; i++) {
            g.server.push("<imold(im:" + (2000 + i) + "\u001d" + (30000 + i) + "\u001d玩家" + i + "\u001d路人)>你好");
        }
        g.phone.waitFor(() -> im().threads.size() == 21 && "30022".equals(((ScoreStore) im().threads.lastElement()).title));

        g.restart().enterWorld();
        g.phone.waitFor(() -> im() != null);
        assertEquals(21, im().threads.size());
    }

    /**
     * Private messages: unread ones are counted for the blinking icon and # opens the thread; reply;
     * the list marks unread threads; friend info, album and add; delete one; threads last across a
     * restart; delete all.
     */
    @Test
    public void privateMessages() throws Exception {
        g.start().enterWorld();
        quick('3'); // two private messages: 小明 (10001), then 小芳 (10002)
        g.phone.waitFor(() -> im().unreadCount == 2);
        g.key('#'); // the thread of the last unread one
        g.phone.waitFor(() -> Game.menuShows("明天一起去打怪"));
        assertEquals(1, im().unreadCount);
        g.key(Phone.SOFT_LEFT); // 回复
        g.phone.waitFor(() -> g.phone.current() != MainCanvas.canvas);
        g.phone.type("", "好的");
        g.phone.command("确定");
        assertEquals("\u0016xxim 10002 say 好的", g.sent("\u0016xxim"));
        g.phone.waitFor(() -> Game.menuShows("你回复道：好的"));
        g.key(Phone.SOFT_RIGHT); // 返回

        quick('4');
        g.phone.waitFor(() -> Game.menuShows("全部删除"));
        assertEquals("{p}私聊记录", ((MenuView) Game.top()).headerEntry.command);
        assertTrue(Game.menuShows("{nb} 小明"));
        assertTrue(Game.menuShows("{b} 小芳"));
        g.key(Phone.SOFT_RIGHT);
        String[] actions = {"info", "photo", "fnd"};
        for (int i = 0; i < actions.length; i++) {
            threadAction('4', i + 1);
            g.sent("~\u0016xximAcc 10002 " + actions[i]);
            g.phone.waitFor(() -> prompt()); // the answer
            g.key('5');
        }
        threadAction('3', 4); // 删除消息 on 小明's thread
        g.phone.waitFor(() -> Game.menuShows("小芳") && !Game.menuShows("小明"));

        g.restart().enterWorld();
        threadAction('3', 0); // 查看消息 on the thread left
        g.phone.waitFor(() -> Game.menuShows("你回复道：好的"));
        g.key(Phone.SOFT_RIGHT); // 返回: the list again
        g.phone.waitFor(() -> Game.menuShows("全部删除"));
        g.key('2');
        g.phone.waitFor(() -> prompt() && Game.menuShows("全部"));
        g.key(Phone.SOFT_LEFT); // 确定
        g.phone.waitFor(() -> im().threads.isEmpty());
        quick('4');
        g.phone.waitFor(() -> MainCanvas.scriptProcessor.currentBubble != null && MainCanvas.scriptProcessor.currentBubble.command.contains("目前没有私聊消息"));
    }
}
