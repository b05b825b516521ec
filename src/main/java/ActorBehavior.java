/*
 * Drives an actor that reacts to where the first hero stands: updateMove tests three boxes around
 * it and picks left, right or below, or state 13 when the flag in stats[49] is set. Follow-up
 * states advance in updateEffects each time an animation ends, and state 13 sends a linked Jumper
 * to the hero's position. Each accepted setState also moves a linked ActorBehavior onto this actor
 * and gives it one of animations 15 to 18. The direction lives in the state field, which setState
 * and updateAnimation both read, so it must be written before the state changes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Actor that picks a move direction from the hero's position and drives a linked actor
 * (stats[50]) and a linked jumper (stats[51]).
 */
public final class ActorBehavior extends TimedActor
{

    // 各状态对应的动画序号，状态5按方向选取
    private static short[][] frameMap = { { 0 },
                                        new short[0],
                                        new short[] { 0 },
                                        new short[0],
                                        new short[0],
                                        new short[] { 1, 2, 6 },
                                        new short[] { 13 },
                                        new short[] { },
                                        new short[] { 12 },
                                        new short[] { 0 },
                                        new short[] { 4 },
                                        new short[] { 8 },
                                        new short[] { 3 },
                                        new short[] { 9 },
                                        new short[] { 10 },
                                        new short[] { 11 }
                                   };
    
	// 检测主角位置的范围框
    private static short[] boundRect = new short[4];
	
    public ActorBehavior()
    {
        super();
        // The shared frameMap has one row per state; updateAnimation picks the row by baseInfo[3].
        this.setFrameTable(ActorBehavior.frameMap);
        return;
    }
    
    public final boolean updateEffects()
    {
        // Attacks on every hero are tried whenever route[0] and route[2] differ, before the checks
        // below, so they run even during animations 15 to 18.
        short[] route = this.getRoute();
        if(route[0] != route[2])
        {
            for(int i = 0; i < GameState.heroes.length; i++)
            {
            	this.attackAgainst(GameState.heroes[i]);
            }
        }
        // 播放动画15到18期间不处理其他状态
    	if (this.baseInfo[7] >= 15 && this.baseInfo[7] <= 18)
        {
    		// Animations 15 to 18 are the ones setState and onTick give to a linked actor, so an
    		// actor playing one reports the call as handled and leaves its state to its owner.
    		return true;
    	}
    	if(super.updateEffects()) // 如果父类已处理,则直接返回
        {
    		return true;
        }
        // States advance only when the current animation ends: 12 goes to 10, 10 to 5, 11 to 1, 13
        // to 14 and 15 to 1; 14 stays until another call changes it.
        switch(this.baseInfo[3])
        {
        case 10:
            if(this.isAnimDone()) // 如果当前是动画结束状态
            {
                this.setState((short) 5);
            }
            break;
        case 11:
            if(this.isAnimDone())
            {
                this.setState((short) 1);
                // updateMove returns early on its next 15 calls and chooses a direction again on
                // the 16th.
                this.cooldown = 15;
            }
            break;
        case 12:
            if(this.isAnimDone())
            {
                this.setState((short) 10);
            }
            break;
        case 13:
            if(this.isAnimDone())
            {
                this.setState((short) 14);
                // 让关联的跳跃者从主角位置出发
                Jumper jumper = (Jumper) GameState.findActor(this.stats[51]);
                if(jumper != null)
                {
                	// homeX and groundY take the hero's position at this moment, so later hero
                	// movement does not change where the jumper goes.
                	jumper.homeX = GameState.heroes[0].baseInfo[8];
                	jumper.groundY = GameState.heroes[0].baseInfo[9];
                	jumper.setPosition(jumper.homeX, (short)Camera.getY());
                	jumper.setState((short) 1);
                	jumper.stats[4] = this.stats[4];
                	jumper.stats[13] = this.stats[13];
                	jumper.stats[12] = this.stats[12];
                	jumper.stats[5] = this.stats[5];
                	// waiting stays true until the next onTick clears it.
                	jumper.waiting = true;
                	jumper.pauseTicks = 0;
                }
            }
            break;
        case 14:
            break;
        case 15:
            if(this.isAnimDone())
            {
                this.setState((short) 1);
            }
            break;
        default:
        }
        return true;
    }
    
	public final void onAct()
    {
        // An act request puts the actor back in state 1, from which updateMove decides anew.
        this.setState((short) 1);
        return;
    }
    
