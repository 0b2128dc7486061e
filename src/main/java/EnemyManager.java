/**
 * Keeps up to 20 enemies in fixed slots of parallel arrays. activeIndices lists the live slots in
 * spawn order, and each slot stores its own position in that list. spawnEnemy fills a slot, shares
 * one loaded sprite per behaviour kind and starts an idle animation. runAi then drives a per-tick
 * machine of idle, walking and attacking, looking along lines for the player through seesPlayer
 * and classifyTile. update ticks animations, paint and drawOverlay place and draw them relative to
 * the camera, and damageEnemiesAt removes enemies whose hit points run out; after spawning, state
 * and direction change only through setAnimation.
 */
public final class EnemyManager {
   // Per slot: [0] position in activeIndices, [1] tile, [2]/[3] x/y, [4]/[5] target x/y,
   // [6] wait counter, [7] hit points, [8] speed, [9] tile where the player was last seen.
   private int[][] enemyStats;
   // Per slot: [0] alive, [1] type, [2] state, [3] direction, [4] started, [6] cooldown,
   // [7] state tick counter, [8] behaviour.
   private byte[][] enemyStates;
   private int maxEnemies;
   /**
    * Turn tables indexed by direction 1 to 4, with entry 0 unused: for direction 1 the opposite is
    * 3, the right turn is 4 and the left turn is 2.
    */
   private byte[] oppositeTurn = new byte[]{0, 3, 4, 1, 2};
   private byte[] rightTurn = new byte[]{0, 4, 1, 2, 3};
   private byte[] leftTurn = new byte[]{0, 2, 3, 4, 1};
   /**
    * Columns 0 and 1 build the sprite and image file names, column 3 is the wait before a
    * default-behaviour enemy moves (30 ticks), column 4 the walking speed in pixels per tick, and
    * column 5 the starting hit points.
    */
   private byte[][] enemyTypes = new byte[][]{{0, 0, 1, 30, 4, 1}, {0, 1, 1, 30, 4, 1}, {0, 2, 1, 30, 4, 1}};
   // Columns: action, frame mode, loop, state, direction.
   private byte[][] animFrames;
   /**
    * One row of animFrames indices: entry d (1 to 4) is the idle row facing d, 4+d the walking row
    * and 8+d the attack row, so direction 3 gives rows 3, 7 and 11.
    */
   private byte[][] animTable;
   /**
    * Kind of the first tile ahead in the facing direction, left by the last seesPlayer call that
    * looked that way; read by updateAnimation.
    */
   private int aiMode;
   /**
    * Sight range in tiles by behaviour: 1, 3 and 5 tiles for behaviours 0, 1 and 2.
    */
   private byte[] moveSteps;
   private int activeCount;
   /**
    * Only the first activeCount entries are live.
    */
   private int[] activeIndices;
   /**
    * Slot being processed by the loops of update, runAi and drawOverlay; updateAnimation and
    * turnToPlayer also read it.
    */
   private int currentIndex;
   private SpritePlayer[] animators;
   private SpriteData[] sprites;
   /**
    * Created anew each time spawnEnemy loads a sprite; drawOverlay paints every animator onto it.
    */
   private RenderTarget renderer;
   /**
    * spawnKinds[i] is a behaviour kind whose sprite is loaded and spawnSlots[i] is that sprite's
    * index in sprites; both grow together up to maxSpawns.
    */
   private int[] spawnKinds;
   private int[] spawnSlots;
   private int spawnCount;
   private int maxSpawns;
   private int spriteCount;
   private StageScreen world;
   private byte[][] attackFrames;

