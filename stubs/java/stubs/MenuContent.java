package stubs;

/** Part of the game-server stand-in: server menus, prompts and forms. Its quick menu is on key 1. */
final class MenuContent {
    static void install(GameServer s) {
        // key 1 (and the left soft key) runs this stored menu; each item asks for one demo
        s.world.add("<cachm>1:<menu(u)>菜单与表单|[uimenu]菜单|[uipmg]提示|[uiqmsg]消息窗|[uiinput]输入|[uipage]表单"
                + "|[uitable]表格|[uiaddp]加点|[uisell]出售|[uilucky]抽奖|[uimission]任务");

        // menus: level a with sub-options behind 操作 and a next page, level b docked at the bottom
        s.on("uimenu", "<menu(g:a)(r:uimp)(c:[ use]使用|[ drop]丢弃)>背包\u001d第1页 共2页"
                + "|[uim 1]药水\u0018z|[uim 2]长剑\u00181|[uim 3]皮甲|[uilevel]下一级菜单");
        s.on("uimp", "<menu(b)(ran)(x:uim )(l:uimenu)>背包\u001d第2页 共2页|[4]盾牌|[5]头盔|[6]戒指");
        s.on("uim", "<cnt>");
        s.on("uilevel", "<menu(g:b)(s)(x:uilv )>二级菜单|[1]确认|[2]取消");
        s.on("uilv", "<pop>b");

        // prompts: soft keys, then a second prompt that waits for the first; a full page
        s.on("uipmg", "<pmg(c:[uipmga]{ok}好的|[uipmgb]{del}不要)>提示\u001d这是一个带软键的提示。",
                "<pmg>第二个提示，等第一个关闭后才出现。", "<pmg(i)>说明\u001d整页的说明文字。");
        s.on("uipmga", "<cnt>");
        s.on("uipmgb", "<cnt>");

        // the message window at the bottom: its soft keys append a line or empty it
        s.on("uiqmsg", "<qmsg(clr)(c:[uiqa]追加|[uiqc]清空)>系统消息：欢迎\u001a第二行");
        s.on("uiqa", "<qmsg>新的一行");
        s.on("uiqc", "<qmsg(clr)(c:[uiqa]追加|[uiqc]清空)>窗口已清空");

        // inputs: two fields with the emoticon page (the text comes back as a chat line), a phone text box,
        // one with no prefix (empty, it sends "?")
        s.on("uiinput", "<menu>输入|[uiin2]留言（带表情）|[uibox]电话号码|[uiblank]暗号");
        s.on("uiin2", "<input2(x:uii )(t:留言)(@)(phone-1)(20)>内容\u001e电话\u001d10086\u001f可以插入表情");
        s.on("uii", (GameServer.Answer) c -> new Object[] {"<msg>小红：" + c.substring(4, c.indexOf('\u001e'))});
        s.on("uibox", "<input(box)(x:uib )(phone)(11)>电话号码\u001d10086");
        s.on("uib", "<cnt>");
        s.on("uiblank", "<input(box)(12)>请输入暗号");

        // a page form with three fields (a number, one with the emoticon page)
        s.on("uipage", "<page(x:uip )>名字：[(n:8)小红]\u001a年龄：[(t:n)(n:3)18]\u001a签名：[(t:s)(n:20)]");
        s.on("uip", "<cnt>");

        // a table whose first row is the heading; a pick shows a second table that takes whole rows (row)
        s.on("uitable", "<table(cells:3*3)(x:uit )(noFirst)(spl:1*8)>排行榜|名次|名字|等级/|[1]1|[1]小红|10/|[2]2|[2]小明|8");
        s.on("uit", "<table(cells:2*2)(x:uitr )(row)>详情|[look]查看|资料/|[back]返回|上页");
        s.on("uit ?", "<cnt>");
        s.on("uitr", "<cnt>");

        // points: three to give, the last row fixed
        s.on("uiaddp", "<addp(x:uia)(p:3)(b:剩余点数：)>加点\u001d当前属性\u001e|[10]力量|[8]敏捷|[5]体力\u001f");
        s.on("uia", "<pmg>加点成功");
        s.on("cl", "<cnt>");

        // selling: the client builds the choice and its confirmation itself
        s.on("uisell", "<sell(x:sell )>卖什么|[101]木剑|[102]药水|[103]皮甲");
        s.on("sell", "<pmg>出售成功");

        s.on("uilucky", "<lucky(tou:5)>幸运抽奖\u001d铜币|银币|金币|宝石|谢谢参与");
        s.on("lucky", "<pmg>恭喜获得宝石");

        // the mission panel is an overlay without content; its (menu:) is built but, as coded, not shown
        s.on("uimission", "<mission(t:30)(n:护送)(menu:<menu>任务|[uimq]放弃任务)>");
    }
}
