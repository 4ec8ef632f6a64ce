package stubs;

/** Part of the game-server stand-in: the map: a small map, its sprites, a teleport, an NPC, story scenes, the world map. Its quick menu is on key 0. */
final class MapContent {
    static void install(GameServer s) {
    }
}
