import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * A stackable consumable, built from its ATTRS row. Attribute 0 is the type; the others map to
 * hero stats through GameData.itemAttr.
 */
public final class Summon {
    private static final int N = Integer.MIN_VALUE;
    /**
     * By id: 0 小还丹 +100 HP, 1 回气丹 +60 MP, 2 金创药 +5 HP, 3 血之碎片, 4 气之碎片,
     * 5 大力丸 +5 attack and defence.
     */
    static final int[][] ATTRS = {{0, 100, N}, {1, N, 60}, {7, N, N, 50}, {9, N, N, N, N, N, 1},
            {10, N, N, N, N, N, N, 1}, {11, N, N, N, 5, 5}};
    static final int[] COLORS = {0xFF4040, 0x4060FF, 0xFF8080, 0xC00000, 0x0000C0, 0xFFC000};

    public short count;
    public short slot;
    private short id;

    private Summon() {
    }

    /** Null for an unknown id. */
    public static Summon create(final int id) {
        if (id < 0 || id >= ATTRS.length) {
            return null;
        }
        final Summon summon = new Summon();
        summon.id = (short)id;
        summon.count = 1;
        summon.slot = -1;
        return summon;
    }

    /** The attribute, or Integer.MIN_VALUE beyond the row. */
    public int getAttr(final int attr) {
        final int[] row = ATTRS[this.id];
        return attr < row.length ? row[attr] : N;
    }

    public short getId() {
        return this.id;
    }

    public void write(final DataOutputStream out) throws IOException {
        out.writeShort(this.count);
        out.writeShort(this.slot);
    }

    public void read(final DataInputStream in) throws IOException {
        this.count = in.readShort();
        this.slot = in.readShort();
    }

    /** rect is {x, y, w, h}. */
    public void draw(final Graphics g, final short[] rect, final boolean showCount, final boolean selected) {
        Codec.fillRect(g, rect[0] + 4, rect[1] + 4, rect[2] - 8, rect[3] - 8, COLORS[this.id]);
        if (showCount) {
            Codec.drawBorderedString(g, String.valueOf(this.count), rect[0] + rect[2] - 2, rect[1] + rect[3] - 2,
                    Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 0);
        }
        if (selected) {
            Codec.drawBorder(g, rect, 0xFFFF00);
        }
    }

    /**
     * Takes back what Hero.useDrug added to the hero's stats in its generic step; the stats it
     * handles itself (4, 6, 10, 57, 58) are left alone.
     */
    public void onExpire() {
        for (int i = 0; i < 13; ++i) {
            final int value = this.getAttr(i);
            final short stat = GameData.itemAttr[i];
            if (value != N && value != 0 && stat != -1 && stat != 4 && stat != 6 && stat != 10 && stat != 57 && stat != 58) {
                GameState.hero.stats[stat] -= value;
            }
        }
    }
}
