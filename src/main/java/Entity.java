import javax.microedition.lcdui.Graphics;

/**
 * Base of every world object. baseInfo holds class, id, flags, state, sprite, animation, feet
 * position and facing; stats holds the combat and class data.
 */
public class Entity {
    /** Bits of baseInfo[2]. */
    public static final int FLAG_ACTIVE = 1, FLAG_HIDDEN = 2, FLAG_SOLID = 4, FLAG_DEAD = 8, FLAG_DYING = 16;
    /** Subclass flags start at 1 << FLAG_SHIFT, above the Entity flags. */
    public static final int FLAG_SHIFT = 5;
    /** Status codes for Actor.setAction. */
    public static final short ACTION_START = 1, ACTION_FINISH = 2;

    public short[] baseInfo;
    public int[] stats;
    /** {frame, tick} of the animation baseInfo[7]. */
    public short[] animState = new short[2];
    /** Draw override passed to Sprite.drawFrame. */
    public short[] extra;
    public String name;
    /** The last hit area, and {frame, tick} of the spark drawn at its centre. */
    public short[] hitBox;
    public short[] effectParams = new short[2];
    public short lockedX = -1, lockedY = -1;

    private boolean finished;
    private boolean animDone;
    protected short homeX, homeY;

    public boolean hasFlag(int flag) {
        return (this.baseInfo[2] & flag) == flag;
    }

    public void setFlag(int flag) {
        this.baseInfo[2] |= flag;
    }

    public void clearFlag(int flag) {
        this.baseInfo[2] &= ~flag;
    }

    /** Tests bits of the class flags (GameState.classFlags). */
    public boolean hasBit(int bits) {
        return (GameState.classFlags[this.baseInfo[0]] & bits) == bits;
    }

    /**
     * Called once after baseInfo is filled. Subclasses allocate their own stats first.
     */
    public void initState() {
        if (this.stats == null) {
            this.stats = new int[12];
        }
        this.animState = new short[2];
        this.effectParams = new short[2];
        this.hitBox = null;
        this.setPosition(this.baseInfo[8], this.baseInfo[9]);
    }

    /** Per-tick entry: one animation step. */
    public boolean update() {
        this.animate();
        return true;
    }

    public Sprite draw(Graphics g, int x, int y) {
        if (this.hasFlag(FLAG_HIDDEN) || this.baseInfo[6] < 0) {
            return null;
        }
        final Sprite sprite = FrameBank.sprites[this.baseInfo[6]];
        sprite.drawFrame(g, this.baseInfo[7], this.animState[0], x, y, this.baseInfo[15] == 1, this.extra);
        return sprite;
    }

    /** The full paint, at screen position (x, y). */
    public Sprite paintEffects(Graphics g, int x, int y) {
        return this.draw(g, x, y);
    }

    public boolean canPass(Entity e, int x, int y) {
        return true;
    }

    /**
     * A new world box {left, top, right, bottom}: the body box of the current frame, mirrored for
     * facing 1, or +-baseInfo[4], baseInfo[5] around the position when there is no sprite.
     */
    public short[] getBox() {
        short[] box;
        if (this.baseInfo[6] < 0) {
            box = new short[] { (short)-this.baseInfo[4], (short)-this.baseInfo[5], this.baseInfo[4], this.baseInfo[5] };
        }
        else {
            box = this.getSprite().getBounds(0, this.baseInfo[7], this.animState[0]);
            if (this.baseInfo[15] == 1) {
                final short left = box[0];
                box[0] = (short)-box[2];
                box[2] = (short)-left;
            }
        }
        Codec.offsetBounds(box, this.baseInfo[8], this.baseInfo[9]);
        return box;
    }

    public int getX() {
        return this.baseInfo[8];
    }

    public int getY() {
        return this.baseInfo[9];
    }

    /** Places the entity at (x, y), its new home, without a blocking test. */
    public void setPosition(short x, short y) {
        this.relocate(x, y, false);
        this.homeX = x;
        this.homeY = y;
    }

    /** Starts an animation; isAnimDone keeps its value until the next step. */
    public void setAnimation(short anim) {
        this.baseInfo[7] = anim;
        this.animState[0] = 0;
        this.animState[1] = 0;
    }

    /** True when the latest animation step wrapped back to {0,0}. */
    public boolean isAnimDone() {
        return this.animDone;
    }

    public boolean overlaps(Entity other) {
        return other != null && Codec.overlaps(this.getBox(), other.getBox());
    }

    /** Records a hit area and restarts its spark. */
    public void setHitBox(short[] area) {
        this.hitBox = area;
        this.effectParams[0] = 0;
        this.effectParams[1] = 0;
    }

    /** A finished entity is out of play: GameState no longer updates or paints it. */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public Sprite getSprite() {
        return this.baseInfo[6] >= 0 ? FrameBank.sprites[this.baseInfo[6]] : null;
    }

    /** One animation step of baseInfo[7]; records whether it wrapped. */
    protected final void animate() {
        this.getSprite().advance(this.baseInfo[7], this.animState);
        this.animDone = this.animState[0] == 0 && this.animState[1] == 0;
    }

    /**
     * Moves to (x, y) with the layer-2 bookkeeping of a solid entity: its own mark is lifted, the
     * move is refused when test is set and MapGrid.blockedAt(x, y) is non-zero, and the mark is
     * written at the resulting tile only if that tile is empty. Returns whether it moved.
     */
    protected final boolean relocate(int x, int y, boolean test) {
        final boolean solid = this.hasFlag(FLAG_SOLID);
        final byte id = (byte)this.baseInfo[1];
        if (solid && MapGrid.getCell(2, this.baseInfo[8], this.baseInfo[9]) == id) {
            MapGrid.setCell(2, this.baseInfo[8], this.baseInfo[9], -1);
        }
        final boolean moved = !test || MapGrid.blockedAt(x, y) == 0;
        if (moved) {
            this.baseInfo[8] = (short)x;
            this.baseInfo[9] = (short)y;
        }
        if (solid && MapGrid.getCell(2, this.baseInfo[8], this.baseInfo[9]) == -1) {
            MapGrid.setCell(2, this.baseInfo[8], this.baseInfo[9], id);
        }
        return moved;
    }
}
