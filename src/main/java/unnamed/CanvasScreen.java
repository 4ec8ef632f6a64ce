/*
 * Declares a screen that paints itself with a Graphics context and handles key presses, pointer
 * points and message vectors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface CanvasScreen {

    public abstract void paint(Graphics g);

    public abstract int keyPressed(int keyCode);

    public abstract int[] handlePointer(int[] point);

    public abstract byte processMessages(Vector messages);
}
