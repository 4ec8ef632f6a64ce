package stubs;

/** Part of the game-server stand-in: a short battle. Its quick menu is on key 9. */
final class BattleContent {
    static void install(GameServer s) {
    }
}
