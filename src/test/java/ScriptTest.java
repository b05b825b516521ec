import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest extends GameTestSupport {
    DialogScriptPlayer npc;

    @Before
    public void start() {
        newGame();
        // The bandits roam at random; killing them takes hundreds of ticks.
        GameState.entities[3].setFinished(true);
        GameState.entities[4].setFinished(true);
        npc = (DialogScriptPlayer) GameState.entities[2];
    }

    /** Walks the hero into the NPC's talk box, to (80, 428). */
    static void walkToNpc() {
        hold('2', 4);
        hold('4', 22);
    }

    static void play(int n) {
        for (int i = 0; i < n; i++) {
            GameState.tick();
            paint();
        }
    }

    /** Paints, then counts glyph pixels in an area: {default style (brown), style 1 (red)}. */
    static int[] glyphs(int x, int y, int w, int h) {
        Image img = Image.createImage(240, 320);
        screen.paint(img.getGraphics());
        int[] p = new int[w * h];
        img.getRGB(p, 0, w, x, y, w, h);
        int[] n = new int[2];
        for (int i = 0; i < p.length; i++) {
            int r = p[i] >> 16 & 255, g = p[i] >> 8 & 255, b = p[i] & 255;
            if (r - g > 100) {
                n[1]++;
            } else if (r - g >= 0 && r - g < 40 && r - b > 60) {
                n[0]++;
            }
        }
        return n;
    }

    @Test
    public void fireNearTheNpcShowsItsTextAndEnds() {
        tap('5');
        assertFalse(npc.running); // out of range
        ticks(8);
        walkToNpc();
        tap('5');
        assertTrue(npc.running);
        assertEquals(3, npc.baseInfo[3]);
        assertArrayEquals(new int[2], glyphs(15, 166, 114, 22)); // the bubble opens first
        play(7);
        int[] text = glyphs(15, 166, 114, 22);
        assertTrue(text[0] > 0 && text[1] > 0);
        assertEquals(0, glyphs(90, 166, 39, 11)[1]); // style reset after "恶人"
        play(20);
        assertArrayEquals(new int[2], glyphs(15, 166, 114, 11));
        assertTrue(glyphs(23, 193, 114, 11)[0] > 0); // segment 1 over the hero
        play(10);
        assertFalse(npc.running);
        assertEquals(0, npc.baseInfo[3]);
        assertArrayEquals(new int[2], glyphs(15, 166, 114, 38));
    }

    @Test
    public void aVariableOpAppliesWhenItsSegmentEnds() {
        walkToNpc();
        tap('5');
        ticks(20);
        assertEquals(0, GameState.flags[50]);
        ticks(1);
        assertEquals(1, GameState.flags[50]);
    }

    @Test
    public void addAndRandomOpsApplyInTheirOwnSegments() {
        walkToNpc();
        tap('5');
        ticks(40); // the map's script, whose segment 0 sets flags[50] to 1, plays to its end
        assertFalse(npc.running);
        // Segment 0 adds 3 to flags[50]; segment 1 puts a random value below 1 into flags[51].
        npc.scriptTable = new byte[][] {{8, 26,0,80, 10,0,2,0,0,0, 26,0,0, 16,50,0,3,
            26,0,80, 10,1,1,0,0,1, 26,0,0, 16,51,2,1}};
        GameState.flags[50] = 4;
        GameState.flags[51] = 7;
        tap('5');
        ticks(2);
        assertEquals(7, GameState.flags[50]);
        assertEquals(7, GameState.flags[51]);
        ticks(2);
        assertEquals(0, GameState.flags[51]);
        assertFalse(npc.running);
    }

    @Test
    public void theLockLetsOneSpeakerTalkAtATime() {
        walkToNpc();
        tap('5');
        // A second speaker beside the NPC that talks whenever the hero is near (condition 0).
        DialogScriptPlayer other = new DialogScriptPlayer();
        other.baseInfo = (short[]) npc.baseInfo.clone();
        other.baseInfo[2] = Entity.FLAG_ACTIVE;
        other.baseInfo[8] = 88;
        other.conditions = new short[][] {{0}};
        other.scriptTable = GameState.SCRIPTS;
        GameState.addEntity(other);
        other.initState();
        ticks(30);
        assertTrue(npc.running);
        assertFalse(other.running);
        ticks(2);
        assertFalse(npc.running);
        assertTrue(other.running);
        assertFalse(GameState.tryAcquire(npc));
    }

    @Test
    public void aSaveEndsTheTalkAndKeepsTheSpeakersBaseInfo() {
        walkToNpc();
        tap('5');
        npc.baseInfo[15] = 0; // nothing on the map turns the NPC
        assertTrue(GameState.saveRecord("ScriptTest", 1));
        assertFalse(npc.running);
        assertEquals(0, npc.baseInfo[3]);
        assertTrue(GameState.loadRecord("ScriptTest", 1));
        assertNotSame(npc, GameState.entities[2]);
        assertArrayEquals(npc.baseInfo, GameState.entities[2].baseInfo);
    }
}