   public EnemyManager(StageScreen world) {
      this.animFrames = new byte[][]{{3, 0, 0, 0, 0}, {2, 0, -1, 0, 1}, {0, 0, -1, 0, 2}, {3, 0, -1, 0, 3}, {0, 2, -1, 0, 4}, {2, 0, -1, 1, 1}, {0, 0, -1, 1, 2}, {3, 0, -1, 1, 3}, {0, 2, -1, 1, 4}, {2, 0, -1, 2, 1}, {1, 0, 1, 2, 2}, {3, 0, -1, 2, 3}, {1, 2, 1, 2, 4}, {2, 0, -1, 3, 1}, {0, 0, -1, 3, 2}, {3, 0, -1, 3, 3}, {0, 2, -1, 3, 4}};
      this.animTable = new byte[][]{{1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}};
      this.moveSteps = new byte[]{1, 3, 5};
      // Per type: column 0 is the state tick at which an attack spawns its effect, and columns 1
      // to 4 give the effect frame for each direction.
      this.attackFrames = new byte[][]{{2, 9, 7, 10, 8}};
      this.maxSpawns = 10;
      this.world = world;
      this.maxEnemies = 20;
      this.enemyStates = null;
      this.enemyStates = new byte[this.maxEnemies][9];
      this.enemyStats = null;
      this.enemyStats = new int[this.maxEnemies][10];
      this.animators = null;
      this.animators = new SpritePlayer[this.maxEnemies];
      this.activeIndices = null;
      this.activeIndices = new int[this.maxEnemies];
      this.activeCount = 0;
      this.spriteCount = 0;
      this.spawnCount = 0;
      this.spawnKinds = null;
      this.spawnKinds = new int[this.maxSpawns];
      this.spawnSlots = null;
      this.spawnSlots = new int[this.maxSpawns];
      this.sprites = null;
      this.sprites = new SpriteData[this.maxSpawns];
   }

   /**
    * Linear scan of live enemies. An enemy's tile moves ahead as soon as it starts walking, so a
    * walking enemy counts at the tile it is heading to.
    */
   public final boolean hasEnemyAtTile(int tile) {
      for(int i = 0; i < this.activeCount; ++i) {
         int slot = this.activeIndices[i];
         if (this.enemyStates[slot][0] == 1 && this.enemyStats[slot][1] == tile) {
            return true;
         }
      }

      return false;
   }

   /**
    * Hits every alive enemy on the tile. At zero or below, the enemy is marked dead and removed
    * from activeIndices by shifting the tail down, and the list position stored in [0] of each
    * shifted slot is lowered to stay in step.
    */
   public final void damageEnemiesAt(int damage, int tile) {
      for(int i = 0; i < this.activeCount; ++i) {
         int slot = this.activeIndices[i];
         if (this.enemyStates[slot][0] == 1 && this.enemyStats[slot][1] == tile) {
            this.enemyStats[slot][7] -= damage;
            if (this.enemyStats[slot][7] <= 0) {
               Sparkle.instance.spawn(this.enemyStats[slot][2] - StageScreen.cameraX, this.enemyStats[slot][3] - StageScreen.cameraY - 10, 0, 360);
               this.enemyStats[slot][7] = 0;
               int listPos = this.enemyStats[slot][0];
               this.enemyStates[slot][0] = 0;

               int pos;
               // For example, with activeIndices 4, 7, 9 and slot 7 dying at position 1, the list
               // becomes 4, 9, the count drops to 2 and slot 9's stored position goes from 2 to 1.
               for(pos = listPos; pos < this.activeCount - 1; ++pos) {
                  this.activeIndices[pos] = this.activeIndices[pos + 1];
               }

               this.activeCount--;

               for(pos = listPos; pos < this.activeCount; ++pos) {
                  this.enemyStats[this.activeIndices[pos]][0]--;
               }

               // Position i now holds the next enemy, so the index steps back to check it too.
               --i;
            } else {
               Sparkle.instance.spawn(this.enemyStats[slot][2] - StageScreen.cameraX, this.enemyStats[slot][3] - StageScreen.cameraY - 10, 210, 330);
            }
         }
      }

   }

