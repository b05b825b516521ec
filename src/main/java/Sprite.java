import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sheet: one row per animation, {anim, frames, ticks, hitFrame, A, B, C, w, h, dx, dy,
 * atkL, atkT, atkR, atkB, vx, vy, ax, ay}. Boxes are anchor-relative with the art facing left.
 * Placeholder art: a frame is a rect in the sheet's colour with a black outline.
 */
public final class Sprite {

    /** The row of a missing anim; a short row is padded from it. */
    private static final short[] DEFAULT = {0, 2, 3, -1, 0, 0, 0, 16, 32, -8, -32, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Frames per anim. */
    public short[] frameCounts;

    private final short[][] rows;
    private final int color;

    public Sprite(Image sheet, short[][] rows) {
        int[] rgb = new int[1];
        sheet.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        this.color = rgb[0] & 0xFFFFFF;
        int animCount = 0;
        for (int i = 0; i < rows.length; i++) {
            animCount = Math.max(animCount, rows[i][0] + 1);
        }
        this.rows = new short[animCount][];
        this.frameCounts = new short[animCount];
        for (int a = 0; a < animCount; a++) {
            this.rows[a] = pad(new short[] {(short)a});
        }
        for (int i = 0; i < rows.length; i++) {
            this.rows[rows[i][0]] = pad(rows[i]);
        }
        for (int a = 0; a < animCount; a++) {
            this.frameCounts[a] = this.rows[a][1];
        }
    }

    private static short[] pad(short[] row) {
        short[] full = new short[DEFAULT.length];
        System.arraycopy(DEFAULT, 0, full, 0, DEFAULT.length);
        System.arraycopy(row, 0, full, 0, row.length);
        return full;
    }

    /** One tick of {frame, tick} in place; it wraps to {0,0} after the last tick of the last frame. */
    public void advance(int anim, short[] animState) {
        short[] row = this.rows[anim];
        if (++animState[1] >= row[2]) {
            animState[1] = 0;
            animState[0]++;
        }
        if (animState[0] >= row[1]) {
            animState[0] = 0;
            animState[1] = 0;
        }
    }

    public void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        this.drawFrame(g, anim, frame, x, y, flip, null);
    }

    /** Top-left at (x+dx, y+dy); mirrored about x when flip. A non-null extra[0] replaces the colour. */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip, short[] extra) {
        short[] row = this.rows[anim];
        int left = flip ? x - row[9] - row[7] : x + row[9];
        g.setColor(extra != null ? extra[0] : this.color);
        g.fillRect(left, y + row[10], row[7], row[8]);
        g.setColor(0);
        g.drawRect(left, y + row[10], row[7] - 1, row[8] - 1);
    }

    /** A new box: kinds 0, 1 the body; kind 2 the attack box on the hit frame, else all zero. */
    public short[] getBounds(int kind, int anim, int frame) {
        short[] row = this.rows[anim];
        if (kind == 2) {
            return frame == row[3] ? new short[] {row[11], row[12], row[13], row[14]} : new short[4];
        }
        return new short[] {row[9], row[10], (short)(row[9] + row[7]), (short)(row[10] + row[8])};
    }

    /** Knock-back power, on the hit frame only. */
    public int sampleA(int anim, int frame) {
        short[] row = this.rows[anim];
        return frame == row[3] ? row[4] : 0;
    }

    /** Tick bonus. */
    public int sampleB(int anim, int frame) {
        return this.rows[anim][5];
    }

    /** Step in px per tick. */
    public int sampleC(int anim, int frame) {
        return this.rows[anim][6];
    }

    /** Bit 0 on the hit frame. */
    public int sampleFlags(int anim, int frame) {
        return frame == this.rows[anim][3] ? 1 : 0;
    }

    /** A new {vx, vy, ax, ay}. */
    public byte[] getMotion(int anim) {
        short[] row = this.rows[anim];
        return new byte[] {(byte)row[15], (byte)row[16], (byte)row[17], (byte)row[18]};
    }

    /** True when animState is on the last tick of the last frame. */
    public boolean matches(int anim, short[] animState) {
        short[] row = this.rows[anim];
        return animState[0] >= row[1] - 1 && animState[1] >= row[2] - 1;
    }
}
