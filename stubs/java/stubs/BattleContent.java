package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the game-server stand-in: a short battle. Its quick menu is on key 9.
 *
 * "kill" (a random encounter, or 遭遇战斗 in the quick menu) starts a battle of the hero (id 1, as
 * on the map) against 史莱姆 (11, 60 HP) and 蝙蝠 (12, 30 HP); "kill pet" (宠物战斗) brings the own
 * pet 小狗 (2) along. Every choice of the player is answered with one round of animated actions
 * (run, hit, projectile, effect scripts, damage labels), the enemy's counter and the round end;
 * with a pet the round waits for the pet's choice too. Skills: 火球术 (a target), 治疗术 (self),
 * 地震术 (at once: speech and quake); items: 金疮药 (at once), 飞镖 (a target), 还魂丹 (a fallen
 * ally: there is none). 逃跑 always succeeds. f9 toggles auto battle, which plays a round after each
 * round end (eft). When the enemies are down: the victory banner, &lt;r&gt;endfight and a prompt
 * whose 确定 (fightover) walks back to the map, which the server sends again.
 */
final class BattleContent implements GameServer.Answer {
    /** The quick menu of key 9: each item starts one demo battle. */
    static final String QUICK_MENU = "<menu(g:a)(u)>战斗演示|[kill]遭遇战斗|[kill pet]宠物战斗";
    static final int HERO = 1, PET = 2;
    static final String HIT = "hit\u0015$54_00AA$54_00Ab$54_00AA";
    static final String BALL = "ball\u0015$54_00AA$54_00AA$54_00AA$54_00AA";
    static final String GLOW = "glow\u0015$54_00AA$54_01AA$54_00AA";

    private final GameServer server;
    private final Map<Integer, Integer> hp = new HashMap<Integer, Integer>();
    private boolean fighting, pet, auto, inFlight;
    private int mp;
    /** The player's choice, kept while the pet still has to choose. */
    private String chosen;

    private BattleContent(GameServer server) {
        this.server = server;
    }

    static void install(GameServer s) {
        BattleContent b = new BattleContent(s);
        s.world.add("<cache>9:" + QUICK_MENU);
        for (String word : new String[] {"kill", "attack", "fire", "heal", "shake", "hp", "dart",
                "peta", "pete", "bite", "escape", "f9", "eft", "fightover"}) {
            s.on(word, b);
        }
    }

    public synchronized Object[] answer(String command) {
        String[] w = command.trim().split(" ");
        List<Object> out = new ArrayList<Object>();
        if (w[0].equals("kill")) {
            start(out, w.length > 1);
        } else if (w[0].equals("fightover")) {
            out.add("<r>walk " + HERO);
            synchronized (server.world) {
                for (Object frame : server.world) {
                    if (frame instanceof byte[] || ((String) frame).startsWith("<r>")) {
                        out.add(frame);
                    }
                }
            }
        } else if (w[0].equals("f9")) {
            auto = !auto;
            out.add("<r>auto " + (auto ? 1 : 0));
            if (fighting && !inFlight) {
                if (auto) {
                    round(out, "attack " + firstEnemy(), pet ? "peta " + firstEnemy() : null);
                } else {
                    out.add("<r>fight");
                }
            }
        } else if (!fighting) {
            // a command of a battle that has ended
        } else if (w[0].equals("escape")) {
            fighting = false;
            out.add("<r>act7 0,逃跑成功,10");
            out.add("<r>endfight");
            out.add("<r>act9 2");
            out.add("<r>act8 3,<pmg(c:[fightover]确定|)>你逃离了战斗。");
        } else if (w[0].equals("eft")) {
            inFlight = false;
            if (auto) {
                round(out, "attack " + firstEnemy(), pet ? "peta " + firstEnemy() : null);
            }
        } else if (w[0].equals("peta") || w[0].equals("pete") || w[0].equals("bite")) {
            round(out, chosen, command);
            chosen = null;
        } else if (pet) {
            chosen = command; // the pet chooses next
        } else {
            round(out, command, null);
        }
        return out.toArray();
    }

    private void start(List<Object> out, boolean withPet) {
        fighting = true;
        pet = withPet;
        inFlight = false;
        chosen = null;
        hp.clear();
        hp.put(HERO, 100);
        hp.put(PET, 80);
        hp.put(11, 60);
        hp.put(12, 30);
        mp = 50;
        out.add("<r>combat " + HERO);
        out.add("<r>person 0,0,,勇者,540," + HERO + ",100,50,0,16,11");
        if (pet) {
            out.add("<r>person 0,0,,小狗,220," + PET + ",80,30,0,18,15");
        }
        out.add("<r>person 1,1,,史莱姆,530,11,60,0,0,4,10");
        out.add("<r>person 1,1,,蝙蝠\u001e80C0FF,530,12,30,0,0,6,15");
        if (pet) {
            out.add("<r>ownpet" + PET); // these two tags take their value without a space
            out.add("<r>pets<menu>宠物技能|[bite]撕咬\u0018s1");
        }
        out.add("<r>skill <menu>技能|[fire]火球术\u0018s1|[heal]治疗术\u0018s5|[shake]地震术\u0018s2");
        out.add("<r>item <menu>物品|[hp]金疮药\u0018s2|[dart]飞镖\u0018s1|[revive]还魂丹\u0018s6");
        out.add("<r>acth 0," + HERO + ",54");
        out.add("<r>acth 0,11,53");
        out.add("<r>acth 0,12,53");
        out.add("<r>quake 0,6"); // the landing thud; the client lets the first quake of a battle pass
        out.add("<r>fight");
        if (auto) {
            round(out, "attack " + firstEnemy(), pet ? "peta " + firstEnemy() : null);
        }
    }

