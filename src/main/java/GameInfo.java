import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The level table and the map of the current level: its layers of tiles, the ground and walls
 * the units stand on, the climbable places, and the sprite sheets the level uses.
 *
 * Level data (DataReader brace text, under /LevelData/):
 * - level.txt: one row per level 0..48, {mapKind, musicId, levelKind}. mapKind is the tile set
 *   (the "lay" of the packs /map{lay}1/ and /map{lay}2/), musicId names /Music/<n>.mid and
 *   levelKind is 0 hub/intro, 1 stage, 2 story, 3 boss stage, 4 challenge stage.
 * - map<L>.txt: row 0 {cols, rows, tileSize, backTile, count1, count2}: the size in tiles, the
 *   layer-1 tile drawn behind everything (1-based, 0 none) and how many images the layer-1 and
 *   layer-2 packs of the level's tile set hold. Row 1 lists the /spriteimage sheet ids. Every
 *   further row is a rectangle of cells {kind, col, row, w, h, tile}: kind 1 solid (drawn with
 *   layer-2 tile "tile", 1-based), kind 2 ladder (climbAt 1, drawn with "tile" if > 0, not
 *   solid), kind 3 ledge (climbAt 2; the cells keep their tile and solidity).
 * - trigger<L>.txt: StageTrigger rows {type, a, x, y, code}, handed over as pendingRecords.
 */
public final class GameInfo {
    GameCanvas canvas;
    /** Per level: {kind of map, music file number, level kind}. */
    short[][] levelInfo;
    Image[][] layer1Images;
    Image[][] layer2Images;
    Image[][] activeLayer;
    /** [1][tileSet] and [2][tileSet]: how many images the layer-1 / layer-2 pack of a tile set holds. */
    short[][] layerCounts = new short[3][5];
    /** The /spriteimage sheets (0..56) the level uses. */
    short[] spriteIds = new short[0];
    /** Map size in pixels. */
    int width;
    int height;
    int cols;
    int rows;
    int tileSize = 40;
    /** Tile set of the loaded map (index into the layer arrays). */
    int tileSet;
    private int backTile;
    private byte[] tiles;
    private boolean[] solid;
    private byte[] climb;
    int tick;

    public GameInfo(GameCanvas canvas) {
        this.canvas = canvas;
        short[][] table = read("/LevelData/level.txt");
        this.levelInfo = new short[49][];
        for (int i = 0; i < this.levelInfo.length; i++) {
            this.levelInfo[i] = new short[3];
            if (table != null && i < table.length && table[i] != null) {
                for (int j = 0; j < 3 && j < table[i].length; j++) {
                    this.levelInfo[i][j] = table[i][j];
                }
            }
        }
    }

    private static short[][] read(String path) {
        InputStream in = GameInfo.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        short[][] table = new DataReader(in).readShort2D();
        try {
            in.close();
        } catch (IOException e) {
        }
        return table;
    }

    /** Reads the map of the current level and hands its trigger rows to the StageTrigger. */
    final void loadMap() {
        int level = this.canvas.levelIndex;
        readMap(level);
        this.canvas.stageTrigger.pendingRecords = read("/LevelData/trigger" + level + ".txt");
        loadTiles();
    }

    private void readMap(int level) {
        clearMap();
        this.tileSet = level >= 0 && level < this.levelInfo.length ? this.levelInfo[level][0] : 0;
        if (this.tileSet < 0 || this.tileSet >= this.layerCounts[1].length) {
            this.tileSet = 0;
        }
        short[][] map = read("/LevelData/map" + level + ".txt");
        short[] head = map[0];
        this.cols = head[0];
        this.rows = head[1];
        this.tileSize = head[2];
        this.backTile = head.length > 3 ? head[3] : 0;
        for (int k = 1; k <= 2; k++) {
            for (int i = 0; i < this.layerCounts[k].length; i++) {
                this.layerCounts[k][i] = 0;
            }
            this.layerCounts[k][this.tileSet] = head.length > 3 + k ? head[3 + k] : 0;
        }
        this.spriteIds = map[1];
        this.width = this.cols * this.tileSize;
        this.height = this.rows * this.tileSize;
        int n = this.cols * this.rows;
        this.tiles = new byte[n];
        this.solid = new boolean[n];
        this.climb = new byte[n];
        for (int i = 2; i < map.length; i++) {
            short[] r = map[i];
            if (r == null || r.length < 5) {
                continue;
            }
            int tile = r.length > 5 ? r[5] : 0;
            for (int row = Math.max(0, r[2]); row < r[2] + r[4] && row < this.rows; row++) {
                for (int col = Math.max(0, r[1]); col < r[1] + r[3] && col < this.cols; col++) {
                    int c = row * this.cols + col;
                    if (r[0] == 1) {
                        this.solid[c] = true;
                        this.tiles[c] = (byte) tile;
                    } else if (r[0] == 2) {
                        this.climb[c] = 1;
                        if (tile > 0) {
                            this.tiles[c] = (byte) tile;
                        }
                    } else if (r[0] == 3) {
                        this.climb[c] = 2;
                    }
                }
            }
        }
    }

