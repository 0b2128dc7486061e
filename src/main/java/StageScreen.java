import javax.microedition.lcdui.Graphics;

/**
 * One stage in play: its map and border strips, the player, the monsters, bombs, pickups,
 * crystals and the box, the HUD and the screens around play. Phases: 1 the intro story, 2 play,
 * 3 the hero's line about a kind, 4 the win screen, 5 the fail screen, 6 reload through the
 * loading scene, 7 an ending story, 11 and 13 back to the main menu.
 */
public final class StageScreen {
    /**
     * World pixel of the screen's top-left corner.
     */
    public static int cameraX, cameraY;
    public int phase;
    public boolean godMode;
    /**
     * Row 0 is not a stage. Each row holds the stage's par time in ticks; the last row is the
     * secret stage.
     */
    public int[][] waveTable = { { 0 }, { 900 }, { 1200 }, { 1500 } };
    /**
     * Height of the play area above the HUD strip.
     */
    public int y, screenHeight;
    public int tileSize = 32;
    public int mapCols, mapRows;
    /**
     * tileX is the tile's left edge, tileY its bottom edge.
     */
    public int[] tileX, tileY;
    /**
     * Per tile: [0] 1 where a unit stands, [1] its kind.
     */
    public byte[][] tileData;
    /**
     * Per kind: [0] action (1 crystal, 2 bomb, 3 speed, 4 slow, 5 health, 6 gold, 7 box, 8 arrow),
     * [1] spriteOffsets row, [2] amount or arrow direction, [3] description text, [4] 1 stops a
     * burst, 2 breaks in one, [8] 0 blocks walking. Kinds: 0 rock, 1 crystal, 2 box, 3-6 arrows
     * up, left, down, right, 7 bomb, 8 speed potion, 9 slow potion, 10 health pack, 11 gold, 12
     * obstacle.
     */
    public byte[][] unitInfo = {
            { 0, 0, 0, 0, 1, 0, 0, 0, 0 },
            { 1, 0, 0, 35, 0, 0, 0, 0, 1 },
            { 7, 0, 0, 36, 1, 0, 0, 0, 0 },
            { 8, 0, 1, 37, 0, 0, 0, 0, 1 },
            { 8, 0, 2, 37, 0, 0, 0, 0, 1 },
            { 8, 0, 3, 37, 0, 0, 0, 0, 1 },
            { 8, 0, 4, 37, 0, 0, 0, 0, 1 },
            { 2, 0, 1, 45, 0, 0, 0, 0, 1 },
            { 3, 0, 0, 40, 0, 0, 0, 0, 1 },
            { 4, 0, 0, 41, 0, 0, 0, 0, 1 },
            { 5, 0, 3, 46, 0, 0, 0, 0, 1 },
            { 6, 0, 50, 54, 0, 0, 0, 0, 1 },
            { 0, 0, 0, 55, 2, 0, 0, 0, 0 } };
    public int[][] spriteOffsets = { { 0, 0 } };
    /**
     * ImageBank slot of each kind's image.
     */
    public int[] tileTextures = { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    private GameCanvas game;
    private Player2 player;
    private EnemyManager enemies;
    private MapLayer[] bounds;
    private int stage;
    private int ticks;
    private int lastTile;
    private int bombs, potions, gold, score;
    private int crystals, carried, boxed;
    private int stars;
    /**
     * Placed bombs: [0] fuse ticks left (0 is a free slot), [1] tile.
     */
    private int[][] placed = new int[8][2];
    /**
     * Description texts already shown while this StageScreen lives.
     */
    private boolean[] seen = new boolean[TextPager.textTable.length];
    private Gauge goldGauge = new Gauge(3, 0, true);
    private Gauge scoreGauge = new Gauge(6, 0, false);

    public StageScreen(GameCanvas game) {
        this.game = game;
        this.y = this.screenHeight = Screen.height - 32;
        this.player = new Player2(this);
        this.enemies = new EnemyManager(this);
        this.bounds = new MapLayer[4];
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = new MapLayer(this, i);
        }
    }

