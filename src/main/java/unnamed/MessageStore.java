/*
 * Keeps private chat messages grouped into one thread per sender uin, saves each thread as one
 * record in a single RMS record store, and drives the chat list and view windows through command
 * strings. Incoming "<imold" lines are parsed by receiveMessage, merged into a thread by
 * addMessage, which drops duplicates by timestamp, then saved, and any open window is refreshed.
 * handleCommand dispatches the menu choices: opening a thread marks its entries read, a reply
 * appends a read entry, and deletes remove records. The shared state is threads, unreadCount (kept
 * as the sum of the per-thread counts), currentThread, the two windows and state. The constructor
 * loads every stored thread, so threads is non-null before any command arrives.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class MessageStore implements CanvasScreen {
	// state: 0-idle, 1-list&window, 2:window, 3-entering
    public int maxThreads = 22;
    // 保存了所有私聊消息线程
    public Vector threads;

    /**
     * Largest timestamp seen, both from loaded records and from incoming messages.
     */
    public long maxTime;
    /**
     * Starts at 0 and only ever goes down: lowered by loaded records, by negative incoming stamps,
     * and by one for each reply, so every reply stamp sits below all earlier ones.
     */
    public long minTime;
    /**
     * Total unread entries across all threads; buildMenu rebuilds it from the per-thread counts.
     */
    public int unreadCount;

    private MenuView privateWindow;
    private MenuView accessWindow;

    /**
     * Thread last opened by buildReplyQuote; a reply appends to it, so a "look" must come before
     * "<im ... say".
     */
    public ScoreStore currentThread;

    public byte state;
    // 最后发送消息的人
    public String lastSender;

    /**
     * When true, choosing "back" in the view window only resets state instead of reopening the
     * list.
     */
    public boolean keepOpen;

    /**
     * Loading first means threads is never null afterwards, even if the record store fails to
     * open.
     */
    public MessageStore() {
        loadRecords();
    }

    public final byte processMessages(Vector pendingMessages) {
        return 0;
    }

    public final void paint(Graphics graphics) {
    }

    public final int keyPressed(int keyCode) {
        return 0;
    }

    public final int[] handlePointer(int[] touches) {
        return null;
    }

    // 处理私聊相关的命令字符串，已处理时返回 1
    public final byte handleCommand(String string) {
        // The script state is set to 2 before opening the list and dropped back to 0 when there
        // are no threads to show.
        if (string.startsWith("<imshow")) {
            MainCanvas.scriptProcessor.state = 2;
            if (!openNextChat()) {
                MainCanvas.scriptProcessor.state = 0;
            }

            MainCanvas.selectedIndex = -1;
            return 1;
        }

        // 接收一条私聊消息
        if (string.startsWith("<imold")) {
            return receiveMessage(string, false);
        }

        // Format is "<imAcc <uin> <action>"; for example "<imAcc 12345 look" gives pos 12, uin
        // "12345", and the action is read from index 13.
        if (string.startsWith("<imAcc ")) {
            int pos;
            // Without a second space there is no action, so the chat screens are closed.
            if ((pos = string.indexOf(" ", 7)) < 0) {
                state = 0;
                MainCanvas.scriptProcessor.state = 0;
                return 1;
            }

            // Builds the view window from the thread's entries, marking them read, and switches to
            // state 2.
            if (string.startsWith("look", pos + 1)) {
                accessWindow = new MenuView(7);
                accessWindow.panelStyle = -1;

                state = 2;
                String body = buildReplyQuote(string.substring(7, pos));
                MainCanvas.scriptProcessor.layoutMenu(accessWindow, body, true);
                return 1;
            }
            if (string.startsWith("info", pos + 1)) {
                // The info, photo and fnd actions are forwarded to the server with the leading '<'
                // dropped.
                MainCanvas.sendCommand("~\u0016xx" + string.substring(1));
            } else if (string.startsWith("photo", pos + 1)) {
                MainCanvas.sendCommand("~\u0016xx" + string.substring(1));
            } else if (string.startsWith("fnd", pos + 1)) {
                MainCanvas.sendCommand("~\u0016xx" + string.substring(1));
            } else if (string.startsWith("dasel", pos + 1)) {
                // Character 32 is a space, so the uin runs up to the last space; its unread count
                // leaves the total before the record and thread are removed. If no thread matches,
                // nothing is deleted.
                String uin = string.substring(7, string.lastIndexOf(32));
                for (int i = 0; i < threads.size(); i++) {
                    ScoreStore store = (ScoreStore)threads.elementAt(i);
                    if (!uin.equals(store.title)) {
                        continue;
                    }

                    unreadCount -= store.unreadCount;
                    deleteRecord(store);
                    threads.removeElement(store);
                    openNextChat();
                    return 1;
                }
            } else if (string.startsWith("dall", pos + 1)) {
            	// The dialog's answer comes back as "<imSure" followed by '1' (confirm) or '0'
            	// (cancel).
            	MainCanvas.pendingMessages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}确定|[0]{del}取消)>你确实要删除\u001b1全部\u001ba的信息吗？");
            } else if (string.startsWith("flist", pos + 1)) {
                state = 0;
                MainCanvas.sendCommand("\u001cxy_flist");
                return 1;
            }
            return 1;
        }

        if (string.startsWith("<imSure")) {
            // Confirming drops the whole record store and clears all in-memory threads and counts;
            // cancelling returns to the list.
            if (string.charAt(7) == '1') {
                deleteRecord(null);
                threads.removeAllElements();
                MainCanvas.scriptProcessor.state = 0;
                state = 0;
                unreadCount = 0;
            } else {
                openNextChat();
            }
            return 1;
        }

        // The last character is the button chosen: '0' goes back, anything else starts a reply;
        // "<imMsg 123451" gives uin "12345".
        if (string.startsWith("<imMsg ")) {
            if(string.charAt(string.length()-1)=='0'){
            	if (keepOpen){
            		state=0;
            	} else {
	            	openNextChat();
            	}
            } else {
                String uin = string.substring(7, string.length() - 1);
                // The input result returns as "<im <uin> say <text>", which the branch below
                // handles.
                String body = "<input(@)(64)(x:\u001b<im " + uin + " say" + " )>你要说什么？(空输入返回)";
                MainCanvas.pendingMessages.addElement(body);
	            state = 3;		// 回复时的状态
            }
            return 1;
        }
        if (string.startsWith("<im ")) {
            int pos;
            // 空格 + say + 空格
            if ((pos = string.indexOf(" say ")) > 0) {// 指我们回复的时候
	            if (pos < string.length() - 5) {
                    MainCanvas.sendCommand("\u0016xx" + string.substring(1));
                    // Decrementing first gives the reply a stamp unique within the thread, so
                    // addMessage's timestamp check never treats it as a duplicate; the entry's
                    // flag is "0", read.
                    minTime--;
                    String[] entry = new String[] { minTime + "", "你回复道：" + string.substring(pos + 5), "0" };
                    currentThread.entries.addElement(entry);
                    saveRecords(currentThread);

                    // 回复时继续显示消息窗口
                    MainCanvas.scriptProcessor.layoutMenu(accessWindow, "<qmsg>" + entry[1], true);
                } else if (accessWindow != null) {
                    // An empty reply just puts the view window back if it had been removed.
                    if (!MainCanvas.scriptProcessor.subScreens.contains(accessWindow)) {
                        MainCanvas.scriptProcessor.subScreens.addElement(accessWindow);
                    }
                } else {
                    // With no view window there is nothing to restore, so state is left unchanged.
                    return 1;
                }
                state = 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Always removes the view window first; returns false and queues a warning when no threads
     * exist.
     */
    public final boolean openNextChat() {// 打开私聊记录窗口
        if (accessWindow != null) {
            MainCanvas.scriptProcessor.subScreens.removeElement(accessWindow);
            accessWindow = null;
        }
        String str;
        if ((str = buildMenu()) != null) {
            state = 1;
            if (privateWindow != null) {
                // The old list window is removed so that rebuilding replaces it instead of
                // stacking a second one.
                MainCanvas.scriptProcessor.subScreens.removeElement(privateWindow);
            }
            privateWindow = MainCanvas.scriptProcessor.addMenu(str, true);
            // Inset 5 pixels on the left, top and right, leaving 25 pixels at the bottom.
            privateWindow.left = 5;
            privateWindow.top = 5;
            privateWindow.width = MainCanvas.screenWidth - 10;
            privateWindow.bottom = MainCanvas.screenHeight - 25;
            privateWindow.softKeyType = 2;
            return true;
        }
        MainCanvas.scriptProcessor.state = 0;
        state = 0;
        MainCanvas.pendingMessages.addElement("<smg>{warn}目前没有私聊消息。");
        return false;
    }

    /**
     * Removes both windows but keeps their references, so a later empty reply can re-add the view
     * window.
     */
    public final void closeChat() {
        if (privateWindow != null) {
            MainCanvas.scriptProcessor.subScreens.removeElement(privateWindow);
        }

        if (accessWindow != null) {
            MainCanvas.scriptProcessor.subScreens.removeElement(accessWindow);
        }
        state = 0;
    }

    // 第二个参数为 true 时，消息按已读处理，且不刷新当前窗口
    public final byte receiveMessage(String string, boolean keepOpenState) {
        String[] message = new String[7];
        int imStart = string.indexOf("(im:", 0);
        int stampEnd = string.indexOf('\u001d', imStart);
        message[1] = string.substring(imStart + 4, stampEnd);// timestamp
        int uinEnd = string.indexOf('\u001d', stampEnd + 1);
        message[2] = string.substring(stampEnd + 1, uinEnd);// uin
        int authorEnd = string.indexOf('\u001d', uinEnd + 1);
        message[3] = string.substring(uinEnd + 1, authorEnd);// author
        int noteEnd = string.indexOf(")", authorEnd + 1);
        message[4] = string.substring(authorEnd + 1, noteEnd);// note
        int tagEnd = string.indexOf(">", noteEnd + 1);
        message[5] = string.substring(tagEnd + 1);// body

        // 意味着当前窗口已经打开了与那个 uin 的消息线程
        boolean updateMsgOpenWindow = state == 2 && message[2].equals(currentThread.title);
        message[6] = updateMsgOpenWindow ? "0" : "1";
        if (keepOpenState) {
            updateMsgOpenWindow = false;
            message[6] = "0";
        }

        ScoreStore thread;
        // A null result means the timestamp was already stored in that thread, so nothing is
        // saved.
        if ((thread = addMessage(message)) != null) {
            saveRecords(thread);
        }

        // An open list is rebuilt to show the new counts; an open view of the same sender gets the
        // body appended.
        if (state == 1) {
            openNextChat();
        } else if (updateMsgOpenWindow) {
            // add message to current window
            MainCanvas.scriptProcessor.layoutMenu(accessWindow, "<qmsg>" + message[5], true);
        }
        return 1;
    }

    // 为私聊消息窗口创建主题菜单
    public final String buildMenu() {
        // A null result tells openNextChat to show the "no messages" warning.
        if (threads.size() == 0)
            return null;
        // The menu rebuilds unreadCount from the thread counts. lastSender ends as the last thread
        // in list order that has unread messages.
        currentThread = null;

        unreadCount = 0;

        // menu(x:<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]交友相册|[ fnd]加为好友|[ dasel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除
        StringBuffer buffer = new StringBuffer("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dasel]删除消息)>{p}私聊记录|[ flist]好友列表|[ dall]全部删除");

        for (int i = 0; i < threads.size(); i++) {
            ScoreStore threadi = (ScoreStore) threads.elementAt(i);
            unreadCount += threadi.unreadCount;
            // *title = author uin
            buffer.append("|[").append(threadi.title).append("]");
            // {nb} marks threads with unread entries and {b} marks fully read ones.
            if (threadi.unreadCount > 0) {
            	buffer.append("{nb} ");
            	lastSender = threadi.title;
            } else {
            	buffer.append("{b} ");
            }
            // Each item reads author[note](entry count), with the uin as the item's value.
            buffer.append(threadi.author).append("[").append(threadi.note).append("](").append(threadi.entries.size()).append(")");
            buffer.append("\u0018z");
        }
        return buffer.toString();
    }

    // 构建与某个 uin 的消息查看窗口，并将其消息标记为已读
    private String buildReplyQuote(String uin) {
        StringBuffer buffer = new StringBuffer("<qmsg(x:\u001b<imMsg " + uin + ")(c:[1]回复|[0]返回)>");
        for (int i = 0; i < threads.size(); i++) {
            ScoreStore threadi = (ScoreStore) threads.elementAt(i);
            if (uin.equals(threadi.title)) {

                // buffer一直塞，塞到最后一条
                for (int j = 0; j < threadi.entries.size(); j++) {
                	String[] entry = (String[]) threadi.entries.elementAt(j);
                	buffer.append(entry[1]);
                	buffer.append("\u001a");
                	if ("1".equals(entry[2])) {
                        entry[2] = "0";
                    }
                }

                // Subtract before zeroing so the total stays equal to the sum of the thread counts.
                unreadCount -= threadi.unreadCount;
                // The record is rewritten only when the thread had unread entries, which skips a
                // store write on plain re-reads.
                if (threadi.unreadCount > 0) {
                    threadi.unreadCount = 0;
                    saveRecords(threadi);
                }
                // When no thread matches, only the header is returned and currentThread keeps its
                // earlier value.
                currentThread = threadi;
                break;
            }
        }
        return buffer.toString();
    }

    // 这里保存了从服务器获取到的消息呢
    private ScoreStore addMessage(String[] message) {
        // Returns the thread that changed, or null for a duplicate; a non-numeric stamp throws
        // NumberFormatException to the caller.
        if (threads == null) {
            threads = new Vector();
        }
        // message[1] 为时间戳
        long timestamp = Long.parseLong(message[1]);
        if (timestamp > maxTime) {
            maxTime = timestamp;
        }
        // Only negative incoming stamps lower minTime, so reply stamps made from it stay below
        // them.
        if (timestamp < 0L && minTime > timestamp) {
            minTime = timestamp;
        }

        // 遍历每一条私聊消息
        for (int i = 0; i < threads.size(); i++) {
            ScoreStore threadi = (ScoreStore) threads.elementAt(i);
            boolean containsThread = false;
            boolean containsMessage = false;
            if (message[2].equals(threadi.title)) {
                containsThread = true;
                // 遍历 ScoreStore 内每一条消息，检测某条消息内的 timestamp 与 message 的 timestamp 相同时，containsMessage = true
                for (int j = 0; j < threadi.entries.size(); j++) {
                    String[] entry = (String[]) threadi.entries.elementAt(j);
                    if (message[1].equals(entry[0])) {
                        containsMessage = true;
                        break;
                    }
                }
            }
            // 已有该线程时，重复的消息返回 null，否则加入线程
            // entry 中 0-2 存放了 timestamp, message body, 未读标记
            if (containsThread) {
                if (containsMessage) {
                    return null;
                }
                String[] entry = new String[3];
                entry[0] = message[1];
                entry[1] = message[5];// body
                entry[2] = message[6];// unreadCheck
                threadi.entries.addElement(entry);
                if ("1".equals(message[6])) {
                    threadi.unreadCount++;
                    unreadCount++;
                }

                return threadi;
            }
        }

        // No thread matched, so a new one is built with the message as its first entry.
        ScoreStore scoreStore = new ScoreStore();
        scoreStore.title = message[2];// uin
        scoreStore.entries = new Vector();
        scoreStore.author = message[3];// author
        scoreStore.note = message[4];// note
        String[] entries = new String[3];
        entries[0] = message[1];// timestamp
        entries[1] = message[5];// body
        entries[2] = message[6];// unreadCheck
        scoreStore.entries.addElement(entries);
        threads.addElement(scoreStore);
        // The new thread is added before the check, so with maxThreads 22 the list never holds
        // more than 21. Adding the 22nd drops the oldest at index 0, with its record.
        if (threads.size() >= maxThreads) {
            deleteRecord((ScoreStore) threads.elementAt(0));
            threads.removeElementAt(0);
        }

        // unreadCheck == "1"
        if ("1".equals(message[6])) {
            scoreStore.unreadCount = 1;
            unreadCount++;
        }

        return scoreStore;
    }

    private void loadRecords() {
		RecordStore recordStore = null;
		RecordEnumeration recordEnumeration = null;
		// Reset before the try so a failed open still leaves an empty list.
		threads = new Vector();
		try {
			recordStore = RecordStore.openRecordStore("imkdjl02qq", true);
			// With no filter or comparator, thread order follows the record store's enumeration
			// order.
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			while (recordEnumeration.hasNextElement()) {
				int id = recordEnumeration.nextRecordId();
				byte[] data = recordStore.getRecord(id);
				ScoreStore thread = new ScoreStore();
				thread.load(data, id);
				if (maxTime < thread.maxStamp) {
					maxTime = thread.maxStamp;
				}
				if (minTime > thread.minStamp) {
					minTime = thread.minStamp;
				}
				// Any exception stops loading, and the threads read so far are kept.
				threads.addElement(thread);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			try {
				if (recordEnumeration != null)
				recordEnumeration.destroy();
			} catch (Exception ex) {
			}
		}
	}

    /**
     * thread 为 null 时重建整个记录库，否则保存单个线程
     */
    private boolean saveRecords(ScoreStore thread) {
        RecordStore store = null;
        try {
            if (thread != null) {
                // Under 2048 free bytes a warning is queued, but the write is still attempted.
                if ((store = RecordStore.openRecordStore("imkdjl02qq", true)).getSizeAvailable() < 2048) {
                    MainCanvas.pendingMessages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                }
                byte[] data = thread.save();
                // A loaded thread already owns a record id and is overwritten; otherwise a new
                // record is added and its id kept for later writes and deletes.
                if (thread.loaded) {
                    store.setRecord(thread.storeId, data, 0, data.length);
                } else {
                    thread.storeId = store.addRecord(data, 0, data.length);
                }
                thread.loaded = true;
            } else {
                // A null thread rebuilds the store from scratch, giving every thread a fresh
                // record id.
                RecordStore.deleteRecordStore("imkdjl02qq");
                store = RecordStore.openRecordStore("imkdjl02qq", true);
                ScoreStore scoreStore = null;
                for (int i = 0; i < threads.size(); i++) {
                    scoreStore = (ScoreStore) threads.elementAt(i);
                    byte[] data = scoreStore.save();
                    scoreStore.storeId = store.addRecord(data, 0, data.length);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A full store queues a message for the user, and the method returns false.
            if (e instanceof RecordStoreFullException) {
                MainCanvas.pendingMessages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }
        } finally {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (Exception ex) {

            }
        }
        return false;
    }

    /**
     * Null deletes the whole store; a thread that was never saved has no record, so nothing is
     * done.
     */
    private static boolean deleteRecord(ScoreStore record) {
        RecordStore store = null;
        try {
            if( record == null ) {
                RecordStore.deleteRecordStore("imkdjl02qq");
            } else if( record.loaded ) {
                store = RecordStore.openRecordStore( "imkdjl02qq", true );
                store.deleteRecord( record.storeId );
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
		    try {
		        if(store != null)
		            store.closeRecordStore();
		    } catch ( Exception e) {

		    }
		}
    }
}
