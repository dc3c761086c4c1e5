import javax.microedition.lcdui.Image;

/**
 * Player for one module/frame/action animation (.mou/.frm/.act, read by
 * GameCanvas.readShortTable(path, 5) and GameCanvas.readShortTable3D(path, 4 / 2)).
 *
 * The tables:
 * <ul>
 * <li>.mou row (module): {sheet, srcX, srcY, width, height}; sheet indexes spriteIds, whose entry
 * indexes the Image[] passed to draw. A null row (10000 in the file) is an empty module.</li>
 * <li>.frm group (frame): records {module, offsetX, offsetY, transform}; the offsets are from the
 * scene origin to the top-left corner of the drawn region, transform 0..7 indexes a row of
 * GameCanvas.spriteTransforms (0 none, 1..3 rotations, 4..7 mirrored).</li>
 * <li>.act group (action): records {frame, duration}; duration counts update() calls.</li>
 * </ul>
 *
 * phase selects the action, frame is the step within that action and tick counts the updates
 * spent on the current step. An action plays round and round; finished is true after the update
 * that completed a pass (the step index then starts again at 0), and false after any other update.
 * Callers that play an action once stop updating or switch phase when they see finished.
 */
public final class FmScene {
    /** The action being played: an index into the .act table. */
    int phase;
    /** The step within the action: an index into .act[phase]. */
    int frame;
    /** The updates spent on the current step. */
    int tick;
    /** True after the update that completed a pass of the action. */
    boolean finished;
    /** Maps the sheet column of a module to an index into the Image[] passed to draw. */
    short[] spriteIds;

    /**
     * Advances the action of the current phase by one tick. A step index that does not fit the
     * action (after phase was changed) starts the action again from its first step.
     */
    public final void update(short[][][] act) {
        this.finished = false;
        if (act == null || this.phase < 0 || this.phase >= act.length || act[this.phase] == null || act[this.phase].length == 0) {
            this.frame = 0;
            this.tick = 0;
            this.finished = true;
            return;
        }
        short[][] steps = act[this.phase];
        if (this.frame < 0 || this.frame >= steps.length) {
            this.frame = 0;
            this.tick = 0;
        }
        if (++this.tick >= steps[this.frame][1]) {
            this.tick = 0;
            if (++this.frame >= steps.length) {
                this.frame = 0;
                this.finished = true;
            }
        }
    }

    /**
     * Draws the current step of the current phase with its origin at (x, y), shifted by (dx, dy)
     * as GameCanvas's drawing helpers are. Anything the tables do not hold is skipped.
     */
    public final void draw(GameCanvas canvas, Image[] images, int x, int y, short[][] mou, short[][][] frm, short[][][] act, int dx, int dy) {
        if (images == null || mou == null || frm == null || act == null || this.phase < 0 || this.phase >= act.length) {
            return;
        }
        short[][] steps = act[this.phase];
        if (steps == null || this.frame < 0 || this.frame >= steps.length) {
            return;
        }
        int frameIndex = steps[this.frame][0];
        if (frameIndex < 0 || frameIndex >= frm.length || frm[frameIndex] == null) {
            return;
        }
        short[][] parts = frm[frameIndex];
        for (int i = 0; i < parts.length; i++) {
            short[] part = parts[i];
            if (part[0] < 0 || part[0] >= mou.length || mou[part[0]] == null) {
                continue;
            }
            short[] module = mou[part[0]];
            int imageIndex = module[0];
            if (this.spriteIds != null) {
                if (imageIndex < 0 || imageIndex >= this.spriteIds.length) {
                    continue;
                }
                imageIndex = this.spriteIds[imageIndex];
            }
            if (imageIndex < 0 || imageIndex >= images.length) {
                continue;
            }
            // top-left anchor (Graphics.TOP | Graphics.LEFT)
            canvas.drawSprite(images[imageIndex], module, x + part[1], y + part[2], 20, part[3] & 7, 0, dx, dy);
        }
    }
}
