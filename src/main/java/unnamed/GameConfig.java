/*
 * Holds one static Vector, hiddenSprites, created when the class loads.
 */
package unnamed;

import java.util.Vector;

class GameConfig {
    static Vector hiddenSprites = new Vector();
}
