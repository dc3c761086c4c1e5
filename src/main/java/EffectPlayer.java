/**
 * The view on the map (the camera): x, y is the top-left of the 640x360 view in map pixels. It
 * follows one unit and stays within the map; things are drawn at mapX - x, mapY - y.
 */
public final class EffectPlayer {
    static final int VIEW_WIDTH = 640;
    static final int VIEW_HEIGHT = 360;
    GameCanvas canvas;
    int x;
    int y;
    /** Largest x and y the view may take (the map size less the view, at least 0). */
    int maxX;
    int maxY;
    private Box target;
    private boolean placed;

    public EffectPlayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Takes the bounds of the map; the view starts at its bottom-left, where levels start the hero. */
    final void load(GameInfo map) {
        this.maxX = Math.max(0, map.width - VIEW_WIDTH);
        this.maxY = Math.max(0, map.height - VIEW_HEIGHT);
        this.x = 0;
        this.y = this.maxY;
        this.placed = false;
    }

    final void reset() {
        this.x = 0;
        this.y = 0;
        this.maxX = 0;
        this.maxY = 0;
        this.target = null;
        this.placed = false;
    }

    final void track(Box unit) {
        if (unit != this.target) {
            this.placed = false;
        }
        this.target = unit;
    }

    /**
     * Centres the view on the tracked unit's box (values[0..3] = x, feet y, w, h), within the
     * bounds. The first update after load or a new target jumps there, later ones close half the
     * distance each frame; a mode other than 0 always jumps.
     */
    final void update(int mode) {
        if (this.target == null || this.target.values == null || this.target.values.length < 4) {
            return;
        }
        int[] v = this.target.values;
        int tx = clamp(v[0] + v[2] / 2 - VIEW_WIDTH / 2, this.maxX);
        int ty = clamp(v[1] - v[3] / 2 - VIEW_HEIGHT / 2, this.maxY);
        if (!this.placed || mode != 0) {
            this.x = tx;
            this.y = ty;
            this.placed = true;
            return;
        }
        this.x = approach(this.x, tx);
        this.y = approach(this.y, ty);
    }

    private static int clamp(int value, int max) {
        return value < 0 ? 0 : (value > max ? max : value);
    }

    private static int approach(int from, int to) {
        int step = (to - from) / 2;
        return step == 0 ? to : from + step;
    }
}
