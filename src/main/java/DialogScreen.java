/*
 * Runs the game's modal message box and a few menu screens, all as static state shared by the
 * whole program. showDialog configures a box, and updateDialog grows it by 50 pixels per call
 * before turning soft-key presses into pendingAction. paintDialog draws the box only once it has
 * reached full size. setState records the screen number and builds that screen's cursors and
 * flags; updateState then handles keys for that screen each frame, and paintState draws it. The
 * load, save and pause screens open a box and then wait in a flag until pendingAction turns
 * positive, which happens only when the box closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {

    /**
     * Counts paintDialog calls for a type 6 box and is reset only by showDialog with type 6. Once
     * it passes 15, the box's text and labels are cleared.
     */
    private static short holdTicks = 0;
    
    /**
     * Set by showDialog and cleared by updateDialog when a soft key or the type 6 timeout closes
     * the box.
     */
    public static boolean active;
    /**
     * Animated box size in pixels. It starts at 0 and grows toward targetWidth and targetHeight in
     * updateDialog; keys and painting wait until both targets are reached.
     */
    private static int curWidth;
    private static int curHeight;
    /**
     * Result of the last box: 0 while it is open, 1 for the left soft key, 2 for the right, 3 when
     * a type 6 box times out. Reading it does not clear it; only the next showDialog does.
     */
    private static int pendingAction;
    private static int targetWidth;
    private static int targetHeight;
    private static String titleText;
    private static String leftButtonText;
    private static String rightButtonText;
    /**
     * Text offset in pixels, always 0 or negative; each scroll step moves it by lineHeight + 2.
     */
    private static int scrollOffset;
    /**
     * Laid-out text height returned by the last paintDialog, so updateDialog's scroll limits use
     * the value from the previous paint.
     */
    private static int contentHeight;
    private static int dialogType;
    /**
     * Screen number in place before the last setState or pushState.
     */
    private static int prevState;
    /**
     * Screen number handled by updateState and paintState; the -1 set by pushState matches no
     * case, so both do nothing.
     */
    public static int state = 0;
    
  
    /**
     * Scratch rectangle from Codec.getRect; each paint method reloads it before use.
     */
    private static short[] layoutRect;
    /**
     * Cycles through 0 to 6, one step per updateState call.
     */
    private static int frameCounter;

    /**
     * Three-byte cursors share the layout read by moveCursor: [0] is the selected index, [1] the
     * item count, and [2] the orientation (0 moves with keys 4 and 8, 1 with keys 1 and 2).
     */
    private static byte[] slotCursor = new byte[3];
    /**
     * One 9-byte row per entry, filled with fixed values by setState(6); the row's byte 7 holds
     * UiConstants.lineHeight.
     */
    private static byte[][] slotCells = new byte[1][];
    /**
     * Built by setState(6) over the two upgradeMenuItems entries.
     */
    private static byte[] upgradeCursor;
    
    // Upgrade menu items
    private static String[] upgradeMenuItems = {"升级", "快捷键"};
    /**
     * Two 9-byte buffers, allocated once by the static block below.
     */
    private static byte[][] slotBuffers = new byte[2][];

    
   
    /**
     * Loaded on demand by loadImages and then kept.
     */
    private static Image rangeImage;
    private static Image brangeImage;
    /**
     * Sub-states of the save screen (111). While one of them is set, updateState ignores keys and
     * waits for the result box to close, then clears the flag.
     */
    private static boolean saveFailed;
    private static boolean saveNotAllowed;
    private static boolean saveDone;
    /**
     * Selected slot, 0 or 1. Record ids passed to GameState are slotIndex + 1, so the two slots
     * are records 1 and 2.
     */
    private static int slotIndex;
    

    static {
        slotBuffers[0] = new byte[9];
        slotBuffers[1] = new byte[9];
    }

  
    /**
     * Puts a cursor on its first item. itemCount bounds the wrap-around in moveCursor, and
     * direction picks the key pair that moves it.
     */
    private static void initCursor(byte[] cursor, int itemCount, int direction) {
        cursor[0] = 0;                
        cursor[1] = (byte) itemCount;  
        cursor[2] = (byte) direction; 
    }

  
    /**
     * Reads one frame of keys for a cursor. cursor[2] only decides which key pair moves cursor[0]:
     * keys 4 and 8 for orientation 0, keys 1 and 2 for orientation 1. The returned code depends
     * only on the key: 4 gives -7, 8 gives -6, 1 gives -4 and 2 gives -5, so callers also see the
     * keys that do not move this cursor. Later checks overwrite earlier ones, so 20480 (-1) or
     * 8192 and 32768 (-2) win over any direction, and -3 means no relevant key was pressed.
     */
    private static int moveCursor(byte[] cursor) {
        int result = -3;

    
        if ((cursor[2] == 0 && KeyInput.isDown(4))  
            || (cursor[2] == 1 && KeyInput.isDown(1))) {  
            // Stepping back from index 0 wraps to the last item, so with 3 items index 0 becomes
            // 2.
            cursor[0]--;
            if (cursor[0] < 0) {
                cursor[0] = (byte) (cursor[1] - 1);  
            }

            if (cursor[2] == 0) {
                result = -7;  
            }
            if (cursor[2] == 1) {
                result = -4;  
            }
        }


        if ((cursor[2] == 0 && KeyInput.isDown(8)) 
            || (cursor[2] == 1 && KeyInput.isDown(2))) {  
            cursor[0]++;
            // Stepping past the last item wraps to the first, so with 3 items index 2 becomes 0.
            if (cursor[0] > cursor[1] - 1) {
                cursor[0] = 0;  
            }

            if (cursor[2] == 0) {
                result = -6;
            }
            if (cursor[2] == 1) {
                result = -5;
            }
        }

    
        // This key pair only reports a code and leaves cursor[0] unchanged.
        if ((cursor[2] == 0 && KeyInput.isDown(1)) 
            || (cursor[2] == 1 && KeyInput.isDown(4))) {  
            if (cursor[2] == 0) {
                result = -4;
            }
            if (cursor[2] == 1) {
                result = -7;
            }
        }


        if ((cursor[2] == 0 && KeyInput.isDown(2))
            || (cursor[2] == 1 && KeyInput.isDown(8))) {  
            if (cursor[2] == 0) {
                result = -5;
            }
            if (cursor[2] == 1) {
                result = -6;
            }
        }


        // Checked last so a confirm or cancel replaces any direction code set above in the same
        // frame.
        if (KeyInput.isDown(20480)) {
            result = -1;
        }
        else if (KeyInput.isDown(8192) || KeyInput.isDown(32768)) {
            result = -2;
        }

        return result;
    }

  
    public static boolean noSaveFound = false;
    private static boolean loadErrorShown = false;
    private static String[] pauseMenuItems = {
        "返回游戏",
        "帮助",
        "返回主菜单",
    };
    
    private static byte[] optionCursor;
    private static boolean inputLocked = false;
    private static byte[] pauseMenuCursor;
    private static boolean confirmingReturn = false;

 
    /**
     * Each image loads only while its field is still null, so repeated calls reuse the first load.
     */
    public static void loadImages() {
        if (DialogScreen.rangeImage == null) {
            DialogScreen.rangeImage = Codec.loadImage("range");
        }
        if (DialogScreen.brangeImage == null) {
            DialogScreen.brangeImage = Codec.loadImage("brange");
        }
    }


    /**
     * Sets up a new box and restarts its opening animation from zero size. Types 0 and 6 are 210
     * wide and three lines plus 3 pixels high, types 1 and 4 are 210x145, type 3 is 238x318, and
     * type 5 covers the whole 240x320 screen. Any other type keeps the previous target size. Only
     * type 6 resets holdTicks, which starts its timeout.
     */
    private static void showDialog(String title, String leftBtn, String rightBtn, int type) {
        DialogScreen.titleText = title;               // Dialog title
        DialogScreen.leftButtonText = leftBtn;       // Left button text
        DialogScreen.rightButtonText = rightBtn;     // Right button text
        DialogScreen.curWidth = 0;                   // Current dialog width
        DialogScreen.curHeight = 0;                  // Current dialog height
        DialogScreen.pendingAction = 0;              // Pending action code (0=none)
        DialogScreen.active = true;                  // Dialog is active
        DialogScreen.scrollOffset = 0;               // Scroll position
        DialogScreen.dialogType = type;              // Dialog variant
        switch (type) {
            default:
                break;
                
            case 0:  // Standard dialog
                targetWidth = 210;
                // With a lineHeight of 16 this gives 51 pixels.
                targetHeight = UiConstants.lineHeight * 3 + 3;
                break;
                
           
            case 1:
            case 4:  // Custom dialog
                DialogScreen.targetWidth = 210;
                DialogScreen.targetHeight = 145;
                break;
                
            case 3:  // Full-screen dialog
                DialogScreen.targetWidth = 238;
                DialogScreen.targetHeight = 318;
                break;
                
            case 5:  // Confirmation dialog
                DialogScreen.targetWidth = 240;
                DialogScreen.targetHeight = 320;
                break;
                
            case 6:  // Auto-dismiss dialog
                holdTicks = 0;
                targetWidth = 210;
                targetHeight = UiConstants.lineHeight * 3 + 3;
                break;
        }

    }

 
    /**
     * Draws the current box centered on a 240x320 screen. Until the box is fully grown, only the
     * type 5 backdrop is painted. The text block returns its laid-out height into contentHeight,
     * which drives the scroll arrows here and the scroll limits in updateDialog. The visible text
     * area is curHeight - 22, less type 3's extra top offset.
     */
    public static void paintDialog(Graphics g) {
        // Shift binds more loosely than minus, so this is (240 - curWidth) / 2; a 210-wide box
        // starts at x 15.
        int baseX = 240 - curWidth >> 1;
        int baseY = 320 - curHeight >> 1;

        // Runs before the size check, so the type 5 backdrop is painted even while the box is
        // still growing.
        if (dialogType == 5) {
            Codec.paintBackground(g, 0);
        }

        if (curWidth < targetWidth || curHeight < targetHeight) {
            return;
        }

        g.setColor(15132164);

        // A null title skips the text, the timer and the arrows, leaving only the button labels.
        if (titleText != null) {
        	int yOffset = 0;  // Additional Y offset for layout
            // Type 3 moves the text 25 pixels lower and shortens the text area by the same amount.
            if (dialogType == 3) {
            	yOffset += 25;
            }

            if (dialogType == 4) {
            	// Type 4 uses the plain text block, with anchor 20 (TOP|LEFT in MIDP terms) and
            	// the color set above.
            	contentHeight = Codec.drawTextBlock(
                    g, titleText, scrollOffset,                 // Display params
                    baseX + 3, baseY + yOffset + 5,             // Position
                    curWidth - 8, curHeight - 22 - yOffset,     // Size
                    20                                          // Alignment
                );
            }
            
            else {

                // Every type except 4 sets black as the current color and uses the two-color
                // block, with anchor 17 (TOP|HCENTER).
                g.setColor(0);

               
            	contentHeight = Codec.drawColoredTextBlock(
                    g, titleText, scrollOffset,                 // Display params
                    baseX + 3, baseY + yOffset + 5,           // Position
                    curWidth - 8, curHeight - 22 - yOffset,   // Size
                    17,                                        // Alignment (center)
                    0xFF0000,                                  // Colors
                    0xFFFFFF
                );
            }

            // Handle auto-dismiss timer
            if (dialogType == 6 && holdTicks++ > 15) {
                // Clear dialog content after timeout
                titleText = null;
                // holdTicks is only incremented for type 6, so the clear happens on the 17th
                // full-size paint. updateDialog then sees the null title and closes the box with
                // action 3.
                leftButtonText = null;
                rightButtonText = null;
            }

            // Draw scroll indicators
            
            // Up arrow if content is scrolled below top
            if (scrollOffset < 0) {
                Codec.drawIcon(
                    g, 4000,                                  // Arrow image ID
                    baseX + curWidth >> 1,                    // Centered X
                    baseY + 5                                 // Near top Y
                );
            }
            
            // Down arrow if more content below
            if (scrollOffset > curHeight - 22 - contentHeight) {
                // Shown while scrollOffset is above the lowest offset that still fills the area.
                // With a 123-pixel area and 200 pixels of text the limit is -77, so offsets 0 down
                // to -72 show the arrow.
                Codec.drawIcon(
                    g, 4000,                                  // Arrow image ID
                    baseX + curWidth >> 1,                    // Centered X
                    baseY + curHeight - 3                     // Near bottom Y
                );
            }
        }

        // Draw button prompts
        
        // Left button
        if (leftButtonText != null) {
            // Anchor 36 (BOTTOM|LEFT) places the label in the lower-left corner just inside the
            // box. Labels draw even when the title is null.
            Codec.drawBorderedString(
                g, leftButtonText,                           // Button text
                baseX + 4, baseY + curHeight - 2,           // Position
                36,                                          // Alignment
                16777215,                                    // Text color (white)
                0
            );
        }
        
        // Right button
        if (rightButtonText != null) {
            // Anchor 40 (BOTTOM|RIGHT) mirrors the left label against the right edge.
            Codec.drawBorderedString(
                g, rightButtonText,                          // Button text
                baseX + curWidth - 4, baseY + curHeight - 2, // Position
                40,                                          // Alignment
                16777215,                                    // Text color (white)
                0
            );
        }
    }


    /**
     * Advances the open box by one frame. While it is growing, each call adds 50 to both sizes,
     * clamps them to the targets and discards input. A 210x145 box therefore takes 5 growth calls
     * (width 50, 100, 150, 200, 210; height full by the third) before a later call reacts to keys.
     * After that only the first matching key is handled: a soft key closes the box and records
     * pendingAction, while the scroll keys return without clearing input.
     */
    public static void updateDialog() {
        // Check if dialog has reached target size
        if (curWidth < targetWidth || curHeight < targetHeight) {
            // Animate dialog opening
            curWidth += 50;
            if (curWidth > targetWidth) {
                curWidth = targetWidth;
            }
            
            curHeight += 50;
            if (curHeight > targetHeight) {
                curHeight = targetHeight;
            }
            KeyInput.clear();
            return;
        }

        // Check left button (Softkey Left)
        if (KeyInput.isDown(4096) && leftButtonText != null && leftButtonText != "") {
            pendingAction = 1;  // Left button clicked
            active = false;     // Close dialog
            KeyInput.clear();
            return;
        }

        // Check right button (Softkey Right)
        if (KeyInput.isDown(8192) && rightButtonText != null && rightButtonText != "") {
            pendingAction = 2;  // Right button clicked
            active = false;     // Close dialog
            KeyInput.clear();
            return;
        }

        // Handle scrolling with UP key
        if (KeyInput.isDown(1)) {
            // Only allow scrolling if content height exceeds display area
            if (contentHeight >= curHeight - 22 
                && (scrollOffset += UiConstants.lineHeight + 2) > 0) {
                scrollOffset = 0;  // Cap at top
            }
            return;
        }

        // Handle scrolling with DOWN key
        if (KeyInput.isDown(2)) {
            // Only allow scrolling if there's more content below
            if (contentHeight >= curHeight - 22 
                && Math.abs(scrollOffset) + (curHeight - 22) < contentHeight) {
                scrollOffset -= UiConstants.lineHeight + 2;
            }
            return;
        }

        // Special behavior for auto-dismiss dialog type
        if (dialogType == 6 && titleText == null) {
            pendingAction = 3;  // Timer expired
            active = false;     // Close dialog
            KeyInput.clear();
        }
    }
    
    public static boolean noSel = false;
    /**
     * Runs one frame of the current screen. States 13 (load) and 111 (save) each have a two-slot
     * picker plus flags that park the screen while a result box is open; 15 is the pause menu and
     * 14 an option list. A flag is cleared only once pendingAction turns positive. Because
     * showDialog zeroes pendingAction, a flag set together with a new box stays set until that box
     * closes.
     */
    public static void updateState()
    {
    	// Counts 1 to 6 and then wraps to 0, seven values per cycle.
    	if (++frameCounter > 6) {
    	    frameCounter = 0;
    	}

    	switch (state) {
    	case 13:
    	    // Game loading state
    	    if (noSaveFound) {
    	        // No save file found
    	        int action = pendingAction;
    	        if (action > 0) {
    	            noSaveFound = false;
    	        }
    	    } else if (loadErrorShown) {
    	        // Error loading save - wait for acknowledgment
    	        int action = pendingAction;
    	        if (action > 0) {
    	            loadErrorShown = false;
    	        }
    	    } else {
    	        // Show dialog to confirm loading game
    	        if (KeyInput.isDown(20480)) {
    	            // Only a slot marked used is read, as record slotIndex + 1.
    	            if (GameState.slotUsed[slotIndex]) {
    	                // Save exists - load it
    	                if (!GameState.loadRecord("XY1_RMS_GAME", slotIndex + 1)) {
    	                    // This type 0 box has only a left label, so only the left soft key can
    	                    // close it and release the flag.
    	                    loadErrorShown = true;
    	                    showDialog(
    	                        "存档读取错误！",  // Save loading error
    	                        "确认", null, 0
    	                    );
    	                } else {
    	                    // Parking the screen at -1 stops it from handling keys before the
    	                    // loaded game starts.
    	                    pushState();
      
    	                    GameState.startLoaded();
    	                }
    	            } else {
    	                // No save file to load
    	                noSaveFound = true;
    	                // The labels are single spaces, so either soft key can close the box
    	                // early; otherwise the type 6 timeout closes it. The mode switch happens
    	                // at once, while the box is still showing.
    	                showDialog("没有有效存档", " ", " ", 6);  // No valid saves
    	                GameState.setMode((byte)2);
    	            }
    	            KeyInput.clear();
    	        } else if (KeyInput.isDown(8192)) {
    	            // Right option (cancel/menu)
    	            pushState();
    	            // Cancelling also parks the screen at -1 before switching mode.
    	            GameState.setMode((byte)2);
    	            KeyInput.clear();
    	        } else if (KeyInput.isDown(8)) {
    	            // Down arrow - select save slot
    	            slotIndex = 1;
          
    	            // There are only two slots: key 8 selects index 1 and key 4 index 0, with no
    	            // wrap-around.
    	            KeyInput.clear();
    	        } else if (KeyInput.isDown(4)) {
    	            // Up arrow - select save slot
    	            slotIndex = 0;
    	    
    	            KeyInput.clear();
    	        }
    	    }
    	    break;

    	case 15:
    	    // In-game menu
    	    if (confirmingReturn) {
    	        // Handle confirmation dialog
    	        int action = pendingAction;
    	        // The type 5 box shown below can only end with 1 or 2, and 3 is accepted as well.
    	        // While the box is open pendingAction stays 0, so this keeps waiting.
    	        if (action == 1 || action == 3) {
    	            // User confirmed return to main menu
    	            GameState.reset();
    	            // Resets the game and parks this screen at -1 before switching to mode 2.
    	            pushState();
  
    	            GameState.setMode((byte)2);
    	            confirmingReturn = false;
    	        } else if (action == 2) {
    	            // User cancelled return
    	            confirmingReturn = false;
    	        }
    	    } else {
    	        // Handle menu selection
    	        int action = moveCursor(pauseMenuCursor);
    	        // Only a confirm acts here; direction codes just move pauseMenuCursor[0], which
    	        // paintState highlights.
    	        if (action == -1) {
    	            // Indices follow the order of pauseMenuItems.
    	            switch (pauseMenuCursor[0]) {
    	            case 0:
    	                // Return to game
    	                GameState.setMode((byte)4);
    	                break;
    	
    	            case 1:
    	                // Help/Instructions
    	                GameState.setMode((byte)2);
    	                GameState.showHelp = true;
    	                break;
    	
    	            case 2:
    	                // Return to main menu - show confirmation
    	                confirmingReturn = true;
    	                // Type 5 covers the screen and paints the backdrop behind it.
    	                // confirmingReturn makes the following frames wait for its result.
    	                showDialog(
    	                    "是否返回主菜单？&(未保存的游戏将丢失)",      // Return to main menu? (unsaved game will be lost)
    	                    "确定", "取消", 5  // Confirm/Cancel
    	                );
    	                break;
    	
    	            }
    	            KeyInput.clear();
    	        }
    	    }
    	    break;
    	case 14:
    	    // Option menu state
    	    int result = moveCursor(optionCursor);
    	    // A confirm only clears input; moving the cursor is this screen's only effect.
    	    if (result == -1) {
    	        // Option selected
    	        KeyInput.clear();
    	    }
    	    break;
    	case 111:
            // Save game state
            if (saveDone) {
                // Save completed successfully
                int action = pendingAction;
                // Each flag clears once its box closes with any action, which returns the screen
                // to slot selection.
                if (action > 0) {
                    saveDone = false;  // Reset flag on next action
                }
            } else if (saveNotAllowed) {
                // Save not allowed
                int action = pendingAction;
                if (action > 0) {
                    saveNotAllowed = false;
                }
            } else if (saveFailed) {
                // Save operation failed
                int action = pendingAction;
                if (action > 0) {
                    saveFailed = false;
                }
            } else {
                // Waiting for user to select save slot
                
                if (KeyInput.isDown(8)) {
                    // Down arrow - select save slot
                    slotIndex = 1;
                    KeyInput.clear();  // Clear input
                }
                
                // Both slot keys are tested in the same frame, and each clears input when it
                // fires.
                if (KeyInput.isDown(4)) {
                    // Up arrow - select save slot
                    slotIndex = 0;
                    KeyInput.clear();  // Clear input
                }
                
                // A nonzero flags[60] blocks saving and shows a refusal box instead.
                if (KeyInput.isDown(20480)) {
                    // Confirm save operation
                    if (GameState.flags[60] == 0) {
                        // Save is allowed, attempt to save
                        if (GameState.saveRecord(
                                "XY1_RMS_GAME", 
                                slotIndex + 1)) {
                            // Re-reads the info for the slot just written, so the picker shows the
                            // new record.
                            loadSlot(slotIndex + 1);
                            saveDone = true;
                            String saveMsg = "保存成功";
                  
                            // This success box has no soft-key labels, so only the type 6 timeout
                            // closes it, and saveDone then clears on action 3. The mode returns to
                            // lastMode at once, while the box keeps showing.
                            showDialog(
                                saveMsg,                          // Success message
                                null, null, 6
                            );
                            GameState.setMode(GameState.lastMode);
                       
                        } else {
                            // The failure and refusal boxes are type 6 with a left label, so they
                            // close on the left soft key or on timeout.
                            saveFailed = true;
                            showDialog(
                                "保存时出现错误！",                 // Save error
                                "确认", null, 6  // Confirm
                            );
                        }
                    } else {
                        // Save not allowed
                        saveNotAllowed = true;
                        showDialog(
                            "当前无法保存记录！",              // Save not allowed
                            "确认", null, 6  // Confirm
                        );
                    }
                    KeyInput.clear();  // Clear input
                }
                
                // Return to previous state (cancel save)
                else if (KeyInput.isDown(8192) || KeyInput.isDown(32768)) {
                    // Cancelling parks the screen at -1 and returns to GameState.lastMode without
                    // clearing input.
                    pushState();
                    GameState.setMode(GameState.lastMode);
                }
            }
            break;
    		
        }
    }

    
    /**
     * Draws the current screen; states with no case, including -1, draw nothing. States 14 and 15
     * list the pauseMenuItems strings on black, with the selected row in red. States 13 and 111
     * draw a yes/no panel whose question depends on the state.
     */
    public static void paintState(Graphics g)
    {
      
        
        final int state = DialogScreen.state;
   
        
  
        	switch (state) {
        	case 14:
            {
              

                
             
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

  
                final int fontHeight = g.getFont().getHeight();
                int yOffset = 40;  // 绘制的Y坐标偏移
                int xCenter = 120; // 居中显示的X坐标

                // 绘制菜单项
                for (int i = 0; i < pauseMenuItems.length; i++) {
                    // Rows are two font heights apart starting at y 40, so a 16-pixel font gives
                    // 40, 72 and 104.
                    yOffset = 40 + i * fontHeight * 2;  // 每项间隔

                    // 高亮当前选中的选项
                    if (optionCursor[0] == i) {
                        g.setColor(0xFF0000);  // 选中项为红色
                        if (optionCursor[0] == 1) {
                            // 选中项绘制方式
                            g.drawString(pauseMenuItems[optionCursor[0]], xCenter, yOffset, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString(pauseMenuItems[optionCursor[0]], xCenter, yOffset, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        // 普通项为白色
                        g.setColor(0xFFFFFF);
                        g.drawString(pauseMenuItems[i], xCenter, yOffset, Graphics.HCENTER | Graphics.TOP);
                    }    
                }
              
                g.setColor(0xFFFFFF);      
                g.drawString("确定", 200, 300, Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0,210, 320);
                return;
            }
            case 15:
            {
              

                
             
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);

  
                final int fontHeight = g.getFont().getHeight();
                int yOffset = 40;  // 绘制的Y坐标偏移
                int xCenter = 120; // 居中显示的X坐标

                // 绘制菜单项
                for (int i = 0; i < pauseMenuItems.length; i++) {
                    yOffset = 40 + i * fontHeight * 2;  // 每项间隔

                    // 高亮当前选中的选项
                    if (pauseMenuCursor[0] == i) {
                        g.setColor(0xFF0000);  // 选中项为红色
                     
                        // Both kinds of row share the 0x40412F shadow color; only the text color
                        // marks the selection.
                        Codec.drawShadowedString(g, pauseMenuItems[pauseMenuCursor[0]], xCenter, yOffset, Graphics.HCENTER | Graphics.TOP, 0xFF0000,
                			    0x40412F);

                    } else {
                        // 普通项为白色
                        g.setColor(0xFFFFFF);
                  
                        Codec.drawShadowedString(g, pauseMenuItems[i], xCenter, yOffset, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF,
                		    0x40412F);
                    }    
                }
              
                g.setColor(0xFFFFFF);      
                g.drawString("确定", 20, 300, Graphics.TOP | Graphics.LEFT);
                return;
            }
        		
          
            case 111:
            case 13:
                // Both states share one panel; only the question differs.
                paintYesNo(g, state == 13 ? "是否读取存档"
                		: "是否覆盖存档？");
                break;

     

            default:
                break;
        }
    }
   
    /**
     * Switches screens and prepares the new one, storing the old value in prevState first. Cases
     * 6, 111, 13, 14 and 15 rebuild their cursors, flags or slot data; any other value, including
     * 2 and 22, only changes state.
     */
    public static void setState(int newState)
    {
    	prevState = state;
    	state = newState;
    	
    	
    	
    	
    	switch (newState) {
   

            case 2:
             
                break;
            
            case 22:
       
                break;
            case 6:
        
                // Initialize cursors and cell data
                initCursor(slotCursor, 1, 0);
                
                // slotCells has a single row, reallocated each time state 6 is entered.
                for (int i = 0; i < slotCells.length; i++) {
                    slotCells[i] = new byte[9];
                    slotCells[i][0] = 0;
                    slotCells[i][1] = 0;
                    slotCells[i][2] = 1;
                    slotCells[i][3] = 4;
                    slotCells[i][4] = 4;
                    slotCells[i][5] = -1;
                    slotCells[i][6] = 1;
                    slotCells[i][7] = (byte) UiConstants.lineHeight;
                    slotCells[i][8] = 0;
                }

                upgradeCursor = new byte[3];
                initCursor(upgradeCursor, upgradeMenuItems.length, 0);
          
                break;

            case 111:
                // Save game options
                slotIndex = 0;
                saveFailed = false;
                saveNotAllowed = false;
                saveDone = false;
                loadSlot(1);
                break;

            case 13:
                // Load game options
                noSaveFound = false;
                // Refreshes which slots are used before their info is read; updateState checks
                // GameState.slotUsed.
                loadErrorShown = false;
                slotIndex = 0;
                GameState.checkSlots();              
                GameState.loadSlotInfo();
                break;

       
            case 14:
                // Option menu
                confirmingReturn = false;
                optionCursor = new byte[3];
                // Three items with orientation 1, so keys 1 and 2 move the selection and wrap
                // around.
                initCursor(optionCursor, pauseMenuItems.length, 1);

                break;

            case 15:
                // In-game menu
                confirmingReturn = false;
                pauseMenuCursor = new byte[3];
                // A fresh cursor each time the menu opens, so the selection starts on the first
                // item.
                initCursor(pauseMenuCursor, pauseMenuItems.length, 1);
                break;

            default:
                break;
        }
    	
    	

    }
    
    /**
     * Parks the screen, since -1 matches no case in updateState or paintState. Unlike setState it
     * runs no setup, and it leaves prevState on the screen just left.
     */
    public static void pushState() {
    	prevState = state;
    	state = -1;
    }

    /**
     * Fills in black over width+1 by height+1 pixels, the same area drawRect outlines for that
     * size, then restores the caller's color.
     */
    public final static void fillBlackRect(Graphics g, int x, int y, int width, int height, int color)
    {
        int savedColor = g.getColor();
        g.setColor(0);
        g.fillRect(x, y,  width+1, height+1);
        g.setColor(savedColor);
    }
    
    /**
     * Outlines the fixed rectangle from (2,2) to (236,316) in 0x40412F, then restores the caller's
     * color.
     */
    public final static void drawFrameBorder(Graphics g, int x, int y, int width, int height, int color)
    {
        int savedColor = g.getColor();
        g.setColor(0x40412F);
        g.drawRect(2,2,234,314);
        g.setColor(savedColor);
    }

    /**
     * Paints the status panel from layout part 3: a number, three gauges, the skill icons and a
     * filled bar. Each gauge width is the rectangle's width scaled by current over maximum,
     * multiplying first so integer division keeps precision: a 60-pixel bar at 30 of 120 gives 15.
     * A maximum stat of zero throws an ArithmeticException.
     */
    public static void paintHud(Graphics g) {
        Codec.paintPart(g, 3, 2);
        
        // Draw number from player stats
        layoutRect = Codec.getRect(3, 12);
        // Shifts the number three pixels right within its rectangle.
        layoutRect[0] += 3;
        Codec.drawText(g, String.valueOf(GameState.hero.stats[8]), layoutRect, 3, 20);
        
        // Draw HP bar
        layoutRect = Codec.getRect(3, 10);
        int width = layoutRect[2] * GameState.hero.stats[4] / GameState.hero.stats[5];
        
        Codec.paintGauge(g, 3, 10, width, 0xFFFFFFFF);
        
        // Draw MP bar
        layoutRect = Codec.getRect(3, 11);
        width = layoutRect[2] * GameState.hero.stats[6] / GameState.hero.stats[7];
        Codec.paintGauge(g, 3, 11, width, 0xFFFFFFFF);
        
        // Draw MP reserve bar
        int rage = GameState.hero.stats[55];
        int maxRage = GameState.hero.stats[56];
        layoutRect = Codec.getRect(3, 14);
        width = layoutRect[2] * rage / maxRage;
        
        // At or above the maximum, the full-gauge variant is drawn instead.
        if (rage < maxRage) {
            Codec.paintGauge(g, 3, 14, width, 0xFFFFFFFF);
        } else {
            Codec.paintFullGauge(g, 3, 14, width, 0xFFFFFFFF);
        }
        
        // Restores the full-screen clip before painting part 3/1 and the skills on top.
        g.setClip(0, 0, 240, 320);
        Codec.paintPart(g, 3, 1);
        GameState.hero.paintSkills(g);
        
        // Draw weight bar
        layoutRect = Codec.getRect(3, 8);
        // The computed width is written back into layoutRect[2], so fillRect covers only the
        // filled share.
        width = GameState.hero.stats[9] * layoutRect[2] / GameState.hero.stats[37];
        layoutRect[2] = (short) width;
        Codec.fillRect(g, layoutRect, 0x400F00);
    }

   
    /**
     * Reloads layoutRect for part 2/10, then paints part 10 before part 0, so part 0 lies on top.
     */
    public static final void paintBackdrop(Graphics g, int scrollX)
    {
        layoutRect = Codec.getRect(2, 10);
        Codec.paintPart(g, 2, 10);
        Codec.paintPart(g, 2, 0);
    }

  
    private static int slotFlashTick = 0;
  
    /**
     * Reads the given 1-based record, then refreshes the slot info the pickers show.
     */
    private static void loadSlot(int slot) {
        GameState.readSlot(slot);
        GameState.loadSlotInfo();
    }

   

    /**
     * Draws a question panel: backdrop, panel, then the title centered in layout rectangle 2/10,
     * 20 pixels below its top. Two one-character labels sit 60 pixels above the rectangle's
     * bottom: one 15 pixels from its left edge with anchor 20 (TOP|LEFT), one 20 pixels from its
     * right edge with anchor 24 (TOP|RIGHT).
     */
    private static void paintYesNo(Graphics g, String title)
    {
    	Codec.paintBackground(g, 0);
        layoutRect = Codec.getRect(2, 10);
        GameState.paintPanel(g, GameState.panelData);                                                                                               
        // For a 220-wide rectangle at x 10 and 100-pixel text, the title starts at 10 + 60 = 70.
        Codec.drawBorderedString(g, title, (layoutRect[0] + ((layoutRect[2] - g.getFont().stringWidth(title)) >> 1)), layoutRect[1] + 20, 20, 16777215, 0);
        int y = ((layoutRect[1] + layoutRect[3]) - 60);
        Codec.drawBorderedString(g, String.valueOf((char) 26159), layoutRect[0] + 15, y, 20, 16777215, 0);
        Codec.drawBorderedString(g, String.valueOf((char) 21542), (layoutRect[0] + layoutRect[2]) - 20, y, 24, 16777215, 0);
    }


}
