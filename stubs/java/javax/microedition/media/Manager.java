package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the JSR-135 Manager, for the phone's camera: MicroEmulator's Manager answers every
 * locator with null and the emulator has no camera. createPlayer("capture://video") gives a camera
 * player whose VideoControl shows a plain grey viewfinder and takes a plain generated PNG as its
 * snapshot; any other locator gets null, as from MicroEmulator's Manager. It sits before
 * MicroEmulator's jar on the class path (target/classes, target/heart.jar). The members
 * PhotoUploader calls, no more.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return "capture://video".equals(locator) ? new Camera() : null;
    }

    /** The camera: a player that is its own VideoControl. */
    static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;

        /** The viewfinder: the camera's grey picture. */
        public Object initDisplayMode(int mode, Object arg) {
            byte[] view = picture(160, 120);
            return new ImageItem(null, Image.createImage(view, 0, view.length), Item.LAYOUT_CENTER, "取景");
        }

        public void setVisible(boolean visible) {
        }

        /** A grey PNG of the width and height the type asks for ("encoding=png&width=160&height=120"). */
        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == CLOSED) {
                throw new MediaException("closed");
            }
            return picture(param(imageType, "width", 160), param(imageType, "height", 120));
        }

        /** A plain grey w x h PNG. */
        private static byte[] picture(int w, int h) {
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    picture.setRGB(x, y, 0x808080);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
            return png.toByteArray();
        }

        private static int param(String type, String name, int otherwise) {
            int i = type == null ? -1 : type.indexOf(name + "=");
            if (i < 0) {
                return otherwise;
            }
            int end = type.indexOf('&', i);
            return Integer.parseInt(type.substring(i + name.length() + 1, end < 0 ? type.length() : end));
        }

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/x-capture";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
        }
    }
}
