package stubs;

/** Part of the game-server stand-in: chat lines and private messages. Its quick menu is on key 3. */
final class ChatContent {
    static void install(GameServer s) {
    }
}