    /** One round: the player's and the pet's actions, the enemy's counter or the victory, the round end. */
    private void round(List<Object> out, String player, String petAction) {
        inFlight = true;
        int t = 0;
        if (player != null) {
            t = act(out, t, HERO, player);
        }
        if (petAction != null) {
            t = act(out, t, PET, petAction);
        }
        int enemy = firstEnemy();
        if (enemy == 0) {
            fighting = false;
            out.add("<r>act7 " + t + ",胜利,20");
            out.add("<r>endfight");
            out.add("<r>act9 " + (t + 2));
            out.add("<r>act8 " + (t + 3) + ",<pmg(c:[fightover]确定|)>战斗胜利\u001d获得经验10，金钱5");
            return;
        }
        out.add("<r>act3 " + t + "," + enemy + "," + HERO + "," + BALL);
        hit(out, t + 4, HERO, 8);
        out.add("<r>act9 " + (t + 8));
    }

    /** The lines of one action of the hero or the pet from tick t; returns the tick after it. */
    private int act(List<Object> out, int t, int who, String command) {
        String[] w = command.split(" ");
        int target = w.length > 1 ? Integer.parseInt(w[1]) : who;
        if (target != who && hp.get(target) == 0) {
            target = firstEnemy(); // the chosen enemy is already down
            if (target == 0) {
                return t; // and so are the others
            }
        }
        if (w[0].equals("attack") || w[0].equals("peta")) {
            out.add("<r>act1 " + t + "," + who + "," + target);
            hit(out, t + 4, target, who == HERO ? 30 : 15);
            return t + 9;
        } else if (w[0].equals("fire") || w[0].equals("bite")) {
            out.add("<r>act2 " + t + "," + who + "," + GLOW + ",,," + (who == HERO ? "火球术" : "撕咬") + "," + hp.get(who));
            out.add("<r>act3 " + (t + 3) + "," + who + "," + target + "," + BALL);
            hit(out, t + 7, target, who == HERO ? 60 : 25);
            if (who == HERO) {
                mp = Math.max(0, mp - 10);
                out.add("<r>lm " + HERO + "," + hp.get(HERO) + "," + mp);
            }
            return t + 12;
        } else if (w[0].equals("dart")) {
            out.add("<r>act3 " + t + "," + who + "," + target + "," + BALL);
            hit(out, t + 4, target, 20);
            return t + 9;
        } else if (w[0].equals("heal") || w[0].equals("hp")) {
            int healed = Math.min(100, hp.get(HERO) + 30);
            out.add("<r>act2 " + t + "," + HERO + "," + GLOW + ",+" + (healed - hp.get(HERO)) + ",," + (w[0].equals("hp") ? "金疮药" : "治疗术") + "," + healed);
            hp.put(HERO, healed);
            out.add("<r>lm " + HERO + "," + healed + "," + mp);
            return t + 6;
        } else if (w[0].equals("shake")) {
            out.add("<r>emotion " + HERO + ",30,看我的地震术！");
            out.add("<r>quake 0,15");
            for (int enemy = 11; enemy <= 12; enemy++) {
                if (hp.get(enemy) > 0) {
                    hit(out, t + 3, enemy, 10);
                }
            }
            return t + 8;
        } else if (w[0].equals("pete")) {
            out.add("<r>act7 " + t + ",小狗退到了一旁,10");
            return t + 4;
        }
        return t;
    }

    /** A hit on id from tick t: the damage label, the new HP; a fallen enemy is marked (ready). */
    private void hit(List<Object> out, int t, int id, int damage) {
        int left = Math.max(id == HERO ? 1 : 0, hp.get(id) - damage);
        hp.put(id, left);
        out.add("<r>act0 " + t + "," + id + ",-" + damage + "|1,,," + HIT + "," + left);
        if (left == 0) {
            out.add("<r>act4 " + (t + 3) + "," + id);
        }
    }

    /** The first enemy still standing, or 0. */
    private int firstEnemy() {
        for (int enemy = 11; enemy <= 12; enemy++) {
            if (hp.get(enemy) > 0) {
                return enemy;
            }
        }
        return 0;
    }
}
