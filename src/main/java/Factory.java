/**
 * A drop on the map: an equipment row (type 0), a Summon id (type 1) or an amount of money
 * (type 2). The hero picks it up by walking over it.
 */
public final class Factory extends Entity {
    private int id;

    /**
     * A new drop in a runtime slot, or null on a bad id or when no slot is free. The caller places
     * it.
     */
    public static Entity create(final byte type, final int id) {
        final boolean valid;
        switch (type) {
            case 0: {
                valid = id >= 0 && id < GameData.attributeTable.length;
                break;
            }
            case 1: {
                valid = Summon.create(id) != null;
                break;
            }
            case 2: {
                valid = id > 0;
                break;
            }
            default: {
                valid = false;
            }
        }
        if (!valid) {
            return null;
        }
        final Factory drop = new Factory();
        drop.id = id;
        return register(drop, 7, 7, type) ? drop : null;
    }

    /**
     * Fills the spawn fields of a runtime entity (class, active flag, sprite, animation), gives it
     * a slot and initialises it. False when no slot is free.
     */
    static boolean register(final Entity e, final int classId, final int sprite, final int anim) {
        e.baseInfo = new short[16];
        e.baseInfo[0] = (short)classId;
        e.baseInfo[2] = (short)Entity.FLAG_ACTIVE;
        e.baseInfo[6] = (short)sprite;
        e.baseInfo[7] = (short)anim;
        if (GameState.addEntity(e) < 0) {
            return false;
        }
        e.initState();
        return true;
    }

    public boolean update() {
        final Hero hero = GameState.hero;
        if (this.overlaps(hero)) {
            final boolean taken;
            switch (this.baseInfo[7]) {
                case 0: {
                    taken = hero.addItem(this.id);
                    break;
                }
                case 1: {
                    taken = hero.addSummons(this.id, 1);
                    break;
                }
                default: {
                    taken = hero.addMoney(this.id);
                }
            }
            if (taken) {
                this.setFinished(true);
            }
        }
        return super.update();
    }
}
