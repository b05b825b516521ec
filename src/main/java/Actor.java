import javax.microedition.lcdui.Graphics;

/**
 * Base of the moving, state-driven entities: the per-tick driver, the state hooks and the
 * per-state animation table (row = state, column = facing when the row has 4 or more entries).
 */
public abstract class Actor extends Entity {
    /** Ticks in the current state. */
    public int tickCount;
    /** Wanted facing, -1 for none. */
    public short targetDir = -1;
    public int pauseTicks;
    /** Re-aim delay, counted down by update. */
    public byte aimDelay;
    /** State-9 target point. */
    public int posX, posY;
    public short cooldownTicks;
    /** The trigger holding this actor; asked before each step. */
    public Trigger linkedTrigger;
    /** Candidate position of Monster.moveAlongHeading. */
    public short moveX, moveY;
    /** The path in use; update walks it. */
    public PathFinder pathFinder;
    public boolean armed = true;
    /** Script state (DialogScriptPlayer). */
    public boolean running;
    public short[][] conditions;
    public short[] condition;
    public short condIndex;
    public int pendingMode;
    public byte[][] scriptTable;

    private short[][] frameTable;
    private short action;

    public void initState() {
        super.initState();
        this.baseInfo[3] = 0;
        this.tickCount = 0;
        this.targetDir = -1;
        this.refresh();
    }

    public void setState(short state) {
        this.baseInfo[3] = state;
        this.tickCount = 0;
        if (state == 8) {
            this.setFlag(Entity.FLAG_DYING);
        }
        else {
            this.clearFlag(Entity.FLAG_DYING);
        }
        this.refresh();
    }

    /**
     * Runs the hook of states 0, 1 and 3. Returns false, so subclasses go on with their own
     * handling.
     */
    public boolean updateEffects() {
        switch (this.baseInfo[3]) {
            case 0: {
                this.onReset();
                break;
            }
            case 1: {
                this.updateMove();
                break;
            }
            case 3: {
                this.standStill();
                break;
            }
        }
        return false;
    }

    /** State-0 hook. */
    public void onReset() {
    }

    /** State-1 hook. */
    public void updateMove() {
    }

    /** State-3 hook. */
    public void standStill() {
    }

    /** Per-tick trigger check hook. */
    public void updateTrigger() {
    }

    /** Per-tick path hook. */
    public void buildPath() {
    }

    /** Sets the animation of the current state and facing from the frame table. */
    public void updateAnimation() {
        final short[] row = this.frameTable[this.baseInfo[3]];
        this.setAnimation(row[row.length >= 4 ? this.baseInfo[15] : 0]);
    }

    public void setFrameTable(short[][] table) {
        this.frameTable = table;
    }

    /** updateAnimation, when the current state has a non-empty row. */
    public void refresh() {
        final int state = this.baseInfo[3];
        if (this.frameTable != null && state < this.frameTable.length && this.frameTable[state].length > 0) {
            this.updateAnimation();
        }
    }

    /** One animation step. */
    public void stepAnimation() {
        this.animate();
    }

    /** True on the first tick of a frame. */
    public boolean isReady() {
        return this.animState[1] == 0;
    }

    /** Turns to facing dir (0..3 only). */
    public void setHeading(short dir) {
        if (dir >= 0 && dir <= 3) {
            this.baseInfo[15] = dir;
            this.refresh();
        }
    }

    public int dirTo(Entity e, int mode) {
        return this.facingTo(e.baseInfo[8], e.baseInfo[9], this.baseInfo[15]);
    }

    /** The facing toward (x, y), or 15 at the current position. */
    public int facingToward(int x, int y, int mode) {
        return this.facingTo(x, y, 15);
    }

    public int getHomeDir() {
        return this.facingTo(this.homeX, this.homeY, this.baseInfo[15]);
    }

    public int getTargetDir() {
        return this.targetDir >= 0 ? this.targetDir : this.baseInfo[15];
    }

    public int getFacing() {
        return this.getTargetDir();
    }

    /**
     * Steps stats[11] px in facing dir. False when the linked trigger or the map blocks the step.
     */
    public boolean tryStep(int dir) {
        final int[] target = Actor.positionOf(dir, this.baseInfo[8], this.baseInfo[9], this.stats[11]);
        return this.stepTo(target[0], target[1]);
    }

