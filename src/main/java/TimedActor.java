/*
 * Base for monster actors that wait for a trigger chosen by stats[37] and then activate up to
 * three behaviours, each switched off by a negative setting: walking to a path target (stats[43],
 * stats[44]) through buildPath, playing a start animation (stats[42]) whose end paintEffects
 * detects, and a stepwise route (stats[45]) run in state 9 by updateEffects from AnimTables.
 * doneBits gathers the path and start-animation bits; once both are in, updateTrigger stops
 * checking triggers and only applies the finish action. initState copies baseInfo[16] to [24] into
 * stats[37] to [45], the slots the rest of the class reads.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TimedActor extends Monster
{
    /**
     * 是否需要寻路移动
     */
    private boolean pathPending;
    
    /**
     * 寻路得到的路径动画
     */
    private PathFinder path;
    
    /**
     * 是否在等待起始动画播放完成
     */
    private boolean startAnimPending;
    
    /**
     * 完成标志，1 表示寻路完成，2 表示起始动画完成
     */
    private int doneBits;

    /**
     * 是否已开始按步骤移动
     */
    private boolean stepsStarted;

    /**
     * 是否已被触发
     */
    private boolean triggered;
    
    /**
     * 触发前的等待时间
     */
    private int waitTick;
    
    /**
     * 按步骤移动的参数：
     * 0 当前步骤，1 步骤总数，2 剩余重复次数，3 步骤内序号，4 位移表序号，
     * 5/6 起点坐标，7/8 每帧位移，9 完成标志，10 原动画，11 步骤动画
     */
    private short[] animParams;
    
    public TimedActor()
    {
	    super ();
	    this.path      = null;
	    this.doneBits = 0;
	    this.stepsStarted = false;
	    // -1 marks no countdown; updateTrigger only counts down positive values.
	    this.waitTick = -1;
	    return;
    }
      
    public Sprite paintEffects(final Graphics g, int offX, int offY)
    {
    	Sprite result = super.paintEffects(g, offX, offY);
        // The start animation's end is checked while painting, so bit 2 of doneBits depends on
        // paintEffects being called.
        if(this.startAnimPending)
        {
            Sprite sprite = this.getSprite();
            // A null sprite also counts as finished, so doneBits can still reach 3.
            if((sprite != null && sprite.matches(this.stats[42], this.animState))
                    || sprite == null)
            {
                this.startAnimPending = false;
                this.doneBits |= 2;
            }
        }
        return result;
    }
    
    /**
     * 初始化状态
     */
    public void initState()
    {
        super.initState();
        // The copied slots mean: 37 trigger type, 38 finish switch, 39 delay or flag index, 40 id
        // of the watched actor, 42 start animation, 43 and 44 path target, 45 step route.
        this.stats[37] = this.baseInfo[16];
        this.stats[38] = this.baseInfo[17];
        this.stats[39] = this.baseInfo[18];
        this.stats[40] = this.baseInfo[19];
        this.stats[41] = this.baseInfo[20];
        this.stats[42] = this.baseInfo[21];
        this.stats[43] = this.baseInfo[22];
        this.stats[44] = this.baseInfo[23];
        this.stats[45] = this.baseInfo[24];
        return;
    }

    /**
     * 触发后开始寻路、播放起始动画或按步骤移动
     */
    public final void activate()
    {
        // Bits for parts that are off are set at once; e.g. with stats[43] at -1 and stats[42] at
        // 5, bit 1 is set here and bit 2 waits for animation 5 to end.
        this.pathPending = this.stats[43] >= 0 && this.stats[44] >= 0;
        if(!this.pathPending)
        {
            this.doneBits |= 1;
        }
        this.startAnimPending = this.stats[42] >= 0;
        if(this.startAnimPending)
        {
            this.setAnimation((short)this.stats[42]);
            this.setAction(Entity.ACTION_START);
        }
        else
        {
            this.doneBits |= 2;
        }
        // Stepwise movement is set up only once. A negative stats[45] means there is none.
        if(!this.stepsStarted && this.stats[45] >= 0)
        {
            int aid = this.stats[45];
            if(this.animParams == null)
            {
                this.animParams = new short[12];
            }
            // Each steps entry is {offset table, repeats, animation}; the route starts at step 0,
            // point 1, with that step's repeat count.
            this.loadAnimStep(aid, 0, 1);
            this.animParams[2] = AnimTables.steps[aid][this.animParams[0]][1];
            this.animParams[9] = 0;
            this.animParams[10] = this.baseInfo[7];
            // State 9 hands movement over to updateEffects.
            this.setState((short)9);
            this.stepsStarted = true;
        }
    }

    public final void buildPath()
    {
        if(this.pathPending)
        {
            if(this.pathFinder == null)
            {
            	this.pathFinder = new PathFinder();
            }
            // Each call refreshes the target; if the previous path shows arrival, the start action
            // is set and bit 1 recorded, otherwise a new path is computed from the camera-relative
            // position.
            this.pathFinder.targetX = this.stats[43];
            this.pathFinder.targetY = this.stats[44];
        	// 已到达目标则结束寻路
            if(this.path != null &&
                this.path.hasArrived(this.stats[44], this.pathFinder.getNextStep()))
            {
                this.setAction(Entity.ACTION_START);
                this.pathPending = false;
                this.doneBits |= 1;
            }
            else
            {
                this.pathFinder.setOrigin(this.baseInfo[8] - Camera.getX(),
                		this.baseInfo[9] - Camera.getY());
                this.path = this.pathFinder.findPath();
            }
        }
        return;
    }
    
    /**
     * 处理按步骤移动状态
     * @return 是否已处理
     */
    public boolean updateEffects()
    {
        boolean handled;
    	// State 9 is handled only when the parent did not handle the call.
    	if(!(handled = super.updateEffects()))
        {
            switch(this.baseInfo[3])
            {
            // 按步骤移动
            case 9:
            {
            	if(this.animParams != null)
            	{
	                // setAnimation is called only when the step animation is not already playing.
	                if(this.baseInfo[7] != this.animParams[11])
	                {
	                    this.setAnimation(this.animParams[11]);
	                }
	            	short[][] offsets = AnimTables.offsets;
	            	boolean reached = false;
	            	// 当前步骤的目标坐标
		            int targetX = this.animParams[5] + offsets[this.animParams[4]][this.animParams[3] << 1];
		            // The target is the leg's start tile centre plus offset pair animParams[3];
		            // e.g. start 40, 40 with offsets 0, 0, 32, 0 and point 1 gives 72, 40.
		            int targetY = this.animParams[6] + offsets[this.animParams[4]][(this.animParams[3] << 1) + 1];
		            
		            int targetTileX = targetX/MapGrid.tileWidth();
		            int targetTileY = targetY/MapGrid.tileHeight();
		    		short x = this.baseInfo[8];
		    		short y = this.baseInfo[9];
		    		// 移动前先从地图第2层移除自身，移动后再放回
		    		int cell = MapGrid.getCell(2, x, y);
		    		MapGrid.setCell(2, x, y, -1);
	        		this.baseInfo[8] += this.animParams[7];
	        		this.baseInfo[9] += this.animParams[8];
	        		// A blocked new position is undone, so the actor stays put that tick and keeps
	        		// aiming at the same tile.
	        		if(MapGrid.blockedAt(this.baseInfo[8], this.baseInfo[9]) != 0)
	        		{
	        			this.baseInfo[8] = x;
	        			this.baseInfo[9] = y;
	        		}
	        		MapGrid.setCell(2, this.baseInfo[8], this.baseInfo[9], (byte)cell);
	        		int tileX = this.baseInfo[8]/MapGrid.tileWidth();
		        	int tileY = this.baseInfo[9]/MapGrid.tileHeight();
	            	// Arrival is judged by tile, not pixel: any position inside the target tile
	            	// counts.
	            	reached = tileX == targetTileX && tileY == targetTileY;
	            	// 到达当前步骤的目标格子
		            if(reached)
		            {
		                // The point count is half the offset list; with 6 values there are points
		                // 0 to 2, and after point 2 (3 >= 3) one repeat is used. Remaining repeats
		                // replay the step from point 1; with none left the next step loads, or
		                // after the last step animParams[9] marks the route done.
		                int points = offsets[this.animParams[4]].length >> 1;
		                if(this.animParams[3] + 1 >= points)
		                {
		                	if(--this.animParams[2] <= 0)
		                    {
		                		if(this.animParams[0] + 1 >= this.animParams[1])
		                        {
		                            this.animParams[9] = 1;
		                        }
		                        else // one output finished, go on to next
		                        {
		                            this.loadAnimStep(this.stats[45], this.animParams[0] + 1, 1);
		                            this.animParams[2] = AnimTables.steps[this.stats[45]][this.animParams[0]][1];
		                        }
		                    }
		                    else
		                    {
		                        this.loadAnimStep(this.stats[45], this.animParams[0], 1);
		                    }
		                }
		                else
		                {
		                	// 进入步骤内的下一段
		                    this.loadAnimStep(this.stats[45], this.animParams[0], this.animParams[3] + 1);
		                }
		            }
		            // 全部步骤完成且动画播完
		            if(this.animParams[9] == 1 && this.isAnimDone())
		            {
		                // Clearing stats[45] marks the movement as used up.
		                this.stats[45] = -1;
		                this.setState((short)0);
		            }
            	}
            	// State 9 counts as handled even when animParams is still null.
            	handled = true;
            }
            break;
            default:
                break;  
            }
        }
        return handled;
    }

    /**
     * 检查触发条件，满足时激活
     */
    public final void updateTrigger()
    {
        super.updateTrigger();
        // doneBits 3 means both bits are set, and from then on triggers are no longer checked.
        if(this.doneBits == 3)
        {
            // Once done, a stats[38] of 1 requests the finish action on every call.
            if(this.stats[38] == 1)
            {
                this.setAction(Entity.ACTION_FINISH);
            }
            return;
        }
        if(!this.triggered)
        {
            // A running countdown replaces all trigger checks; activate runs on the call where it
            // reaches 0.
            if(this.waitTick > 0)
            {
                this.waitTick--;
                if(this.waitTick <= 0)
                {
                    this.triggered = true;
                    this.activate();
                }
                return;
            }
            // Type 6 and any type outside 0 to 6 never trigger here.
            switch(this.stats[37])
            {
            // 直接触发
            case 0:
                this.triggered = true;
                break;
            // 指定角色处于状态3时触发
            case 1:
            {
                Entity other;
                // The other actor must be of kind 98 and in state 3. A positive stats[39] delays
                // the trigger by that many ticks.
                if((other = (TimedActor) GameState.findActor(this.stats[40])) != null && GameState.kinds[other.baseInfo[0]] == 98 && other.baseInfo[3] == 3)
                {
                    if(this.stats[39] > 0)
                    {
                        this.waitTick = (short) this.stats[39];
                        break;
                    }
                    this.triggered = true;
                }
                break;
            }
            // 进入视野时触发
            case 2:
                if(Codec.overlaps(Camera.getViewRect(), this.getBox()))
                {
                    this.triggered = true;
                }
                break;
            // 指定角色隐藏时触发
            case 3:
            {
                Entity other;
                if((other = (TimedActor) GameState.findActor(this.stats[40])) != null && other.hasFlag(Entity.FLAG_HIDDEN))
                {
                    this.triggered = true;
                }
                break;
            }
            // 延时后触发
            case 4:
                // If stats[39] is 0 or less, no countdown starts and this case runs again next
                // tick.
                this.waitTick = this.stats[39];
                // With stats[39] at 30, this call starts the countdown and the 30th later call
                // triggers.
                break;
            // 变量非负时触发
            case 5:
                // Here stats[39] is an index into GameState.flags.
                if(GameState.flags[this.stats[39]] >= 0)
                {
                    this.triggered = true;
                }
                break;
            case 6:
                this.triggered = false;
                break;
            default:
                break;
            }
            // Starting a countdown does not set triggered, so activate waits for it.
            if(this.triggered)
            {
                this.activate();
            }
        }
    }

    public void onTick()
    {
        super.onTick();
        // A finished animation before any trigger counts as triggered, resets GameState.timer and
        // notifies Notifier.
        if(this.isAnimDone() && !this.triggered)
        {
            this.triggered = true;
            GameState.timer = 0L;
            if(Notifier.instance != null)
            {
                Notifier.instance.notifyFinished();
            }
        }
        // Dropping pathFinder each tick makes buildPath create a fresh one on its next call.
        this.pathFinder = null;
    }

    public final boolean isTriggered()
    {
        return this.triggered;
    }

    private void loadAnimStep(final int aid, final int stepIndex, final int pointIndex)
    {
        // Called for each new leg by activate and updateEffects.
        this.animParams[1] = (short)AnimTables.steps[aid].length;
        this.animParams[0] = (short)stepIndex;
        this.animParams[4] = AnimTables.steps[aid][this.animParams[0]][0];
        this.animParams[3] = (short)pointIndex;
        // 起点为所在格子的中心
        this.animParams[5] = (short)(this.baseInfo[8]/MapGrid.tileWidth() * MapGrid.tileWidth() + (MapGrid.tileWidth() >> 1));
        // The start point is the centre of the current tile; e.g. tile width 16 and x 37 give 37 /
        // 16 = 2, 2 * 16 = 32, plus 8 = 40.
        this.animParams[6] = (short)(this.baseInfo[9]/MapGrid.tileHeight() * MapGrid.tileHeight() + (MapGrid.tileHeight() >> 1));
        // 需要走到的坐标点
        int nextX = this.animParams[5] + AnimTables.offsets[this.animParams[4]][this.animParams[3] << 1];
        int nextY = this.animParams[6] + AnimTables.offsets[this.animParams[4]][(this.animParams[3] << 1) + 1];
        short facing = (short)this.facingToward(nextX, nextY, 0);
        // Facing 15 (already at the point) is not applied.
        if(facing != 15)
        {
            this.setHeading(facing);
        }

        // The point is snapped to its tile centre before the angle is taken, so the heading aims
        // at the spot updateEffects tests by tile.
        nextX = nextX/MapGrid.tileWidth()*MapGrid.tileWidth() + (MapGrid.tileWidth() >> 1);
        nextY = nextY/MapGrid.tileHeight()*MapGrid.tileHeight() + (MapGrid.tileHeight() >> 1);
        // 根据目标点方向计算每帧位移
        int angle = Codec.angleOf(nextX - this.baseInfo[8], -(nextY - this.baseInfo[9]));
        this.animParams[7] = (short)Codec.cosOf(this.stats[11], angle);
        this.animParams[8] = (short)-Codec.sinOf(this.stats[11], angle);
        // The step's animation goes into slot 11, which updateEffects applies while in state 9.
        this.animParams[11] = AnimTables.steps[this.stats[45]][this.animParams[0]][2];
        return;
    }

}
