package stubs;

/** Part of the game-server stand-in: server menus, prompts and forms. Its quick menu is on key 1. */
final class MenuContent {
    static void install(GameServer s) {
    }
}
