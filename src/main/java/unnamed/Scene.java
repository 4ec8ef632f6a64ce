/*
 * Contract for screens: paint each frame, handle keys, plus int-array and Vector helpers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Scene
{

    public abstract void paint(Graphics g);

    public abstract int handleKey(int i);

    public abstract int[] filterInts(int a[]);

    public abstract byte computeByte(Vector vector);
}