    public final void onTick()
    {
    	super.onTick();
    	Entity linked = null;
		// Each tick the linked actor is reset to animation 15 and the jumper is released from the
		// wait set in state 13.
		if ((linked = (ActorBehavior) GameState.findActor(this.stats[50])) != null)
		{
			linked.setAnimation((short) 15);
		}
		Jumper jumper;
		if ((jumper = (Jumper) GameState.findActor(this.stats[51])) != null)
		{
            jumper.setState((short) 1);
            jumper.waiting = false;
		}
    }
    
    public final void onReset()
    {
        super.onReset();
        this.setState((short) 1);
        return;
    }
    
    // 根据主角所在区域选择移动方向
    public final void updateMove() 
    {
        if(this.cooldown > 0){
            this.cooldown--;
            return;
        }
        
        int dir;

        // Only the first hero is checked, and all box coordinates are built around this actor's
        // own position.
        short heroX = GameState.heroes[0].baseInfo[8];
        short heroY = GameState.heroes[0].baseInfo[9];
        short meX   = this.baseInfo[8];
        short meY   = this.baseInfo[9];
        
        // 左侧范围框
        ActorBehavior.boundRect[0] = (short) (meX - this.stats[47]);
        // The boxes are tried in order: left, then right (each stats[47] wide and 120 tall
        // above), then below (200 wide and stats[46] deep). On the shared edge x equals meX, left
        // wins.
        ActorBehavior.boundRect[1] = (short) (meY - 120);
        ActorBehavior.boundRect[2] = meX;
        ActorBehavior.boundRect[3] = meY;
        // With meX 100, meY 200, stats[47] 60 and stats[46] 40, the left box spans x 40 to 100 and
        // y 80 to 200, the right box x 100 to 160 over the same rows, and the lower box x 0 to
        // 200, y 200 to 240.
        if(Codec.isInside(heroX, heroY, ActorBehavior.boundRect))
        {
            dir = 0;
        }
        else
        {
            // 右侧范围框
            ActorBehavior.boundRect[0] = meX;
            ActorBehavior.boundRect[1] = (short) (meY - 120);
            ActorBehavior.boundRect[2] = (short) (meX + this.stats[47]);
            ActorBehavior.boundRect[3] = meY;
            if(Codec.isInside(heroX, heroY, ActorBehavior.boundRect))
            {
                dir = 1;
            }
            else
            {
	            // 下方范围框
	            ActorBehavior.boundRect[0] = (short) (meX - 100);
	            ActorBehavior.boundRect[1] = meY;
	            ActorBehavior.boundRect[2] = (short) (meX + 100);
	            ActorBehavior.boundRect[3] = (short) (meY + this.stats[46]);
	            dir = Codec.isInside(heroX, heroY, ActorBehavior.boundRect) ? 2 : -1;
            }
        }
        
        // When the hero is in any box and the flag stats[49] is set, state 13 replaces the move.
        if(dir >= 0 && Codec.checkFlag(this.stats[49]))
        {
        	this.setState((short) 13);
            return;
        }

        switch(dir)
        {
        case 0:
            // The field is written before setState because setState reads it to give the linked
            // actor animation 16 or 17, and updateAnimation reads it to pick animation 1 (left) or
            // 2 (right) from frameMap[5].
            this.state = 0;
            this.setState((short) 5);
            return;
        case 1:
            this.state = 1;
            this.setState((short) 5);
            return;
        case 2:
            // Below passes through state 12 first; when its animations end updateEffects moves to
            // 10, then 5, and setState(5) still sees direction 2, giving the linked actor
            // animation 18 and this actor animation 6.
            this.state = 2;
            this.setState((short) 12);
            break;
        // With the hero in no box nothing changes, and the check repeats on the next call.
        default:
            break;
        }
    }
    
    public final void onTurnEnd()
    {
        super.onTurnEnd();
        if(!this.attacked && this.getPowerB() > 0)
        {
            this.animState[1] += this.getPowerB();
        }
        if(this.isReady())
        {
            this.applyOnce();
            if(this.isStrikeFrame())
            {
                for(int i = 0; i < GameState.heroes.length; i++)
                {
                    this.attackAgainst(GameState.heroes[i]);
                }
            }
        }
        // An ended animation at turn end leads to state 11, which updateEffects turns into state 1
        // with a cooldown.
        if(this.isAnimDone())
        {
            this.setState((short) 11);
        }
        return;
     }
    
