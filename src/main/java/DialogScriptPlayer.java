/*
 * Plays short speech-bubble scripts shown above a speaker. tryStartScript picks the first
 * condition from condIndex onward that holds and wins GameState.tryAcquire, then parses that
 * script's bytes into stepData, delayData and varOps. loadSegment copies one segment into the
 * display fields; updateTick moves a tick counter through each segment's two delays, turns pages
 * of long text, applies flag changes and ends the script after the last segment. paintDialog, in
 * state 3 only, plays the box opening animation and then draws the current page. updateTick and
 * paintDialog share revealStart, revealEnd, textVisible and textRevealing, with paintDialog
 * cutting revealEnd to what fits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogScriptPlayer extends Actor
{
	/**
	 * Index of the playing segment; set back to 0 whenever a script ends or state is saved.
	 */
	private int segmentIndex;
	/**
	 * Counts updateTick calls since the segment or the current page began, compared against the
	 * segment's two delays.
	 */
	private int frameTimer;
	/**
	 * Number of three-short tag records in textSigns.
	 */
	private int textSignCount;
	
	private int savedColor;
	private int textColor;
	/**
	 * Counts parsed ops, flag ops included, against segmentCount.
	 */
	private int readCursor;
	/**
	 * Holds the op count read from the script's first byte; stepData and delayData get one segment
	 * per three of those ops.
	 */
	private int segmentCount;
	private int textId;

	private String currentText;
	private short[] textSigns;
	/**
	 * Frame state {frame, counter} of the box opening animation, advanced by drawBox.
	 */
	private short[] openingFrameState;
	/**
	 * Frame state of the open box's looping animation, kept apart from the opening one.
	 */
	private short[] openedFrameState;
	/**
	 * Five shorts per segment: type, speaker, two arguments and text id, filled by op 10.
	 */
	private short[] stepData;
	private short[] boxRect;
	/**
	 * Two tick counts per segment: how long the text stays shown, then how long it stays hidden
	 * before the next segment.
	 */
	private int[] delayData;
	private short boxSprite;
	private short boxAnim;
	/**
	 * 0 selects a two-line box and 1 a one-line box; other values keep the previous box settings.
	 */
	private int actionType;
	
	private int actorIndex;
	
	/**
	 * True while the box opening animation plays; text is drawn only after it clears.
	 */
	private boolean textRevealing;
	/**
	 * Cleared during a segment's second delay so the bubble disappears before the next segment.
	 */
	private boolean textVisible;
	private int maxLines;
	/**
	 * Character range of the page on screen; paintDialog lowers revealEnd to the first character
	 * that does not fit.
	 */
	private int revealStart;
	private int revealEnd;

	/**
	 * Flat list with four String entries per recorded op: segment index, flag index, op type and
	 * value; updateTick walks it in steps of four.
	 */
	private Vector varOps;

	// 存放一段脚本文本
	private byte[] scriptBytes;

	// 脚本的读取游标
	private int scriptPos;

	// 构造函数
	public DialogScriptPlayer()
	{
		// 初始化对话脚本播放器相关参数
		// 用于关联命令序号和参数
		this.varOps = new Vector();
		this.readCursor = 0;
		this.scriptPos = 0;
		this.segmentCount = 0;
		this.textRevealing = false;
		this.textVisible = true;
		this.boxSprite = 0;
		this.boxAnim = 0;
		this.boxRect = null;
		// Two lines until a segment's box type says otherwise.
		this.maxLines = 2;
		this.revealStart = 0;
		this.revealEnd = 0;
		this.savedColor = 0;
		// Default text colour in 0xRRGGBB form, set on the Graphics before each text draw.
		this.textColor = 0x765608;
		this.openingFrameState = new short[2];
		this.openedFrameState = new short[2];
	}

	// 尝试启动满足条件的对话脚本，启动成功返回true，否则返回false
	public final boolean tryStartScript()
	{
		// 如果已经在执行脚本了，则不进行操作，返回false
		if(this.running)
		{
			return false;
		}
		// 如果脚本条件为空，则直接返回true
		if(this.conditions == null)
		{
			// With no condition list nothing is started, yet true is returned.
			return true;
		}
		// 开始遍历所有脚本
		for(int i = this.condIndex; i < this.conditions.length; i++)
		{
			// 获取当前脚本的条件
			this.condition = this.conditions[i];
			// 根据条件类型判断是否跳过本段脚本
			switch(this.condition[0])
			{
			// Inside this switch, break falls through to starting the script and continue moves to
			// the next condition; any other condition type starts at once.
			case 0: // 主角在范围内且处于激活状态时执行
				if(this.isInRange() && GameState.hero.isActive())
				{
					break;
				}
				continue;
			case 1: // 按键且主角在范围内且处于激活状态时执行
				if(KeyInput.isDown(16384) && this.isInRange() && GameState.hero.isActive())
				{
					break;
				}
				continue;
			case 5: // 主角不在范围内时执行
				if(!this.isInRange())
				{
					break;
				}
				continue;
			default:
				break;
			}
			this.pendingMode = 1;
			// 获得对话脚本执行锁失败，则继续查找下一段脚本
			if(GameState.tryAcquire(this))
			{
				// 保存下一段要检查的脚本序号
				this.condIndex = (short) ((i + 1) % this.conditions.length);
				// With four conditions and script 3 starting, condIndex wraps to 0; the next
				// search begins after the script that ran.
				this.running = true;
				// 获取当前要执行的对话脚本
				this.scriptBytes = scriptTable[i];
				this.readCursor = 0;
				this.scriptPos = 0;
				// Variable ops of an earlier script are dropped.
				this.varOps.removeAllElements();
				this.segmentCount = 0;
				// 读取指令数
				this.segmentCount = this.scriptBytes[this.scriptPos++];
				// 每段对话需要5个参数
				this.stepData = new short[(this.segmentCount / 3) * 5];
				// 每段对话有前后两段延时
				this.delayData = new int[(this.segmentCount / 3) * 2];
				// 已读取的延时指令个数
				int delayCount = 0;
				// 当前指令序号，用于计算所属的对话段
				int opCount = 0;
				// Ops are grouped in threes by opCount: with ops 10, 26, 26, 10, 26, 26 the first
				// three fill segment 0 and the rest segment 1. delayCount's parity runs over the
				// whole script, so delay slots line up only when every segment has exactly two
				// delay ops.
				while (this.readCursor < this.segmentCount)
				{
					this.readCursor++;
					opCount++;
					// 读取指令
					byte op;
					switch ((op = this.scriptBytes[this.scriptPos++]))
					{
					// 加载对话数据
					case 10:
						// The slot base is segment times five; e.g. the fourth counted op (opCount
						// 4) writes slots 5 to 9.
						this.stepData[(opCount-1)/3 * 5 + 0] = (short) this.readParam(op, 0); // dialog action type
						this.stepData[(opCount-1)/3 * 5 + 1] = (short) this.readParam(op, 1); // dialog action target
						this.stepData[(opCount-1)/3 * 5 + 2] = (short) this.readParam(op, 2); // dialog action arg0
						this.stepData[(opCount-1)/3 * 5 + 3] = (short) this.readParam(op, 3); // dialog action arg1
						this.stepData[(opCount-1)/3 * 5 + 4] = (short) this.readParam(op, 4); // dialog action text
						break;
					// 变量操作数据
					case 16:
					{
						// Undoing the count keeps flag ops out of the three-op grouping, while
						// readCursor still counts them.
						opCount--;
						// 读取操作变量序号
						int varIndex = this.readParam(op, 0);
						// 读取操作类型
						int opType = this.readParam(op, 1);
						// 读取操作值
						int value = this.readParam(op, 2);
						// 仅仅预备操作数数据，变量值在对话段结束时处理
						if(varIndex >= 0)
						{
							// The tag is the segment of the last counted op, so a flag op joins
							// the segment being built; before any counted op, (0 - 1) / 3
							// truncates to segment 0.
							this.varOps.addElement(String.valueOf((opCount-1)/3));
							this.varOps.addElement(String.valueOf(varIndex));
							this.varOps.addElement(String.valueOf(opType));
							this.varOps.addElement(String.valueOf(value));
						}
						break;
					}
					// 对话前后延迟
					case 26:
					{
						int pauseTime = this.readParam(op, 0);
						System.out.println(">>执行延时：pauseTime=" + pauseTime);
						// 偶数次出现的是前一段延时，奇数次出现的是后一段延时
						if((delayCount++) % 2 == 0)
						{	
							// pauseTime becomes ticks by integer division; e.g. 30 with speed 3
							// gives 10.
							delayData[((opCount-1)/3)*2] = pauseTime / GameState.speed;
						}
						else
						{
							delayData[((opCount-1)/3)*2+1] = pauseTime / GameState.speed;
						}
						break;
					}
					default:
						System.out.println("warning>>在头顶上的对话脚本中使用了不支持的脚本");
						break;
					}
				}
				// 读取完成，开始第一段对话
				this.loadSegment();
				// 每3个值描述一个文本标签
				this.textSignCount = this.textSigns.length / 3;
				// paintDialog draws only while baseInfo[3] is 3.
				this.setState((short) 3);
				return true;
			}
		}
		
		// No condition held or every lock was refused, so the next call scans the whole list from
		// 0.
		this.condIndex = 0;
		return false;
	}
	
	/**
	 * The byte width of each parameter comes from GameState.scriptCodes for this op, and
	 * scriptPos moves past it.
	 */
	private int readParam(int op, int paramIndex)
	{
		// Parameters of an op must be read in index order, since each call starts where the
		// previous one stopped.
		int len = GameState.scriptCodes[op][paramIndex];
	    int result = Codec.readValue(this.scriptBytes, this.scriptPos, len);
	    this.scriptPos += len;
	    return result;
	}
	
	public final void updateTick()
	{
		boolean needRefresh = false;
	    this.frameTimer++;
	    // After the first delay: show the next page if paintDialog cut the text, otherwise keep
	    // the bubble hidden through the second delay and then finish the segment.
	    if(this.frameTimer > this.delayData[this.segmentIndex*2]) // 前半延时
	    {
	    	if(this.revealEnd < this.currentText.length())
	    	{
		    	// Each later page restarts frameTimer, so it also gets the full first delay.
		    	this.revealStart = this.revealEnd;
		    	this.revealEnd = this.currentText.length();
		    	this.frameTimer = 0;
	    	}
	    	else if(this.frameTimer > this.delayData[this.segmentIndex*2] + this.delayData[this.segmentIndex*2+1])
	    	{
	            // With delays 10 and 20 the text shows until frameTimer passes 10, is hidden from
	            // 11 to 30, and on 31 the flag op is applied and the next segment loads; entries
	            // of other segments are skipped.
	            for(int i = 0, size = this.varOps.size(); i < size; i+=4)
	            {
	            	int segIdx = Integer.parseInt((String) this.varOps.elementAt(i+0));
	            	if(segIdx != this.segmentIndex)
	            	{
	            		continue;
	            	}
	            	// 获取操作数变量的序号
	            	int varIndex = Integer.parseInt((String) this.varOps.elementAt(i+1));
	            	// 获取操作类型
	            	int opType = Integer.parseInt((String) this.varOps.elementAt(i+2));
	            	// 获取操作值
	            	int value = Integer.parseInt((String) this.varOps.elementAt(i+3));
	                if(varIndex >= 0)
	                {
		                if(opType == 1) // 替换
		                {
		                	GameState.flags[varIndex] = (short) value;
		                }
		                else if(opType == 0) // 加减法操作
		                {
		                	GameState.flags[varIndex] += (short) value;
		                }
		                else if (opType == 2)
		                {
		                	GameState.flags[varIndex] = (short)Codec.nextInt(value);
		                }
	                }
	                break;
	            }
	    		this.frameTimer = 0;
	    		this.segmentIndex++;
	    		needRefresh = true;
	    	}
	    	else
	    	{
	    		this.textVisible = false;
	    	}
	    }
        // After the last segment the player returns to state 0; loadSegment then reloads segment
        // 0, which paintDialog ignores outside state 3.
        if(this.segmentIndex >= (this.stepData.length/5))
        {
            this.segmentIndex = 0;
            this.running = false;
            this.setState((short) 0);
            this.frameTimer = 0;
            this.textVisible = false;
            needRefresh = true;
        }
        if(needRefresh)
        {
        	this.loadSegment();
        }
    }
	
	private void loadSegment()
	{
		// Both flags restart per segment, so the box opening animation plays again for each
		// segment.
		this.textVisible = true;
        this.textRevealing = true;
        this.actionType = this.stepData[this.segmentIndex*5 + 0];
	    this.actorIndex = this.stepData[this.segmentIndex*5 + 1];
	    this.textId = this.stepData[this.segmentIndex*5 + 4];
	    this.currentText = GameState.getText(this.textId);
	    this.textSigns = GameState.getSigns(this.textId);
	    this.textSignCount = this.textSigns.length / 3;
	    this.revealStart = 0;
	    this.revealEnd = this.currentText.length();
	    // Type 0 gives a 114 by 46 box with animations 1 and 2, type 1 a 114 by 23 box with 3 and
	    // 4, since paintDialog draws boxAnim + 1 once the box is open.
	    if(this.actionType == 0)
	    {
	    	this.boxSprite = 1;
	    	this.boxAnim = (short)1;
	    	this.boxRect = new short[]{0, 0, 114, 46};
	    	this.maxLines = 2;
	    }
	    else if(this.actionType == 1)
	    {
	    	this.boxSprite = 1;
	    	this.boxAnim = 3;
	    	this.boxRect = new short[]{0, 0, 114, 23};
	    	this.maxLines = 1;
	    }
	}
	
	public final void paintDialog(Graphics g)
	{
		// 只在对话执行状态下绘制
		if(3 == this.baseInfo[3])
		{
	        // actorIndex 0 means no speaker, 1 means the player, and any other value indexes
	        // GameState.entities.
	        if(this.actorIndex == 0)
	        {
	            return;
	        }
	        Entity actor;
	        if(this.actorIndex == 1) // 发言人是主角
	        {
	            actor = GameState.hero;
	        }
	        else
	        {
	        	actor = GameState.entities[this.actorIndex];
	        }
	        if (actor == null)
	        {
	            return;
	        }
	        
	        // 发言人的坐标
	        short x = actor.baseInfo[8];
	        short y = actor.baseInfo[9];
	        g.setColor(0);
	        if(this.textVisible && null != this.currentText && !actor.hasFlag(Entity.FLAG_HIDDEN) && actor.baseInfo[3] != 2)
	        {	
	        	// 对话框的屏幕坐标
	            int boxX = x - Camera.getX();
	            int boxY = y - Camera.getY();
	            
	            // 对话框是一帧一帧慢慢展开的
	            if(this.textRevealing)
	            {
	            	// openingFrameState holds the frame state of the opening animation. The text waits
	            	// until that animation returns to frame 0.
	            	if(DialogScriptPlayer.drawBox(g, this.boxSprite, this.boxAnim, this.openingFrameState, boxX, boxY))
	            	{
	            		this.textRevealing = false;
	            	}
	            }
	            else
	            {
	            	// Once open, the box loops animation boxAnim + 1 on its own frame state.
	            	DialogScriptPlayer.drawBox(g, this.boxSprite, (short)(this.boxAnim + 1), this.openedFrameState, boxX, boxY);
	            }
	            
	            // 对话框展开完成后，在框上绘制对话文本
	            if(!this.textRevealing)
	            {
	    	        String text = this.currentText;
	    	        
	    	        // 文本中的标签集合
	        		short[] specs = this.textSigns;
	        		
	        		// 当前显示文本的起点
	            	int startIdx = this.revealStart;
	            	
	            	// 当前显示文本的终点
	            	int endIdx = this.revealEnd;
	            	
	            	// 对话框最多显示的行数
	            	int yCount = this.maxLines;
	            	
	            	// 文本区域的左上角和宽度
	            	short xFrom = (short)(x - Camera.getX() - (this.boxRect[2] >> 1));
	    	        // The text block is centred on the speaker by half the box width and starts 55
	    	        // pixels plus the box height above the speaker; e.g. screen y 200 with a
	    	        // 46-high box starts at 99, drawn from 102.
	    	        short yFrom = (short)(y - Camera.getY() - 50 - this.boxRect[3] - 5);
	    	        short frameWidth = this.boxRect[2];
	    	        
	                int textX = xFrom;
	                int textY = yFrom + 3;
	                int line = 0;
	                
	                g.setColor(this.textColor);
	                // For each character only the first tag found at its index is acted on,
	                // because the tag search breaks after a match.
	                for( int i = startIdx; i < endIdx; i++) 
	                {
	                	// 是否强制换行
	                	boolean lineBreak = false;
	                    
	                    // specs[3*j]为标签所在字符位置，specs[3*j+1]为标签类型，specs[3*j+2]为标签参数
	                    for(int j = 0; j < this.textSignCount; j++)
	                    {
	                        if(i == specs[3*j+0])
	                        {
	                            switch(specs[3*j+1])
	                            {
	                            // 换行
	                            case 0:
	                            	lineBreak = true;
	                            	break;
	                            // 清除该标签
	                            case 1:
	                                // Marking the type -1 sends this tag to the default case on
	                                // later draws of the same text.
	                                specs[3*j+1] = -1;
	                                break;
	                            // 设置文字样式
	                            case 2:
	                                int value = (int) specs[3*j+2];
	                                g.setColor(GameState.getColor(value));
	                                g.setFont(GameState.getFont(value));
	                                GameState.applySign(g, g.getFont(), value);
	                                lineBreak = false;
	                            	break;
	                            // 恢复默认文字样式
	                            case 3:
	                            	g.setColor(GameState.getColor(0));
	                                g.setFont(GameState.getFont(0));
	                                GameState.applySign(g, g.getFont(), 0);
	                                lineBreak = false;
	                            	break;
	                            default:
	                                System.out.println("matchDialogSign():no match the dialog text sign = " + specs[3*j+1]);
	                            	lineBreak = false;
	                            	break;
	                            }
	                            break;
	                        }
	                    }
	                    // 获取当前文本字符
	                    char ch = text.charAt(i);
	                    // A new line starts on a line-break tag or when the next glyph would pass
	                    // the box's right edge.
	                    if(lineBreak || textX + g.getFont().charWidth(ch) > xFrom + frameWidth)
	                    {
	                        line++;
	                        textX = xFrom;
	                        textY += UiConstants.lineHeight;
	                        if(line >= yCount)
	                        {
	                        	// 超出行数，剩余文本留到下一次显示
	                        	endIdx = i;
	                        	// Setting endIdx to i ends the loop, and revealEnd becomes this
	                        	// index; e.g. with one line and 20 of 30 characters fitting,
	                        	// revealEnd is 20 and updateTick later shows 20 to 30.
	                        	continue;
	                        }
	                    }
	                	this.savedColor = g.getColor();
	                	g.setColor(this.savedColor);
	                	g.drawChar(ch, textX, textY, Graphics.LEFT | Graphics.TOP);
	                	textX += g.getFont().charWidth(ch);
	                    
	                    // Drawing the last character pins revealEnd to the full length, which
	                    // updateTick reads as the whole text shown.
	                    if(i == text.length()-1)
	                    {
	                    	endIdx = text.length();
	                    }
	                }
	                this.revealEnd = endIdx;
	            }
	        }
		}
	}

	/**
	 * Draws the current frame, then advances; returns true when frameState reads 0, 0 after
	 * advancing.
	 */
	private static boolean drawBox(Graphics g, int spriteId, short anim, short[] frameState, int x, int y)
	{
		boolean ret = false;
		Sprite sprite = FrameBank.sprites[spriteId];
        sprite.drawFrame(g, anim, frameState[0], x, y, false);
        sprite.advance(anim, frameState);
        if(frameState[0] == 0 && frameState[1] == 0)
        {
            ret = true;
        }
        return ret;
	}
	
	// 判定玩家是否在说话范围内
	private boolean isInRange()
	{
		Entity player = GameState.hero;
		short[] box = this.getBox();
		// The hero counts as in range when its position lies inside this actor's box.
		return Codec.isInside(player.baseInfo[8], player.baseInfo[9], box[0], box[1], box[2], box[3]);
	}
	
	// 结束当前对话并存储状态
	public final void saveState(DataOutputStream dos) throws IOException
	{
		// Any running script is stopped first, and only baseInfo is written, so a dialog in
		// progress is not resumed after loading.
		this.segmentIndex = 0;
        this.running = false;
        this.setState((short) 0);
        this.frameTimer = 0;
        this.textVisible = false;
        Codec.writeArray(this.baseInfo, dos);
	}

	public final void loadState(DataInputStream dis) throws IOException
	{
		// Only baseInfo is restored. Script fields are rebuilt the next time a script starts.
		this.baseInfo = Codec.readShortArray(dis);
	}

}
