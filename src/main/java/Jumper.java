/*
 * Drives an actor that waits, falls to groundY, plays a landing, idles, and then rises until it
 * reaches the camera's top y, where it returns to state 1 and signals a linked actor. Both
 * movements take motion data from a sprite: velocity starts at stepData[1] and gains stepData[3]
 * each frame. While the first and third values of its route box differ, it tests every hero for
 * overlap and calls hitBy. The linked actor, looked up by the id in stats[0x27], receives state
 * changes and copies of stats 4 and 5.
 */
import javax.microedition.lcdui.Graphics;

public final class Jumper extends TimedActor {

	  short homeX;
      short groundY;
      int pauseTicks;
      private int idleTicks;
      
	    public Jumper() {setFrameTable(stateTable);}
	    
	    private static short[][] stateTable =
	       {
	        {3,},
	        {},
	        {0,},
	        {},
	        {},
	        {},
	        {4,},
	        {},
	        {5,},
	        {1,},
	        {2,},
	        {5,},
	        {0,},
	       };
	    
	    private short[] drawParams = new short[2];
	    boolean waiting = false;
	    public final void initState() {
	    	// Linked actor id and timer limits from spawn data
	    	stats = new int[0x2E];
	        // stats[0x27] is the linked actor id, [0x25] the wait before falling and [0x26] the
	        // idle time before rising.
	        stats[0x27] = super.baseInfo[16];
	        stats[0x25] = super.baseInfo[17];
	        stats[0x26] = super.baseInfo[18];
	    	// The ids and limits are copied before super.initState finishes setup, and the actor
	    	// then starts in state 1, not waiting.
	    	super.initState();
	    	this.setState((short)1);
	    	waiting = false;
	    	
	    }
	    
	    private short velocity;
      public final boolean updateEffects()
      {
          short[] attackBox;
          // Hero overlap checks run every frame before the state logic and do not affect the
          // return value.
          if ((attackBox = this.getRoute())[0] != attackBox[2]) {
    
             for (int i = 0; i < GameState.heroes.length; ++i) {
                if (Codec.overlaps(this.getRoute(), GameState.heroes[i].getBox()) && GameState.heroes[i].hitBy(this)) {
                }
             }
          }

          if (super.updateEffects()) {
             return true;
          } else {
             // baseInfo[3] holds the current state. Cases 10, 11 and 12 return true; case 8 runs
             // onTick and falls through to return false.
             switch( super.baseInfo[3]) {
             case 8:
                this.onTick();
                
             default:
                break;
             case 10:

                // Velocity grows before the move, so with stepData[1] = 2 and stepData[3] = 1 the
                // actor moves 3, 4, then 5 pixels on successive frames.
                this.velocity += (short)this.stepData[3];
                this.moveTo(super.baseInfo[8], (short)(super.baseInfo[9] + this.velocity));
                // Once at or below groundY, it snaps to the ground and starts the landing state
                // 11.
                if (super.baseInfo[9] >= this.groundY) {
                   super.baseInfo[9] = this.groundY ;
                   this.setState((short)11);
                }

                return true;
             case 11:

                if (this.isAnimDone()) {
                   this.setState((short)0);
                   // Zeroing idleTicks restarts the onReset countdown toward the next rise.
                   idleTicks = 0;
                }

                return true;
             case 12:

                this.velocity += (short)this.stepData[3];
                this.moveTo(super.baseInfo[8], (short)(super.baseInfo[9] + this.velocity));
                // The rise ends at the camera's top y: the actor resets to state 1 and sends the
                // linked actor to state 15.
                if (super.baseInfo[9] <= (short)Camera.getY()) {
                   this.setState((short)1);
                   this.waiting = false;
                   ActorBehavior linked ;
                   if ((linked = (ActorBehavior) GameState.findActor(this.stats[0x27])) != null) {
                      linked.setState((short) 15);
                   }
                }
             }

             return false;
          }
       }
       
    private byte[] stepData = new byte[4];
    public final Sprite paintEffects(Graphics g, int x, int y)
    {
       Sprite sprite = super.paintEffects(g, x, y);

         // While falling or rising, an extra frame of animation 6 from sprite bank 1 is drawn at
         // the ground line, converted to screen y by subtracting the camera y.
         if (super.baseInfo[3] == 10 || super.baseInfo[3] == 12) {
         	sprite = FrameBank.sprites[1];
            sprite.advance(6, drawParams);
            sprite.drawFrame(g, 6, drawParams[0], x, this.groundY - Camera.getY(), false);
         }

         return sprite;

    }
    
    public final void setState(short newState)
    {
       super.setState(newState);
    }

    public final void updateMove()
    {
    	if (!waiting) return;
       // Post-increment: with stats[0x25] = 3, the fall starts on the fourth call.
       if (this.pauseTicks++ >= this.stats[0x25]) {
          this.setState((short)10);
          this.stepData = FrameBank.sprites[super.baseInfo[6]].getMotion(super.baseInfo[7]);
          this.velocity = (short)this.stepData[1];
       }
    }

   

    public final void onReset()
    {
    	super.onReset();
    	

      // Post-increment: the rise starts once idleTicks has reached stats[0x26].
      if (this.idleTicks++ >= this.stats[0x26]) {
         this.setState((short)12);
         this.stepData = FrameBank.sprites[super.baseInfo[6]].getMotion(super.baseInfo[7]);
         this.velocity = (short)this.stepData[1];
      }

    }

    public final void onTick()
    {
    	super.onTick();
    	 ActorBehavior linked;
         if (this.isAnimDone()) {
            // armed is cleared here, so the linked actor is sent to state 8 only once per arming.
            if ((linked = (ActorBehavior) GameState.findActor(this.stats[0x27])) != null && armed)
            {
            	armed = false;
               linked.tickCount = 0;
               linked.setState((short)8);
               linked.stats[4] = this.stats[4];
               linked.stats[5] = this.stats[5];
       
            }
         }

    }

    public final void onAct()
    {
    	 ActorBehavior linked ;
         // Passes stats 4 and 5 to the linked actor on every call while it exists.
         if ((linked = (ActorBehavior) GameState.findActor(this.stats[0x27])) != null) {
            linked.stats[4] = this.stats[4];
            linked.stats[5] =this.stats[5];

         }
   
         // When the animation ends, the actor returns to state 0.
         if (this.isAnimDone()) {
            this.setState((short)0);
   
         }
    }
 }
