/*
 * A screen that paints nothing and reacts only to input. Taps on two 20-pixel boxes at the right
 * edge, one near the top and one near the bottom, become presses of key 2 and key 8. Key code -7
 * removes the screen from the script processor's sub-screen list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ================================================================
// HazardSprite
// 实现了 CanvasScreen 接口。
// ================================================================
public final class HazardSprite implements CanvasScreen {

    public HazardSprite() {
        // allocated but never kept
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }

    // Walks the "(k:v)" groups of a tag string from index 8 up to the first '>'.
    // "(t:...)" values are parsed as int and "(n:...)" values extracted; neither is kept.
    public final void parseTags(String tag) {
        int i = 8;
        int end = tag.indexOf(62);
        while (i >= 0 && i < end) {
            int close = tag.indexOf(')', i);
            if (tag.startsWith("(t:", i)) {
                Integer.parseInt(tag.substring(i + 3, tag.indexOf(')', i)));
            } else if (tag.startsWith("(n:", i)) {
                tag.substring(i + 3, tag.indexOf(')', i));
            }
            i = close + 1;
        }

    }

    public final void paint(Graphics g) {

    }

    public final byte processMessages(Vector panels) {
        return 0;
    }

    public final int[] handlePointer(int[] events) {
        if (events == null) {
            return events;
        }
        // While touch is blocked for this screen, the events are consumed by returning null.
        if (MainCanvas.isTouchBlocked(this)) {
            return null;
        }
        // Top-right box whose top edge moves from 20 down to 17 as frameCount % 4 runs 0 to 3. For
        // example, frame 6 gives y = 18.
        if (MainCanvas.hitTest(events, MainCanvas.screenWidth - 20, 20 - MainCanvas.frameCount % 4, 20, 20)) {
            keyPressed(Canvas.KEY_NUM2);
            return null;
        }
        // The bottom box shifts downward by the same frame offset.
        if (MainCanvas.hitTest(events, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20 + MainCanvas.frameCount % 4, 20, 20)) {
            keyPressed(Canvas.KEY_NUM8);
            return null;
        }


        // Taps outside both boxes are passed back unconsumed.
        return events;
    }

    public final int keyPressed(int keyCode) {
        MainCanvas.toAction(keyCode);   // dispatch physical key
        // toAction has already run for every key, so only -7 adds the removal.
        if (keyCode != Canvas.KEY_NUM0 && keyCode == -7) {
            MainCanvas.scriptProcessor.subScreens.removeElement(this);
        }
        // -1000 is returned whatever the key.
        return -1000;
    }


}
