import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A part image cut into frames; SpriteSheet draws its cells from these. */
public final class SpritePart {
    /** SpriteSheet's flip modes; 4 mirrors 0, 5 mirrors 2, 6 and 7 mirror the quarter turns. */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90 };

    private Image image;
    /** x, y, width and height of each frame in the image. */
    private short[] frames;

    /** A short count, then for each part an int size, the PNG bytes, a short frame count and the frames. */
    public static final SpritePart[] load(DataInputStream in) throws IOException {
        SpritePart[] parts = new SpritePart[in.readShort()];
        for (int i = 0; i < parts.length; i++) {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            parts[i] = new SpritePart();
            parts[i].image = Image.createImage(png, 0, png.length);
            parts[i].frames = Game.readShorts(in, in.readShort() * 4);
        }
        in.close();
        return parts;
    }

    /** An alternative part without frames of its own draws with its base part's. */
    public final void deriveFrom(SpritePart base, int component) {
        if (frames == null) {
            image = base.image;
            frames = base.frames;
        }
    }

    public final int getFrameWidth(int frame) {
        return frames[frame * 4 + 2];
    }

    public final int getFrameHeight(int frame) {
        return frames[frame * 4 + 3];
    }

    public final void draw(Graphics g, int frame, int x, int y, int anchor, int mode) {
        int i = frame * 4;
        g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], TRANSFORMS[mode], x, y, anchor);
    }
}