    /** The tile packs of the map (the loader GameCanvas inlines in 1010). */
    private void loadTiles() {
        if (!fits(this.layer1Images, 1) || !fits(this.layer2Images, 2)) {
            clearTiles();
        }
        if (this.layer2Images == null) {
            this.layer2Images = loadPacks(2);
        }
        if (this.layer1Images == null) {
            this.layer1Images = loadPacks(1);
        }
        this.activeLayer = this.layer2Images;
        finishLoad();
    }

    private boolean fits(Image[][] packs, int layer) {
        if (packs == null) {
            return true;
        }
        for (int i = 0; i < packs.length; i++) {
            if (packs[i] == null || packs[i].length != this.layerCounts[layer][i]) {
                return false;
            }
        }
        return true;
    }

    private Image[][] loadPacks(int layer) {
        Image[][] packs = new Image[5][];
        for (int i = 0; i < packs.length; ++i) {
            packs[i] = new Image[this.layerCounts[layer][i]];
            if (packs[i].length > 0) {
                this.canvas.uiController.loadImages(packs[i], "/map" + i + layer + "/map" + i + layer + ".bin", 0);
            }
        }
        return packs;
    }

    final void finishLoad() {
        if (this.activeLayer == null) {
            this.activeLayer = this.layer2Images;
        }
        this.tick = 0;
    }

    final void setupLayers() {
        if (this.layer2Images == null && this.tiles != null) {
            loadTiles();
        }
        this.activeLayer = this.layer2Images;
    }

    final void clearMap() {
        this.tiles = null;
        this.solid = null;
        this.climb = null;
        this.cols = 0;
        this.rows = 0;
        this.width = 0;
        this.height = 0;
        this.spriteIds = new short[0];
    }

    final void clearTiles() {
        this.layer1Images = null;
        this.layer2Images = null;
        this.activeLayer = null;
    }

    /** The second intro page: level 48's map replaces level 47's (1011 then sets levelIndex 48). */
    final void prepareNext() {
        readMap(48);
        loadTiles();
        this.canvas.effectPlayer.load(this);
    }

    final void update() {
        this.tick++;
    }

    /** True where the pixel is ground or wall; left and right of the map and below it count as wall. */
    final boolean isSolid(int x, int y) {
        if (this.solid == null) {
            return false;
        }
        if (x < 0 || x >= this.width || y >= this.height) {
            return true;
        }
        if (y < 0) {
            return false;
        }
        return this.solid[(y / this.tileSize) * this.cols + x / this.tileSize];
    }

    /** 0 nothing, 1 ladder, 2 ledge to hang from. */
    final int climbAt(int x, int y) {
        if (this.climb == null || x < 0 || x >= this.width || y < 0 || y >= this.height) {
            return 0;
        }
        return this.climb[(y / this.tileSize) * this.cols + x / this.tileSize];
    }

    /** The layers through the camera, then the units. */
    final void draw(EffectPlayer camera, BattleField field) {
        this.canvas.setClipRect(0, 0, 640, 360);
        this.canvas.fillRect(0, 0, 640, 360, 0x203048);
        if (this.tiles == null) {
            return;
        }
        int cx = camera.x;
        int cy = camera.y;
        int ts = this.tileSize;
        Image back = tile(this.layer1Images, this.backTile);
        if (back != null) {
            int bw = back.getWidth();
            int bh = back.getHeight();
            for (int y = -((cy / 2) % bh); y < 360; y += bh) {
                for (int x = -((cx / 2) % bw); x < 640; x += bw) {
                    this.canvas.drawImage(back, x, y, 20, 0, 0);
                }
            }
        }
        int c0 = Math.max(0, cx / ts);
        int c1 = Math.min(this.cols - 1, (cx + 639) / ts);
        int r0 = Math.max(0, cy / ts);
        int r1 = Math.min(this.rows - 1, (cy + 359) / ts);
        for (int row = r0; row <= r1; row++) {
            for (int col = c0; col <= c1; col++) {
                int c = row * this.cols + col;
                if (this.tiles[c] > 0) {
                    Image img = tile(this.activeLayer, this.tiles[c]);
                    if (img != null) {
                        this.canvas.drawImage(img, col * ts - cx, row * ts - cy, 20, 0, 0);
                    } else {
                        this.canvas.fillRect(col * ts - cx, row * ts - cy, ts, ts, this.solid[c] ? 0x6a5a40 : 0x8a7a30);
                    }
                }
            }
        }
        if (field != null) {
            field.drawUnits(camera);
        }
    }

    /** Image number (1-based) of the map's tile set in the given layer, or null. */
    private Image tile(Image[][] packs, int number) {
        if (packs == null || this.tileSet >= packs.length || packs[this.tileSet] == null || number < 1 || number > packs[this.tileSet].length) {
            return null;
        }
        return packs[this.tileSet][number - 1];
    }
}