    // 在受击区域中心播放效果动画
    public final Sprite paintEffects(final Graphics g, int offsetX, int offsetY)
    {
    	Sprite sprite = super.paintEffects(g, offsetX, offsetY);
        // The effect is drawn at the midpoint of the hitBox corners in screen space; '+' binds
        // tighter than '>>', so each sum is halved, e.g. hitBox {10, 20, 30, 40} with the camera
        // at 0, 0 gives 20, 30.
        if(this.hitBox != null)
        {
            sprite = FrameBank.sprites[1];
            // advance runs before drawFrame, so each draw shows the frame after the stored one.
            sprite.advance(13, this.effectParams);
            sprite.drawFrame(g, 13, this.effectParams[0]
                                  , (this.hitBox[0] + this.hitBox[2] >> 1) - Camera.getX(), (this.hitBox[1] + this.hitBox[3] >> 1) - Camera.getY()
                                  , false);
            if(this.effectParams[0] == 0 && this.effectParams[1] == 0) // last frame
            {
                // Clearing hitBox once the frame state wraps to 0, 0 makes the effect play one
                // cycle per hit.
                this.hitBox = null;
            }
        }
        return sprite;
    }
    
    /**
     * 设置状态，并同步关联角色的位置和动画
     */
    public final void setState(short newState)
    {
    	// While animations 15 to 18 play, no state change happens and the linked actor is not
    	// touched; a request for state 6 is dropped the same way.
    	if(this.baseInfo[7] >= 15 && this.baseInfo[7] <= 18)
        {
        	return;
        }
        if(newState == 6)
        {
        	return;
        }
    	super.setState(newState);
		Entity linked = null;
    	if ((linked = (ActorBehavior) GameState.findActor(this.stats[50])) != null)
		{
    		// The linked actor is snapped to this actor's position on each accepted change, not on
    		// every tick.
    		linked.setPosition(this.baseInfo[8], this.baseInfo[9]);
    		if(this.baseInfo[3] == 5)
    		{
    			// In state 5 the direction 0, 1 or 2 selects linked animation 16, 17 or 18; any
    			// other direction leaves its animation as it was.
    			if(this.state == 0)
    			{
    				linked.setAnimation((short) 16);
    				return;
    			}
    			if(this.state == 1)
    			{
    				linked.setAnimation((short) 17);
    				return;
    			}
    			if(this.state == 2)
    			{
    				linked.setAnimation((short) 18);
    				return;
    			}
    		}
    		else
    		{
    			linked.setAnimation((short) 15);
    		}
		}
        return;
    }
    
    /**
     * 根据当前状态和方向设置动画
     */
    public final void updateAnimation() 
    {
        // Only state 5 uses a non-zero column; every other state reads the first entry of its row.
        byte dir = 0;
        switch(this.baseInfo[3])
        {
        case 5:
            dir = this.state;
            break;
        default:
            break;
        }
        // For state 5 the row index is variant, whose order 0, 1, 2 matches the directions from
        // updateMove.
        this.setAnimation(ActorBehavior.frameMap[this.baseInfo[3]][dir]);
        return;
    }

    /**
     * 初始化参数
     */
    public final void initState()
    {
        // stats must exist, with room up to index 51, before super.initState fills slots 37 to
        // 45.
        this.stats = new int[52];
        super.initState();
        // Slots 4, 5, 12 and 13 are later copied to the jumper, 46 and 47 size the boxes in
        // updateMove, 49 is the flag for state 13, and 50 and 51 are the ids looked up with
        // GameState.findActor.
        this.stats[4] = this.stats[5] = this.baseInfo[26];
        this.stats[12] = this.baseInfo[34];
        this.stats[13] = this.baseInfo[35];
        this.stats[46] = this.baseInfo[37];
        this.stats[47] = this.baseInfo[38];
        this.stats[48] = this.baseInfo[36];
        this.stats[49] = this.baseInfo[39];
        this.stats[50] = this.baseInfo[46];
        this.stats[51] = this.baseInfo[47];
        this.stats[9] = this.baseInfo[27];
        // setState runs after stats[50] is filled, so its lookup already finds the linked actor
        // and places it on this one.
        this.setState((short) 1);
        return;
    }
    
}
