/*
 * Provides the shared combat behaviour of actors: taking hits, computing damage, timed status
 * effects, knockback moves, death drops and floating numbers. A hit enters through hitBy or
 * hitByProjectile, which call calcDamage. calcDamage lowers hp through addHp, which may set the
 * dead flag, and reactToHit then either finishes a dead target or sets state 6 and calls
 * applyEffects. updateEffects runs per tick, counting down effect slots and handing states 5 to 8
 * to the onX hooks, and onTick spawns drops once the death animation ends. Most values live in the
 * inherited stats and baseInfo arrays and in GameState statics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Monster extends Actor
{
    /**
     * Entering state 8 resets the action. A poisoned monster also gets burnTimer 50 and
     * GameState.delayTicks 10, and onTick then ends it without drops.
     */
    public void setState(final short state) {
        super.setState(state);
        if (state == 8) {
            this.setAction((short)0);
            if (this.poisoned) {
                this.burnTimer = 50;
                GameState.delayTicks = 10L;
            }
        }
    }
    
    /**
     * Skipped entirely for hidden entities. Each floatingTexts entry is a pair {text, age}; the
     * age is stored as a string and advanced once per paint.
     */
    public Sprite paintEffects(final Graphics graphics, final int x, final int y) {
        final Sprite sprite = super.paintEffects(graphics, x, y);
        if (!this.hasFlag(Entity.FLAG_HIDDEN)) {
            boolean expired = false;
            for (int i = 0, size = this.floatingTexts.size(); i < size; ++i) {
                final String[] entry = (String[])this.floatingTexts.elementAt(i);
                int age = Integer.parseInt(entry[1]);
                // Texts that start with '-' are damage numbers, because addFloatingText negates
                // the amount. Ages up to 3 use critFont at 9 px per character and later ages use
                // hitFont at 7 px, and each age step raises the text by 4 px.
                if (entry[0].startsWith("-")) {
                    if (++age > 3) {
                        // Half-width estimate for centering at 7 px per character. For example,
                        // "-120" gives 4*7>>1 = 14, so the box runs from x-14 with width 28.
                        final int halfWidth = entry[0].length() * 7 >> 1;
                        Codec.drawText(graphics, GameState.hitFont, entry[0], new int[] { 0, x - halfWidth, y - 50 - (age << 2) - 11, halfWidth << 1, 11 });
                    }
                    else {
                        final int halfWidth = entry[0].length() * 9 >> 1;
                        Codec.drawText(graphics, GameState.critFont, entry[0], new int[] { 0, x - halfWidth, y - 50 - (age << 2) - 13, halfWidth << 1, 13 });
                    }
                }
                else if (entry[0].startsWith("0")) {
                    if (GameState.missImage == null) {
                        GameState.missImage = Codec.loadImage("miss");
                    }
                    if (++age > 30) {
                        GameState.missImage = null;
                    }
                    else {
                        graphics.drawImage(GameState.missImage, x - (GameState.missImage.getWidth() >> 1), y - 50 - (age << 2), 0);
                    }
                }
                else if (++age > 0) {
                    Codec.drawBorderedString(graphics, entry[0], x, y - 20 - (age << 2), 33, 15776265, 0);
                }
                // Ages below 10 are written back. When any entry reaches 10, one element is
                // removed from the front of the vector after the loop, so only one removal happens
                // per paint.
                if (age < 10) {
                    entry[1] = String.valueOf(age);
                    this.floatingTexts.setElementAt(entry, i);
                }
                else {
                    expired = true;
                }
                // Stops at the first entry whose rise (age*4 px) is still below the current font
                // height. Entries added after it are neither drawn nor aged on that paint.
                if (age << 2 < graphics.getFont().getHeight()) {
                    break;
                }
            }
            if (expired) {
                this.floatingTexts.removeElementAt(0);
            }
            this.paintBackdrop(graphics, x, y - 50);
            this.paintHud(graphics, x, y - 50);
            // Each active slot draws its own looping animation from FrameBank.sprites[1], keeping
            // its frame state in effectAnims. Only slots 0 to 2 are visited, though four slots
            // exist.
            for (byte slot = 2; slot >= 0; --slot) {
                if (this.effectActive[slot]) {
                    final Sprite effects = FrameBank.sprites[1];
                    effects.advance(Monster.effectAnimIds[slot], this.effectAnims[slot]);
                    effects.drawFrame(graphics, Monster.effectAnimIds[slot], this.effectAnims[slot][0], x, y, false);
                }
            }
            // Health bar at the bottom of the screen
            if (super.baseInfo[3] != 8 && this.hasBit(4) && super.stats[5] > 0 && (GameState.flags[64] == 1 && GameState.showHealthBars)) {
                // Scales hp (stats[4]) to 200 px against max hp (stats[5]), which the condition
                // keeps positive. For example, 30 of 120 hp gives 30*200/120+1 = 51.
                final int width = super.stats[4] * 200 / super.stats[5] + 1;
                graphics.setColor(0);
                graphics.fillRect(20, 270, 200, 6);
                graphics.setColor(16711680);
                graphics.fillRect(20, 270, width, 6);
                graphics.setColor(16776960);
                graphics.drawRect(20, 270, 200, 6);
            }
        }
        return sprite;
    }
    
    /**
     * Returns at once with the parent's result when the parent handled the tick. Otherwise it runs
     * the active effect slots, counts down flash and cooldown, and returns true for states 5 to 8
     * after calling their hook.
     */
    public boolean updateEffects() {
        final boolean handled = super.updateEffects();
        if (handled) {
            return handled;
        }
        for (byte slot = 0; slot < this.effectActive.length; ++slot) {
            if (this.effectActive[slot]) {
                --this.effectTimer[slot];
                // clearEffect zeroes both the timer and the value. On the expiring tick the modulo
                // test below still passes with timer 0, but slot 1 then deals zero damage.
                if (this.effectTimer[slot] <= 0) {
                    this.clearEffect(slot);
                }
                // Slot 1 acts only when the remaining timer is a multiple of 12. A 48-tick timer
                // hits at 36, 24 and 12, and at 0 with a cleared value.
                if (this.effectTimer[slot] % 12 != 0) {
                    continue;
                }
                switch (slot) {
                    case 1: {
                        // addHp takes a signed delta, so the positive per-tick value is negated
                        // to deal damage.
                        this.addHp(-this.effectValue[slot]);
                        if (this.effectValue[slot] > 0) {
                            this.addFloatingText(this.effectValue[slot], null);
                        }
                        // A death caused by the effect awards experience to the hero unless this
                        // is the hero, then closes the slot and steps the animation once.
                        if (this.hasFlag(Entity.FLAG_DEAD)) {
                            if (!(this instanceof Hero)) {
                                GameState.hero.gainExp(this);
                            }
                            this.setState((short)8);
                            this.effectTimer[slot] = 0;
                            this.clearEffect(slot);
                            this.stepAnimation();
                            break;
                        }
                        break;
                    }
                }
            }
        }
        if (this.flash > 0) {
            --this.flash;
        }
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // baseInfo[3] is read as the current state here and in the hit handlers.
        switch (super.baseInfo[3]) {
            case 5: {
                this.onTurnEnd();
                return true;
            }
            case 6: {
                this.onAct();
                return true;
            }
            case 7: {
                this.onRest();
                return true;
            }
            case 8: {
                this.onTick();
                return true;
            }
            default: {
                return handled;
            }
        }
    }
    
    /**
     * Outside GameState.mode 4, the monster goes back to state 0 as soon as state 5 is processed.
     */
    public void onTurnEnd() {
        if (GameState.mode != 4) {
            this.setState((short)0);
        }
    }
    
    public void onReset() {
    }
    
    /**
     * Lands a hit only when this monster's attack box from getRoute overlaps the target's box, and
     * then returns the target's hitBy result.
     */
    public final boolean attackAgainst(final Monster monster) {
        if (Codec.overlaps(this.getRoute(), monster.getBox())) {
            return monster.hitBy(this);
        }
        return false;
    }
    
    public void onAct() {
    }
    
    public void onRest() {
        if (this.isAnimDone()) {
            this.setState((short)0);
        }
    }
    
    /**
     * Runs in state 8 and does nothing until the death animation has finished.
     */
    public void onTick() {
        if (this.isAnimDone()) {
            // A monster that got burnTimer from setState leaves here deactivated and finished,
            // without drops or counter updates.
            if (this.burnTimer > 0) {
                this.clearFlag(Entity.FLAG_ACTIVE);
                GameState.delayTicks = 0L;
                this.setFinished(true);
                return;
            }
            // Otherwise the corpse is hidden and deactivated before any drops are made.
            this.clearFlag(Entity.FLAG_DEAD);
            this.setFlag(Entity.FLAG_HIDDEN);
            this.clearFlag(Entity.FLAG_SOLID);
            this.clearFlag(Entity.FLAG_ACTIVE);
            if (this.isAnimDone()) {
                // Drops are placed on the tile the monster stands on
                final int dropX = super.baseInfo[8] / MapGrid.tileWidth() * MapGrid.tileWidth() + 1;
                final int dropY = super.baseInfo[9] / MapGrid.tileHeight() * MapGrid.tileHeight() + 1;
                final Entity equipmentDrop;
                // Each drop uses a stats pair: an id (negative means none) and a value that must
                // pass Codec.chance.
                if (super.stats[35] >= 0 && Codec.chance(super.stats[36]) && (equipmentDrop = Factory.create((byte)0, super.stats[35])) != null) {
                    equipmentDrop.setPosition((short)dropX, (short)dropY);
                }
                final Entity summonDrop;
                if (super.stats[33] >= 0 && Codec.chance(super.stats[34]) && (summonDrop = Factory.create((byte)1, super.stats[33])) != null) {
                    summonDrop.setPosition((short)dropX, (short)dropY);
                }
                // Money uses stats[31] both as the number of drops and as the id passed to
                // Factory.create, with stats[32] as the chance.
                if (super.stats[31] > 0 && Codec.chance(super.stats[32])) {
                    for (int k = 0; k < super.stats[31]; ++k) {
                        final Entity moneyDrop;
                        if ((moneyDrop = Factory.create((byte)2, super.stats[31])) != null) {
                            moneyDrop.setPosition((short)dropX, (short)dropY);
                        }
                    }
                }
            }
            // Non-negative stats[17] and stats[18] name a GameState flag and counter that are
            // incremented on each death; negative values skip them.
            if (super.stats[17] >= 0) {
                ++GameState.flags[super.stats[17]];
            }
            if (super.stats[18] >= 0) {
                ++GameState.counters[super.stats[18]];
            }
        }
    }
    
    /**
     * Rejected without damage when the class flags of baseInfo[0] have none of 0x2, 0x4 or 0x20, in
     * state 8, or when class bit 0x2 applies while in state 6 at tier 2. Otherwise it returns true
     * even when no damage was dealt.
     */
    public boolean hitByProjectile(final AttackContext projectile) {
        // attacked is false while the hit is processed and true on every return that is not a
        // rejection.
        this.attacked = false;
        final byte classFlags;
        if (((classFlags = GameState.classFlags[super.baseInfo[0]]) & 0x2) != 0x2 && (classFlags & 0x4) != 0x4 && (classFlags & 0x20) != 0x20 || super.baseInfo[3] == 8
                || (classFlags & 0x2) == 0x2 && super.baseInfo[3] == 6 && this.tier == 2) {
            return false;
        }
        final int damage;
        // Projectile power is the projectile's stats[16], set against this monster's defence in
        // stats[13].
        if ((damage = this.calcDamage(projectile.stats[16], super.stats[13], projectile.attacker)) > 0) {
            this.flash = 3;
            // Targets without bits 2 and 4 react only if they have bit 32: dead ones go to state
            // 8, and others turn toward the attacker and enter state 6, with no effects or
            // experience. Targets with bit 2 or 4 go through reactToHit against the hero.
            if (!this.hasBit(2) && !this.hasBit(4)) {
                if (this.hasBit(32)) {
                    if (this.hasFlag(Entity.FLAG_DEAD)) {
                        this.tier = 0;
                        this.setState((short)8);
                    }
                    else {
                        this.setDirection(projectile.attacker.baseInfo[8], projectile.attacker.baseInfo[9]);
                        this.setState((short)6);
                    }
                }
            }
            else {
                this.reactToHit(GameState.hero);
            }
        }
        this.attacked = true;
        return this.attacked;
    }
    
    /**
     * The class and state rejection applies only when the attacker has bit 32. Power comes from a
     * hero's attack power, doubled when stats[47] is valid, or is 0 for other bit-32 attackers.
     * Attackers without bit 32 use stats[12].
     */
    public boolean hitBy(final Monster attacker) {
        this.attacked = false;
        final byte classFlags = GameState.classFlags[super.baseInfo[0]];
        final boolean attackerHasBit32 = attacker.hasBit(32);
        if (attackerHasBit32
                && ((classFlags & 0x2) != 0x2 && (classFlags & 0x4) != 0x4 || super.baseInfo[3] == 8 || (classFlags & 0x2) == 0x2 && super.baseInfo[3] == 6 && this.tier == 2)) {
            return false;
        }
        boolean critical = false;
        int power;
        if (attackerHasBit32) {
            if (attacker instanceof Hero) {
                power = ((Hero)attacker).getAttackPower();
                // A successful Codec.chance roll on stats[47] doubles power, so 35 becomes 70, and
                // the label drawn over the hero is queued after damage lands.
                if (Codec.chance(attacker.stats[47])) {
                    power <<= 1;
                    critical = true;
                }
            }
            else {
                power = 0;
            }
        }
        else {
            power = attacker.stats[12];
        }
        final int damage;
        if ((damage = this.calcDamage(power, super.stats[13], attacker)) > 0) {
            this.flash = 3;
            if (critical) {
                GameState.hero.addFloatingText(0, "致命一击");
            }
            // Only bit-32 attackers trigger reactToHit, so other attackers deal damage without
            // state changes or effects.
            if (attackerHasBit32) {
                this.reactToHit(attacker);
            }
        }
        this.attacked = true;
        return this.attacked;
    }
    
    /**
     * A target already flagged dead is only registered and moved to state 8. Otherwise, class bit
     * 0x2 sets tier from the attacker's power and class bit 0x4 resets it. The attacker's
     * baseInfo[15] becomes this knockbackDir, the direction of the knockback.
     */
    private void reactToHit(final Monster attacker) {
        final byte classFlags = GameState.classFlags[super.baseInfo[0]];
        if (this.hasFlag(Entity.FLAG_DEAD)) {
            GameState.hero.gainExp(this);
            this.tier = 0;
            this.setState((short)8);
            return;
        }
        // powerA is sampled from the attacker's current animation frame, so the resulting tier
        // depends on which frame landed the hit.
        final int powerA = attacker.getPowerA();
        if ((classFlags & 0x2) == 0x2) {
            // ActorBehavior and Jumper instances keep their heading, and a powerA of zero also
            // leaves it unchanged.
            if (powerA > 0 && !(this instanceof ActorBehavior) && !(this instanceof Jumper)) {
                this.setHeading((short)this.dirTo(attacker, 0));
                this.setDirection(attacker.baseInfo[8], attacker.baseInfo[9]);
            }
            this.tier = (byte)powerA;
        }
        else if ((classFlags & 0x4) == 0x4) {
            this.tier = 0;
        }
        this.knockbackDir = attacker.baseInfo[15];
        this.setState((short)6);
        this.applyEffects(attacker);
    }
    
    /**
     * Slot 0 restores stats[11] from the value that applyEffects saved in effectValue; other slots
     * only reset. Every slot ends inactive, with timer and value set to zero.
     */
    private void clearEffect(final byte slot) {
        switch (slot) {
            case 0: {
                super.stats[11] = this.effectValue[slot];
                break;
            }
        }
        this.effectActive[slot] = false;
        this.effectTimer[slot] = 0;
        this.effectValue[slot] = 0;
    }
    
    /**
     * power is the attack power and defence the defence. This monster's stats[16] picks the formula
     * and the attacker's stats[14] the subcase. Mode 1 divides by defence, so defence must be nonzero
     * there. The random spread is power/10 either way: for power = 50, defence 20 and no roll, mode 2
     * gives 40 and the default gives 30.
     */
    public final int calcDamage(final int power, final int defence, final Monster attacker) {
        final int spread = power / 10;
        int damage;
        switch (super.stats[16]) {
            case 1: {
                // Mode 1 ignores power and deals max hp divided by defence, e.g. 200 / 8 = 25.
                damage = super.stats[5] / defence;
                break;
            }
            case 2: {
                switch (attacker.stats[14]) {
                    case 1: {
                        damage = power * (100 - (defence >> 1)) / 100;
                        break;
                    }
                    case 2: {
                        damage = super.stats[5] * power * (100 - defence) / 10000;
                        break;
                    }
                    default: {
                        final int rolled = power + Codec.randRange(-spread, spread);
                        damage = rolled * (100 - defence) / 100;
                        break;
                    }
                }
                break;
            }
            case 3: {
                damage = 0;
                break;
            }
            default: {
                switch (attacker.stats[14]) {
                    case 1: {
                        damage = power;
                        break;
                    }
                    case 2: {
                        damage = super.stats[5] * power / 100;
                        break;
                    }
                    default: {
                        final int rolled = power + Codec.randRange(-spread, spread);
                        damage = rolled - defence;
                        break;
                    }
                }
                break;
            }
        }
        // A negative result becomes 1, so with power 20, defence 30 and no roll the default gives
        // -10, raised to 1. Only an exact 0, as in mode 3, leaves hp alone and shows "0" over the
        // attacker instead.
        if (damage < 0) {
            damage = 1;
        }
        if (damage > 0) {
            this.addHp(-damage);
            this.addFloatingText(damage, null);
        }
        else if (damage == 0) {
            attacker.addFloatingText(damage, null);
        }
        return damage;
    }
    
    /**
     * Does nothing while any slot is active, so at most one effect runs at a time. Slots 0..2 are
     * tried in order and the first with a positive duration wins. Own bonus rows effect+3 add to both
     * duration and strength.
     */
    public final void applyEffects(final Monster attacker) {
        for (int slot = this.effectActive.length - 1; slot >= 0; --slot) {
            if (this.effectActive[slot]) {
                return;
            }
        }
        boolean applied = false;
        for (int j = 25; j <= 27 && !applied; ++j) {
            // Attacker stats 25 to 27 are the chances for effects 0 to 2, and a failed roll moves
            // on to the next effect.
            if (!Codec.chance(attacker.stats[j])) {
                continue;
            }
            final int effect = j - 25;
            short baseDuration;
            if (attacker instanceof Hero) {
                baseDuration = ((Hero)attacker).getSkillDuration(effect);
            }
            else {
                final int level;
                // Non-hero attackers read their level from stats[19+effect]. Level L picks row L-1
                // of bonusTable[effect], column 1 for duration and column 0 for strength, and
                // level 0 gives nothing.
                baseDuration = (((level = attacker.stats[effect + 19]) > 0) ? GameData.bonusTable[effect][level - 1][1] : 0);
            }
            short baseStrength;
            if (attacker instanceof Hero) {
                baseStrength = ((Hero)attacker).getSkillStrength(effect);
            }
            else {
                final int level;
                baseStrength = (((level = attacker.stats[effect + 19]) > 0) ? GameData.bonusTable[effect][level - 1][0] : 0);
            }
            final int own = effect + 3;
            short bonusDuration = 0;
            short bonusStrength = 0;
            // The target's own stats[22..24] pick rows of bonusTable[3..5] that are added on top.
            // For example, a base duration of 30 plus an own bonus of 10 gives 40.
            if (super.stats[own + 19] > 0) {
                final int bonusLevel = super.stats[own + 19];
                bonusDuration = GameData.bonusTable[own][bonusLevel - 1][1];
                bonusStrength = GameData.bonusTable[own][bonusLevel - 1][0];
            }
            final int duration = baseDuration + bonusDuration;
            final int strength = baseStrength + bonusStrength;
            if (duration > 0) {
                final short value = (short)strength;
                final byte slot = (byte)effect;
                this.effectActive[slot] = true;
                // Duration is scaled by GameState.speed, which must be nonzero: 40 at speed 50
                // gives 40*1000/50 = 800 ticks.
                this.effectTimer[slot] = duration * 1000 / GameState.speed;
                switch (slot) {
                    case 0: {
                        // Saves the current stats[11] for clearEffect, then lowers it by strength
                        // percent. For example, 8 with strength 50 gives 4, and any result of 0 or
                        // less is set to 2.
                        this.effectValue[slot] = (short)super.stats[11];
                        super.stats[11] = super.stats[11] * (100 - value) / 100;
                        if (super.stats[11] <= 0) {
                            super.stats[11] = 2;
                        }
                        break;
                    }
                    case 1: {
                        this.effectValue[slot] = value;
                        break;
                    }
                    case 2: {
                        this.effectValue[slot] = 0;
                        // Slot 2 stores no value and forces the monster back to state 0.
                        this.setState((short)0);
                        break;
                    }
                }
                applied = true;
            }
        }
    }
    
    /**
     * Keeps hp in 0..stats[5] and stats[6] in 0..stats[7].
     */
    public final void clampStats() {
        if (super.stats[4] < 0) {
            super.stats[4] = 0;
        }
        else if (super.stats[4] > super.stats[5]) {
            super.stats[4] = super.stats[5];
        }
        if (super.stats[6] < 0) {
            super.stats[6] = 0;
            return;
        }
        if (super.stats[6] > super.stats[7]) {
            super.stats[6] = super.stats[7];
        }
    }
    
    /**
     * Positive amounts heal and negative amounts damage. The dead flag is set before clamping and is
     * never cleared here.
     */
    public final void addHp(final int amount) {
        super.stats[4] += amount;
        if (super.stats[4] <= 0) {
            this.setFlag(Entity.FLAG_DEAD);
            // XEnemy instances also reset their action when hp reaches 0.
            if (this instanceof XEnemy) {
                this.setAction((short)0);
            }
        }
        this.clampStats();
    }
    
    public final void addMp(final int n) {
        super.stats[6] += n;
        this.clampStats();
    }
    
    /**
     * The three step helpers share one pattern: the frame's C sample replaces stats[11] while
     * tryStep moves, and the saved value is restored afterwards. applyOnce steps along
     * baseInfo[15], while the other two use knockbackDir, and a zero sample skips the move.
     */
    public final void applyOnce() {
        final short frameStep;
        if ((frameStep = (short)this.getPowerC()) != 0) {
            final short savedSpeed = (short)super.stats[11];
            super.stats[11] = frameStep;
            this.tryStep(super.baseInfo[15]);
            super.stats[11] = savedSpeed;
        }
    }
    
    public final void applyRepeated() {
        final short frameStep;
        if ((frameStep = (short)this.getPowerC()) != 0) {
            final short savedSpeed = (short)super.stats[11];
            super.stats[11] = frameStep;
            // Repeats until tryStep reports false.
            while (this.tryStep(this.knockbackDir)) {}
            super.stats[11] = savedSpeed;
        }
    }
    
    public final void applySingle() {
        final short frameStep;
        if ((frameStep = (short)this.getPowerC()) != 0) {
            final short savedSpeed = (short)super.stats[11];
            super.stats[11] = frameStep;
            this.tryStep(this.knockbackDir);
            super.stats[11] = savedSpeed;
        }
    }
    
    /**
     * Moves distance pixels along heading using the Codec trig helpers. The monster's cell in grid
     * layer 2 is cleared during the move and written back at the final position.
     */
    public final void moveAlongHeading() {
        final short distance;
        if ((distance = (short)this.getPowerC()) != 0) {
            final int deltaY = Codec.sinOf(distance, this.heading);
            final int deltaX = Codec.cosOf(distance, this.heading);
            boolean canMove = true;
            this.moveX = super.baseInfo[8];
            this.moveY = super.baseInfo[9];
            final int cell = MapGrid.getCell(2, this.moveX, this.moveY);
            MapGrid.setCell(2, this.moveX, this.moveY, -1);
            this.moveX += deltaX;
            this.moveY += deltaY;
            // Positions at or beyond an edge are pulled 8 px inside it, so x = -3 becomes 8.
            if (this.moveX <= 0) {
                this.moveX = 8;
            }
            else if (this.moveX >= MapGrid.width()) {
                this.moveX = (short)(MapGrid.width() - 8);
            }
            if (this.moveY <= 0) {
                this.moveY = 8;
            }
            else if (this.moveY >= MapGrid.height()) {
                this.moveY = (short)(MapGrid.height() - 8);
            }
            // The new position is kept only if the linked trigger allows it and MapGrid reports no
            // block there. Otherwise baseInfo[8..9] stay put and the cell is restored in place.
            if (this.linkedTrigger != null && !this.linkedTrigger.canPass(this, this.moveX, this.moveY)) {
                canMove = false;
            }
            if (canMove && MapGrid.blockedAt(this.moveX, this.moveY) == 0) {
                super.baseInfo[8] = this.moveX;
                super.baseInfo[9] = this.moveY;
            }
            MapGrid.setCell(2, super.baseInfo[8], super.baseInfo[9], (byte)cell);
        }
    }
    
    public final void setDirectionFrom(final Entity entity, final int tier) {
        this.tier = (byte)tier;
        this.setDirection(entity.baseInfo[8], entity.baseInfo[9]);
    }
    
    /**
     * heading is the angle of the vector from (x, y) to this monster, since the offsets are this
     * position minus the given one.
     */
    private void setDirection(final int x, final int y) {
        final int dy = super.baseInfo[9] - y;
        this.heading = Codec.angleOf(super.baseInfo[8] - x, dy);
    }
    
    public final short[] getRoute() {
        final short sprite = super.baseInfo[6];
        final short anim = super.baseInfo[7];
        final short frame = super.animState[0];
        final short x = super.baseInfo[8];
        final short y = super.baseInfo[9];
        final short[] bounds = FrameBank.sprites[sprite].getBounds(2, anim, frame);
        // Skipped only when bounds[0] and bounds[2] are both 0. With baseInfo[15] == 1, the box is
        // mirrored: -10..-4 shifts by 14 to 4..10.
        if ((bounds[0] != 0 || bounds[0] != bounds[2]) && super.baseInfo[15] == 1) {
            short shift;
            if ((shift = (short)(bounds[0] + bounds[2])) < 0) {
                shift = (short)(-shift);
            }
            bounds[0] += shift;
            bounds[2] += shift;
        }
        Codec.offsetBounds(bounds, x, y);
        return bounds;
    }
    
    /**
     * Each getPower helper samples a per-frame value for the current animation (baseInfo[7]) and
     * frame (animState[0]). A sets the hit tier in reactToHit, and C sets the step size for
     * knockback and heading moves.
     */
    public final int getPowerA() {
        return FrameBank.sprites[super.baseInfo[6]].sampleA(super.baseInfo[7], super.animState[0]);
    }
    
    public final int getPowerB() {
        return FrameBank.sprites[super.baseInfo[6]].sampleB(super.baseInfo[7], super.animState[0]);
    }
    
    public final int getPowerC() {
        return FrameBank.sprites[super.baseInfo[6]].sampleC(super.baseInfo[7], super.animState[0]);
    }
    
    public final boolean isStrikeFrame() {
        final int sampleFlags = FrameBank.sprites[super.baseInfo[6]].sampleFlags(super.baseInfo[7], super.animState[0]);
        // A strike frame only when animState[1] is 0 and bit 0 of the sampled frame flags is set.
        if (super.animState[1] == 0 && (sampleFlags & 0x1) != 0x0) {
            return true;
        }
        return false;
    }
    
    public final void stepAnimation() {
        // While slot 0 is active outside state 8, the animation steps only on odd timer ticks.
        if (this.effectActive[0] && (this.effectTimer[0] & 0x1) == 0x0 && super.baseInfo[3] != 8) {
            return;
        }
        super.stepAnimation();
    }
    
    /**
     * A null text shows the negated amount, so damage 25 shows "-25" and zero shows "0", which
     * paintEffects draws as the miss image. Each entry starts at age "0".
     */
    public final void addFloatingText(final int amount, String text) {
        if (text == null) {
            text = String.valueOf(-amount);
        }
        this.floatingTexts.addElement(new String[] { text, "0" });
    }
    
    protected boolean attacked;
    public short cooldown = 0;
    public short knockbackDir;
    private int heading;
    public byte state;
    /**
     * Set from the attacker's powerA. Monsters with class bit 0x2 in state 6 at tier 2 reject new
     * hits.
     */
    public byte tier;
    /**
     * flash is set to 3 on a damaging hit, and both flash and cooldown are counted down in
     * updateEffects.
     */
    public byte flash = 0;
    public boolean poisoned = false;
    public byte burnTimer = 0;
    /**
     * Slots are indexed by effect: 0 scales stats[11], 1 deals damage every 12 ticks and 2 forces
     * state 0. applyEffects only ever fills slots 0 to 2.
     */
    public boolean[] effectActive = new boolean[4];
    public int[] effectTimer = new int[4];
    public short[] effectValue = new short[4];
    private static byte[] effectAnimIds = { 50, 50, 50, 50 };
    private short[][] effectAnims = new short[4][2];
    /**
     * Each entry is a String[2] holding text and age, appended by addFloatingText and aged and
     * removed by paintEffects.
     */
    Vector floatingTexts = new Vector<>();
}
