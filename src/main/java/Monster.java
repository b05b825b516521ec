import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Combat actor holding timed effects in slots 0..2 and a queue of floating hit texts.
 * stats[4]/stats[5] are current/max HP and stats[6]/stats[7] current/max MP, as clampStats keeps
 * them.
 */
public abstract class Monster extends Actor
{
    /**
     * Entering state 8 while poisoned arms burnTimer. onTick then defers its drop and counter
     * handling while burnTimer is above 0.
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
     * Each floatingTexts entry is {text, age}. A leading "-" means damage, "0" means a miss image,
     * and anything else is plain rising text at 4 px per tick of age.
     */
    public Sprite paintEffects(final Graphics graphics, final int n, final int n2) {
        final Sprite paintEffects = super.paintEffects(graphics, n, n2);
        if (!this.hasFlag(Entity.FLAG_HIDDEN)) {
            int n3 = 0;
            for (int i = 0, size = this.floatingTexts.size(); i < size; ++i) {
                final String[] array = (String[])this.floatingTexts.elementAt(i);
                int integer = Integer.parseInt(array[1]);
                if (array[0].startsWith("-")) {
                    if (++integer > 3) {
                        // Half-width estimate for centering at 7 px per character. For example,
                        // "-120" gives 4*7>>1 = 14, so the box runs from n-14 with width 28.
                        final int n4 = String.valueOf(array[0]).length() * 7 >> 1;
                        Codec.drawText(graphics, GameState.hitFont, String.valueOf(array[0]), new int[] { 0, n - n4, n2 - 50 - (integer << 2) - 11, n4 << 1, 11 });
                    }
                    else {
                        // Ages 1..3 use the larger 9 px, 13-high font, then the text switches to
                        // the smaller one.
                        final int n5 = String.valueOf(array[0]).length() * 9 >> 1;
                        Codec.drawText(graphics, GameState.critFont, String.valueOf(array[0]), new int[] { 0, n - n5, n2 - 50 - (integer << 2) - 13, n5 << 1, 13 });
                    }
                }
                else if (array[0].startsWith("0")) {
                    if (GameState.missImage == null) {
                        GameState.missImage = Codec.loadImage("miss");
                    }
                    if (++integer > 30) {
                        GameState.missImage = null;
                    }
                    else {
                        graphics.drawImage(GameState.missImage, n - (GameState.missImage.getWidth() >> 1), n2 - 50 - (integer << 2), 0);
                    }
                }
                else if (++integer > 0) {
                    Codec.drawBorderedString(graphics, array[0], n, n2 - 20 - (integer << 2), 33, 15776265, 0);
                }
                // Ages are stored only below 10. An entry reaching 10 marks the queue head for
                // removal, which assumes the oldest entry ages out first.
                if (integer < 10) {
                    array[1] = String.valueOf(integer);
                    this.floatingTexts.setElementAt(array, i);
                }
                else {
                    n3 = 1;
                }
                // Stops after the first entry that has risen less than one font height. Later
                // entries neither draw nor age until then, which staggers them. With a 16 px font,
                // entry 0 must reach age 4 before entry 1 starts.
                if (integer << 2 < graphics.getFont().getHeight()) {
                    break;
                }
            }
            if (n3 != 0) {
                this.floatingTexts.removeElementAt(0);
            }
            this.paintBackdrop(graphics, n, n2 - 50);
            this.paintHud(graphics, n, n2 - 50);
            // Slots are drawn from 2 down to 0, so slot 0 ends up on top.
            for (byte b = 2; b >= 0; --b) {
                if (this.effectActive[b]) {
                    final Sprite sprite = FrameBank.sprites[1];
                    sprite.advance((short)Monster.effectDurations[b], this.effectAnims[b]);
                    sprite.drawFrame(graphics, Monster.effectDurations[b], this.effectAnims[b][0], n, n2, false);
                }
            }
            // Health bar at the bottom of the screen
            if (super.baseInfo[3] != 8 && this.hasBit(4) && super.stats[5] > 0 && (GameState.flags[64] == 1 && GameState.showHealthBars)) {
                // stats[5] > 0 is checked above to avoid dividing by zero. At 50 of 200 HP the
                // width is 50*200/200+1 = 51. At 0 HP one pixel still shows.
                final int width = super.stats[4] * 200 / super.stats[5] + 1;
                graphics.setColor(0);
                graphics.fillRect(20, 270, 200, 6);
                graphics.setColor(16711680);
                graphics.fillRect(20, 270, width, 6);
                graphics.setColor(16776960);
                graphics.drawRect(20, 270, 200, 6);
            }
        }
        return paintEffects;
    }
    