    /**
     * Stage n, or stage saveMode for 0. Layout of /map/stage_N.map: a byte that is skipped, cols,
     * rows, one byte per cell (kind + 1, 0 empty), the start tile in two bytes, the monster count
     * and per monster its tile in two bytes, facing and behaviour.
     */
    public final void startStage(int n) {
        this.stage = n == 0 ? this.game.saveMode : n;
        byte[] data = RecordStoreUtil.getInstance().readResource("/map/stage_" + this.stage + ".map");
        int pos = 1;
        this.mapCols = data[pos++];
        this.mapRows = data[pos++];
        int count = this.mapCols * this.mapRows;
        this.tileX = new int[count];
        this.tileY = new int[count];
        this.tileData = new byte[count][2];
        this.crystals = 0;
        for (int t = 0; t < count; t++) {
            this.tileX[t] = t % this.mapCols * this.tileSize;
            this.tileY[t] = t / this.mapCols * this.tileSize + this.tileSize;
            int kind = data[pos++] - 1;
            if (kind >= 0) {
                this.tileData[t][0] = 1;
                this.tileData[t][1] = (byte) kind;
                if (this.unitInfo[kind][0] == 1) {
                    this.crystals++;
                }
            }
        }
        int start = (data[pos++] & 255) << 8 | data[pos++] & 255;
        for (int k = 0; k < this.tileTextures.length; k++) {
            ImageBank.loadImageFile(this.tileTextures[k], "/unit/" + k + ".png");
        }
        // win, fail and continue
        ImageBank.loadImage(19, 31);
        ImageBank.loadImage(20, 30);
        ImageBank.loadImage(21, 32);
        for (int i = 0; i < 4; i++) {
            this.bounds[i].loadMap(i);
        }
        Effects.instance.reset();
        Sparkle.instance.configure(0, 0, 83);
        this.player.reset();
        this.player.setTile(start);
        this.lastTile = start;
        for (int m = data[pos++]; m > 0; m--) {
            int tile = (data[pos++] & 255) << 8 | data[pos++] & 255;
            this.enemies.spawnEnemy(0, tile, data[pos++], data[pos++]);
        }
        this.bombs = this.game.saveLevel;
        this.potions = this.game.saveHealth;
        this.gold = this.game.saveGold;
        this.score = this.game.saveScore;
        this.carried = 0;
        this.boxed = 0;
        this.ticks = 0;
        this.moveCamera();
        if (this.stage == 1) {
            this.openDialog(1, 0, 0);
            this.phase = 1;
        } else {
            this.phase = 2;
        }
    }

    /**
     * Empties monsters, effects, sparkles and bombs.
     */
    public final void clearStage() {
        this.enemies.reset();
        Effects.instance.clearAll();
        Sparkle.instance.clearAll();
        for (int i = 0; i < this.placed.length; i++) {
            this.placed[i][0] = 0;
        }
    }

    public final void unloadStage() {
        for (int k = 0; k < this.tileTextures.length; k++) {
            ImageBank.unloadImage(this.tileTextures[k]);
        }
        for (int i = 19; i < 22; i++) {
            ImageBank.unloadImage(i);
        }
        Effects.releaseSprites();
        MusicPlayer.instance.stopPlayback();
    }

    public final void updateState(int key) {
        switch (this.phase) {
            case 1:
            case 3:
            case 7:
                DialogBox.instance.update(key);
                if (DialogBox.finished) {
                    DialogBox.instance.close();
                    this.phase = this.phase == 7 ? 13 : 2;
                }
                break;
            case 2:
                this.play(key);
                break;
            case 4:
                Particles.instance.step();
                this.scoreGauge.tick();
                if (key == 5) {
                    this.nextStage();
                }
                break;
            case 5:
                if (key == 5 || key == 6) {
                    this.phase = 6;
                } else if (key == 7) {
                    this.phase = 11;
                }
                break;
        }
    }