   /**
    * Returns false when no free slot is found. Otherwise the slot is made alive and idle, the
    * behaviour is clamped to at most 2, and the direction is brought into 1 to 4. It then gets an
    * animator over the shared sprite for its kind and is appended to activeIndices.
    */
   public final boolean spawnEnemy(int type, int tile, int direction, int behavior) {
      int slot = Screen.findFreeSlot(this.enemyStates, this.maxEnemies);
      if (slot < 0) {
         return false;
      } else {
         this.enemyStates[slot][0] = 1;
         this.enemyStates[slot][1] = (byte)type;
         this.enemyStates[slot][2] = 0;
         this.enemyStates[slot][3] = (byte)direction;
         this.enemyStates[slot][6] = 0;
         this.enemyStates[slot][7] = 0;
         this.enemyStates[slot][8] = (byte)behavior;
         if (this.enemyStates[slot][8] > 2) {
            this.enemyStates[slot][8] = 2;
         }

         // Directions above 4 wrap by modulo, so 6 becomes 2; 8 becomes 0, and a direction of 0 is
         // then replaced by a random one.
         if (this.enemyStates[slot][3] > 4) {
            this.enemyStates[slot][3] = (byte)(this.enemyStates[slot][3] % 4);
         }

         if (this.enemyStates[slot][3] == 0) {
            this.enemyStates[slot][3] = (byte)(1 + Screen.randomBelow(4));
         }

         // The sprite cache is keyed by behaviour kind, and the kind also picks the enemyTypes row
         // that names the files.
         byte kind = this.enemyStates[slot][8];
         int index = 0;

         // Reuse the sprite already loaded for this kind, or load a new one.
         int spriteSlot;
         while(true) {
            if (index >= this.spawnCount) {
               // Since kind is clamped to 0 to 2, at most three sprites are loaded between resets.
               this.spawnKinds[this.spawnCount] = kind;
               this.spawnSlots[this.spawnCount] = this.spriteCount;
               this.sprites[this.spriteCount] = SpriteData.load("/enemy/m" + this.enemyTypes[kind][0] + ".sprite");
               this.sprites[this.spriteCount].loadImage("/enemy/m" + this.enemyTypes[kind][1] + ".png", 1000);
               this.renderer = new RenderTarget(GameCanvas.graphics, Screen.width, Screen.height);
               ++this.spriteCount;
               ++this.spawnCount;
               spriteSlot = this.spriteCount - 1;
               break;
            }

            if (this.spawnKinds[index] == kind) {
               spriteSlot = this.spawnSlots[index];
               break;
            }

            ++index;
         }

         this.animators[slot] = null;
         this.animators[slot] = new SpritePlayer(this.sprites[spriteSlot]);
         // Starts the idle row for the direction, which also clears the state, the tick counter
         // and the started flag.
         this.setAnimation(slot, this.animTable[type][this.enemyStates[slot][3]]);
         int[] stats = this.enemyStats[slot];
         // The slot remembers its list position; damageEnemiesAt needs it to remove the slot.
         this.activeIndices[this.activeCount] = slot;
         this.activeCount++;
         stats[0] = this.activeCount - 1;
         this.enemyStats[slot][1] = tile;
         // Target and current point both start at the tile's anchor point, half a tile right of
         // tileX and half a tile above tileY; for tileSize 32 that is tileX+16, tileY-16.
         this.enemyStats[slot][4] = this.world.tileX[tile] + this.world.tileSize / 2;
         stats[2] = this.enemyStats[slot][4];
         this.enemyStats[slot][5] = this.world.tileY[tile] - this.world.tileSize / 2;
         stats[3] = this.enemyStats[slot][5];
         this.enemyStats[slot][6] = 0;
         this.enemyStats[slot][7] = this.enemyTypes[type][5];
         // Speed stays 0 until advanceTo sets it from the type when walking begins.
         this.enemyStats[slot][8] = 0;
         return true;
      }
   }

