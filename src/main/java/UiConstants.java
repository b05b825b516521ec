/*
 * Holds shared fonts and text metrics measured once at class load, plus the main menu labels;
 * lineHeight is the line advance used by dialog text.
 */
import javax.microedition.lcdui.Font;

public final class UiConstants
{
	
	public final static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final static Font boldFont    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public final static Font titleFont   = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	public final static short lineHeight     = (short)(UiConstants.defaultFont.getHeight() - 1);
    
	public final static short wideCharWidth  = (short)(UiConstants.defaultFont.stringWidth("宽"));
	
	private final static short baseline      = (short)defaultFont.getBaselinePosition();

    public final static short verticalOffset = (short)(baseline - (UiConstants.lineHeight >> 1));

    static
    {
    	// The static block runs before the declaration below, which has no initializer, so these
    	// entries stay.
    	menuEntries = new String[]
					   {
					    		"初入江湖",
								"再征沙场",
								"关于",
								"帮助",
								"卸甲归田"
					   };
    }
		
    public static String[] menuEntries;
}