    private void play(int key) {
        if (!MusicPlayer.playing) {
            MusicPlayer.instance.play(3, true, false);
        }
        this.ticks++;
        // Walking into a unit that blocks while idle: the box takes the carried crystals, and the
        // kind may have a line to show.
        if (Player2.state == 0 && key == this.player.direction) {
            int t = this.neighborTile(Player2.tileIndex, key);
            if (t >= 0 && this.tileData[t][0] == 1 && this.unitInfo[this.tileData[t][1]][8] == 0) {
                if (this.unitInfo[this.tileData[t][1]][0] == 7) {
                    this.activateItem();
                }
                this.touch(this.tileData[t][1]);
            }
        }
        this.player.update(key);
        this.player.animate();
        if (Player2.tileIndex != this.lastTile) {
            this.lastTile = Player2.tileIndex;
            this.enter(this.lastTile);
        }
        this.moveCamera();
        this.enemies.runAi();
        this.enemies.update();
        Effects.instance.update();
        for (int i = 0; i < this.placed.length; i++) {
            if (this.placed[i][0] > 0 && --this.placed[i][0] == 0) {
                this.burst(this.placed[i][1]);
            }
        }
        // Every effect hurts the player once, when his tile is the effect's tile.
        Effects effects = Effects.instance;
        for (int i = 0; i < effects.count; i++) {
            int[] stats = effects.stats[effects.activeIndices[i]];
            if (stats[8] == 0 && stats[6] == Player2.tileIndex) {
                stats[8] = 1;
                this.player.takeDamage(stats[7]);
            }
        }
        Sparkle.instance.update();
        this.goldGauge.tick();
        if (Player2.state == 8) {
            this.phase = 5;
            MusicPlayer.instance.play(1, false, false);
        }
    }

    /**
     * Centres the camera on the player, stopping at the outer edge of the border strips.
     */
    private void moveCamera() {
        int edge = 4 * this.tileSize;
        cameraX = Math.max(-edge, Math.min(Player2.posX - Screen.width / 2, this.mapCols * this.tileSize + edge - Screen.width));
        cameraY = Math.max(-edge, Math.min(Player2.posY - this.y / 2 - 2, this.mapRows * this.tileSize + edge - this.y));
        this.player.moveSprite(cameraX + Screen.width / 2, cameraY + this.y / 2 + 2);
        for (int i = 0; i < 4; i++) {
            this.bounds[i].updateViewport();
        }
    }

    /**
     * The player's tile changed onto tile: a pickup there is taken.
     */
    private void enter(int tile) {
        if (this.tileData[tile][0] == 0) {
            return;
        }
        int kind = this.tileData[tile][1];
        byte[] info = this.unitInfo[kind];
        switch (info[0]) {
            case 1:
                this.carried++;
                break;
            case 2:
                this.bombs += info[2];
                break;
            case 3:
                this.player.setBoost(true);
                break;
            case 4:
                this.player.setBoost(false);
                break;
            case 5:
                this.player.heal(info[2]);
                break;
            case 6:
                this.gold += info[2];
                this.goldGauge.setSprite(82, 80, 10, 8, 10, this.tileX[tile] + 8, this.tileY[tile] - this.tileSize, 0);
                this.goldGauge.setValue(info[2]);
                this.goldGauge.setDone(false);
                this.goldGauge.startAnimation(0, -3, 12);
                break;
            default:
                this.touch(kind);
                return;
        }
        this.tileData[tile][0] = 0;
        MusicPlayer.instance.play(4, false, true);
        this.touch(kind);
    }

    /**
     * The first touch of a kind with a description waits for the hero's line about it.
     */
    private void touch(int kind) {
        int text = this.unitInfo[kind][3];
        if (text > 0 && !this.seen[text] && this.phase == 2) {
            this.seen[text] = true;
            this.openDialog(3, 30, text);
            this.phase = 3;
        }
    }

    private void openDialog(int mode, int pos, int text) {
        DialogBox.instance.open(mode, pos, text, 0, this.y - 60, Screen.width, 60);
    }

    /**
     * 0 when a bomb can be placed on the player's tile, else 1.
     */
    public final int checkWaveState() {
        return this.bombs > 0 && !this.hasBomb(Player2.tileIndex) ? 0 : 1;
    }

    /**
     * Places a bomb on tile.
     */
    public final void loseLife(int tile) {
        int slot = Screen.findFreeSlot(this.placed, this.placed.length);
        if (slot >= 0) {
            this.placed[slot][0] = 66;
            this.placed[slot][1] = tile;
            this.bombs--;
        }
    }

