/**
 * A projectile. It flies along its angle until its life runs out, it meets a wall or it hits a
 * candidate; a hit plays the hit animation, then the projectile ends. stats[16] is its power.
 */
public final class AttackContext extends Entity {
    /** The shooter. */
    public Monster attacker;
    private Entity target;
    private int life;
    private short hitAnim;
    private int angle;
    private int speed;
    private boolean pierce;
    private boolean hitting;

    /**
     * A projectile at (x + offsetX, y + offsetY), or null when no slot is free. A non-null target
     * is followed; a piercing one flies on after a hit.
     */
    public static AttackContext spawn(final Entity target, final int life, final int sprite, final int anim, final int hitAnim,
            final int x, final int y, final int offsetX, final int offsetY, final int angle, final int speed, final int power,
            final Monster owner, final boolean pierce) {
        final AttackContext shot = new AttackContext();
        shot.stats = new int[17];
        shot.stats[16] = power;
        shot.attacker = owner;
        shot.target = target;
        shot.life = life;
        shot.hitAnim = (short)hitAnim;
        shot.angle = angle;
        shot.speed = speed;
        shot.pierce = pierce;
        if (!Factory.register(shot, 8, sprite, anim)) {
            return null;
        }
        shot.setPosition((short)(x + offsetX), (short)(y + offsetY));
        return shot;
    }

    public boolean update() {
        if (!this.hitting) {
            if (--this.life <= 0) {
                this.setFinished(true);
                return true;
            }
            if (this.target != null) {
                this.angle = Codec.angleOf(this.target.getX() - this.baseInfo[8], this.target.getY() - this.baseInfo[9]);
            }
            this.baseInfo[8] += Codec.cosOf(this.speed, this.angle);
            this.baseInfo[9] += Codec.sinOf(this.speed, this.angle);
            if (MapGrid.getCell(1, this.baseInfo[8], this.baseInfo[9]) != 0) {
                this.setFinished(true);
                return true;
            }
            if (this.attacker instanceof Hero) {
                for (int k = 0; k < GameState.count; ++k) {
                    final Entity e = GameState.entities[GameState.order[k]];
                    if (e != null && e.hasFlag(Entity.FLAG_ACTIVE) && !e.hasFlag(Entity.FLAG_DEAD) && e.hasBit(1) && this.hit((Monster)e)) {
                        break;
                    }
                }
            }
            else {
                for (int i = 0; i < GameState.heroes.length; ++i) {
                    if (this.hit(GameState.heroes[i])) {
                        break;
                    }
                }
            }
        }
        super.update();
        if (this.hitting && this.isAnimDone()) {
            this.setFinished(true);
        }
        return true;
    }

    /** Tries one candidate; a hit starts the hit animation unless the projectile pierces. */
    private boolean hit(final Monster candidate) {
        if (!this.overlaps(candidate) || !candidate.hitByProjectile(this)) {
            return false;
        }
        if (!this.pierce) {
            this.hitting = true;
            this.setAnimation(this.hitAnim);
        }
        return true;
    }
}
