package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * Battles, one test per job, against the stand-in's short battle (stubs.BattleContent):
 * the hero (1) against 史莱姆 (11, 60 HP) and 蝙蝠 (12, 30 HP), reached from the map by the quick
 * menu of key 9 as a user does.
 */
public class BattleJobsTest {
    private static final int HP = 0xFF9D33, MP = 0x2AFBFF;
    private Game g;
    private MapScreen map;

    @After
    public void close() throws Exception {
        if (g != null) {
            g.close();
        }
    }

    /** From the map: key 9, then item n of its quick menu ('1' 遭遇战斗 sends kill, '2' 宠物战斗). */
    private void startBattle(char n) throws Exception {
        g = new Game().start().enterWorld();
        map = (MapScreen) MainCanvas.currentScreen;
        // the world has come: the map is shown and its lines (the quick menus among them) are taken
        g.phone.waitFor(() -> map.hero != null && MainCanvas.pendingMessages.isEmpty() && Game.top() == null);
        g.key('9');
        g.phone.waitFor(() -> Game.top() instanceof MenuView);
        g.key(n);
    }

    /** startBattle, then waits for the action menu, the wipe gone. */
    private BattleScreen battle(char n) throws Exception {
        startBattle(n);
        g.phone.waitFor(() -> MainCanvas.currentScreen instanceof BattleScreen && ((BattleScreen) MainCanvas.currentScreen).menuIndex == 0 && Game.top() == null);
        return (BattleScreen) MainCanvas.currentScreen;
    }

    private static MapWalker combatant(BattleScreen b, int id) {
        for (int i = 0; i < b.combatants.size(); i++) {
            if (((MapWalker) b.combatants.elementAt(i)).npcId == id) {
                return (MapWalker) b.combatants.elementAt(i);
            }
        }
        return null;
    }