   /**
    * Restarts the animator on the action of the given animFrames row, advancing one frame when the
    * frame mode is 2, and copies the row's state and direction into the enemy. Clearing the
    * started flag makes update skip one tick so the first frame shows, and clearing the tick
    * counter restarts attack timing. Entering the attack state records the player's current tile
    * as last seen. Exceptions are printed and swallowed.
    */
   private void setAnimation(int slot, int frameIndex) {
      try {
         this.animators[slot].stop();
         this.animators[slot].setAction(this.animFrames[frameIndex][0]);
         this.animators[slot].resetFrame(0);
         if (this.animFrames[frameIndex][1] == 2) {
            this.animators[slot].advanceFrame();
         }

         this.animators[slot].setLoop(this.animFrames[frameIndex][2]);
         this.enemyStates[slot][2] = this.animFrames[frameIndex][3];
         this.enemyStates[slot][3] = this.animFrames[frameIndex][4];
         this.enemyStates[slot][4] = 0;
         this.enemyStates[slot][7] = 0;
         if (this.enemyStates[slot][2] == 2) {
            this.enemyStats[slot][9] = Player2.tileIndex;
         }

         this.animators[slot].play();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Marks every slot dead and drops animators and loaded sprites; stats are kept, since
    * spawnEnemy rewrites what it uses. Emptying the sprite cache makes the next spawn of each kind
    * reload its files.
    */
   public final void reset() {
      for(int i = 0; i < this.maxEnemies; ++i) {
         this.enemyStates[i][0] = 0;
         this.animators[i] = null;
      }

      this.activeCount = 0;

      for(int i = 0; i < this.spriteCount; ++i) {
         this.sprites[i] = null;
      }

      this.spriteCount = 0;
      this.spawnCount = 0;
   }

   /**
    * Per tick for each alive enemy: advance the animation, count state ticks, hold idle and
    * attacking enemies exactly on their target point, and place the animator in screen space.
    */
   public final void update() {
      for(int i = 0; i < this.activeCount; ++i) {
         this.currentIndex = this.activeIndices[i];
         if (this.enemyStates[this.currentIndex][0] == 1) {
            // After setAnimation the started flag is 0, so this tick only sets it and ticking
            // resumes on the next update.
            if (this.enemyStates[this.currentIndex][4] == 1) {
               this.animators[this.currentIndex].tick();
            }

            if (this.enemyStates[this.currentIndex][4] == 0) {
               this.enemyStates[this.currentIndex][4] = 1;
            }

            this.enemyStates[this.currentIndex][7]++;
            // The counter wraps after 100, keeping it within a byte; attack timing in runAi
            // compares against it.
            if (this.enemyStates[this.currentIndex][7] > 100) {
               this.enemyStates[this.currentIndex][7] = 0;
            }

            switch(this.enemyStates[this.currentIndex][2]) {
            // Walking enemies (state 1) are moved by runAi; any other state snaps the current
            // point to the target.
            case 1:
               break;
            default:
               if (this.enemyStats[this.currentIndex][2] != this.enemyStats[this.currentIndex][4]) {
                  this.enemyStats[this.currentIndex][2] = this.enemyStats[this.currentIndex][4];
               }

               if (this.enemyStats[this.currentIndex][3] != this.enemyStats[this.currentIndex][5]) {
                  this.enemyStats[this.currentIndex][3] = this.enemyStats[this.currentIndex][5];
               }
               break;
            }

            this.animators[this.currentIndex].setPosition(this.enemyStats[this.currentIndex][2] - StageScreen.cameraX, this.enemyStats[this.currentIndex][3] - StageScreen.cameraY);
         }
      }

   }

   /**
    * Only recomputes screen positions from the camera; drawing happens in drawOverlay.
    */
   public final void paint() {
      for(int i = 0; i < this.activeCount; ++i) {
         int slot = this.activeIndices[i];
         if (this.enemyStates[slot][0] == 1) {
            this.animators[slot].setPosition(this.enemyStats[slot][2] - StageScreen.cameraX, this.enemyStats[slot][3] - StageScreen.cameraY);
         }
      }

   }

   public final void drawOverlay() {
      for(int i = 0; i < this.activeCount; ++i) {
         this.currentIndex = this.activeIndices[i];
         if (this.enemyStates[this.currentIndex][0] == 1) {
            this.animators[this.currentIndex].paint(this.renderer);
         }
      }

   }

   /**
    * aiMode holds the kind of the first tile ahead, as found by the last seesPlayer in the current
    * direction. 1 means the player is adjacent, so the enemy attacks. 2 means free, so it walks
    * on.
    */
   private void updateAnimation(int slot, boolean arrived) {
      // seesPlayer returns true only after free tiles or with the player on the first step, so
      // after such a call aiMode is 1 or 2.
      switch(this.aiMode) {
      case 1:
         // Attack only when the cooldown is spent: switch to the attack row for the facing (8 +
         // direction) and set a 20-tick cooldown, which runAi counts down.
         if (this.enemyStates[slot][6] == 0) {
            this.setAnimation(slot, this.animTable[this.enemyStates[slot][1]][8 + this.enemyStates[slot][3]]);
            this.enemyStates[slot][6] = 20;
            return;
         }

         // While cooling down, an enemy that has just arrived stops in the idle row, and an idle
         // one stays as it is.
         if (arrived) {
            this.setAnimation(this.currentIndex, this.animTable[this.enemyStates[slot][1]][this.enemyStates[slot][3]]);
            return;
         }
         break;
      case 2:
         // An idle enemy switches to the walking row first; an arriving one is already walking, so
         // only its next target is set.
         if (!arrived) {
            this.setAnimation(slot, this.animTable[this.enemyStates[slot][1]][4 + this.enemyStates[slot][3]]);
         }

         this.advanceTo(slot);
         return;
      default:
      }
   }

   /**
    * Looks along the left turn, then the right turn, up to range tiles; on a sighting the enemy
    * faces that way in the idle row. These looks leave aiMode alone, since it is set only for the
    * facing direction.
    */
   private boolean turnToPlayer(int slot, int range) {
      if (this.seesPlayer(slot, this.leftTurn[this.enemyStates[slot][3]], range)) {
         this.setAnimation(slot, this.animTable[this.enemyStates[slot][1]][this.leftTurn[this.enemyStates[slot][3]]]);
         return true;
      } else if (this.seesPlayer(slot, this.rightTurn[this.enemyStates[slot][3]], range)) {
         this.setAnimation(this.currentIndex, this.animTable[this.enemyStates[slot][1]][this.rightTurn[this.enemyStates[slot][3]]]);
         return true;
      } else {
         return false;
      }
   }

   /**
    * One AI step for every alive enemy after lowering its attack cooldown. State 0 (idle) attacks,
    * waits, turns or starts walking; state 1 (walking) moves toward the target and decides again
    * on arrival; state 2 (attacking) spawns the hit effect and returns to idle at the last frame.
    * An exception ends the pass for all remaining enemies and is printed.
    */
   public final void runAi() {
      try {
         int slot;
         for(int i = 0; i < this.activeCount; ++i) {
            this.currentIndex = this.activeIndices[i];
            if (this.enemyStates[this.currentIndex][0] == 1) {
               if (this.enemyStates[this.currentIndex][6] > 0) {
                  this.enemyStates[this.currentIndex][6]--;
               }

               switch(this.enemyStates[this.currentIndex][2]) {
               case 0:
                  // seesPlayer is true only when the player is in line within range. The enemy then
                  // reacts by the kind of the first tile ahead.
                  if (this.seesPlayer(this.currentIndex, this.enemyStates[this.currentIndex][3], this.moveSteps[this.enemyStates[this.currentIndex][8]])) {
                     this.updateAnimation(this.currentIndex, false);
                  } else {
                     // The player is not in sight, so the enemy acts by behaviour. Behaviour 1
                     // wanders: it waits 6 ticks, then steps forward or, if blocked, turns to a
                     // random free side.
                     slot = this.currentIndex;
                     switch(this.enemyStates[slot][8]) {
                     case 1:
                        if (this.enemyStats[slot][6] < 6) {
                           this.enemyStats[slot][6]++;
                           break;
                        }

                        // After a turn the wait counter stays at 6, so the next idle tick tries
                        // again at once; only advanceTo resets it.
                        if (this.world.isBlocked(this.enemyStats[slot][1], this.enemyStates[slot][3])) {
                           int turn = this.pickTurn(slot);
                           this.setAnimation(slot, this.animTable[this.enemyStates[slot][1]][turn]);
                        } else {
                           this.setAnimation(slot, this.animTable[this.enemyStates[slot][1]][4 + this.enemyStates[slot][3]]);
                           this.advanceTo(slot);
                        }

                        continue;
                     case 2:
                        // Behaviour 2 first turns toward a player standing right beside it on the
                        // left or right.
                        if (!this.turnToPlayer(slot, 1)) {
                           if (this.enemyStats[slot][6] < 6) {
                              this.enemyStats[slot][6]++;
                              break;
                           }

                           // When it stands on the tile where it last saw the player, it looks up
                           // to five tiles left and right before wandering like behaviour 1; a
                           // recorded tile of 0 never triggers this.
                           if (this.enemyStats[slot][9] > 0 && this.enemyStats[slot][9] == this.enemyStats[slot][1] && this.turnToPlayer(slot, 5)) {
                              continue;
                           }

                           if (this.world.isBlocked(this.enemyStats[slot][1], this.enemyStates[slot][3])) {
                              int turn = this.pickTurn(slot);
                              this.setAnimation(slot, this.animTable[this.enemyStates[slot][1]][turn]);
                           } else {
                              this.setAnimation(slot, this.animTable[this.enemyStates[slot][1]][4 + this.enemyStates[slot][3]]);
                              this.advanceTo(slot);
                           }

                           continue;
                        }

                        continue;
                     default:
                        // Other behaviours wait enemyTypes column 3 ticks (30 in the table), then
                        // step forward or, when blocked, turn around.
                        if (this.enemyStats[slot][6] < this.enemyTypes[this.enemyStates[slot][1]][3]) {
                           this.enemyStats[slot][6]++;
                           break;
                        }

                        this.enemyStats[slot][6] = 0;
                        if (this.world.isBlocked(this.enemyStats[slot][1], this.enemyStates[slot][3])) {
                           this.setAnimation(this.currentIndex, this.animTable[this.enemyStates[slot][1]][this.oppositeTurn[this.enemyStates[slot][3]]]);
                        } else {
                           this.setAnimation(this.currentIndex, this.animTable[this.enemyStates[slot][1]][4 + this.enemyStates[slot][3]]);
                           this.advanceTo(slot);
                        }

                        continue;
                     }
                  }
                  break;
               case 1:
                  slot = this.currentIndex;
                  boolean arrived = false;
                  // Moves by the speed along the facing axis and clamps at the target; for
                  // example, y 100 heading to 84 at speed 4 arrives on the fourth tick.
                  switch(this.enemyStates[slot][3]) {
                  case 1:
                     this.enemyStats[slot][3] -= this.enemyStats[slot][8];
                     if (this.enemyStats[slot][3] <= this.enemyStats[slot][5]) {
                        this.enemyStats[slot][3] = this.enemyStats[slot][5];
                        arrived = true;
                     }
                     break;
                  case 2:
                     this.enemyStats[slot][2] -= this.enemyStats[slot][8];
                     if (this.enemyStats[slot][2] <= this.enemyStats[slot][4]) {
                        this.enemyStats[slot][2] = this.enemyStats[slot][4];
                        arrived = true;
                     }
                     break;
                  case 3:
                     this.enemyStats[slot][3] += this.enemyStats[slot][8];
                     if (this.enemyStats[slot][3] >= this.enemyStats[slot][5]) {
                        this.enemyStats[slot][3] = this.enemyStats[slot][5];
                        arrived = true;
                     }
                     break;
                  case 4:
                     this.enemyStats[slot][2] += this.enemyStats[slot][8];
                     if (this.enemyStats[slot][2] >= this.enemyStats[slot][4]) {
                        this.enemyStats[slot][2] = this.enemyStats[slot][4];
                        arrived = true;
                     }
                  }

                  // On arrival the enemy attacks or keeps walking if the player is in sight, and
                  // stops if the way ahead is blocked. Otherwise a behaviour 2 enemy may first
                  // turn toward the player, and any other enemy walks on to the next tile.
                  if (arrived) {
                     if (this.seesPlayer(this.currentIndex, this.enemyStates[this.currentIndex][3], this.moveSteps[this.enemyStates[this.currentIndex][8]])) {
                        this.updateAnimation(this.currentIndex, true);
                     } else if (this.world.isBlocked(this.enemyStats[this.currentIndex][1], this.enemyStates[this.currentIndex][3])) {
                        this.setAnimation(this.currentIndex, this.animTable[this.enemyStates[this.currentIndex][1]][this.enemyStates[this.currentIndex][3]]);
                     } else {
                        if (this.enemyStates[this.currentIndex][8] == 2) {
                           if (this.enemyStats[this.currentIndex][9] > 0 && this.enemyStats[this.currentIndex][9] == this.enemyStats[this.currentIndex][1] && this.turnToPlayer(this.currentIndex, 5)) {
                              continue;
                           }

                           if (this.turnToPlayer(this.currentIndex, 1)) {
                              continue;
                           }
                        }

                        this.advanceTo(this.currentIndex);
                     }
                  }
                  break;
               case 2:
                  // The hit effect is spawned once, when the state tick counter equals column 0 (2
                  // in the table), on the neighbouring tile ahead, with the frame for the facing
                  // direction.
                  if (this.enemyStates[this.currentIndex][7] == this.attackFrames[this.enemyStates[this.currentIndex][1]][0]) {
                     int target = this.world.neighborTile(this.enemyStats[this.currentIndex][1], this.enemyStates[this.currentIndex][3]);
                     Effects.instance.spawn(1, this.attackFrames[this.enemyStates[this.currentIndex][1]][this.enemyStates[this.currentIndex][3]], 1, 2, this.enemyStates[this.currentIndex][3], 0, this.world.tileX[target], this.world.tileY[target], target);
                  }

                  // The result is unused; the call refreshes aiMode and, on a sighting, the
                  // last-seen tile.
                  this.seesPlayer(this.currentIndex, this.enemyStates[this.currentIndex][3], this.moveSteps[this.enemyStates[this.currentIndex][8]]);
                  // Returns to idle when the animator reaches its last frame.
                  if (this.animators[this.currentIndex].getActionFrame() == this.animators[this.currentIndex].getFrameCount() - 1) {
                     this.setAnimation(this.currentIndex, this.animTable[this.enemyStates[this.currentIndex][1]][this.enemyStates[this.currentIndex][3]]);
                  }
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Steps from the enemy's tile up to range tiles in one direction, passing only free tiles.
    * Walls, effects and other enemies block sight. For example, with range 3 and the tiles ahead
    * being free, free and then the player, it returns true on the third step and stores the
    * player's tile in [9].
    */
   private boolean seesPlayer(int slot, int direction, int range) {
      int tile = this.enemyStats[slot][1];

      for(int step = 0; step < range; ++step) {
         int next = this.world.neighborTile(tile, direction);
         int kind = this.classifyTile(next);
         if (step == 0 && direction == this.enemyStates[slot][3]) {
            this.aiMode = kind;
         }

         switch(kind) {
         case 0:
            return false;
         case 1:
            this.enemyStats[slot][9] = Player2.tileIndex;
            return true;
         case 3:
            return false;
         case 4:
            return false;
         default:
            tile = next;
         }
      }

      return false;
   }

   /**
    * Scans from a random start direction, wrapping around, for the first passable neighbour other
    * than the current facing. For example, start 3 while facing 4 tries 3, then 1 and 2. When none
    * is passable the current direction is returned, so the enemy stays as it is.
    */
   private int pickTurn(int slot) {
      int start = 1 + Screen.randomBelow(4);

      for(int direction = start; direction <= 4; ++direction) {
         if (direction != this.enemyStates[slot][3] && this.isPassable(this.world.neighborTile(this.enemyStats[slot][1], direction))) {
            return direction;
         }
      }

      for(int direction = 1; direction < start; ++direction) {
         if (direction != this.enemyStates[slot][3] && this.isPassable(this.world.neighborTile(this.enemyStats[slot][1], direction))) {
            return direction;
         }
      }

      return this.enemyStates[slot][3];
   }

   /**
    * Free tiles and the player's tile can be entered; walls, effects and other enemies cannot.
    */
   private boolean isPassable(int tile) {
      switch(this.classifyTile(tile)) {
      case 0:
         return false;
      case 1:
         return true;
      case 2:
         return true;
      case 3:
         return false;
      case 4:
         return false;
      default:
         return false;
      }
   }

   // 0 wall or off-map, 1 player, 2 free, 3 effect, 4 another enemy.
   private int classifyTile(int tile) {
      // The checks run in order, so a tile with an effect reports 3 even when the player stands on
      // it, and the player counts only outside states 2 and 3.
      if (tile < 0) {
         return 0;
      } else if (this.world.tileData[tile][0] == 1 && this.world.unitInfo[this.world.tileData[tile][1]][8] == 0) {
         return 0;
      } else if (this.world.hasEffectAt(tile)) {
         return 3;
      } else if (Player2.tileIndex == tile && Player2.state != 2 && Player2.state != 3) {
         return 1;
      } else {
         return this.hasEnemyAtTile(tile) ? 4 : 2;
      }
   }

   /**
    * Starts one step: the enemy's tile becomes the neighbour ahead at once, the wait counter
    * restarts, speed comes from the type, and the target becomes the new tile's anchor point. The
    * walking state in runAi then moves the point there.
    */
   private void advanceTo(int slot) {
      int next = this.world.neighborTile(this.enemyStats[slot][1], this.enemyStates[slot][3]);
      this.enemyStats[slot][6] = 0;
      this.enemyStats[slot][1] = next;
      this.enemyStats[slot][8] = this.enemyTypes[this.enemyStates[slot][1]][4];
      this.enemyStats[slot][4] = this.world.tileX[next] + this.world.tileSize / 2;
      this.enemyStats[slot][5] = this.world.tileY[next] - this.world.tileSize / 2;
   }
}
