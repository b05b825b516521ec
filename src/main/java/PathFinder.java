/**
 * Breadth-first route over the collision layer (MapGrid layer 1) from the origin tile to the
 * target tile. The walker asks getNextStep() for the next tile centre and calls findPath() again from
 * its new position, so the route always starts at the tile it stands on.
 */
public final class PathFinder {
    /** The target in world px. */
    public int targetX, targetY;
    private int originX, originY;
    /** {steps left, next tile centre x, y}. */
    private final short[] nextStep = new short[3];

    public PathFinder() {
    }

    /** The origin comes relative to the camera; the camera is added back. */
    public void setOrigin(final int x, final int y) {
        this.originX = x + Camera.getX();
        this.originY = y + Camera.getY();
    }

    /** Searches from the target back to the origin. Returns this, or null when unreachable. */
    public PathFinder findPath() {
        final int tw = MapGrid.tileWidth();
        final int th = MapGrid.tileHeight();
        final int cols = MapGrid.width() / tw;
        final int rows = MapGrid.height() / th;
        this.nextStep[0] = 0;
        final int tx = this.targetX / tw;
        final int ty = this.targetY / th;
        final int ox = this.originX / tw;
        final int oy = this.originY / th;
        if (!this.isFree(tx, ty, cols, rows) || ox < 0 || oy < 0 || ox >= cols || oy >= rows) {
            return null;
        }
        final int start = oy * cols + ox;
        // Per tile, the next tile toward the target; -1 while not reached.
        final int[] next = new int[cols * rows];
        for (int i = 0; i < next.length; ++i) {
            next[i] = -1;
        }
        final int[] queue = new int[next.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = ty * cols + tx;
        next[queue[0]] = queue[0];
        while (head < tail && next[start] < 0) {
            final int cell = queue[head++];
            final int cx = cell % cols;
            final int cy = cell / cols;
            for (int dir = 0; dir < 4; ++dir) {
                final int nx = cx + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                final int ny = cy + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                final int neighbour = ny * cols + nx;
                if (this.isFree(nx, ny, cols, rows) && next[neighbour] < 0) {
                    next[neighbour] = cell;
                    queue[tail++] = neighbour;
                }
            }
        }
        if (next[start] < 0) {
            return null;
        }
        int steps = 0;
        for (int cell = start; cell != next[cell]; cell = next[cell]) {
            ++steps;
        }
        this.nextStep[0] = (short)steps;
        this.nextStep[1] = (short)(next[start] % cols * tw + (tw >> 1));
        this.nextStep[2] = (short)(next[start] / cols * th + (th >> 1));
        return this;
    }

    /** {steps left, next tile centre x, y}; 0 steps when arrived or without a route. */
    public short[] getNextStep() {
        return this.nextStep;
    }

    /** Arrived: no step left. */
    public boolean hasArrived(final int targetY, final short[] nextStep) {
        return nextStep[0] == 0;
    }

    private boolean isFree(final int x, final int y, final int cols, final int rows) {
        return x >= 0 && y >= 0 && x < cols && y < rows && MapGrid.getCell(1, x * MapGrid.tileWidth(), y * MapGrid.tileHeight()) == 0;
    }
}
