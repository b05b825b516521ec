import javax.microedition.lcdui.Graphics;

/**
 * Area entity that latches when the hero overlaps it, links its targets and the hero to itself,
 * and releases by the rule in stats[5]. After release it can fire again.
 */
public final class Trigger
extends Entity {
    private boolean triggered = false;
    private short[] targets;
    private short[] bounds = new short[4];
    private byte[] edgeFlags = new byte[4];
    private int timer;
    private static short[] defaultBounds = new short[4];
    public static Trigger current;

    @Override
    public final void initState() {
        this.stats = new int[13];
        super.initState();
        this.stats[4] = this.baseInfo[16];
        this.stats[5] = this.baseInfo[17];
        this.stats[6] = this.baseInfo[18];
        this.stats[7] = this.baseInfo[19];
        this.stats[8] = this.baseInfo[20];
        this.stats[10] = this.baseInfo[22];
        this.stats[9] = this.baseInfo[21];
        this.stats[11] = this.baseInfo[27];
        this.edgeFlags[0] = (byte)this.baseInfo[25];
        this.edgeFlags[1] = (byte)this.baseInfo[26];
        this.edgeFlags[2] = (byte)this.baseInfo[23];
        this.edgeFlags[3] = (byte)this.baseInfo[24];
        // The array is kept across init calls, but every slot is reset to -1 below, so targets
        // added before init are lost.
        if (this.targets == null) {
            this.targets = new short[10];
        }
        for (int i = 0; i < this.targets.length; ++i) {
            this.targets[i] = -1;
        }
        this.stats[12] = GameState.currentMapId;
        this.timer = 0;
    }

    @Override
    public final boolean update() {
        if (!this.triggered) {
            // Only the first overlap latches. While triggered, update hands over to updateActive
            // every frame.
            if (this.overlaps(GameState.hero)) {
                this.triggered = true;
                if (this.stats[8] >= 0) {
                    GameState.flags[this.stats[8]] = 1;
                }
                this.refreshBounds(this);
                for (int i = 0; i < this.targets.length; ++i) {
                    if (this.targets[i] == -1) continue;
                    TimedActor timedActor = (TimedActor)GameState.findActor(this.targets[i]);
                    if (timedActor == null) continue;
                    timedActor.linkedTrigger = this;
                    timedActor.setFlag(Entity.FLAG_ACTIVE);
                }
                GameState.hero.linkedTrigger = this;
            }
        } else {
            this.updateActive();
        }
        return true;
    }

    // Flags in edgeFlags choose, per edge, between the trigger's bounds and the defaults.
    private void refreshBounds(Trigger trigger) {
        short[] box;
        byte[] useOwn;
        // A null argument makes current null, so every edge comes from defaultBounds.
        if (trigger != current) {
            current = trigger;
        }
        if (current == null) {
            box = defaultBounds;
            useOwn = new byte[]{1, 1, 1, 1};
        } else {
            box = trigger.getBox();
            useOwn = trigger.edgeFlags;
        }
        // Flags cross over: edge 1 uses edgeFlags[2] (baseInfo[23]) and edge 2 uses edgeFlags[1]
        // (baseInfo[26]).
        short left = useOwn[0] == 1 ? box[0] : defaultBounds[0];
        short top = useOwn[2] == 1 ? box[1] : defaultBounds[1];
        short right = useOwn[1] == 1 ? box[2] : defaultBounds[2];
        short bottom = useOwn[3] == 1 ? box[3] : defaultBounds[3];
        this.bounds[0] = left;
        this.bounds[1] = top;
        this.bounds[2] = right;
        this.bounds[3] = bottom;
    }

    /**
     * The first two edges are always 0. Only right and bottom are stored.
     */
    public static void setDefaultBounds(int left, int top, int right, int bottom) {
        Trigger.defaultBounds[0] = 0;
        Trigger.defaultBounds[1] = 0;
        Trigger.defaultBounds[2] = (short)right;
        Trigger.defaultBounds[3] = (short)bottom;
    }

    /**
     * Returns false when the entity's id (baseInfo[1]) is already listed or no slot holds -1.
     * Otherwise the id goes into the first free slot.
     */
    public final boolean addTarget(Entity entity) {
        int freeSlot = -1;
        for (int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i] == -1 && freeSlot == -1) {
                freeSlot = i;
            }
            // The duplicate check scans every slot, even after a free one has been found.
            if (this.targets[i] == -1 || this.targets[i] != entity.baseInfo[1]) continue;
            freeSlot = -1;
            break;
        }
        if (freeSlot == -1) {
            return false;
        }
        this.targets[freeSlot] = (short)entity.baseInfo[1];
        return true;
    }

    /**
     * timer counts only while triggered, and init and each release reset it.
     */
    public final void updateActive() {
        ++this.timer;
        boolean release = false;
        // Release condition depends on the trigger type
        switch (this.stats[5]) {
            case 0: {
                if (this.overlaps(GameState.hero)) break;
                release = true;
                break;
            }
            case 1: {
                int actorId = this.stats[7];
                if (actorId < 0) {
                    release = true;
                    break;
                }
                Entity entity = GameState.findActor(this.stats[7]);
                if (entity == null || entity.hasFlag(Entity.FLAG_DEAD) || ((TimedActor)entity).isFinished()) {
                    release = true;
                }
                break;
            }
            case 2: {
                release = true;
                // With no targets listed, the trigger releases at once.
                for (int i = 0; i < this.targets.length; ++i) {
                    TimedActor target;
                    if (this.targets[i] == -1 || (target = (TimedActor)GameState.findActor(this.targets[i])) == null || target.hasFlag(Entity.FLAG_DEAD)) continue;
                    release = false;
                    break;
                }
                break;
            }
            case 3: {
                // The variable is consumed, so each positive value releases the trigger only once.
                if (this.stats[6] < 0 || GameState.flags[this.stats[6]] <= 0) break;
                release = true;
                GameState.flags[this.stats[6]] = 0;
                break;
            }
            case 4: {
                int elapsed;
                // With stats[6] = 5, release comes at timer 60. The timer is reset on release, so
                // each later trigger of this type waits as long again.
                if ((elapsed = this.timer / 12) < this.stats[6]) break;
                release = true;
            }
        }
        if (release) {
            if (this.stats[9] >= 0) {
                GameState.flags[this.stats[9]] = 1;
            }
            if (this.stats[11] >= 0) {
                ++GameState.flags[this.stats[11]];
            }
            // This also sets current to null, so the stats[4] test below never finds this trigger
            // as current.
            this.refreshBounds(null);
            if (this.stats[4] == 1 && current == this) {
                current = null;
            }
            for (int i = 0; i < this.targets.length; ++i) {
                TimedActor timedActor;
                if (this.targets[i] == -1 || (timedActor = (TimedActor)GameState.findActor(this.targets[i])) == null) continue;
                timedActor.linkedTrigger = null;
                timedActor.clearFlag(Entity.FLAG_ACTIVE);
            }
            GameState.hero.linkedTrigger = null;
            this.triggered = false;
            this.timer = 0;
        }
    }

    @Override
    public final boolean canPass(Entity entity, int x, int y) {
        int step;
        // Mode 4 never blocks. Entities for which Codec.isInside rejects the current position pass
        // freely, so this only keeps them from stepping out.
        if (this.triggered && this.stats[10] != 4) {
            if (Codec.isInside(entity.baseInfo[8], entity.baseInfo[9], this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
                int nextX = entity.baseInfo[8];
                int nextY = entity.baseInfo[9];
                step = entity.stats[11];
                // Directions 0 to 3 step x down, x up, y down or y up by the entity's step size
                // stats[11].
                switch (entity.baseInfo[15]) {
                    case 0: {
                        nextX -= step;
                        break;
                    }
                    case 1: {
                        nextX += step;
                        break;
                    }
                    case 2: {
                        nextY -= step;
                        break;
                    }
                    case 3: {
                        nextY += step;
                        break;
                    }
                }
                if (this.lockedX != -1) {
                    nextX = x;
                }
                if (this.lockedY != -1) {
                    nextY = y;
                }
                // A hero is always held in. Mode 3 holds everyone. Modes 1 and 2 hold only
                // TimedActors tied to this trigger's id.
                if (!Codec.isInside(nextX, nextY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
                    if (entity instanceof Hero) {
                        return false;
                    }
                    if (this.stats[10] == 0) {
                        if (entity instanceof Hero) {
                            return false;
                        }
                    } else if (this.stats[10] == 3) {
                        return false;
                    }
                    if (this.stats[10] == 1) {
                        if (entity instanceof TimedActor && entity.stats[41] == this.baseInfo[1]) {
                            return false;
                        }
                    } else if (this.stats[10] == 2) {
                        if (entity instanceof TimedActor && entity.stats[37] == 1 && entity.stats[40] == this.baseInfo[1]) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final Sprite draw(Graphics g, int x, int y) {
        return super.draw(g, x, y);
    }

    public static void clearCurrent() {
        current = null;
    }
}