    /** Moves to (x, y) without a blocking test. */
    public void moveTo(short x, short y) {
        this.relocate(x, y, false);
    }

    public void setAction(short code) {
        this.action = code;
    }

    /** State-9 step: when facing is dir, moves toward (x, y) by the frame's sample C. */
    public void playFrame(int dir, int facing, int x, int y) {
        if (facing == dir) {
            this.stepToward(x, y, this.getSprite().sampleC(this.baseInfo[7], this.animState[0]));
        }
    }

    /** Black frame of the overhead HP bar. */
    public void paintBackdrop(Graphics g, int x, int y) {
        if (this.showsBar()) {
            g.setColor(0);
            g.fillRect(x - 13, y - 4, 26, 4);
        }
    }

    /** Red fill of the overhead HP bar. */
    public void paintHud(Graphics g, int x, int y) {
        if (this.showsBar()) {
            g.setColor(0xFF0000);
            g.fillRect(x - 12, y - 3, this.stats[4] * 24 / this.stats[5], 2);
        }
    }

    public boolean update() {
        if (!this.hasFlag(Entity.FLAG_ACTIVE)) {
            return false;
        }
        if (this.aimDelay > 0) {
            --this.aimDelay;
        }
        this.updateTrigger();
        this.updateEffects();
        this.buildPath();
        if (this.pathFinder != null) {
            final short[] step = this.pathFinder.getNextStep();
            if (step[0] > 0) {
                this.stepToward(step[1], step[2], this.stats[11]);
            }
        }
        this.stepAnimation();
        if (this.baseInfo[3] == 8 && this.hasFlag(Entity.FLAG_HIDDEN) && !this.hasFlag(Entity.FLAG_ACTIVE)) {
            this.setFinished(true);
        }
        return true;
    }

    /** The distance animation anim of sheet sprite travels: the sum of its frames' sample C. */
    public static int animDistance(int sprite, int anim) {
        final Sprite sheet = FrameBank.sprites[sprite];
        int dist = 0;
        for (int frame = 0; frame < sheet.frameCounts[anim]; ++frame) {
            dist += sheet.sampleC(anim, frame);
        }
        return dist;
    }

    /** {x, y} moved dist px in facing dir: 0 left, 1 right, 2 up, 3 down. */
    public static int[] positionOf(int dir, int x, int y, int dist) {
        final int[] pos = { x, y };
        if (dir >= 0 && dir <= 3) {
            pos[dir >> 1] += (dir & 1) == 0 ? -dist : dist;
        }
        return pos;
    }

    /** Facing toward (x, y) by the larger of |dx|, |dy|; here when (x, y) is the position. */
    private int facingTo(int x, int y, int here) {
        final int dx = x - this.baseInfo[8];
        final int dy = y - this.baseInfo[9];
        if (dx == 0 && dy == 0) {
            return here;
        }
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? 0 : 1;
        }
        return dy < 0 ? 2 : 3;
    }

    /** Moves toward (x, y) by at most dist px on each axis, never past it. */
    private boolean stepToward(int x, int y, int dist) {
        return this.stepTo(this.baseInfo[8] + Actor.limit(x - this.baseInfo[8], dist), this.baseInfo[9] + Actor.limit(y - this.baseInfo[9], dist));
    }

    private static int limit(int delta, int max) {
        return delta > max ? max : (delta < -max ? -max : delta);
    }

    /** A blocked step: true for no movement; else asks the linked trigger, then the map. */
    private boolean stepTo(int x, int y) {
        if (x == this.baseInfo[8] && y == this.baseInfo[9]) {
            return true;
        }
        if (this.linkedTrigger != null && !this.linkedTrigger.canPass(this, x, y)) {
            return false;
        }
        return this.relocate(x, y, true);
    }

    /** The overhead bar shows for a wounded non-hero without class bit 4 (Monster calls it). */
    private boolean showsBar() {
        return !(this instanceof Hero) && !this.hasBit(4) && this.stats[4] < this.stats[5];
    }
}