    public boolean updateEffects() {
        final boolean updateEffects;
        // When the superclass reports true, no effect timers, flash or state handlers run this
        // tick.
        if ((updateEffects = super.updateEffects()) == true) {
            return updateEffects;
        }
        for (byte b = 0; b < this.effectActive.length; ++b) {
            if (this.effectActive[b]) {
                --this.effectTimer[b];
                if (this.effectTimer[b] <= 0) {
                    this.clearEffect(b);
                }
                // A cleared slot has timer 0 and value 0, so it still passes this check but deals
                // nothing.
                if (this.effectTimer[b] % 12 != 0) {
                    continue;
                }
                switch (b) {
                    case 1: {
                        // reduceHp takes a signed delta, so the positive per-tick value is negated
                        // to deal damage.
                        this.reduceHp(-this.effectValue[b]);
                        if (this.effectValue[b] > 0) {
                            this.addFloatingText(this.effectValue[b], null);
                        }
                        // A death caused by damage over time gets the same handling as a hit kill.
                        // Non-heroes are registered with the trigger, then state 8 is entered.
                        if (this.hasFlag(Entity.FLAG_DEAD)) {
                            if (!(this instanceof Hero)) {
                                GameState.hero.gainExp((Entity)this);
                            }
                            this.setState((short)8);
                            this.effectTimer[b] = 0;
                            this.clearEffect(b);
                            this.onDeathCheck();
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
        // States 5..8 are handled by subclass hooks and report true. Other states pass the
        // superclass result through.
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
                return updateEffects;
            }
        }
    }
    
    public void onTurnEnd() {
        if (GameState.mode != 4) {
            this.setState((short)0);
        }
    }
    
    public void onReset() {
    }
    
    public final boolean attackAgainst(final Monster monster) {
        if (Codec.overlaps(this.getRoute(), monster.getBox())) {
            return monster.attackTarget(this);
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
     * Drops and the flag/counter increments happen only after burnTimer has reached 0.
     */
    public void onTick() {
        if (this.isAnimDone()) {
            if (this.burnTimer > 0) {
                this.clearFlag(Entity.FLAG_ACTIVE);
                GameState.delayTicks = 0L;
                this.setFinished(true);
                return;
            }
            this.clearFlag(Entity.FLAG_DEAD);
            this.setFlag(Entity.FLAG_HIDDEN);
            this.clearFlag(Entity.FLAG_SOLID);
            this.clearFlag(Entity.FLAG_ACTIVE);
            if (this.isAnimDone()) {
                // Drops are placed on the tile the monster stands on
                final int dropX = super.baseInfo[8] / MapGrid.tileWidth() * MapGrid.tileWidth() + 1;
                final int dropY = super.baseInfo[9] / MapGrid.tileHeight() * MapGrid.tileHeight() + 1;
                final Entity create;
                // Each drop uses a stats pair: an id (negative means none) and a value that must
                // pass Codec.isValid.
                if (super.stats[35] >= 0 && Codec.chance(super.stats[36]) && (create = Factory.create((byte)0, super.stats[35])) != null) {
                    create.setPosition((short)dropX, (short)dropY);
                }
                final Entity create2;
                if (super.stats[33] >= 0 && Codec.chance(super.stats[34]) && (create2 = Factory.create((byte)1, super.stats[33])) != null) {
                    create2.setPosition((short)dropX, (short)dropY);
                }
                if (super.stats[31] > 0 && Codec.chance(super.stats[32])) {
                    for (int n = 0; n < super.stats[31]; ++n) {
                        final Entity create3;
                        if ((create3 = Factory.create((byte)2, super.stats[31])) != null) {
                            create3.setPosition((short)dropX, (short)dropY);
                        }
                    }
                }
            }
            // stats[17] and stats[18] index GameState.flags and GameState.counters. A negative
            // value means no increment.
            if (super.stats[17] >= 0) {
                ++GameState.flags[super.stats[17]];
            }
            if (super.stats[18] >= 0) {
                ++GameState.counters[super.stats[18]];
            }
        }
    }
    
    /**
     * Rejected without damage when the tile flags of props[0] have none of 0x2, 0x4 or 0x20, in
     * state 8, or when tile bit 0x2 applies while in state 6 at tier 2. Otherwise it returns true
     * even when no damage was dealt.
     */
    public boolean attackWith(final AttackContext attackContext) {
        this.attacked = false;
        final byte b;
        if (((b = GameState.classFlags[super.baseInfo[0]]) & 0x2) != 0x2 && (b & 0x4) != 0x4 && (b & 0x20) != 0x20 || super.baseInfo[3] == 8
                || (b & 0x2) == 0x2 && super.baseInfo[3] == 6 && this.tier == 2) {
            return false;
        }
        final int calcDamage;
        if ((calcDamage = this.calcDamage(attackContext.stats[16], super.stats[13], attackContext.attacker)) > 0) {
            this.flash = 3;
            if (!this.hasBit(2) && !this.hasBit(4)) {
                if (this.hasBit(32)) {
                    if (this.hasFlag(Entity.FLAG_DEAD)) {
                        this.tier = 0;
                        this.setState((short)8);
                    }
                    else {
                        this.setDirection(attackContext.attacker.baseInfo[8], attackContext.attacker.baseInfo[9]);
                        this.setState((short)6);
                    }
                }
            }
            else {
                this.takeHit(GameState.hero);
            }
        }
        this.attacked = true;
        return this.attacked;
    }
    
    /**
     * The tile and state rejection applies only when the attacker has bit 32. Power comes from a
     * hero's attack range, doubled when stats[47] is valid, or is 0 for other bit-32 attackers.
     * Attackers without bit 32 use stats[12].
     */
    public boolean attackTarget(final Monster monster) {
        this.attacked = false;
        final byte b = GameState.classFlags[super.baseInfo[0]];
        int hasBit;
        if ((hasBit = (monster.hasBit(32) ? 1 : 0)) != 0
                && ((b & 0x2) != 0x2 && (b & 0x4) != 0x4 || super.baseInfo[3] == 8 || (b & 0x2) == 0x2 && super.baseInfo[3] == 6 && this.tier == 2)) {
            return false;
        }
        int n3 = 0;
        int n2;
        if (hasBit != 0) {
            if (monster instanceof Hero) {
                n2 = ((Hero)monster).getAttackRange();
                if (Codec.chance(monster.stats[47])) {
                    n2 <<= 1;
                    n3 = 1;
                }
            }
            else {
                n2 = 0;
            }
        }
        else {
            n2 = monster.stats[12];
        }
        final int calcDamage;
        if ((calcDamage = this.calcDamage(n2, super.stats[13], monster)) > 0) {
            this.flash = 3;
            if (n3 != 0) {
                GameState.hero.addFloatingText(0, "致命一击");
            }
            if (hasBit != 0) {
                this.takeHit(monster);
            }
        }
        this.attacked = true;
        return this.attacked;
    }
    
    /**
     * A target already flagged dead is only registered and moved to state 8. Otherwise, tile bit
     * 0x2 sets tier from the attacker's power and tile bit 0x4 resets it. The attacker's props[15]
     * becomes this delay.
     */
    private void takeHit(final Monster monster) {
        final byte b = GameState.classFlags[super.baseInfo[0]];
        if (this.hasFlag(Entity.FLAG_DEAD)) {
            GameState.hero.gainExp((Entity)this);
            this.tier = 0;
            this.setState((short)8);
            return;
        }
        final int powerA = monster.getPowerA();
        if ((b & 0x2) == 0x2) {
            if (powerA > 0 && !(this instanceof ActorBehavior) && !(this instanceof Jumper)) {
                this.setHeading((short)this.dirTo(monster, 0));
                this.setDirection(monster.baseInfo[8], monster.baseInfo[9]);
            }
            this.tier = (byte)powerA;
        }
        else if ((b & 0x4) == 0x4) {
            this.tier = 0;
        }
        this.delay = monster.baseInfo[15];
        this.setState((short)6);
        this.applyEffects(monster);
    }
    
    /**
     * Slot 0 saved the original stats[11] in effectValue, so it must be restored before
     * effectValue is zeroed.
     */
    private void clearEffect(final byte b) {
        switch (b) {
            case 0: {
                super.stats[11] = this.effectValue[b];
                break;
            }
        }
        this.effectActive[b] = false;
        this.effectTimer[b] = 0;
        this.effectValue[b] = 0;
    }
    
    /**
     * n is attack power and n2 is defense. This monster's stats[16] picks the formula and the
     * attacker's stats[14] the subcase. Mode 1 divides by n2, so defense must be nonzero there.
     * The random spread is n/10 either way: for n = 50, defense 20 and no roll, mode 2 gives 40
     * and the default gives 30.
     */
    public final int calcDamage(final int n, final int n2, final Monster monster) {
        final int n3 = n / 10;
        int n4;
        switch (super.stats[16]) {
            case 1: {
                n4 = super.stats[5] / n2;
                break;
            }
            case 2: {
                switch (monster.stats[14]) {
                    case 1: {
                        n4 = n * (100 - (n2 >> 1)) / 100;
                        break;
                    }
                    case 2: {
                        n4 = super.stats[5] * n * (100 - n2) / 10000;
                        break;
                    }
                    default: {
                        final int n6 = n + Codec.randRange(-n3, n3);
                        n4 = n6 * (100 - n2) / 100;
                        break;
                    }
                }
                break;
            }
            case 3: {
                n4 = 0;
                break;
            }
            default: {
                switch (monster.stats[14]) {
                    case 1: {
                        n4 = n;
                        break;
                    }
                    case 2: {
                        n4 = super.stats[5] * n / 100;
                        break;
                    }
                    default: {
                        final int n6 = n + Codec.randRange(-n3, n3);
                        n4 = n6 - n2;
                        break;
                    }
                }
                break;
            }
        }
        // Negative results become 1. Only an exact 0 counts as a miss, shown on the attacker as
        // "0".
        if (n4 < 0) {
            n4 = 1;
        }
        if (n4 > 0) {
            this.reduceHp(-n4);
            this.addFloatingText(n4, null);
        }
        else if (n4 == 0) {
            monster.addFloatingText(n4, null);
        }
        return n4;
    }
    
    /**
     * Does nothing while any slot is active, so at most one effect runs at a time. Slots 0..2 are
     * tried in order and the first with a positive duration wins. Own bonus rows n+3 add to both
     * duration and strength.
     */
    public final void applyEffects(final Monster monster) {
        for (int b = this.effectActive.length - 1; b >= 0; --b) {
            if (this.effectActive[b]) {
                return;
            }
        }
        int i = 0;
        for (int j = 25; j <= 27 && i == 0; ++j) {
            if (!Codec.chance(monster.stats[j])) {
                continue;
            }
            final int n = j - 25;
            short n2;
            if (monster instanceof Hero) {
                n2 = ((Hero)monster).getSkillSecond(n);
            }
            else {
                final int n3;
                n2 = (((n3 = monster.stats[n + 19]) > 0) ? GameData.bonusTable[n][n3 - 1][1] : 0);
            }
            short n5;
            if (monster instanceof Hero) {
                n5 = ((Hero)monster).getSkillFirst(n);
            }
            else {
                final int n6;
                n5 = (((n6 = monster.stats[n + 19]) > 0) ? GameData.bonusTable[n][n6 - 1][0] : 0);
            }
            final int own = n + 3;
            short n8 = 0;
            short n9 = 0;
            if (super.stats[own + 19] > 0) {
                final int stat = super.stats[own + 19];
                n8 = GameData.bonusTable[own][stat - 1][1];
                n9 = GameData.bonusTable[own][stat - 1][0];
            }
            final int duration = n2 + n8;
            final int strength = n5 + n9;
            if (duration > 0) {
                final short value = (short)strength;
                final byte b = (byte)n;
                this.effectActive[b] = true;
                // Duration 2 gives 2*1000/80 = 25 ticks.
                this.effectTimer[b] = duration * 1000 / 80;
                switch (b) {
                    case 0: {
                        this.effectValue[b] = (short)super.stats[11];
                        super.stats[11] = super.stats[11] * (100 - value) / 100;
                        // Speed never stays at or below zero, because it is floored to 2.
                        if (super.stats[11] <= 0) {
                            super.stats[11] = 2;
                        }
                        break;
                    }
                    case 1: {
                        this.effectValue[b] = value;
                        break;
                    }
                    case 2: {
                        this.effectValue[b] = 0;
                        this.setState((short)0);
                        break;
                    }
                }
                i = 1;
            }
        }
    }
    
    /**
     * HP is kept within 0..stats[5] and MP within 0..stats[7]. After flooring MP it returns early.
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
     * Positive n heals and negative n damages. The dead flag is set before clamping and is never
     * cleared here.
     */
    public final void reduceHp(final int n) {
        super.stats[4] += n;
        if (super.stats[4] <= 0) {
            this.setFlag(Entity.FLAG_DEAD);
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
     * stats[11] is swapped for the frame's sample C only for the duration of the hit, then
     * restored. The same holds for the two methods below.
     */
    public final void applyOnce() {
        final short c;
        if ((c = (short)this.getPowerC()) != 0) {
            final short n = (short)super.stats[11];
            super.stats[11] = c;
            this.isInRange(super.baseInfo[15]);
            super.stats[11] = n;
        }
    }
    
    public final void applyRepeated() {
        final short c;
        if ((c = (short)this.getPowerC()) != 0) {
            final short n = (short)super.stats[11];
            super.stats[11] = c;
            // Repeats until applyHit reports false.
            while (this.isInRange(this.delay)) {}
            super.stats[11] = n;
        }
    }
    
    public final void applySingle() {
        final short c;
        if ((c = (short)this.getPowerC()) != 0) {
            final short n = (short)super.stats[11];
            super.stats[11] = c;
            this.isInRange(this.delay);
            super.stats[11] = n;
        }
    }
    
    /**
     * This monster's layer-2 cell value is lifted, then written back at whichever position is
     * current afterward. It moves with the monster or stays put when blocked.
     */
    public final void moveRandomly() {
        final short c;
        if ((c = (short)this.getPowerC()) != 0) {
            final short c2 = c;
            final int n = Codec.sinOf(c2, this.heading);
            final int deltaX = Codec.cosOf(c2, this.heading);
            int hasBit = 1;
            this.moveX = super.baseInfo[8];
            this.moveY = super.baseInfo[9];
            final int cell = MapGrid.getCell((byte)2, this.moveX, this.moveY);
            MapGrid.setCell((byte)2, this.moveX, this.moveY, (byte)(-1));
            this.moveX += deltaX;
            this.moveY += n;
            // Kept 8 px inside the map. With a width of 320, x = 325 becomes 312.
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
            if (this.linkedTrigger != null && !this.linkedTrigger.canPass(this, this.moveX, this.moveY)) {
                hasBit = 0;
            }
            if (hasBit != 0 && MapGrid.blockedAt(this.moveX, this.moveY) == 0) {
                super.baseInfo[8] = this.moveX;
                super.baseInfo[9] = this.moveY;
            }
            MapGrid.setCell((byte)2, super.baseInfo[8], super.baseInfo[9], (byte)cell);
        }
    }
    
    public final void setDirectionFrom(final Entity entity, final int heading) {
        this.tier = (byte)heading;
        this.setDirection(entity.baseInfo[8], entity.baseInfo[9]);
    }
    
    /**
     * Heading is derived from this position minus the target position.
     */
    private void setDirection(final int n, final int n2) {
        final int dy = super.baseInfo[9] - n2;
        this.heading = Codec.angleOf(super.baseInfo[8] - n, dy);
    }
    
    public final short[] getRoute() {
        final short n = super.baseInfo[6];
        final short n2 = super.baseInfo[7];
        final short n3 = super.animState[0];
        final short n4 = super.baseInfo[8];
        final short n5 = super.baseInfo[9];
        final short n6 = n4;
        final short[] bounds = FrameBank.sprites[n].getBounds((byte)2, n2, n3);
        // Skipped only when bounds[0] and bounds[2] are both 0. With props[15] == 1, the box is
        // mirrored: -10..-4 shifts by 14 to 4..10.
        if ((bounds[0] != 0 || bounds[0] != bounds[2]) && super.baseInfo[15] == 1) {
            short n7;
            if ((n7 = (short)(bounds[0] + bounds[2])) < 0) {
                n7 = (short)(-n7);
            }
            bounds[0] += n7;
            bounds[2] += n7;
        }
        Codec.offsetBounds(bounds, n6, n5);
        return bounds;
    }
    
    public final int getPowerA() {
        return FrameBank.sprites[super.baseInfo[6]].sampleA(super.baseInfo[7], super.animState[0]);
    }
    
    public final int getPowerB() {
        return FrameBank.sprites[super.baseInfo[6]].sampleB(super.baseInfo[7], super.animState[0]);
    }
    
    public final int getPowerC() {
        return FrameBank.sprites[super.baseInfo[6]].sampleC(super.baseInfo[7], super.animState[0]);
    }
    
    public final boolean hasCriticalFlag() {
        final int sampleFlags = FrameBank.sprites[super.baseInfo[6]].sampleFlags(super.baseInfo[7], super.animState[0]);
        // Critical only when extras[1] is 0 and bit 0 of the sampled frame flags is set.
        if (super.animState[1] == 0 && (sampleFlags & 0x1) != 0x0) {
            return true;
        }
        return false;
    }
    
    public final void onDeathCheck() {
        // While slot 0 is active outside state 8, the death check runs only on even timer ticks.
        if (this.effectActive[0] && (this.effectTimer[0] & 0x1) == 0x0 && super.baseInfo[3] != 8) {
            return;
        }
        super.onDeathCheck();
    }
    
    public final void addFloatingText(final int n, String s) {
        if (s == null) {
            // Damage 30 shows as "-30", 0 as "0" (a miss), and a heal as a positive number.
            s = String.valueOf(-n);
        }
        if (this.floatingTexts.size() > 0) {
            Integer.parseInt(((String[])this.floatingTexts.elementAt(this.floatingTexts.size() - 1))[1]);
        }
        this.floatingTexts.addElement(new String[] { s, String.valueOf(0) });
    }
    
    protected boolean attacked;
    public short cooldown = 0;
    public short delay;
    private int heading;
    public byte state;
    public byte tier;
    public byte flash = 0;
    public boolean poisoned = false;
    public byte burnTimer = 0;
    public boolean[] effectActive = new boolean[4];
    public int[] effectTimer = new int[4];
    public short[] effectValue = new short[4];
    private static byte[] effectDurations = { 50, 50, 50, 50 };
    private short[][] effectAnims = new short[4][2];
    Vector floatingTexts = new Vector<>();
}
