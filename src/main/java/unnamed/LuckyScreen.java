/*
 * Spins a reel of list items that slows down frame by frame, then waits to be dismissed. Each
 * paint draws the title and three items around itemIndex and advances the reel. Once the reel
 * stops, handleKey removes the scene and posts "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LuckyScreen implements Scene
{

    /**
     * itemIndex 1 shows items 0 to 2 first; subLimit 1 makes the first slow step last two frames.
     */
    public LuckyScreen()
    {
        items = new Vector();
        subIndex = 0;
        subLimit = 1;
        itemIndex = 1;
        idleTicks = 0;
    }

    /**
     * Input only closes the scene once the reel has stopped, and -1000 is never treated as a key.
     * The method returns -1000 in every case.
     */
    public final int handleKey(int keyCode)
    {
        if(itemIndex >= items.size() - 2 && keyCode != -1000)
        {
            AppMidlet.stage.scenes.removeElement(this);
            AppMidlet.postEvent("lucky over");
        }
        return -1000;
    }

    public final int[] filterInts(int a[])
    {
        return null;
    }

    public final byte computeByte(Vector vector)
    {
        return 0;
    }

    public final void paint(Graphics g)
    {
        // A stopped reel left alone for 100 frames closes itself through handleKey(100).
        if(itemIndex >= items.size() - 2)
        {
            idleTicks++;
            if(idleTicks >= 100)
                handleKey(100);
        }
        if(background != null)
            AppMidlet.painter.drawBackground(g, background, 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        // 高度
		int i = 150; 
		// Centers a 150-pixel-high layout vertically.
		int j = (AppMidlet.screenHeight - i) / 2;
		AppMidlet.painter.drawPanel(g, 5, j, AppMidlet.screenWidth- 10, 29);
        title.maxWidth = AppMidlet.screenWidth - 10;
        title.draw(g, 0xffffff, AppMidlet.screenWidth / 2 - title.width / 2, j + (29 - title.height) / 2, true);

        AppMidlet.painter.drawPanel(g, 5, j + 30, AppMidlet.screenWidth- 10, 100);
        
        g.setColor(0xa98ece);
        g.fillRect(10, j + 60, (AppMidlet.screenWidth- 21), 30);
        for(int i1 = 0; i1 < 3; i1++)
        {
            // Reads items itemIndex-1 to itemIndex+1, so items must hold at least three entries.
            ListItem listItem = (ListItem)items.elementAt(itemIndex - 1 + i1);
            listItem.draw(g, 0, AppMidlet.screenWidth / 2 - listItem.width / 2, j + 30 + i1 * 30, false);
        }

        if(itemIndex < items.size() - 2)
        {
            // The reel moves one item per frame until size-6. After that each step waits one frame
            // longer than the last: 2 frames, then 3, then 4.
            if(itemIndex < items.size() - 6)
                itemIndex++;
            else
            if(subIndex < subLimit)
            {
                subIndex++;
            } else
            {
                subLimit++;
                subIndex = 0;
                itemIndex++;
            }
        } else
        {
            AppMidlet.painter.drawPanel(g, 5, j + 130,  AppMidlet.screenWidth - 10, AppMidlet.lineHeight + 6);
            
            g.setColor(0xd85f7e);
            g.fillRect(10, j + 133, AppMidlet.screenWidth- 20, AppMidlet.lineHeight );
            
            g.setColor(0xffffff);
            g.drawString("按5键继续", AppMidlet.screenWidth / 2, j + 133, Graphics.TOP | Graphics.HCENTER);
            buttonText = AppMidlet.getSetting("button");
            if(buttonText == null || "".equals(buttonText))
            {
                buttonText = "15";
            }
            // The sprite is created on the first stopped frame and drawn from the next frame on.
            if(button == null)
            {
                button = ButtonFactory.create(buttonText);
            } else
            {
                button.drawFrame(g, AppMidlet.screenWidth- 35 + 2, j + 153, 0, AppMidlet.animTick);
            }
        }
    }

    public ListItem title;
    public Vector items;
    public String background;
    public int subIndex;
    public int subLimit;
    public int itemIndex;
    public String buttonText;
    public Sprite button;
    public int idleTicks;
}