    /**
     * The burst covers the bomb's tile and each neighbour that a rock or the box does not stop.
     */
    private void burst(int tile) {
        this.blast(tile);
        for (int dir = 1; dir <= 4; dir++) {
            int t = this.neighborTile(tile, dir);
            if (t >= 0 && (this.tileData[t][0] == 0 || this.unitInfo[this.tileData[t][1]][4] != 1)) {
                this.blast(t);
            }
        }
        MusicPlayer.instance.play(5, false, true);
    }

    private void blast(int tile) {
        Effects.instance.spawn(0, 1, 1, 0, 0, 0, this.tileX[tile] + this.tileSize / 2, this.tileY[tile] - this.tileSize / 2, tile);
        if (this.tileData[tile][0] == 1 && this.unitInfo[this.tileData[tile][1]][4] == 2) {
            this.tileData[tile][0] = 0;
        }
        this.enemies.damageEnemiesAt(1, tile);
    }

    /**
     * With potions left, one potion heals a point of health that is missing.
     */
    public final void tickBonus() {
        int health = this.player.health;
        if (this.potions > 0) {
            this.player.heal(1);
            if (this.player.health > health) {
                this.potions--;
            }
        }
    }

    /**
     * Puts the carried crystals into the box; all of them there clears the stage.
     */
    public final void activateItem() {
        if (this.carried > 0) {
            this.boxed += this.carried;
            this.carried = 0;
            MusicPlayer.instance.play(4, false, true);
            if (this.boxed == this.crystals) {
                this.finishStage();
            }
        }
    }

    public final boolean canHarvest() {
        return this.carried > 0;
    }

    /**
     * The win screen: 5 stars within the par time, one less for each further half of it.
     */
    public final void finishStage() {
        int par = this.waveTable[this.stage][0];
        this.stars = this.ticks <= par ? 5 : Math.max(1, 5 - (this.ticks - par) * 2 / par);
        Particles.instance.reset(8, 40, 40, 160, 60);
        Particles.instance.start(-1, 0);
        this.scoreGauge.setSprite(86, 80, 10, 8, 10, (Screen.width - 53) / 2, 190, 0);
        this.scoreGauge.setValue(this.score);
        this.scoreGauge.add(this.stars * 1000);
        this.scoreGauge.setDone(false);
        this.score += this.stars * 1000;
        MusicPlayer.instance.play(0, false, false);
        this.phase = 4;
    }

    /**
     * Writes the stage's counters back and goes on: the next stage, or after the last normal
     * stage the ending (the secret stage instead for 5 stars), or after the secret stage its
     * ending.
     */
    private void nextStage() {
        this.game.saveLevel = this.bombs;
        this.game.saveHealth = this.potions;
        this.game.saveGold = this.gold;
        this.game.saveScore = this.score;
        int secret = this.waveTable.length - 1;
        if (this.stage == secret || this.stage == secret - 1 && this.stars < 5) {
            this.openDialog(1, this.stage == secret ? 2 : 1, 0);
            this.phase = 7;
        } else {
            this.game.saveMode = this.stage + 1;
            this.phase = 6;
        }
        this.game.saveData(0);
    }

    public final int neighborTile(int tile, int dir) {
        int col = tile % this.mapCols;
        int row = tile / this.mapCols;
        switch (dir) {
            case 1:
                return row > 0 ? tile - this.mapCols : -1;
            case 2:
                return col > 0 ? tile - 1 : -1;
            case 3:
                return row < this.mapRows - 1 ? tile + this.mapCols : -1;
            case 4:
                return col < this.mapCols - 1 ? tile + 1 : -1;
        }
        return -1;
    }

    /**
     * Whether a monster on tile cannot step that way.
     */
    public final boolean isBlocked(int tile, int dir) {
        int t = this.neighborTile(tile, dir);
        return t < 0 || this.tileData[t][0] == 1 && this.unitInfo[this.tileData[t][1]][8] == 0 || this.hasEffectAt(t)
                || this.enemies.hasEnemyAtTile(t) || t == Player2.tileIndex;
    }

    public final boolean hasEffectAt(int tile) {
        return this.effectAt(tile) || this.hasBomb(tile);
    }

    private boolean effectAt(int tile) {
        for (int i = 0; i < Effects.instance.count; i++) {
            if (Effects.instance.stats[Effects.instance.activeIndices[i]][6] == tile) {
                return true;
            }
        }
        return false;
    }

