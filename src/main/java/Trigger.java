import javax.microedition.lcdui.Graphics;

/**
 * Area entity that latches when the hero overlaps it, links its targets and the hero to itself,
 * and releases by the rule in state[5]. After release it can fire again.
 */
public final class Trigger
extends Entity {
    private boolean triggered = false;
    private short[] targets;
    private short[] bounds = new short[4];
    private byte[] boundsOrder = new byte[4];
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
        this.boundsOrder[0] = (byte)this.baseInfo[25];
        this.boundsOrder[1] = (byte)this.baseInfo[26];
        this.boundsOrder[2] = (byte)this.baseInfo[23];
        this.boundsOrder[3] = (byte)this.baseInfo[24];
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
                Trigger trigger = this;
                if (this.stats[8] >= 0) {
                    GameState.flags[this.stats[8]] = 1;
                }
                Trigger trigger2 = this;
                trigger2.refreshBounds(trigger2);
                for (int i = 0; i < trigger.targets.length; ++i) {
                    if (trigger.targets[i] == -1) continue;
                    TimedActor timedActor = (TimedActor)GameState.findActor(trigger.targets[i]);
                    if (timedActor == null) continue;
                    timedActor.linkedTrigger = trigger;
                    timedActor.setFlag(Entity.FLAG_ACTIVE);
                }
                GameState.hero.linkedTrigger = this;
            }
        } else {
            this.updateActive();
        }
        return true;
    }

    // Flags in boundsOrder choose, per edge, between the trigger's bounds and the defaults.
    private void refreshBounds(Trigger trigger) {
        short[] sArray;
        byte[] byArray;
        // A null argument makes current null, so every edge comes from defaultBounds.
        if (trigger != current) {
            current = trigger;
        }
        if (current == null) {
            sArray = defaultBounds;
            byArray = new byte[]{1, 1, 1, 1};
        } else {
            sArray = trigger.getBox();
            byArray = trigger.boundsOrder;
        }
        // Flags cross over: edge 1 uses boundsOrder[2] (params[23]) and edge 2 uses boundsOrder[1]
        // (params[26]).
        short s = byArray[0] == 1 ? sArray[0] : defaultBounds[0];
        short s2 = byArray[2] == 1 ? sArray[1] : defaultBounds[1];
        short s3 = byArray[1] == 1 ? sArray[2] : defaultBounds[2];
        short s4 = byArray[3] == 1 ? sArray[3] : defaultBounds[3];
        this.bounds[0] = s;
        this.bounds[1] = s2;
        this.bounds[2] = s3;
        this.bounds[3] = s4;
    }

    /**
     * The first two edges are always 0. Only n3 and n4 are stored.
     */
    public static void setDefaultBounds(int n, int n2, int n3, int n4) {
        Trigger.defaultBounds[0] = 0;
        Trigger.defaultBounds[1] = 0;
        Trigger.defaultBounds[2] = (short)n3;
        Trigger.defaultBounds[3] = (short)n4;
    }

    /**
     * Returns false when the entity's id (params[1]) is already listed or no slot holds -1.
     * Otherwise the id goes into the first free slot.
     */
    public final boolean addTarget(Entity entity) {
        int n = -1;
        for (int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i] == -1 && n == -1) {
                n = i;
            }
            // The duplicate check scans every slot, even after a free one has been found.
            if (this.targets[i] == -1 || this.targets[i] != entity.baseInfo[1]) continue;
            n = -1;
            break;
        }
        if (n == -1) {
            return false;
        }
        this.targets[n] = (short)entity.baseInfo[1];
        return true;
    }

    /**
     * timer counts only while triggered, and init and each release reset it.
     */
    public final void updateActive() {
        ++this.timer;
        boolean bl = false;
        // Release condition depends on the trigger type
        switch (this.stats[5]) {
            case 0: {
                if (this.overlaps(GameState.hero)) break;
                bl = true;
                break;
            }
            case 1: {
                int n = this.stats[7];
                if (n < 0) {
                    bl = true;
                    break;
                }
                Entity entity = GameState.findActor(this.stats[7]);
                if (entity == null || entity.hasFlag(Entity.FLAG_DEAD) || ((TimedActor)entity).isFinished()) {
                    bl = true;
                }
                break;
            }
            case 2: {
                bl = true;
                // With no targets listed, the trigger releases at once.
                for (int i = 0; i < this.targets.length; ++i) {
                    TimedActor target;
                    if (this.targets[i] == -1 || (target = (TimedActor)GameState.findActor(this.targets[i])) == null || target.hasFlag(Entity.FLAG_DEAD)) continue;
                    bl = false;
                    break;
                }
                break;
            }
            case 3: {
                // The variable is consumed, so each positive value releases the trigger only once.
                if (this.stats[6] < 0 || GameState.flags[this.stats[6]] <= 0) break;
                bl = true;
                GameState.flags[this.stats[6]] = 0;
                break;
            }
            case 4: {
                int n;
                // With state[6] = 5, release comes at timer 60. The timer is reset on release, so
                // each later trigger of this type waits as long again.
                if ((n = this.timer / 12) < this.stats[6]) break;
                bl = true;
            }
        }
        if (bl) {
            Trigger trigger3 = this;
            if (trigger3.stats[9] >= 0) {
                GameState.flags[trigger3.stats[9]] = 1;
            }
            if (trigger3.stats[11] >= 0) {
                int[] nArray = GameState.flags;
                int n = trigger3.stats[11];
                ++nArray[n];
            }
            // This also sets current to null, so the state[4] test below never finds this trigger
            // as current.
            trigger3.refreshBounds(null);
            if (trigger3.stats[4] == 1 && current == trigger3) {
                current = null;
            }
            for (int i = 0; i < trigger3.targets.length; ++i) {
                TimedActor timedActor;
                if (trigger3.targets[i] == -1 || (timedActor = (TimedActor)GameState.findActor(trigger3.targets[i])) == null) continue;
                timedActor.linkedTrigger = null;
                timedActor.clearFlag(Entity.FLAG_ACTIVE);
            }
            GameState.hero.linkedTrigger = null;
            trigger3.triggered = false;
            trigger3.timer = 0;
        }
    }

    @Override
    public final boolean canPass(Entity entity, int n, int n2) {
        int n3;
        // Mode 4 never blocks. Entities for which Codec.contains rejects the current position pass
        // freely, so this only keeps them from stepping out.
        if (this.triggered && this.stats[10] != 4) {
            if (Codec.isInside(entity.baseInfo[8], entity.baseInfo[9], this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
                int n5 = entity.baseInfo[8];
                int n6 = entity.baseInfo[9];
                n3 = entity.stats[11];
                // Directions 0 to 3 step x down, x up, y down or y up by the entity's step size
                // state[11].
                switch (entity.baseInfo[15]) {
                    case 0: {
                        n5 -= n3;
                        break;
                    }
                    case 1: {
                        n5 += n3;
                        break;
                    }
                    case 2: {
                        n6 -= n3;
                        break;
                    }
                    case 3: {
                        n6 += n3;
                        break;
                    }
                }
                if (this.lockedX != -1) {
                    n5 = n;
                }
                if (this.lockedY != -1) {
                    n6 = n2;
                }
                // A hero is always held in. Mode 3 holds everyone. Modes 1 and 2 hold only
                // TimedActors tied to this trigger's id.
                if (!Codec.isInside(n5, n6, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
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
    public final Sprite draw(Graphics graphics, int n, int n2) {
        return super.draw(graphics, n, n2);
    }

    public static void clearCurrent() {
        current = null;
    }
}
