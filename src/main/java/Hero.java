/*
 * Drives the player-controlled character as a Monster subclass. Each tick, updateEffects reads
 * KeyInput into pendingAction and targetDir, and the handlers onReset, standStill, onTurnEnd and
 * onAct turn those into setState calls; setState and updateAnimation then pick frames from
 * slotLayout. Combat runs through hitBy, hitNearby and castSkill, which read and write the shared
 * stats array (HP in 4 and 5, MP in 6 and 7, level in 8, experience in 9, money in 10, rage in 55
 * and 56). Inventory lives in static 60-slot pools filled by addToPool. save and load handle every
 * field in one fixed order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Monster {
    /**
     * Bit tested in baseInfo[2]. While it is set, hitBy skips calcDamage and the hit reaction, and
     * paintEffects draws buffs beneath the superclass effects. Buff slot 3 clears it when that
     * buff expires.
     */
    public static final int FLAG_INVINCIBLE = 1 << Entity.FLAG_SHIFT;
    /**
     * Because + binds tighter than <<, this is 1 << (FLAG_SHIFT + 1), the bit after
     * FLAG_INVINCIBLE. When it is set in baseInfo[2], updateEffects reads no keys, so no skill,
     * move or attack is queued.
     */
    public static final int FLAG_SILENCED = 1 << Entity.FLAG_SHIFT + 1;
    /**
     * Checked through hasFlag. It makes castSkill refuse with a message, blocks charging, and
     * stops onReset, standStill, onTurnEnd and the state 9/14 handler from entering state 5.
     */
    public static final int FLAG_NO_ATTACK_MAP = 1 << Entity.FLAG_SHIFT + 2;
    /**
     * Bit FLAG_SHIFT + 3, the next bit after FLAG_NO_ATTACK_MAP.
     */
    public static final int FLAG_FOURTH = 1 << Entity.FLAG_SHIFT + 3;
    /**
     * Frame tables indexed by baseInfo[3]. Each row lists frame ids in groups of four, one per
     * facing, and updateAnimation reads entry (row << 2) + facing. Rows 10 to 15 are empty.
     */
    private static final short[][] slotLayout;
    /**
     * Counts ticks while the hero is neither dead nor dying, and regeneration fires on multiples
     * of 12. It is saved and loaded, so the regen phase survives a reload.
     */
    private int regenTimer;
    /**
     * Action queued for the state handlers: -1 none, 1 move, 2 enter state 9, 3 basic attack, 4
     * charge, and 5, 6, 7 and 10 for skills 3, 0, 1 and 2 as set by castSkill.
     */
    private short pendingAction;
    /**
     * Distance from Actor.animDistance for animation 6. setState uses it to place posX and posY
     * one step ahead when entering state 9.
     */
    private int stepDistance;
    /**
     * Set by levelUp. paintEffects plays animation 50 from sprite bank 1 through levelUpAnim, and
     * clears this flag once advance reports {0, 0}.
     */
    private boolean showLevelUp;
    private final short[] levelUpAnim = new short[2];
    private boolean dirty;
    /**
     * Static, so it applies to every Hero and is saved with the hero. While it is true,
     * updateAnimation leaves the frame unchanged, onTurnEnd drops the queued action, and onReset
     * refuses to start attacks or skills.
     */
    private static boolean frozen;
    /**
     * When true, gainExp doubles the experience from each kill; e.g. a kill worth 15 gives 30.
     */
    public static boolean doubleSpeed;
    /**
     * Six equipped slots, serialized by saveArray after the three static pools.
     */
    private final Equipment[] equipment;
    /**
     * {frame, tick} state that Sprite.advance updates for the effect id held in stats[54].
     */
    private final short[] effectAnim;
    /**
     * While true, setState remaps states 0, 3 and 9 to 12, 13 and 14. States 10 and 11 switch it
     * on and off.
     */
    private boolean autoMode;
    /**
     * Set in onTurnEnd while action 4 is queued. While it is set, the state-5 logic moves to the
     * next row on each finished animation instead of returning to state 0. Every setState clears
     * it again.
     */
    private boolean charging;
    /**
     * Afterimage ring buffer of 15 shorts: three entries of five fields (baseInfo[7],
     * animState[0], baseInfo[8], baseInfo[9], baseInfo[15]) written by paintEffects.
     */
    private final short[] effectQueue;
    /**
     * Write position in effectQueue. It moves in steps of 5 and wraps to 0, so it is 0, 5 or 10.
     */
    private byte queueHead;
    private byte queueTick;
    /**
     * Five timers parallel to summons. updateCooldowns counts each down and releases the matching
     * summon when it reaches 0.
     */
    private static int[] cooldowns;
    private static Summon[] summons;
    /**
     * Static 60-slot pools shared by every Hero instance and written by save. addToPool fills the
     * first null slot.
     */
    private static Equipment[] items;
    /**
     * Public pool of 60 summons that addSummons uses for every summon not routed to objects.
     * countSummons sums counts over it.
     */
    public static final Summon[] consumables;
    /**
     * Number of consumables slots that countSummons scans; the static initializer sets it to the
     * array length.
     */
    private static int consumableCapacity;
    /**
     * Pool for summons whose attribute 0 is 8 or attribute 11 is 1. findSummonsByType scans it up
     * to objectCapacity.
     */
    private static Object[] objects;
    private static int objectCapacity;
    /**
     * Key bits, one per skill button, checked in order by updateEffects. Button i casts
     * skillBindings[i].
     */
    private static int[] skillKeys;
    /**
     * Summon ids shown in the four slot rectangles by paintSkills; -1 marks an empty slot.
     */
    private static int[] skillSlots;
    /**
     * Skill index bound to each button. A negative value leaves the button unable to cast.
     */
    private static int[] skillBindings;
    /**
     * Four screen rectangles {x, y, width, height} built by initSkillRects. paintSkills draws slot
     * i and button i in rectangle i.
     */
    private static short[][] skillRects;
    /**
     * Per-buff {frame, tick} animation state that paintBuffs passes to Sprite.advance.
     */
    private short[][] buffArgs;
    /**
     * Remaining ticks per buff slot. paintBuffs counts each down once per call and reverts the
     * bonuses when it reaches 0.
     */
    private short[] buffTimers;
    /**
     * Per-buff cooldowns, decremented in paintBuffs and stopping at 0.
     */
    private short[] buffCooldowns;
    private short[][] buffStats;
    /**
     * Effect animation id per buff slot. -1 draws nothing, but the buff timer still runs.
     */
    private static short[] buffEffects;
    /**
     * Set from the attacker's getPowerA in hitBy and read by onAct: 2 selects applyRepeated, and
     * any other value selects moveAlongHeading.
     */
    private static byte attackMode;
    /**
     * Remaining ticks per skill index. castSkill sets them, and updateEffects decrements them once
     * per call.
     */
    private int[] skillCooldowns;

    /**
     * Counts the null slots; e.g. a 60-slot pool with 57 filled gives 3.
     */
    public static int countFree(final Object[] pool) {
        int free = 0;
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i] == null) {
                ++free;
            }
        }
        return free;
    }

    /**
     * Creates the equipment and stores it in the first empty items slot. A full pool shows the
     * no-room text and returns false. A -1 result (null entry) returns false with no text.
     */
    public final boolean addItem(final int itemId) {
        final Equipment item = Equipment.create(itemId);
        byte result;
        if ((result = addToPool(items, item, -1)) == 0) {
            return true;
        }
        if (result == 1) {
            this.addFloatingText(0, "没有空间了!");
        }
        return false;
    }

    public final boolean addSummons(final int id, int count) {
        boolean ok = false;
        int free = 0;
        // Free slots are counted in consumables only, even for summons that end up in objects.
        for (int k = 0; k < consumables.length; ++k) {
            if (consumables[k] == null) {
                ++free;
            }
        }
        // If consumables has fewer free slots than count, nothing is added.
        if (free < count) {
            return false;
        }
        for (int k = 0; k < count; ++k) {
            final Summon summon = Summon.create(id);
            summon.count = 1;
            byte result;
            // Summons with attribute 0 equal to 8 or attribute 11 equal to 1 go to objects. All
            // others go to consumables.
            if (summon.getAttr(0) == 8 || summon.getAttr(11) == 1) {
                result = addToPool(objects, summon, -1);
            }
            else {
                result = addToPool(consumables, summon, -1);
            }
            // ok is overwritten on every pass, so the return value reflects the last summon
            // placed. For example, with count 2 where only the second fails, it returns false and
            // the first summon stays stored.
            if (result == 0) {
                ok = true;
            }
            else {
                if (result == 1) {
                    this.addFloatingText(0, "没有空间了!");
                }
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Adds to stats[10] and clamps the total to 0..999999. For example, 999990 + 50 stores 999999,
     * and 30 - 100 stores 0. It returns true in every case.
     */
    public final boolean addMoney(final int amount) {
        int total;
        if ((total = this.stats[10] + amount) > 999999) {
            total = 999999;
        }
        else if (total < 0) {
            total = 0;
        }
        this.stats[10] = total;
        return true;
    }

    /**
     * Collects, in slot order, the objects entries whose id equals type and copies them into an
     * array of exactly that size. With no match, the result is an empty array.
     */
    public static Summon[] findSummonsByType(final int type) {
        final Vector found = new Vector();
        for (int index = 0; index < objectCapacity; ++index) {
            Summon summon;
            if ((summon = (Summon)objects[index]) != null) {
                if (summon.getId() == type) {
                    found.addElement(summon);
                }
            }
        }
        final Summon[] result = new Summon[found.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = (Summon)found.elementAt(index);
        }
        return result;
    }

    /**
     * Sums the count field of every consumables entry with this id; e.g. three single summons of
     * that id give 3, and none gives 0.
     */
    public final int countSummons(final int type) {
        final Vector found = new Vector();
        for (int index = 0; index < consumableCapacity; ++index) {
            Summon summon;
            if ((summon = consumables[index]) != null) {
                if (summon.getId() == type) {
                    found.addElement(summon);
                }
            }
        }
        final Summon[] result = new Summon[found.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = (Summon)found.elementAt(index);
        }
        int total = 0;
        for (int k = 0; k < result.length; ++k) {
            total += result[k].count;
        }
        return total;
    }

    /**
     * Applies each of the drug's 13 attributes to the stat that GameData.itemAttr maps it to,
     * skipping attributes that are Integer.MIN_VALUE, unmapped (-1) or zero. Only attribute-0
     * types 0, 1, 7, 9, 10 and 11 are accepted. It returns 0 after applying them and 2 for any
     * other type.
     */
    public final int useDrug(final Summon drug) {
        switch (drug.getAttr(0)) {
            case 0:
            case 1:
            case 7:
            case 9:
            case 10:
            case 11: {
                int total = 0;
                for (int attrIndex = 0; attrIndex < 13; ++attrIndex) {
                    short stat;
                    if (drug.getAttr(attrIndex) != Integer.MIN_VALUE && (stat = GameData.itemAttr[attrIndex]) != -1 && drug.getAttr(attrIndex) != 0) {
                        switch (stat) {
                            // Cases ending in continue change the stat through their own code and
                            // skip the plain addition after the switch.
                            case 4: {
                                this.addHp(drug.getAttr(attrIndex));
                                this.dirty = true;
                                this.addFloatingText(0, "气血+ " + drug.getAttr(attrIndex));
                                continue;
                            }
                            case 6: {
                                this.addMp(drug.getAttr(attrIndex));
                                this.addFloatingText(0, "魔法+ " + drug.getAttr(attrIndex));
                                this.dirty = true;
                                continue;
                            }
                            case 10: {
                                // Stat 10 adds a tenth of the value to HP using integer division;
                                // e.g. 250 gives 25, and 9 gives 0.
                                this.addHp(drug.getAttr(attrIndex) / 10);
                                this.dirty = true;
                                this.addFloatingText(0, "气血+ " + drug.getAttr(attrIndex) / 10);
                                continue;
                            }
                            case 12: {
                                this.addFloatingText(0, "攻击+ " + drug.getAttr(attrIndex));
                                // break leaves only the inner switch. Stats 12 and 13 therefore
                                // show their text and then also get the plain addition after the
                                // switch.
                                break;
                            }
                            case 13: {
                                this.addFloatingText(0, "防御+ " + drug.getAttr(attrIndex));
                                break;
                            }
                            case 57: {
                                // Four fragments raise the maximum HP by 100 and refill it
                                ++this.stats[stat];
                                this.addFloatingText(0, "血之碎片+ " + this.stats[stat] + "/4");
                                // Example: the fourth fragment makes stats[57] 4. That resets it
                                // to 0, raises a max HP of 500 to 600 and refills HP to 600.
                                if (this.stats[stat] >= 4) {
                                    this.stats[stat] = 0;
                                    this.stats[5] += 100;
                                    this.stats[4] = this.stats[5];
                                    continue;
                                }
                                continue;
                            }
                            case 58: {
                                // Four fragments raise the maximum MP by 100 and refill it
                                ++this.stats[stat];
                                this.addFloatingText(0, "气之碎片+ " + this.stats[stat] + "/4");
                                if (this.stats[stat] >= 4) {
                                    this.stats[stat] = 0;
                                    this.stats[7] += 100;
                                    this.stats[6] = this.stats[7];
                                    continue;
                                }
                                continue;
                            }
                        }
                        // Every other mapped stat adds the attribute value directly.
                        this.stats[stat] += drug.getAttr(attrIndex);
                    }
                }
                return 0;
            }
            default: {
                System.out.println("WARN:XHero->useDrug(): drug's type is invalidation!");
                return 2;
            }
        }
    }

    /**
     * Reads the skill level from stats[skill + 19] and returns column 1 of that level's row in
     * GameData.bonusTable. For example, skill 2 at level 3 reads stats[21] and returns
     * bonusTable[2][2][1]. A level of 0 or below returns 0.
     */
    public final short getSkillDuration(final int skill) {
        int level;
        if ((level = this.stats[skill + 19]) > 0) {
            return GameData.bonusTable[skill][level - 1][1];
        }
        return 0;
    }

    /**
     * Same lookup as getSkillDuration, but returns column 0 of the bonus row.
     */
    public final short getSkillStrength(final int skill) {
        int level;
        if ((level = this.stats[skill + 19]) > 0) {
            return GameData.bonusTable[skill][level - 1][0];
        }
        return 0;
    }

    /**
     * Sizes stats to 69 entries before the superclass initialization runs, then seeds the hero
     * values: -1 markers in 39 to 44, zero regen rates in 45 and 46, skill levels 19 to 30 at 0,
     * and full rage.
     */
    public final void initState() {
        this.stats = new int[69];
        super.initState();
        // Copies baseInfo 16 to 20 into stats 11, 48, 1, 2 and 49 (49 is set after setLevel).
        this.stats[11] = this.baseInfo[16];
        this.stats[48] = this.baseInfo[19];
        this.stats[9] = 0;
        this.stats[1] = this.baseInfo[17];
        this.stats[2] = this.baseInfo[18];
        this.stats[40] = -1;
        this.stats[41] = -1;
        this.stats[42] = -1;
        this.stats[43] = -1;
        this.stats[39] = -1;
        this.stats[44] = -1;
        this.stats[45] = 0;
        this.stats[46] = 0;
        this.stats[47] = 5;
        this.stats[52] = 100;
        this.stats[19] = 0;
        this.stats[20] = 0;
        this.stats[21] = 0;
        this.stats[25] = 0;
        this.stats[26] = 0;
        this.stats[27] = 0;
        this.stats[22] = 0;
        this.stats[23] = 0;
        this.stats[24] = 0;
        this.stats[30] = 0;
        this.stats[28] = 0;
        this.stats[29] = 0;
        // Rage starts equal to its cap of 100, which castSkill requires before skill 3 can be
        // used.
        this.stats[55] = 100;
        this.stats[56] = 100;
        this.stats[62] = 3;
        this.stats[60] = 3;
        this.stats[56] = 100;
        // With init true, setLevel sets HP and MP to 500 and 200 and adds the level-1 bonuses of
        // 30 to stats[12] and 10 to stats[13]. It also sets the experience threshold stats[37] to
        // 10.
        this.setLevel((short)1, true);
        // Marks every trail slot empty, so paintEffects draws no afterimages left over from
        // earlier.
        this.clearTrail();
        this.stats[49] = this.baseInfo[20];
        this.stats[50] = 0;
        this.stats[51] = 15;
        this.stats[53] = 0;
        this.stats[54] = -1;
    }

    /**
     * A non-negative id starts that effect in paintEffects, and it plays until Sprite.advance
     * returns {0, 0}.
     */
    public final void setEffectId(final int id) {
        this.stats[54] = id;
    }

    /**
     * Draws, in order, the one-shot effect from stats[54], the afterimage trail, the buffs and
     * superclass effects (ordered by FLAG_INVINCIBLE), and the level-up animation. It returns the
     * superclass sprite, or sprite bank 1 while the level-up animation runs.
     */
    public final Sprite paintEffects(final Graphics graphics, final int x, final int y) {
        if (this.stats[54] >= 0) {
            final Sprite icon;
            (icon = FrameBank.sprites[1]).advance((short)this.stats[54], this.effectAnim);
            // A {frame, tick} of (0, 0) from advance ends the animation. The -1 id stops it from
            // being drawn again.
            if (this.effectAnim[0] == 0 && this.effectAnim[1] == 0) {
                this.stats[54] = -1;
            }
            else {
                icon.drawFrame(graphics, this.stats[54], this.effectAnim[0], x, y, false);
            }
        }
        if (this.stats[50] == 2) {
            // Ring buffer of recent positions, drawn as an afterimage trail
            ++this.queueTick;
            this.effectQueue[this.queueHead] = this.baseInfo[7];
            this.effectQueue[this.queueHead + 1] = this.animState[0];
            this.effectQueue[this.queueHead + 2] = this.baseInfo[8];
            this.effectQueue[this.queueHead + 3] = this.baseInfo[9];
            this.effectQueue[this.queueHead + 4] = this.baseInfo[15];
            // Each write moves the head by one five-field entry. After the third entry it wraps
            // from 15 to 0 and overwrites the oldest entry.
            this.queueHead += 5;
            if (this.queueHead == this.effectQueue.length) {
                this.queueHead = 0;
            }
            for (int k = 0; k < this.effectQueue.length; k += 5) {
                // clearTrail fills the queue with -1, so slots that have not been written since
                // are not drawn.
                if (this.effectQueue[k] != -1) {
                    // Entries hold world positions, so the camera offset is subtracted at draw
                    // time and the trail stays fixed in the world while the camera moves. The flag
                    // argument is true when the stored heading was 1.
                    FrameBank.sprites[this.baseInfo[6]].drawFrame(graphics, this.effectQueue[k], this.effectQueue[k + 1], this.effectQueue[k + 2] - Camera.getX(), this.effectQueue[k + 3] - Camera.getY(), this.effectQueue[k + 4] == 1, extra);
                }
            }
        }
        // The buffs are drawn under the base effects while FLAG_INVINCIBLE is set and over them
        // otherwise. Exactly one of the two calls runs per frame.
        if (this.hasFlag(FLAG_INVINCIBLE)) {
            this.paintBuffs(graphics, x, y);
        }
        Sprite result = super.paintEffects(graphics, x, y);
        if (!this.hasFlag(FLAG_INVINCIBLE)) {
            this.paintBuffs(graphics, x, y);
        }
        // showLevelUp stays set until the animation completes, so one level-up plays across many
        // frames.
        if (this.showLevelUp) {
            (result = FrameBank.sprites[1]).advance(50, this.levelUpAnim);
            if (this.levelUpAnim[0] == 0 && this.levelUpAnim[1] == 0) {
                this.showLevelUp = false;
            }
            else {
                result.drawFrame(graphics, 50, this.levelUpAnim[0], x, y, false);
            }
        }
        // The caller gets the level-up sprite when that animation ran this frame, otherwise the
        // superclass sprite.
        return result;
    }

    /**
     * Accepts a melee hit only for the listed values of baseInfo[3]. It returns true when the hit
     * is accepted, even if FLAG_INVINCIBLE blocked the damage, and returns false with no rage
     * gained for any other value.
     */
    public final boolean hitBy(final Monster attacker) {
        // In baseInfo[3] 5, no attack is accepted while state is between 5 and 8.
        if (this.baseInfo[3] == 5 && (this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8)) {
            return false;
        }
        switch (this.baseInfo[3]) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 9:
            case 12:
            case 13:
            case 14: {
                if ((this.baseInfo[2] & FLAG_INVINCIBLE) != FLAG_INVINCIBLE) {
                    // This passes the attacker's stats[12] and this hero's stats[13] to calcDamage.
                    this.calcDamage(attacker.stats[12], this.stats[13], attacker);
                    // A fatal hit goes straight to state 8. Otherwise the hero records the
                    // attacker's heading in knockbackDir, turns relative to the attacker using
                    // attackMode, enters state 6 and takes the attacker's effects.
                    if (this.hasFlag(Entity.FLAG_DEAD)) {
                        this.setState((short)8);
                    }
                    else {
                        this.knockbackDir = attacker.baseInfo[15];
                        Hero.attackMode = (byte)attacker.getPowerA();
                        if (Hero.attackMode == 2) {
                            System.out.println("22");
                        }
                        this.setDirectionFrom(attacker, Hero.attackMode);
                        this.setState((short)6);
                        this.applyEffects(attacker);
                    }
                }
                ++this.stats[55];
                // Each accepted hit adds 1 rage, capped at stats[56]. The rage gain also happens
                // when FLAG_INVINCIBLE skips the damage.
                this.stats[55] = Math.min(this.stats[55], this.stats[56]);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Passes a projectile hit to the superclass for the same eight values of baseInfo[3] that
     * hitBy accepts. Unlike hitBy, it has no extra check for states 5 to 8 and adds no rage.
     */
    public final boolean hitByProjectile(final AttackContext projectile) {
        if (this.baseInfo[3] == 0 || this.baseInfo[3] == 12 || this.baseInfo[3] == 3 || this.baseInfo[3] == 13 || this.baseInfo[3] == 14 || this.baseInfo[3] == 9 || this.baseInfo[3] == 2 || this.baseInfo[3] == 5) {
            return super.hitByProjectile(projectile);
        }
        return false;
    }

    /**
     * Remaps states for auto mode, positions the hero for state 9, and resets the animation unless
     * entering state 8, then hands the state to the superclass.
     */
    public final void setState(short newState) {
        if (this.autoMode) {
            switch (newState) {
                case 0: {
                    newState = 12;
                    break;
                }
                case 3: {
                    newState = 13;
                    break;
                }
                case 9: {
                    newState = 14;
                    break;
                }
            }
        }
        if (newState == 9) {
            // For state 9, posX and posY become the point stepDistance ahead of (baseInfo[8],
            // baseInfo[9]) along heading baseInfo[15], as computed by Actor.positionOf.
            this.stepDistance = Actor.animDistance(this.baseInfo[6], 6);
            final int[] pos = Actor.positionOf(this.baseInfo[15], this.baseInfo[8], this.baseInfo[9], this.stepDistance);
            this.posX = pos[0];
            this.posY = pos[1];
        }
        // State 8 keeps its current animation; every other state first switches to animation 50.
        if (newState != 8) {
            this.setAnimation((short)50);
        }
        super.setState(newState);
        // Every state change ends a charge and marks the hero as having attacked, which stops
        // animState[1] drift in onTurnEnd.
        this.charging = false;
        this.attacked = true;
    }

    /**
     * Chooses the frame from slotLayout for the current baseInfo[3], using state or tier as the
     * row. Nothing changes while frozen.
     */
    public final void updateAnimation() {
        byte kind = 0;
        switch (this.baseInfo[3]) {
            case 5: {
                kind = this.state;
                break;
            }
            case 6: {
                kind = this.tier;
                break;
            }
            case 15: {
                kind = 0;
                break;
            }
        }
        if (!Hero.frozen) {
            // The frame index is row*4 + facing. For baseInfo[3] 5, state 2 and facing 1, the index
            // is 9, which maps to frame 15 in slotLayout[5]. baseInfo[3] 6 uses tier as the row, and
            // all other values use row 0.
            super.setAnimation(Hero.slotLayout[this.baseInfo[3]][(kind << 2) + this.baseInfo[15]]);
        }
    }

    /**
     * Per-tick update: it counts down skill cooldowns, regenerates, reads keys into pendingAction
     * and targetDir, lets the superclass run, then drives baseInfo[3] values 16, 9, 14, 10, 11, 13
     * and 12. It returns true when the superclass did or for 9, 14, 10, 11 and 12, and false
     * otherwise.
     */
    public final boolean updateEffects() {
        // Skill cooldowns tick down even while the hero is dead or dying, and stop at 0.
        for (int index = 0; index < this.skillCooldowns.length; ++index) {
            if (this.skillCooldowns[index] > 0) {
                --this.skillCooldowns[index];
            }
        }
        if (!this.hasFlag(Entity.FLAG_DEAD) && !this.hasFlag(Entity.FLAG_DYING)) {
            ++this.regenTimer;
            // Regeneration applies stats[45] to HP and stats[46] to MP every 12th tick. It runs
            // only while the hero is neither dead nor dying.
            if (this.regenTimer % 12 == 0) {
                this.addHp(this.stats[45]);
                this.addMp(this.stats[46]);
            }
            // Cleared on every live tick before the keys are read again.
            this.pendingAction = -1;
            // Keys are read only in GameState.mode 4, without FLAG_SILENCED and while
            // effectActive[2] is false. Otherwise pendingAction stays -1 and targetDir keeps its
            // previous value.
            if (GameState.mode == 4 && (this.baseInfo[2] & FLAG_SILENCED) != FLAG_SILENCED && !this.effectActive[2]) {
                this.pendingAction = -1;
                this.targetDir = -1;
                int index = 0;
                int skillIdx;
                // The first newly pressed skill key with a binding of 0 or more wins. skillIdx is -1
                // when none qualifies.
                while (true) {
                    if (index >= Hero.skillKeys.length) {
                        skillIdx = -1;
                        break;
                    }
                    if (KeyInput.wasPressed(Hero.skillKeys[index]) && Hero.skillBindings[index] >= 0) {
                        skillIdx = Hero.skillBindings[index];
                        break;
                    }
                    ++index;
                }
                switch (this.baseInfo[3]) {
                    case 0:
                    case 12: {
                        // The attack key takes priority over movement. A released direction queues
                        // action 2 (state 9), and a pressed one queues action 1 (state 3). In
                        // baseInfo[3] 12, a press also queues action 2.
                        if (KeyInput.wasPressed(16384) || KeyInput.isDown(16384)) {
                            this.pendingAction = 3;
                            this.targetDir = this.baseInfo[15];
                        }
                        else if (KeyInput.isReleased(1)) {
                            this.pendingAction = 2;
                            this.targetDir = 2;
                        }
                        else if (KeyInput.isReleased(2)) {
                            this.pendingAction = 2;
                            this.targetDir = 3;
                        }
                        else if (KeyInput.isReleased(4)) {
                            this.pendingAction = 2;
                            this.targetDir = 0;
                        }
                        else if (KeyInput.isReleased(8)) {
                            this.pendingAction = 2;
                            this.targetDir = 1;
                        }
                        else if (KeyInput.isDown(1)) {
                            if (this.baseInfo[3] == 12) {
                                this.pendingAction = 2;
                                this.targetDir = 2;
                            }
                            else {
                                this.pendingAction = 1;
                                this.targetDir = 2;
                            }
                        }
                        else if (KeyInput.isDown(2)) {
                            if (this.baseInfo[3] == 12) {
                                this.pendingAction = 2;
                                this.targetDir = 3;
                            }
                            else {
                                this.pendingAction = 1;
                                this.targetDir = 3;
                            }
                        }
                        else if (KeyInput.isDown(4)) {
                            if (this.baseInfo[3] == 12) {
                                this.pendingAction = 2;
                                this.targetDir = 0;
                            }
                            else {
                                this.pendingAction = 1;
                                this.targetDir = 0;
                            }
                        }
                        else if (KeyInput.isDown(8)) {
                            if (this.baseInfo[3] == 12) {
                                this.pendingAction = 2;
                                this.targetDir = 1;
                            }
                            else {
                                this.pendingAction = 1;
                                this.targetDir = 1;
                            }
                        }
                        // The bound skill key is handled after the movement checks, so a
                        // successful castSkill overwrites the move or attack queued above.
                        if (skillIdx >= 0) {
                            this.castSkill(skillIdx);
                            break;
                        }
                        break;
                    }
                    case 3:
                    case 13: {
                        // In 3 and 13, a new press of key 128 or 16384 queues an attack and skips
                        // the skill and move checks.
                        if (KeyInput.wasPressed(128) || KeyInput.wasPressed(16384)) {
                            this.pendingAction = 3;
                            this.targetDir = this.baseInfo[15];
                            break;
                        }
                        if (skillIdx >= 0) {
                            this.castSkill(skillIdx);
                            break;
                        }
                        this.chooseMove();
                        break;
                    }
                    case 5: {
                        // Holding the attack key in rows 0 to 3 queues action 4, which onTurnEnd
                        // turns into charging.
                        if ((KeyInput.isDown(16384) || KeyInput.wasPressed(16384)) && (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3)) {
                            this.pendingAction = 4;
                            this.targetDir = this.baseInfo[15];
                        }
                        // A skill or move is chosen only in rows 0 to 4, and a successful cast
                        // replaces action 4.
                        if (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4) {
                            if (skillIdx >= 0) {
                                this.castSkill(skillIdx);
                            }
                            else {
                                this.chooseMove();
                            }
                            if (this.baseInfo[15] != this.targetDir && this.targetDir != -1) {
                                // The old animState {frame, tick} is put back after setHeading, so
                                // turning while in this state does not restart the animation.
                                final short tick = this.animState[1];
                                final short frame = this.animState[0];
                                this.setHeading(this.targetDir);
                                this.animState[1] = tick;
                                this.animState[0] = frame;
                            }
                        }
                        // Row 5 moves the hero directly by stats[11] per tick along the first held
                        // direction, but only onto cells where MapGrid.getCell(1, ...) is 0. For
                        // example, y 100 with stats[11] 4 and key 1 tries y 96.
                        if (this.state == 5) {
                            short nx = this.baseInfo[8];
                            short ny = this.baseInfo[9];
                            if (KeyInput.isDown(1)) {
                                ny = this.baseInfo[9];
                                ny -= this.stats[11];
                            }
                            else if (KeyInput.isDown(2)) {
                                ny = this.baseInfo[9];
                                ny += this.stats[11];
                            }
                            else if (KeyInput.isDown(4)) {
                                nx = this.baseInfo[8];
                                nx -= this.stats[11];
                            }
                            else if (KeyInput.isDown(8)) {
                                nx = this.baseInfo[8];
                                nx += this.stats[11];
                            }
                            if (MapGrid.getCell(1, nx, ny) == 0) {
                                this.moveTo(nx, ny);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                // Key 16 cycles GameState.menuIndex between 0 and 1, and both values clear
                // GameState.menuFlag.
                if (KeyInput.wasPressed(16)) {
                    if (++GameState.menuIndex > 1) {
                        GameState.menuIndex = 0;
                    }
                    switch (GameState.menuIndex) {
                        case 0: {
                            GameState.menuFlag = false;
                            break;
                        }
                        case 1: {
                            GameState.menuFlag = false;
                            break;
                        }
                    }
                }
            }
        }
        // When the superclass consumes the tick, none of the state handlers below run.
        if (super.updateEffects()) {
            return true;
        }
        switch (this.baseInfo[3]) {
            case 16: {
                if (this.isAnimDone()) {
                    this.setState((short)0);
                    break;
                }
                break;
            }
            // States 9 and 14 can break into an attack, turn to targetDir, fall back to state 0
            // once idle with the animation done, and hit nearby targets on the strike frame.
            case 9:
            case 14: {
                ++this.tickCount;
                switch (this.pendingAction) {
                    case 3: {
                        if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP)) {
                            this.state = 0;
                            this.setState((short)5);
                            break;
                        }
                        break;
                    }
                }
                if (this.targetDir != -1 && this.baseInfo[15] != this.targetDir) {
                    this.setHeading(this.targetDir);
                }
                if (this.pendingAction == -1 && this.isAnimDone()) {
                    this.setState((short)0);
                }
                if (this.isReady()) {
                    this.playFrame(this.baseInfo[15], this.getFacing(), this.posX, this.posY);
                    if (this.isStrikeFrame()) {
                        this.attacked = this.hitNearby();
                    }
                }
                if (this.baseInfo[3] == 9 || this.baseInfo[3] == 14) {
                    return true;
                }
                return true;
            }
            // States 10 and 11 switch auto mode on and off once the animation ends, then return to 0
            // through the remapping in setState.
            case 10: {
                if (this.isAnimDone()) {
                    this.autoMode = true;
                    this.setState((short)0);
                }
                return true;
            }
            case 11: {
                if (this.isAnimDone()) {
                    this.autoMode = false;
                    this.setState((short)0);
                }
                return true;
            }
            // Auto-mode states 13 and 12 resolve pendingAction through standStill and onReset.
            case 13: {
                this.standStill();
                break;
            }
            case 12: {
                this.onReset();
                return true;
            }
        }
        return false;
    }

    public final void refresh() {
        super.refresh();
    }

    /**
     * Turns the queued action into a state: 1 gives state 3, 2 gives state 9, and attacks and
     * skills give state 5 with the row in state. Action 3 uses row 0, and actions 5, 6, 7 and 10
     * use rows 5, 6, 7 and 8, which is how getAttackPower can identify the skill from the row.
     */
    public final void onReset() {
        if (this.targetDir != -1 && this.baseInfo[15] != this.targetDir) {
            this.setHeading(this.targetDir);
        }
        // While frozen, only actions 1 and 3 survive, and action 3 is still refused below, so only
        // a move can start.
        if (Hero.frozen && this.pendingAction != 1 && this.pendingAction != 3) {
            this.pendingAction = -1;
        }
        switch (this.pendingAction) {
            case 1: {
                this.setState((short)3);
                break;
            }
            case 2: {
                this.setState((short)9);
                break;
            }
            case 3: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    // state is written before setState(5). When baseInfo[3] is 5, updateAnimation
                    // uses state as the row in slotLayout[5].
                    this.state = 0;
                    this.setState((short)5);
                    break;
                }
                break;
            }
            case 5: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 5;
                    this.setState((short)5);
                    break;
                }
                break;
            }
            case 6: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 6;
                    this.setState((short)5);
                    break;
                }
                break;
            }
            case 7: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 7;
                    this.setState((short)5);
                    break;
                }
                break;
            }
            case 10: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 8;
                    this.setState((short)5);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Resolves the action for state 13: no action returns to state 0, and action 3 starts attack
     * row 0. Only in 3 and 13 does the hero then turn to targetDir and try one step along its
     * heading.
     */
    public final void standStill() {
        switch (this.pendingAction) {
            case -1: {
                this.setState((short)0);
                break;
            }
            case 3: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP)) {
                    this.state = 0;
                    this.setState((short)5);
                    break;
                }
                break;
            }
        }
        // Only baseInfo[3] 3 and 13 re-face the hero here.
        if (this.baseInfo[3] != 3 && this.baseInfo[3] != 13) {
            return;
        }
        if (this.targetDir != -1 && this.baseInfo[15] != this.targetDir) {
            this.setHeading(this.targetDir);
        }
        this.tryStep(this.baseInfo[15]);
    }

    /**
     * End-of-turn handler. It starts skill rows 5 to 8 from the queued action, drifts animState[1]
     * while no hit has landed, and spawns projectiles and strikes on the strike frame, then runs
     * the row logic for baseInfo[3] 5. The superclass onTurnEnd is reached only when baseInfo[3]
     * is 5 and no skill row started.
     */
    public final void onTurnEnd() {
        ++this.tickCount;
        if (Hero.frozen) {
            this.pendingAction = -1;
        }
        if (this.pendingAction == 4 && !this.hasFlag(Hero.FLAG_NO_ATTACK_MAP)) {
            this.charging = true;
        }
        switch (this.pendingAction) {
            case 5: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 5;
                    this.setState((short)5);
                    return;
                }
                break;
            }
            case 6: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 6;
                    this.setState((short)5);
                    return;
                }
                break;
            }
            case 7: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 7;
                    this.setState((short)5);
                    return;
                }
                break;
            }
            case 10: {
                if (!this.hasFlag(Hero.FLAG_NO_ATTACK_MAP) && !Hero.frozen) {
                    this.state = 8;
                    this.setState((short)5);
                    return;
                }
                break;
            }
        }
        // While attacked is false, animState[1] advances by getPowerB each turn.
        if (!this.attacked && this.getPowerB() > 0) {
            this.animState[1] += this.getPowerB();
        }
        if (this.isReady()) {
            // Row 6 is skill 0. GameData.getLevel(0) + 1 gives 3, 5 or 7 projectiles for values
            // other than 2 and 3, for 2, and for 3, spaced 16 units apart on a 256-unit circle.
            // For example, value 2 with center 8 gives steps -2 to 2 and angles 232, 248, 8, 24
            // and 40.
            if (this.state == 6 && this.isStrikeFrame()) {
                // Fan of projectiles; the spread widens with the skill level
                final short[] route = this.getRoute();
                final short center = Codec.dirToAngle(this.baseInfo[15]);
                final int skillLevel = GameData.getLevel(0) + 1;
                final int spread = (skillLevel == 3) ? 7 : ((skillLevel == 2) ? 5 : 3);
                final int first = -(spread >> 1);
                for (int step = first; step <= spread >> 1; ++step) {
                    int angle;
                    if ((angle = center + step * 16) < 0) {
                        angle += 256;
                    }
                    if (angle > 255) {
                        angle -= 256;
                    }
                    final short offset = Codec.wrapIndex(angle, 16);
                    AttackContext.spawn(null, 25, this.baseInfo[6], offset + 52, 68, route[0], route[1], 0, 0, angle, 10, GameData.getSkillValue(0, 11), this, false);
                }
            }
            this.applyOnce();
            if (this.isStrikeFrame()) {
                this.attacked = this.hitNearby();
            }
        }
        if (this.baseInfo[3] != 5) {
            return;
        }
        // While charging, each finished animation advances state to the next row and re-enters
        // state 5. Without charging, the hero returns to state 0 once its animation ends.
        if (this.charging) {
            if (this.isAnimDone()) {
                ++this.state;
                this.setState((short)5);
            }
        }
        else if (this.isAnimDone()) {
            this.attacked = true;
            this.setState((short)0);
        }
        super.onTurnEnd();
    }

    /**
     * Runs the move chosen by attackMode from the last accepted hit, then ends the hit reaction
     * once the animation is done.
     */
    public final void onAct() {
        switch (Hero.attackMode) {
            case 2: {
                this.applyRepeated();
                break;
            }
            default: {
                this.moveAlongHeading();
                break;
            }
        }
        if (this.isAnimDone()) {
            // A nonzero tier routes through state 16, which waits for the animation to end before
            // returning to 0. Tier and state are then reset.
            if (this.tier == 0) {
                this.setState((short)0);
            }
            else {
                this.setState((short)16);
            }
            this.tier = 0;
            this.state = 0;
        }
    }

    /**
     * Spends experience in whole thresholds: while stats[9] reaches stats[37], it subtracts the
     * threshold, raises the level by one up to 45 and counts each pass in stats[38]. It returns
     * the last level applied, or -1 when no threshold was reached.
     */
    public final int levelUp() {
        short level = -1;
        // For example, at level 1 with 25 experience: taking 10 leaves 15 at level 2 with
        // threshold 15, then taking 15 leaves 0 at level 3 with threshold 20, and the loop stops.
        // The stats[37] > 0 test keeps a zero threshold from looping forever.
        while (this.stats[9] >= this.stats[37] && this.stats[37] > 0) {
            this.stats[9] -= this.stats[37];
            if ((level = (short)this.stats[8]) < 45) {
                ++level;
                this.addFloatingText(0, "升至" + level + "级");
                this.showLevelUp = true;
            }
            else {
                // At level 45 the level is not raised, but setLevel still runs and refills HP and
                // MP. The threshold stays at 44*5+10 = 230, so experience keeps being consumed.
                this.addFloatingText(0, "已升至最高45等级");
            }
            this.setLevel(level, false);
            this.showLevelUp = true;
            ++this.stats[38];
        }
        return level;
    }

    /**
     * For level L, it gives stats[12] and stats[13] the bonuses (L-1)*5+30 and (L-1)*4+10, sets
     * the threshold stats[37] to (L-1)*5+10, and refills HP and MP to their maxima. For example,
     * level 3 gives 40, 18 and 20.
     */
    public final void setLevel(final short level, final boolean init) {
        final short prev = (short)(level - 1);
        if (init) {
            this.stats[4] = 500;
            this.stats[5] = 500;
            this.stats[6] = 200;
            this.stats[7] = 200;
        }
        else {
            // Remove the bonuses granted by the current level before applying the new one
            final int oldLevel = this.stats[8] - 1;
            // The old bonus is computed from stats[8], so stats[8] must still hold the previous
            // level here; it is updated only after the new bonus is added.
            this.stats[12] -= oldLevel * 5 + 30;
            this.stats[13] -= (oldLevel << 2) + 10;
        }
        this.stats[12] += prev * 5 + 30;
        this.stats[13] += (prev << 2) + 10;
        this.stats[37] = prev * 5 + 10;
        this.stats[8] = prev + 1;
        this.stats[4] = this.stats[5];
        this.stats[6] = this.stats[7];
    }

    /**
     * Hits every eligible entity whose box overlaps this hero's route box and whose position is
     * inside the camera view, visiting them in GameState.order. It returns true if any hitBy
     * accepted the hit.
     */
    private boolean hitNearby() {
        boolean result = false;
        final short[] route = this.getRoute();
        for (int k = 0; k < GameState.count; ++k) {
            Entity entity;
            // A target must be active and belong to a class with bit 0 set in classFlags, and it
            // must be neither dead nor dying.
            if ((entity = GameState.entities[GameState.order[k]]) != null && entity.hasFlag(Entity.FLAG_ACTIVE) && (GameState.classFlags[entity.baseInfo[0]] & 0x1) == 0x1 && !entity.hasFlag(Entity.FLAG_DEAD) && !entity.hasFlag(Entity.FLAG_DYING)) {
                final short[] box = entity.getBox();
                boolean check = true;
                // A box with zero width or zero height is skipped.
                if (box[0] == box[2] || box[1] == box[3]) {
                    check = false;
                }
                if (check) {
                    if (Codec.overlaps(route, box)) {
                        if (Codec.isInside(entity.getX(), entity.getY(), Camera.getViewRect())) {
                            if (((Monster)entity).hitBy(this)) {
                                result = true;
                                if (entity instanceof ActorBehavior) {
                                    // For ActorBehavior targets, the overlap of route and box is
                                    // stored as their hit box.
                                    entity.setHitBox(Codec.intersect(route, box));
                                }
                                // A hit that leaves the target dead adds 5 rage, capped like the
                                // per-hit gain.
                                if (entity.hasFlag(Entity.FLAG_DEAD)) {
                                    this.stats[55] += 5;
                                    this.stats[55] = Math.min(this.stats[55], this.stats[56]);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Queues a move from the first held key among bits 1, 2, 4 and 8, giving directions 2, 3, 0
     * and 1. With none held, pendingAction and targetDir keep their values.
     */
    private void chooseMove() {
        if (KeyInput.isDown(1)) {
            this.pendingAction = 1;
            this.targetDir = 2;
            return;
        }
        if (KeyInput.isDown(2)) {
            this.pendingAction = 1;
            this.targetDir = 3;
            return;
        }
        if (KeyInput.isDown(4)) {
            this.pendingAction = 1;
            this.targetDir = 0;
            return;
        }
        if (KeyInput.isDown(8)) {
            this.pendingAction = 1;
            this.targetDir = 1;
        }
    }

    /**
     * Validates and queues a skill. Checks run in this order: GameData.canUseSkill,
     * FLAG_NO_ATTACK_MAP, cooldown, index, then rage for skill 3 or MP for the others. Every
     * failure except the first shows a message, and no failure queues anything.
     */
    private void castSkill(final int skill) {
        if (!GameData.canUseSkill(skill)) {
            return;
        }
        if (this.hasFlag(Hero.FLAG_NO_ATTACK_MAP)) {
            this.addFloatingText(-1, "当前地图不能攻击");
        }
        if (this.hasFlag(Hero.FLAG_NO_ATTACK_MAP)) {
            return;
        }
        if (this.skillCooldowns[skill] > 0) {
            this.addFloatingText(-1, "技能未就绪");
            return;
        }
        // Only skills 0 to 3 have an action in the switch below.
        if (skill / 4 != 0) {
            this.addFloatingText(-1, "当前不能使用这个技能");
            return;
        }
        // Skill 3 costs no MP but needs rage at its cap, and using it resets rage to 1.
        if (skill == 3 && this.stats[55] < this.stats[56]) {
            this.addFloatingText(0, "怒气不足");
            return;
        }
        if (skill != 3 && this.stats[6] < GameData.skillCost(skill)) {
            this.addFloatingText(0, "魔法不足");
            return;
        }
        // Cooldown in ticks is skill value 13 times 1000 / GameState.speed, using integer
        // division; e.g. 3 at speed 50 gives 3 * 20 = 60 ticks. The result is cast to short.
        this.cooldownTicks = (short)(GameData.getSkillValue(skill, 13) * (1000L / GameState.speed));
        // The skill is aimed along the current heading.
        this.targetDir = this.baseInfo[15];
        switch (skill) {
            case 0: {
                this.pendingAction = 6;
                this.stats[6] -= GameData.skillCost(skill);
                break;
            }
            case 1: {
                this.pendingAction = 7;
                this.stats[6] -= GameData.skillCost(skill);
                break;
            }
            case 2: {
                this.pendingAction = 10;
                this.stats[6] -= GameData.skillCost(skill);
                break;
            }
            case 3: {
                this.pendingAction = 5;
                this.stats[55] = 1;
                break;
            }
        }
        this.skillCooldowns[skill] = this.cooldownTicks;
    }

    /**
     * Adds the killed entity's stats[9] as experience and runs levelUp at once, so several levels
     * can be gained from one kill.
     */
    public final void gainExp(final Entity killed) {
        int exp = killed.stats[9];
        if (Hero.doubleSpeed) {
            exp <<= 1;
        }
        this.stats[9] += exp;
        this.levelUp();
    }

    /**
     * Writes the hero plus all shared inventory, summon and skill state in a fixed order. load
     * reads the same sequence, so any change here needs a matching change there.
     */
    public final void save(final DataOutputStream stream) throws IOException {
        Codec.writeArray(this.baseInfo, stream);
        Codec.writeArray(this.stats, stream);
        stream.writeInt(this.regenTimer);
        saveArray(Hero.items, stream);
        saveArray(Hero.consumables, stream);
        saveArray(Hero.objects, stream);
        saveArray(this.equipment, stream);
        // A marker byte of 1 or -1 records whether extra exists; load treats any non-negative byte
        // as present.
        if (this.extra != null) {
            stream.writeByte(1);
            Codec.writeArray(this.extra, stream);
        }
        else {
            stream.writeByte(-1);
        }
        Codec.writeArray(GameData.runtimeData, stream);
        Codec.writeArray(Hero.cooldowns, stream);
        // Only summon ids are stored for the timed summons, so load recreates them with
        // Summon.create and without their per-instance data.
        for (int index = 0; index < Hero.summons.length; ++index) {
            if (Hero.summons[index] != null) {
                stream.writeShort(Hero.summons[index].getId());
            }
            else {
                stream.writeShort(-1);
            }
        }
        // Each effect is saved as an active flag, an int timer and a short value, interleaved per
        // index.
        for (int index = 0; index < this.effectActive.length; ++index) {
            stream.writeBoolean(this.effectActive[index]);
            stream.writeInt(this.effectTimer[index]);
            stream.writeShort(this.effectValue[index]);
        }
        Codec.writeArray(this.buffArgs, stream);
        Codec.writeArray(this.buffTimers, stream);
        Codec.writeArray(this.buffCooldowns, stream);
        Codec.writeArray(this.buffStats, stream);
        Codec.writeArray(this.skillCooldowns, stream);
        stream.writeBoolean(Hero.frozen);
    }

    // Each entry is tagged: 0 empty, 1 summon, 2 equipment
    private static void saveArray(final Object[] pool, final DataOutputStream stream) throws IOException {
        for (int index = 0; index < pool.length; ++index) {
            Object entry;
            if ((entry = pool[index]) != null) {
                // The id is written before the entry's own data, so loadArray can recreate the
                // object with create and then let it read the rest.
                if (entry instanceof Summon) {
                    stream.writeByte(1);
                    stream.writeShort(((Summon)entry).getId());
                    ((Summon)entry).write(stream);
                }
                else if (entry instanceof Equipment) {
                    stream.writeByte(2);
                    stream.writeShort(((Equipment)entry).getItemId());
                    ((Equipment)entry).write(stream);
                }
            }
            else {
                stream.writeByte(0);
            }
        }
    }

    /**
     * Restores what save wrote, in the same order. baseInfo, stats, extra and the buff and
     * cooldown arrays take the lengths stored in the stream, while the item pools and equipment
     * keep their current 60 and 6 slots.
     */
    public final void load(final DataInputStream stream) throws IOException {
        this.baseInfo = Codec.readShortArray(stream);
        this.stats = Codec.readIntArray(stream);
        this.regenTimer = stream.readInt();
        loadArray(Hero.items, stream);
        loadArray(Hero.consumables, stream);
        loadArray(Hero.objects, stream);
        loadArray(this.equipment, stream);
        // A negative marker leaves extra as it was.
        if (stream.readByte() >= 0) {
            this.extra = Codec.readShortArray(stream);
        }
        GameData.runtimeData = Codec.read2DShortArray(stream);
        // Clears every timer and timed summon before the stored values arrive.
        for (int index = 0; index < Hero.cooldowns.length; ++index) {
            if (index >= 0 && index <= Hero.cooldowns.length) {
                Hero.cooldowns[index] = 0;
                Hero.summons[index] = null;
            }
        }
        // cooldowns is replaced by the stored array, while summons keeps its five slots and is
        // refilled from the stored ids. A negative id leaves a slot empty.
        Hero.cooldowns = Codec.readIntArray(stream);
        for (int index = 0; index < Hero.summons.length; ++index) {
            final short id;
            if ((id = stream.readShort()) >= 0) {
                Hero.summons[index] = Summon.create(id);
            }
            else {
                Hero.summons[index] = null;
            }
        }
        for (int index = 0; index < this.effectActive.length; ++index) {
            this.effectActive[index] = stream.readBoolean();
            this.effectTimer[index] = stream.readInt();
            this.effectValue[index] = stream.readShort();
        }
        this.buffArgs = Codec.read2DShortArray(stream);
        this.buffTimers = Codec.readShortArray(stream);
        this.buffCooldowns = Codec.readShortArray(stream);
        this.buffStats = Codec.read2DShortArray(stream);
        this.skillCooldowns = Codec.readIntArray(stream);
        Hero.frozen = stream.readBoolean();
    }

    /**
     * Tag 0 clears a slot. Tags 1 and 2 create a Summon or Equipment from the stored id and let it
     * read its own data. Any other tag leaves the slot unchanged and reads nothing more.
     */
    private static void loadArray(final Object[] pool, final DataInputStream stream) throws IOException {
        for (int index = 0; index < pool.length; ++index) {
            switch (stream.readByte()) {
                case 0: {
                    pool[index] = null;
                    break;
                }
                case 1: {
                    final Summon summon;
                    (summon = Summon.create(stream.readShort())).read(stream);
                    pool[index] = summon;
                    break;
                }
                case 2: {
                    final Equipment item;
                    (item = Equipment.create(stream.readShort())).read(stream);
                    pool[index] = item;
                    break;
                }
            }
        }
    }

    /**
     * paintEffects treats -1 in the first field of an entry as unused; every field is set so that
     * no stale frame or position survives.
     */
    private void clearTrail() {
        for (int index = 0; index < this.effectQueue.length; ++index) {
            this.effectQueue[index] = -1;
        }
    }

    /**
     * Returns true for baseInfo[3] values 0, 2, 3, 4, 9, 12, 13 and 14, and false for all others.
     */
    public final boolean isActive() {
        switch (this.baseInfo[3]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 9:
            case 12:
            case 13:
            case 14: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final int getAttackPower() {
        // From state 5 upward, this returns skill value 11 of the skill that castSkill queued:
        // state 5 is skill 3, states 6 to 8 are skills 0 to 2. Below state 5 it returns stats[12].
        if (this.state >= 5) {
            return GameData.getSkillValue(this.state == 5 ? 3 : this.state - 6, 11);
        }
        return this.stats[12];
    }

    /**
     * Ticks the five summon timers. A timer that goes from 1 to 0 calls onExpire on its summon and
     * empties the slot, and timers already at 0 are left alone.
     */
    public static void updateCooldowns() {
        for (int index = 0; index < Hero.cooldowns.length; ++index) {
            if (Hero.cooldowns[index] > 0) {
                --Hero.cooldowns[index];
                if (Hero.cooldowns[index] == 0) {
                    Hero.summons[index].onExpire();
                    Hero.summons[index] = null;
                }
            }
        }
    }

    // Returns 0 when stored, 1 when the pool is full, -1 for a null entry
    private static byte addToPool(final Object[] pool, final Object entry, final int unused) {
        if (entry == null) {
            return -1;
        }
        // Takes the first null slot and records its index in the summon's slot or the equipment's
        // quality; e.g. with slots 0 and 1 filled, the entry goes to 2 and gets 2.
        for (int index = 0; index < pool.length; ++index) {
            if (pool[index] == null) {
                pool[index] = entry;
                if (entry instanceof Summon) {
                    ((Summon)entry).slot = (short)index;
                }
                else if (entry instanceof Equipment) {
                    ((Equipment)entry).quality = (short)index;
                }
                return 0;
            }
        }
        return 1;
    }

    /**
     * Fills the four skill rectangles from Codec.getRect(3, 4) through Codec.getRect(3, 7).
     */
    public static void initSkillRects() {
        Hero.skillRects = new short[4][4];
        for (int index = 0; index < Hero.skillRects.length; ++index) {
            Hero.skillRects[index] = Codec.getRect(3, index + 4);
        }
    }

    /**
     * Writes the bindings array, then one short per slot with -1 for an empty slot; loadSkillSlots
     * reads them back in that order.
     */
    public static void saveSkillSlots(final DataOutputStream stream) throws IOException {
        Codec.writeArray(Hero.skillBindings, stream);
        for (int index = 0; index < Hero.skillSlots.length; ++index) {
            if (Hero.skillSlots[index] != -1) {
                stream.writeShort(Hero.skillSlots[index]);
            }
            else {
                stream.writeShort(-1);
            }
        }
    }

    /**
     * Reads the bindings using the length stored in the stream, then one short for each slot.
     */
    public final void loadSkillSlots(final DataInputStream stream) throws IOException {
        Hero.skillBindings = Codec.readIntArray(stream);
        for (int index = 0; index < Hero.skillSlots.length; ++index) {
            final short id;
            // A negative id is an empty slot, and clears it.
            Hero.skillSlots[index] = (id = stream.readShort()) >= 0 ? id : -1;
        }
    }

    /**
     * Draws the item slots and then the skill buttons in the same rectangles. Each slot shows a
     * Summon built from its id with the count from countSummons, and is dimmed by a filled overlay
     * when none are left.
     */
    public final void paintSkills(final Graphics graphics) {
        for (int index = 0; index < Hero.skillSlots.length; ++index) {
            if (Hero.skillSlots[index] != -1) {
                final short count = (short)this.countSummons(Hero.skillSlots[index]);
                final Summon summon;
                (summon = Summon.create(Hero.skillSlots[index])).count = count;
                summon.draw(graphics, Hero.skillRects[index], true, false);
                if (count <= 0) {
                    Codec.fillRect(graphics, Hero.skillRects[index][0], Hero.skillRects[index][1], Hero.skillRects[index][2], Hero.skillRects[index][3], -1610612736);
                }
            }
        }
        for (int index = 0; index < Hero.skillBindings.length; ++index) {
            // A button is drawn only when it is bound and GameData.canUseSkill accepts its button
            // index. The icon id is 2500 plus the bound skill.
            if (Hero.skillBindings[index] != -1 && GameData.canUseSkill(index)) {
                Codec.drawIcon(graphics, 2500 + Hero.skillBindings[index], Hero.skillRects[index]);
                if (this.skillCooldowns[Hero.skillBindings[index]] > 0) {
                    final int total;
                    // total is the full cooldown, from the same formula castSkill uses, and a
                    // non-positive total skips the sweep.
                    if ((total = (int)(GameData.getSkillValue(Hero.skillBindings[index], 13) * (1000L / GameState.speed))) <= 0) {
                        continue;
                    }
                    // Sweep proportional to the remaining cooldown
                    final int angle = this.skillCooldowns[Hero.skillBindings[index]] * 360 / total;
                    // For example, 30 of 60 ticks left gives 180 degrees. A 32-pixel-wide rect
                    // gives radius 32*15/10>>1 = 24, so the 48-pixel circle overhangs the rect and
                    // is clipped 2 pixels inside it.
                    final int radius = Hero.skillRects[index][2] * 15 / 10 >> 1;
                    final int cx = Hero.skillRects[index][0] + (Hero.skillRects[index][2] >> 1) - radius;
                    final int cy = Hero.skillRects[index][1] + (Hero.skillRects[index][3] >> 1) - radius;
                    graphics.setClip(Hero.skillRects[index][0] + 2, Hero.skillRects[index][1] + 2, Hero.skillRects[index][2] - 4, Hero.skillRects[index][3] - 4);
                    graphics.fillArc(cx, cy, radius << 1, radius << 1, 90, angle);
                    // Resetting the clip keeps later drawing from being confined to this button.
                    graphics.setClip(0, 0, 240, 320);
                }
                if (Hero.skillBindings[index] / 5 != 0) {
                    Codec.drawBorder(graphics, Hero.skillRects[index], -2130706433);
                }
            }
        }
    }

    /**
     * Draws each running buff and counts its timer down by one per call. When a timer reaches 0,
     * it removes that buff's bonuses and sets stats[50] to 0. Buff cooldowns count down on the
     * same call.
     */
    private void paintBuffs(final Graphics graphics, final int x, final int y) {
        for (int index = 0; index < this.buffTimers.length; ++index) {
            if (this.buffTimers[index] > 0) {
                if (Hero.buffEffects[index] != -1) {
                    final Sprite sprite;
                    (sprite = FrameBank.sprites[1]).advance(Hero.buffEffects[index], this.buffArgs[index]);
                    sprite.drawFrame(graphics, Hero.buffEffects[index], this.buffArgs[index][0], x, y, false);
                }
                --this.buffTimers[index];
                // A timer at 1 before this call expires here, so a 3-tick buff lasts three calls.
                if (this.buffTimers[index] == 0) {
                    // Buff expired: revert the stat bonuses it granted
                    this.clearTrail();
                    // Slot 3 is the only buff that also clears FLAG_INVINCIBLE when it expires.
                    if (index == 3 && this.hasFlag(Hero.FLAG_INVINCIBLE)) {
                        this.clearFlag(Hero.FLAG_INVINCIBLE);
                        this.addFloatingText(0, "无敌效果结束");
                    }
                    // The bonuses in buffStats[index] are subtracted in the same stat order as they
                    // were granted: 0 from stats[12], 1 from [13], 2 from [11], 3 from [48] and 4
                    // from [47].
                    if (this.buffTimers[index] >= 0) {
                        this.buffTimers[index] = 0;
                        this.stats[47] -= this.buffStats[index][4];
                        this.stats[48] -= this.buffStats[index][3];
                        this.stats[11] -= this.buffStats[index][2];
                        this.stats[12] -= this.buffStats[index][0];
                        this.stats[13] -= this.buffStats[index][1];
                        // Setting stats[50] to 0 ends the trail mode that paintEffects draws when
                        // it is 2.
                        this.stats[50] = 0;
                    }
                }
            }
        }
        for (int index = 0; index < this.buffCooldowns.length; ++index) {
            if (this.buffCooldowns[index] > 0) {
                --this.buffCooldowns[index];
            }
        }
    }

    /**
     * Allocates the per-instance arrays: six equipment slots, three trail entries of five shorts,
     * and four slots each for buffs and skill cooldowns. It then registers slotLayout as the frame
     * table.
     */
    public Hero() {
        this.equipment = new Equipment[6];
        this.effectAnim = new short[2];
        this.autoMode = false;
        this.charging = false;
        this.effectQueue = new short[15];
        this.buffArgs = new short[4][2];
        this.buffTimers = new short[4];
        this.buffCooldowns = new short[4];
        this.buffStats = new short[4][5];
        this.skillCooldowns = new int[4];
        this.setFrameTable(Hero.slotLayout);
    }

    static {
        // Row lengths match the rows updateAnimation reads: row 5 has 36 entries for state rows 0
        // to 8, row 6 has 8 for tiers 0 and 1, and rows 0 to 4, 7 to 9 and 16 have four.
        slotLayout = new short[][] { { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 3, 3, 4, 5 }, { 9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 33, 33, 33, 33, 24, 24, 25, 26, 27, 27, 28, 29, 30, 30, 31, 32 }, { 34, 34, 35, 36, 37, 37, 38, 39 }, { 0, 0, 1, 2 }, { 43, 43, 44, 45 }, { 6, 6, 7, 8 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 40, 40, 41, 42 } };
        Hero.doubleSpeed = false;
        Hero.cooldowns = new int[5];
        Hero.summons = new Summon[5];
        Hero.items = new Equipment[60];
        consumables = new Summon[60];
        Hero.consumableCapacity = 60;
        Hero.objects = new Object[60];
        Hero.objectCapacity = 60;
        // Button i fires on skillKeys[i] and casts skillBindings[i]; the defaults bind buttons 0
        // to 3 to skills 0 to 3.
        Hero.skillKeys = new int[] { 32, 64, 256, 512 };
        // A new int array holds zeros, so every slot holds id 0 until loadSkillSlots runs.
        Hero.skillSlots = new int[4];
        Hero.skillBindings = new int[] { 0, 1, 2, 3 };
        Hero.buffEffects = new short[] { -1, -1, -1, -1 };
        Hero.attackMode = 0;
    }
}