    private boolean hasBomb(int tile) {
        for (int i = 0; i < this.placed.length; i++) {
            if (this.placed[i][0] > 0 && this.placed[i][1] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1 free ground or a pickup, 2 off the map or a blocking unit, 3 the box, 4 an arrow, 5 a
     * monster, 6 a burst or fire, 7 a bomb.
     */
    private int moveCode(int dir) {
        int t = this.neighborTile(Player2.tileIndex, dir);
        if (t < 0) {
            return 2;
        }
        byte[] info = this.unitInfo[this.tileData[t][1]];
        if (this.tileData[t][0] == 1 && info[0] == 7) {
            return 3;
        }
        if (this.tileData[t][0] == 1 && info[8] == 0) {
            return 2;
        }
        if (this.enemies.hasEnemyAtTile(t)) {
            return 5;
        }
        if (this.effectAt(t)) {
            return 6;
        }
        if (this.hasBomb(t)) {
            return 7;
        }
        return this.tileData[t][0] == 1 && info[0] == 8 ? 4 : 1;
    }

    public final int upMoveCode() {
        return this.moveCode(1);
    }

    public final int leftMoveCode() {
        return this.moveCode(2);
    }

    public final int downMoveCode() {
        return this.moveCode(3);
    }

    public final int rightMoveCode() {
        return this.moveCode(4);
    }

    /**
     * The arrow of the tile under the player.
     */
    public final int nextDirection() {
        byte[] tile = this.tileData[Player2.tileIndex];
        return tile[0] == 1 && this.unitInfo[tile[1]][0] == 8 ? this.unitInfo[tile[1]][2] : this.player.direction;
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, Screen.width, this.y);
        g.setColor(60, 110, 40);
        g.fillRect(0, 0, Screen.width, this.y);
        for (int i = 0; i < 4; i++) {
            this.bounds[i].paint(g);
        }
        for (int t = 0; t < this.tileData.length; t++) {
            if (this.tileData[t][0] == 1) {
                this.drawUnit(g, this.tileData[t][1], t);
            }
        }
        for (int i = 0; i < this.placed.length; i++) {
            if (this.placed[i][0] > 0) {
                this.drawUnit(g, 7, this.placed[i][1]);
            }
        }
        this.enemies.paint();
        this.enemies.drawOverlay();
        this.player.renderShadow();
        Effects.instance.draw(g);
        Sparkle.instance.paint(g);
        this.goldGauge.paint(g, 0);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        g.fillRect(0, this.y, Screen.width, Screen.height - this.y);
        for (int i = 0; i < this.player.displayHealth; i++) {
            ImageBank.drawRegionAligned(g, 83, 0, 0, 14, 12, 0, 4 + i * 16, this.y + 10, 0);
        }
        g.setColor(255, 255, 255);
        g.drawString("晶" + this.boxed + "/" + this.crystals + " 弹" + this.bombs + " 药" + this.potions + " 金" + this.gold, 56, this.y + 8, 0);
        switch (this.phase) {
            case 1:
            case 3:
            case 7:
                DialogBox.instance.paint(g);
                break;
            case 4:
                ImageBank.drawAnchored(g, 19, Screen.width / 2, 100, Graphics.HCENTER | Graphics.VCENTER);
                for (int i = 0; i < this.stars; i++) {
                    ImageBank.drawRegionAligned(g, 80, 0, 0, 18, 18, 0, (Screen.width - 106) / 2 + i * 22, 150, 0);
                }
                Particles.instance.paint(g);
                this.scoreGauge.paint(g, 0);
                break;
            case 5:
                ImageBank.drawAnchored(g, 20, Screen.width / 2, 100, Graphics.HCENTER | Graphics.VCENTER);
                ImageBank.drawAnchored(g, 21, Screen.width / 2, 180, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }

    private void drawUnit(Graphics g, int kind, int tile) {
        int[] offset = this.spriteOffsets[this.unitInfo[kind][1]];
        ImageBank.drawFrame(g, this.tileTextures[kind], this.tileX[tile] - cameraX + offset[0], this.tileY[tile] - cameraY - offset[1], 0, Graphics.BOTTOM | Graphics.LEFT);
    }
}
