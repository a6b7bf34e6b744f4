import java.io.EOFException;

// A sprite sheet: frame rectangles in an external image, grouped into animations.
// Pak entry, little-endian:
//   u16 F, then F frames of 6 x s16: srcX, srcY, width, height, offX, offY
//   u8 A, then A animations of u8 n + n x u16 frame index
public class SpriteFrame {
    short[] rects;     // 6 values per frame
    short[][] anims;   // frame indices per animation

    // Reads the sheet from entry `entry` of `pak`; false on any failure.
    public boolean load(String pak, int entry) {
        try {
            GloftMNBO.openPack(pak);
            GloftMNBO.seekPack(entry);
            int count = u16();
            // Twelve bytes per frame (6 x s16), read in one block.
            byte[] b = new byte[count * 12];
            if (GloftMNBO.readPackBytes(b, 0, b.length) != b.length) {
                return false;
            }
            rects = new short[count * 6];
            for (int i = 0; i < rects.length; i++) {
                // The low byte is masked and the high byte keeps its sign, so each value is a
                // signed s16.
                rects[i] = (short) (b[2 * i] & 255 | b[2 * i + 1] << 8);
            }
            anims = new short[u8()][];
            for (int a = 0; a < anims.length; a++) {
                short[] frames = new short[u8()];
                for (int k = 0; k < frames.length; k++) {
                    int f = u16();
                    // Every frame index must point into rects, so the renderer never indexes past
                    // it.
                    if (f >= count) {
                        return false;
                    }
                    frames[k] = (short) f;
                }
                anims[a] = frames;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int u8() throws EOFException {
        int b = GloftMNBO.readPackByte();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static int u16() throws EOFException {
        return u8() | u8() << 8;
    }
}
