package stubs;

/** Part of the game-server stand-in: photo upload, SMS, WAP top-up, purchases, update, quit. Its quick menu is on key 7. */
final class SideContent {
    static void install(GameServer s) {
    }
}
