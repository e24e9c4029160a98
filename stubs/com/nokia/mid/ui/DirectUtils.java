// Stand-in for Nokia UI API's DirectUtils (not served anywhere): DirectGraphics over MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    /** MIDP transforms by clockwise quarter turns, plain and mirrored first. */
    private static final int[] TURNED = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270 };
    private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                        anchor);
            }
        };
    }

    /**
     * A Nokia manipulation flips first, then turns counter-clockwise; a MIDP transform mirrors
     * first, then turns clockwise. A vertical flip is a mirror turned by 180.
     */
    static int toTransform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int ccw = manipulation & 0x1FF;
        int cw = ((flipV ? 180 : 0) - ccw + 720) % 360;
        return (flipH ^ flipV ? MIRRORED : TURNED)[cw / 90];
    }
}
