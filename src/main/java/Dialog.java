/**
 * The grid path-finder that enemies use to reach a cell of the level.
 */
final class Dialog {
    // Row and column offsets of the search directions 0 up, 1 down, 2 left, 3 right.
    private static final int[] STEP_COL = { 0, 0, -1, 1 };
    private static final int[] STEP_ROW = { -1, 1, 0, 0 };

    private int width;
    private int height;
    // Cells row by row (col + width * row); 1 is blocked, 0 open. Refilled by the caller.
    private byte[] grid;
    // Cell each visited cell was reached from; -1 while unvisited, the start holds itself.
    private int[] parent;
    private int[] queue;
    // Cells of the last path, index 0 is the goal and the last index the start's neighbour.
    private int[] path;
    private int length;

    // Keeps the grid and allocates the work arrays for a width * height search. The search
    // steps in the four directions only, all at one cost, so the step costs (straight and
    // diagonal), the unknown argument and the direction count are not kept.
    void configure(int width, int height, byte[] grid, int straightCost, int diagonalCost,
            int unused, int directions) {
        this.width = width;
        this.height = height;
        this.grid = grid;
        parent = new int[width * height];
        queue = new int[width * height];
        path = new int[width * height];
        length = 0;
    }

    // Drops the grid and the work arrays; later searches find no path.
    void close(boolean release) {
        grid = null;
        parent = null;
        queue = null;
        path = null;
        length = 0;
    }

    // Breadth-first search over open cells from the start to the goal, trying the current
    // heading first at every cell so that equally short paths prefer going straight on.
    void findPath(int startCol, int startRow, int direction, int goalCol, int goalRow) {
        length = 0;
        if (grid == null || !inside(startCol, startRow) || !inside(goalCol, goalRow)) {
            return;
        }
        int start = startCol + width * startRow;
        int goal = goalCol + width * goalRow;
        // A start on the goal leaves length 0, the same result as when no path exists.
        if (start == goal) {
            return;
        }
        if (direction < 0 || direction > 3) {
            direction = 0;
        }
        // Every search clears all parents, so nothing carries over from the previous search.
        for (int i = 0; i < parent.length; i++) {
            parent[i] = -1;
        }
        // The start is always allowed, even when the enemy standing on it marks it blocked.
        parent[start] = start;
        queue[0] = start;
        int head = 0;
        int tail = 1;
        // Stops once the goal has a parent. In breadth-first order that first parent already lies
        // on a shortest path.
        while (head < tail && parent[goal] < 0) {
            int cell = queue[head++];
            int col = cell % width;
            int row = cell / width;
            for (int k = 0; k < 4; k++) {
                // The current heading comes first, then the other three in index order with the
                // heading skipped. Heading 2 (left) gives the order 2, 0, 1, 3.
                int dir = k == 0 ? direction : (k <= direction ? k - 1 : k);
                int nextCol = col + STEP_COL[dir];
                int nextRow = row + STEP_ROW[dir];
                if (!inside(nextCol, nextRow)) {
                    continue;
                }
                int next = nextCol + width * nextRow;
                // A cell gets its parent before it is queued, so each cell is queued at most once
                // and a queue of width * height entries cannot overflow. Any grid value other than
                // 1 counts as open.
                if (parent[next] < 0 && grid[next] != 1) {
                    parent[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (parent[goal] < 0) {
            return;
        }
        // Walks back from the goal to the start, storing every cell but the start.
        for (int cell = goal; cell != start; cell = parent[cell]) {
            path[length++] = cell;
        }
    }

    // Number of steps of the last path, not counting the start cell.
    int pathLength() {
        return length;
    }

    // Column of a path step; step 0 is the goal.
    int pathX(int step) {
        return path[step] % width;
    }

    // Row of a path step; step 0 is the goal.
    int pathY(int step) {
        return path[step] / width;
    }

    private boolean inside(int col, int row) {
        return col >= 0 && col < width && row >= 0 && row < height;
    }
}