    /** A damage number with these digits is floating over the battle. */
    private static boolean floating(BattleScreen b, String digits) {
        try {
            for (int i = 0; i < b.effects.size(); i++) {
                if (digits.equals(((FloatingLabel) b.effects.elementAt(i)).digits)) {
                    return true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // the game thread removed a label meanwhile
        }
        return false;
    }

    /** The text of the sub-screen on top: its header, then each item. */
    private static String topText() {
        if (!(Game.top() instanceof MenuView)) {
            return "";
        }
        MenuView m = (MenuView) Game.top();
        StringBuilder s = new StringBuilder(m.headerEntry == null ? "" : m.headerEntry.text);
        for (Object line : m.items) {
            s.append('\n').append(((TextLine2) line).text);
        }
        return s.toString();
    }

    /** The chat log holds a line with this text. */
    private static boolean logged(String text) {
        for (Object line : MainCanvas.scriptProcessor.chatPanel.allMessages.toArray()) {
            if (((TextLine2) line).text.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** How many commands that start with prefix the server has received. */
    private int count(String prefix) {
        synchronized (g.server.received) {
            return (int) g.server.received.stream().filter(s -> s.startsWith(prefix)).count();
        }
    }

    /** Some pixel of the rectangle is bright (text drawn in white; the font is smoothed). */
    private boolean bright(int x, int y, int w, int h) {
        BufferedImage screen = g.phone.screen();
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((screen.getRGB(i, j) & 0x808080) == 0x808080) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Some pixel of the rectangle has this colour on the phone's screen. */
    private boolean shows(int x, int y, int w, int h, int rgb) {
        BufferedImage screen = g.phone.screen();
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((screen.getRGB(i, j) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void killWipesIntoTheBattleWithBarsMenuAndCountdown() throws Exception {
        startBattle('1');
        assertEquals("kill", g.sent("kill"));
        g.phone.waitFor(() -> MapTransition.transitioning); // the wipe over the map
        g.phone.waitFor(() -> MainCanvas.currentScreen instanceof BattleScreen && ((BattleScreen) MainCanvas.currentScreen).menuIndex == 0);
        BattleScreen b = (BattleScreen) MainCanvas.currentScreen;
        assertEquals(3, b.combatants.size());
        MapWalker hero = combatant(b, 1), slime = combatant(b, 11);
        assertEquals("勇者", hero.nameParts[0]);
        assertEquals("史莱姆", slime.nameParts[0]);
        assertEquals(60, slime.hp);
        assertEquals(50, hero.mp);
        // the hero's HP and MP bars, the chosen entry's label and the countdown from 25
        g.phone.waitFor(() -> shows(hero.gridX, hero.gridY, 20, 2, HP) && shows(hero.gridX, hero.gridY + 3, 10, 2, MP));
        assertTrue(bright(80, MainCanvas.screenHeight / 4, 80, MainCanvas.lineHeight)); // 普通攻击
        assertTrue(b.countdown > 20 && b.countdown <= 25);
        int c = b.countdown;
        g.phone.waitFor(() -> b.countdown < c);
        // a <r>combat in a battle is the next fight: one new battle, not a new one every frame
        g.server.push("<r>combat 1");
        g.phone.waitFor(() -> MainCanvas.currentScreen != b);
        CanvasScreen next = MainCanvas.currentScreen;
        int f = MainCanvas.frameCount;
        g.phone.waitFor(() -> MainCanvas.frameCount > f + 3);
        assertTrue(next instanceof BattleScreen);
        assertEquals(next, MainCanvas.currentScreen);
    }

    @Test
    public void attackPicksATargetAndTheRoundAnimates() throws Exception {
        BattleScreen b = battle('1');
        MapWalker hero = combatant(b, 1), slime = combatant(b, 11), bat = combatant(b, 12);
        int home = hero.gridX;
        g.key(Phone.FIRE); // 普通攻击: the marker on the first enemy
        g.phone.waitFor(() -> b.targetMode == 1 && slime.hasCheckpoint);
        g.key(Phone.DOWN);
        g.phone.waitFor(() -> bat.hasCheckpoint && !slime.hasCheckpoint);
        g.key(Phone.UP);
        g.phone.waitFor(() -> slime.hasCheckpoint && !bat.hasCheckpoint);
        g.key(Phone.FIRE);
        assertEquals("attack 11", g.sent("attack"));
        g.phone.waitFor(() -> hero.gridX < home - 20); // runs over to the slime
        g.phone.waitFor(() -> floating(b, "-30")); // the damage number
        g.phone.waitFor(() -> slime.shownHp < 60); // its bar goes down
        assertEquals(30, slime.hp);
        g.phone.waitFor(() -> hero.hp == 92); // the slime's shot hits back
        assertTrue(g.sent("eft ").contains("hit,"));
        g.phone.waitFor(() -> b.menuIndex == 0 && b.countdown > 20); // the next round
        assertEquals(home, hero.gridX);
    }

    @Test
    public void skillAndItemMenusAskForTargetsOrGoAtOnce() throws Exception {
        BattleScreen b = battle('1');
        g.key(Phone.RIGHT); // 使用技能
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> topText().contains("火球术"));
        g.key('1'); // 火球术: a target
        g.phone.waitFor(() -> b.targetMode == 1 && combatant(b, 11).hasCheckpoint);
        g.key(Phone.FIRE);
        assertEquals("fire 11", g.sent("fire"));
        g.sent("eft ");
        g.phone.waitFor(() -> b.menuIndex == 0);
        g.key(Phone.RIGHT);
        g.key(Phone.RIGHT); // 使用物品
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> topText().contains("金疮药"));
        g.key('1'); // 金疮药: for oneself, at once
        assertEquals("hp", g.sent("hp"));
        assertFalse(combatant(b, 1).hasCheckpoint || combatant(b, 11).hasCheckpoint || combatant(b, 12).hasCheckpoint);
        g.phone.waitFor(() -> count("eft ") == 2 && b.menuIndex == 0);
        g.key(Phone.RIGHT);
        g.key(Phone.RIGHT);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> topText().contains("还魂丹"));
        g.key('3'); // 还魂丹: for a fallen friend, and there is none
        g.phone.waitFor(() -> topText().contains("没有合适的对象"));
        assertEquals(0, b.menuIndex);
        assertEquals(0, count("revive"));
    }

    @Test
    public void thePetChoosesAfterThePlayer() throws Exception {
        BattleScreen b = battle('2');
        assertEquals(2, b.ownPetId);
        assertFalse(b.petMenu);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> b.targetMode == 1);
        g.key(Phone.FIRE);
        assertEquals("attack 11", g.sent("attack"));
        g.phone.waitFor(() -> b.petMenu && b.menuIndex == 0);
        g.phone.waitFor(() -> bright(0, 0, 100, MainCanvas.lineHeight)); // 选择宠物的动作
        g.key(Phone.FIRE); // 宠物攻击
        g.phone.waitFor(() -> b.targetMode == 1);
        g.key(Phone.FIRE);
        assertEquals("peta 11", g.sent("peta"));
        g.phone.waitFor(() -> count("eft ") == 1 && b.menuIndex == 0 && !b.petMenu);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> b.targetMode == 1);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> b.petMenu && b.menuIndex == 0);
        g.key(Phone.RIGHT); // 宠物技能
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> topText().contains("撕咬"));
        g.key('1');
        g.phone.waitFor(() -> b.targetMode == 1);
        g.key(Phone.FIRE);
        assertTrue(g.sent("bite ").matches("bite 1[12]"));
    }

    @Test
    public void autoBattleByMenuAndKey9() throws Exception {
        BattleScreen b = battle('1');
        g.key(Phone.LEFT);
        g.key(Phone.LEFT); // 进入自动战斗
        g.key(Phone.FIRE);
        assertEquals("~f9", g.sent("~f9"));
        // the server's <r>auto 1 turns it on, and rounds go by without a key
        g.phone.waitFor(() -> MainCanvas.autoBattle && logged("开始自动战斗"));
        g.phone.waitFor(() -> count("eft ") >= 1);
        assertEquals(-1, b.menuIndex);
        g.key('9');
        assertEquals("f9", g.sent("f9"));
        g.phone.waitFor(() -> !MainCanvas.autoBattle && logged("正在关闭自动战斗，请等待"));
        g.phone.waitFor(() -> logged("自动战斗已经关闭") && b.menuIndex == 0);
        assertFalse(MainCanvas.autoBattle);
    }

    @Test
    public void fleeSendsEscape() throws Exception {
        BattleScreen b = battle('1');
        g.key(Phone.LEFT); // 逃跑: the entries wrap
        g.key(Phone.FIRE);
        assertEquals("escape", g.sent("escape"));
        g.phone.waitFor(() -> b.endFight && topText().contains("你逃离了战斗"));
    }

    @Test
    public void starTogglesHpBarsAtOnce() throws Exception {
        BattleScreen b = battle('1');
        MapWalker slime = combatant(b, 11);
        assertFalse(shows(slime.gridX, slime.gridY, 20, 3, HP));
        g.key('*');
        g.phone.waitFor(() -> topText().contains("血条"));
        g.key('3'); // 血条
        g.phone.waitFor(() -> MainCanvas.fModeEnabled[2] && topText().contains("血条"));
        g.key(Phone.SOFT_RIGHT);
        g.phone.waitFor(() -> Game.top() == null);
        g.phone.waitFor(() -> shows(slime.gridX, slime.gridY, 20, 3, HP));
        assertFalse(MainCanvas.fModeEnabled[0]);
    }

    @Test
    public void earthquakeSkillSpeaksAndShakes() throws Exception {
        BattleScreen b = battle('1');
        g.key(Phone.RIGHT); // 使用技能
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> topText().contains("地震术"));
        g.key('3');
        assertEquals("shake", g.sent("shake"));
        MapWalker hero = combatant(b, 1);
        g.phone.waitFor(() -> hero.segments != null && hero.segmentCount > 0 && hero.segments[0].text.length() > 0); // wrapped after the count
        assertTrue(hero.segments[0].text.contains("看我的"));
        g.phone.waitFor(() -> MainCanvas.shakeX != 0 || MainCanvas.shakeY != 0);
        g.phone.waitFor(() -> MainCanvas.quakeTick == -1 && MainCanvas.shakeX == 0 && MainCanvas.shakeY == 0);
    }

    @Test
    public void victoryPromptThenBackToTheMap() throws Exception {
        BattleScreen b = battle('1');
        g.key(Phone.RIGHT);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> topText().contains("火球术"));
        g.key('1');
        g.phone.waitFor(() -> b.targetMode == 1);
        g.key(Phone.FIRE);
        assertEquals("fire 11", g.sent("fire"));
        g.phone.waitFor(() -> combatant(b, 11).ready && b.menuIndex == 0); // the slime is down
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> b.targetMode == 1 && combatant(b, 12).hasCheckpoint);
        g.key(Phone.FIRE);
        assertEquals("attack 12", g.sent("attack"));
        g.phone.waitFor(() -> b.endFight && topText().contains("战斗胜利"));
        g.phone.waitFor(() -> count("eft ") == 2);
        assertEquals(-1, b.menuIndex);
        g.key(Phone.SOFT_LEFT); // 确定
        g.sent("fightover");
        g.phone.waitFor(() -> MainCanvas.currentScreen instanceof MapScreen && MainCanvas.currentScreen != map);
        MapScreen back = (MapScreen) MainCanvas.currentScreen;
        g.phone.waitFor(() -> back.hero != null && back.hero.npcId == 1); // the map and the hero, sent again
    }

    @Test
    public void aTapOnThePlayerChoosesTheSelfTarget() throws Exception {
        BattleScreen b = battle('1');
        MapWalker hero = combatant(b, 1);
        g.key(Phone.RIGHT); // 使用技能
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> topText().contains("治疗术"));
        g.key('2'); // 治疗术: oneself
        g.phone.waitFor(() -> b.targetMode == 5 && hero.hasCheckpoint && Game.top() == null);
        g.phone.tap(hero.cellX + 8, hero.cellY - 8); // the marked target again: confirmed
        assertEquals("heal 1", g.sent("heal"));
    }

    /** From the map, a battle of the server's lines (the stand-in pushes them), up to its action menu. */
    private BattleScreen pushBattle(String... lines) throws Exception {
        g = new Game().start().enterWorld();
        map = (MapScreen) MainCanvas.currentScreen;
        g.phone.waitFor(() -> map.hero != null && MainCanvas.pendingMessages.isEmpty() && Game.top() == null);
        for (String line : lines) {
            g.server.push(line);
        }
        g.phone.waitFor(() -> MainCanvas.currentScreen instanceof BattleScreen && ((BattleScreen) MainCanvas.currentScreen).menuIndex == 0 && Game.top() == null);
        return (BattleScreen) MainCanvas.currentScreen;
    }

    @Test
    public void aPositionBeforeTheCombatantsIsPassedOver() throws Exception {
        BattleScreen b = pushBattle("<r>combat 1", "<r>dXYZ 1,4,4", "<r>person 0,0,,勇者,540,1,100,50,0,16,11",
                "<r>person 1,1,,史莱姆,530,11,60,0,0,4,10", "<r>fight");
        assertEquals(2, b.combatants.size());
    }

    @Test
    public void returnHomeOfAllSnapsEveryCombatant() throws Exception {
        BattleScreen b = battle('1');
        MapWalker slime = combatant(b, 11), bat = combatant(b, 12);
        g.server.push("<r>actr 1,,10"); // every combatant goes home
        g.phone.waitFor(() -> !b.pendingActions.isEmpty());
        g.phone.waitFor(() -> b.pendingActions.isEmpty());
        assertEquals(slime.restingFacing, slime.facingCode);
        assertEquals(bat.restingFacing, bat.facingCode);
    }

    @Test
    public void aCombatantWithoutItsSpritesStillLetsTheOthersDraw() throws Exception {
        BattleScreen b = pushBattle("<r>combat 1", "<r>person 0,0,,勇者,1000,1,100,50,0,16,11", // sprite 100: not on the phone
                "<r>person 1,1,,史莱姆,530,11,60,0,0,4,10", "<r>fight");
        MapWalker slime = combatant(b, 11);
        g.key(Phone.FIRE); // 普通攻击: the slime is marked and its name shown
        g.phone.waitFor(() -> b.targetMode == 1 && slime.hasCheckpoint);
        g.phone.waitFor(() -> bright(slime.gridX - 7, slime.gridY - slime.viewHeight - MainCanvas.lineHeight, 30, MainCanvas.lineHeight));
    }
}
