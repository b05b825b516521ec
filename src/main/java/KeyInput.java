/**
 * Key state as three bit sets: keys down now, and keys pressed or released since the last tick.
 * Key events arrive on the UI thread, so every member is synchronized.
 */
public final class KeyInput {

    private static int down;
    private static int pressed;
    private static int released;

    /** Down now, or pressed since the last tick. Any bit of the mask matches. */
    public static synchronized boolean isDown(int mask) {
        return ((down | pressed) & mask) != 0;
    }

    /** Newly pressed since the last tick. */
    public static synchronized boolean wasPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static synchronized boolean isReleased(int mask) {
        return (released & mask) != 0;
    }

    public static synchronized void clear() {
        down = pressed = released = 0;
    }

    public static synchronized void press(int bits) {
        down |= bits;
        pressed |= bits;
    }

    public static synchronized void release(int bits) {
        down &= ~bits;
        released |= bits;
    }

    public static synchronized void endTick() {
        pressed = released = 0;
    }
}
