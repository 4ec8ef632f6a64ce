package stubs;

/** Part of the game-server stand-in: chat lines and private messages. Its quick menu is on key 3. */
final class ChatContent {
    /** Chat lines on the channels of CHANNELS: 1 players (a line to act on), 2 trade (a player and an item), 3 system. */
    static final String[] LINES = {
        "<msg(chnl:1)(name:小明)>小明：大家好，谁一起去村口？",
        "<msg(chnl:2)(id:青龙剑)(name:阿强)>阿强：出售青龙剑一把",
        "<msg(chnl:3)>系统：欢迎来到新手村"};
    static final String CHANNELS = "<channel>综合,0|世界,1|交易,2|系统,3";
    /** Two private messages from two friends: timestamp, uin, author and note in (im:…). */
    static final String[] IMS = {
        "<imold(im:1001\u001d10001\u001d小明\u001d好友)>你好，一起组队吗？",
        "<imold(im:1002\u001d10002\u001d小芳\u001d同门)>明天一起去打怪。"};

    static void install(GameServer s) {
        s.world.add(CHANNELS);
        s.world.add("<cache>3:<menu(g:a)>聊天|[chatdemo]听听大家在说什么|[\u001cchannelSet]频道设置|[imdemo]收私聊|[\u001b<imshow]私聊记录");
        for (String line : LINES) {
            s.world.add(line);
        }
        s.on("chatdemo", (Object[]) LINES);
        s.on("imdemo", (Object[]) IMS);
        // chatfb 1 NAME text (whisper), chatfb 2 NAME (add a friend), chatfb 3 ITEM (look at an item)
        s.on("chatfb", "<smg>{info}已经转达。", "<cnt>");
        // the reply "\u0016xxim UIN say TEXT" and "~\u0016xximAcc UIN info|photo|fnd": their first words, once trimmed, are xxim and xximAcc
        s.on("xxim", "<cnt>");
        s.on("xximAcc", "<pmg>交友中心：你的请求已经收到。", "<cnt>");
    }
}
