/**
 * Drives a tile-based player character: each update call takes a key code, runs a small state
 * machine over the stage's tile grid, and moves a world position (posX, posY) toward a target tile
 * anchor, while the sprite animator switches action by stateTable row. setState is the single
 * place that applies a row, which fixes the logic state, facing and loopCount together; update,
 * takeDamage, reset and the movement helpers all go through it. Walking and passage moves change
 * tileIndex by one column or one row (mapCols), then aim at that tile's anchor. Position, tile,
 * state and speed are static, so every instance shares them.
 */
public final class Player2 {

    private SpritePlayer animator;
    /**
     * World pixel position of the character's anchor; moveStep changes it by speed per tick and
     * update snaps it to targetX/targetY in the resting states.
     */
    public static int posX, posY;
    public static int tileIndex;
    /**
     * Logic state that picks the branch in update; 8 is set only by the state 6 countdown and has
     * no branch of its own.
     */
    public static int state;
    /**
     * Facing as used by moveStep and readInput: 1 up (y decreases), 2 left, 3 down, 4 right; key
     * codes 1 to 4 use the same numbering.
     */
    public int direction;
    public static int speed;
    public static int baseSpeed = 8;
    private RenderTarget renderer;
    private int[][] stateTable;
    /**
     * frame counts animate calls since the last setState; loopCount is column 5 of the current row
     * and tells update which horizontal variant is showing.
     */
    private int frame, loopCount;
    private int targetX, targetY;
    /**
     * Shared counter for moveStep sub-steps and the tick counts of states 5 to 7, so each path
     * zeroes it before use.
     */
    private int stepCount;
    private int choice, inputCode;
    /**
     * False right after enterPassage, so state 2 asks stage.nextDirection on its first tick only.
     */
    private boolean pending;
    private int selection;
    private StageScreen stage;
    public int health, displayHealth;
    private byte maxHealth;
    private int hurtTimer, holdCount;
    public int boostTimer, boostMode;

    /**
     * Starts at full health, facing up, at base speed, with the sprite at the horizontal screen
     * centre and half the stage height plus 2; position and tile stay as they are until setTile.
     */
    public Player2(StageScreen stage) {

        /*
         * One row per animation setup:
         * [0] = animation action
         * [1] = 2 advances one frame before playing
         * [2] = loop setting (-1 = loop forever)
         * [3] = logic state
         * [4] = facing direction
         * [5] = value kept in loopCount
         */

     stateTable = new int[][]{

        {3, 0, 0, 0, 0},
        {2, 0, -1, 0, 1, 2},
        {1, 2, -1, 0, 2, 0},
        {2, 0, -1, 0, 3, 2},
        {1, 0, -1, 0, 4, 0},

        {3, 0, -1, 1, 1, 1},
        {4, 2, -1, 1, 2, 0},
        {5, 0, -1, 1, 3, 1},
        {4, 0, -1, 1, 4, 0},
        {0, 0, -1, 2, 1, 0},

        {1, 2, -1, 2, 2, 0},
        {2, 0, -1, 2, 3, 0},
        {1, 0, -1, 2, 4, 0},
        {3, 0, -1, 3, 1, 0},
        {4, 2, -1, 3, 2, 0},

        {5, 0, -1, 3, 3, 0},
        {4, 0, -1, 3, 4, 0},
        {3, 0, -1, 0, 1, 1},
        {6, 2, -1, 0, 2, 1},
        {5, 0, -1, 0, 3, 1},

        {6, 0, -1, 0, 4, 1},
        {3, 0, -1, 1, 1, 1},
        { 6, 2, -1, 1, 2, 1 },
        {5, 0, -1, 1, 3, 1 },
        {6, 0, -1, 1, 4, 1 },

        {7, 0, -1, 4, 3, 2},
        {9, 0, 1, 5, 3, 2},
        {8, 0, 1, 6, 3, 2},
        {0, 0, -1, 7, 1, 2}

    };

    this.stage = stage;
    speed = baseSpeed;
    maxHealth = 3;
    health = maxHealth; 
    displayHealth = maxHealth;
    direction = 1;

    SpriteData dataSet = SpriteData.load("/man/p1.sprite");
    dataSet.loadImage("/man/p1.png", 1000);

    renderer = new RenderTarget(
        GameCanvas.graphics,
            Screen.width,
            Screen.height
        );

        animator = new SpritePlayer(dataSet);
        animator.setPosition(Screen.width / 2, this.stage.y / 2 + 2);
    }

    /**
     * Draws the sprite relative to a view point: with posX 100 and newPosX 90 the sprite sits 10
     * pixels right of the screen centre.
     */
    public final void moveSprite(int newPosX, int newPosY) {
        animator.setPosition(
            Screen.width / 2 + (posX - newPosX),
            this.stage.y / 2 + 2 + (posY - newPosY)
        );
    }

    /**
     * Row 1 leaves the character in state 0 facing up; the boost is cleared here rather than left
     * to its timer.
     */
    public final void reset() {

     animator.setPosition(Screen.width / 2, this.stage.y / 2 + 2);
     displayHealth = health = maxHealth;
     speed = baseSpeed;
     boostMode = 0;
     boostTimer = 0;
     setState(1);

    }

    /**
     * displayHealth is set straight to health, which ends any pending step-by-step drop of the
     * display.
     */
    public final void heal(int amount) {
     health += amount;
     if (health > maxHealth) {
        health = maxHealth;
    }
    displayHealth = health; 
}

/**
 * Places the character on a tile with no movement: the anchor is the tile's x plus half a tile and
 * its y minus 2, and the target equals the position.
 */
public final void setTile(int newTileIndex) {
 
 tileIndex = newTileIndex;
     targetX = posX = this.stage.tileX[newTileIndex] + 
     this.stage.tileSize / 2; 
     targetY = posY = this.stage.tileY[newTileIndex] - 2;

   }

   private void updateTarget(int newTileIndex) {
    targetX = this.stage.tileX[newTileIndex] + this.stage.tileSize / 2;
    targetY = this.stage.tileY[newTileIndex] - 2;
   }

   /**
    * Restarts the row's action at frame 0, optionally one frame on, then sets looping, state,
    * facing and loopCount; frame is zeroed so the next animate call does not tick. stepCount is
    * untouched, so a walk in progress continues.
    */
   private void setState(int row) {

    animator.stop();
    animator.setAction(stateTable[row][0]);
    animator.resetFrame(0);

   if (stateTable[row][1] == 2) {
    animator.advanceFrame();
   }

   animator.setLoop(stateTable[row][2]);      
   state = stateTable[row][3];             
   direction = stateTable[row][4];   
   frame = 0;
   loopCount = stateTable[row][5];  		
   animator.play();
  }

  /**
   * One game tick: timers first, then the branch for the current state, then the horizontal
   * variant check, then the position snap. Any exception is printed and ends the tick.
   */
  public final void update(int inputKey) {

    try {

        // Every 10 ticks after damage, displayHealth drops by one until it meets health: going
        // from 3 to 1 takes 20 ticks.
        if (hurtTimer > 0) {
         hurtTimer--;
        if (hurtTimer == 0) {
         if (displayHealth > health)  {
            displayHealth--;
         }
        if (displayHealth > health)  {
            hurtTimer = 10;
        }}}

      if (boostTimer > 0) {
         boostTimer--;
         if (boostTimer == 0) {
         boostMode = 0;
         speed = baseSpeed;
      }}

      switch (state) {

        case 0:

         // A key matching the facing tries to move; any other direction key only turns, using rows
         // 1 to 4, which keep state 0.
         if (inputKey > 0 && inputKey < 5) {

            if (inputKey == direction) {

                inputCode = readInput();

                switch (inputCode) {

                    case 1:
                    walkStep(false);
                    break;

                    case 4:
                    enterPassage();
                    break;

                }
            }

            else setState(inputKey);
      
                }

            else if (inputKey == 5) {

                // 0 starts the state 4 sequence (row 25), 1 the state 7 sequence (row 28); other
                // values do nothing.
                choice = this.stage.checkWaveState();

                switch (choice) {

                    case 0:
                        setState(25);
                        holdCount = 0;
                    break;

                    case 1:
                        stepCount = 0;
                        setState(28); 
                    break;
                }

            }

            else if (inputKey == 18) {
                this.stage.tickBonus();
            }
        break;

        case 1:

            // Nothing below runs until moveStep reports arrival; then a held key in the facing
            // direction chains into the next tile without an idle tick, otherwise the character
            // turns or stands.
            if (moveStep()) {

            if (inputKey > 0 && inputKey < 5) {

                if (inputKey == direction) {

                    inputCode = readInput();

                    switch (inputCode) {

                        case 1:
                        walkStep(true);
                        // Takes the first sub-step in this same tick, since stepCount is back at
                        // 0.
                        moveStep();
                        break;

                        case 4:
                        enterPassage();
                        break;

                        case -1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        setState(direction);
                        break;
                    }
                }
                    else {
                        setState(inputKey);
                    }

            }
                else {
                    setState(direction);
                }

            }
        break;

        case 2:

            // enterPassage clears pending, so the first tick in state 2 turns toward stage.nextDirection
            // and later ticks read input.
            if (! pending) {

              selection = this.stage.nextDirection();

              // 8 + selection picks rows 9 to 12, staying in state 2 but facing the new way.
              if (selection != direction) {
                setState(8 + selection);
              }

              pending = true;

            }
                else{

                    inputCode = readInput();

            switch (inputCode) {

                case 1:
                leavePassage();
                break;

                case 3:

                if (inputKey == 5) {
                    this.stage.activateItem();
                }
                break;

                case 4:
                passageStep(false);
                break;
            }

        }

        break;

        case 3:

            // Like state 1, but arrival first asks the stage for the next direction; a turn goes
            // to state 2 with pending set, so the next tick reads input instead of asking again.
            if (moveStep()) {

            selection = this.stage.nextDirection();

            if (selection != direction) {

                setState(8 + selection); 
                pending = true;
            }
                else {

                    inputCode = readInput();

                    switch (inputCode) {

                        case 1:
                        leavePassage();
                        break;

                        case 4:
                        passageStep(true);
                        moveStep();
                        break;

                        case -1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:

                        setState(8 + direction);
                        break;
                     
                    }
            
                }

            }

        break;

        case 4:

        // Four ticks: three increments, then the character stands facing down (row 25 set
        // direction 3) and the stage loses a life at the current tile.
        if (holdCount < 3) {

        holdCount = holdCount + 1;

        }
            else {

           holdCount = 0;
           setState(direction);
           this.stage.loseLife(tileIndex);

        }

        break;

        case 5:

        // Sequence from row 26: four ticks, then standing facing down via row 3.
        if (stepCount < 3) {

         stepCount = stepCount + 1;

        }

        else {

        stepCount = 0;
        setState(3);

        }

        break;

        case 6:

        // After five ticks state becomes 8 without setState, so the animation keeps running and
        // update no longer acts on the character.
        if (stepCount < 4) {
          stepCount = stepCount + 1;
        }

            else {

          state = 8;

        } 

        break;

        case 7:

        if (stepCount < 7) {
            stepCount = stepCount + 1;
        }
            else {
            stepCount = 0;
            setState(3);

        }

        break;
    }

    // For horizontal facings in states 0 and 1, loopCount tells apart two rows with the same
    // state: 1 for rows 17 to 24, used while stage.canHarvest() is true, 0 for the plain rows. The
    // row is swapped only on a mismatch; an early return also skips the snap below for this tick.
    if (loopCount < 2) {

    if (direction == 2 || direction == 4) {

        switch (state) {

          case 0:  

          if (this.stage.canHarvest()) {

           if (loopCount == 1) {
            return;
        }
            else {
            setState(16 + direction);
        }

    }

        else {

           if (loopCount == 0) {
            return;
        }
            else {
            setState(direction);
        }

    }

        break;

        case 1:

        if (this.stage.canHarvest()) {

           if (loopCount == 1) {
            return;
        }
            else {
            setState(20 + direction);
        }

    }

        else {
           if (loopCount == 0) return;
           else {
           setState(4 + direction);
      }

    }
    break;

}}}

    // The listed states jump straight to the target anchor, absorbing any remainder from moveStep
    // or the fixed offsets of enterPassage and leavePassage. States 1 and 3 are still stepping.
    switch (state) {

        case 0:
        case 2:
        case 5:
        case 6:
        case 7:

         if (posX != targetX) {
          posX = targetX;
         }

         if (posY != targetY) {
          posY = targetY;
         }

            break;
                }

        }    

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Health is clamped at 0, or held at 1 under stage.godMode. A hit that leaves health above 0
     * plays row 26; reaching 0 plays row 27 unless state 6 or 7 is already running.
     */
    public final void takeDamage(int harm) {
      if (harm == 0) return;
      health -= harm;
      hurtTimer = 10;
      Sparkle.instance.spawn(Screen.width / 2, this.stage.y / 2 - 14, 210, 330);
      if (health < 0) health = 0;
      if (this.stage.godMode && health == 0) health = 1;
      if (health == 0) {
      if (state == 6 || state == 7) return;
         setState(27);
         stepCount = 0;
      } else {
         setState(26);
         stepCount = 0;
     }
 }

/**
 * Skipping the tick while frame is 0 shows a fresh row's first frame for one call; frame wraps
 * from 101 to 1, never 0.
 */
public final void animate() {
    if (frame > 0) animator.tick();
    frame++;
    if (frame > 100) frame = 1;
}

/**
 * Returns the stage's move code for the facing direction, or -1 for a facing outside 1 to 4.
 */
private int readInput() {

    switch (direction) {

    case 1:
        return this.stage.upMoveCode();
    case 2:
        return this.stage.leftMoveCode();
    case 3:
        return this.stage.downMoveCode();
    case 4:
        return this.stage.rightMoveCode();

}

    return -1;
}

/**
 * Fast doubles speed (8 to 16 with the default base) and slow halves it (8 to 4); update restores
 * baseSpeed after 360 ticks.
 */
public final void setBoost(boolean fast) {

 boostTimer = 360;
 if (fast) {
    speed = baseSpeed << 1;
    boostMode = 1;
    }
 else {
    speed = baseSpeed / 2;
    boostMode = 2;
}

}

/**
 * Takes tileSize / speed steps of speed pixels, then one more call resets stepCount and reports
 * arrival: if tileSize were 32 at speed 8, calls 1 to 4 move 8 pixels and call 5 returns true.
 */
private boolean moveStep() {

    if (stepCount < this.stage.tileSize / speed) {

    stepCount++;

     switch (direction) {

    case 1:
        posY -= speed;
    break;

    case 2:
        posX -= speed;
    break;

    case 3:
        posY += speed;
    break;

    case 4:
        posX += speed;
    break;

         }

    return false;
        }

    stepCount = 0;
    return true;

}

/**
 * Moves tileIndex one tile in the facing direction (mapCols per row) and aims at it; suppress true
 * keeps the current walk animation when chaining tiles instead of restarting row 4 + direction.
 */
private void walkStep(boolean suppress) {

 stepCount = 0;
 if (! suppress) {
    setState(4 + direction);
 }

 switch (direction) {

    case 1:
        tileIndex -= this.stage.mapCols;
    break;

    case 2:
        tileIndex--;        
    break;

    case 3:
        tileIndex += this.stage.mapCols;
    break;

    case 4:
        tileIndex++;        
    break;
    }

    updateTarget(tileIndex);
  }

  /**
   * Same tile step as walkStep, but uses rows 13 to 16, which run state 3.
   */
  private void passageStep(boolean suppress) {

    stepCount = 0;
    if (! suppress) {
        setState(12 + direction); 
    }

    switch (direction) {

    case 1:
        tileIndex -= this.stage.mapCols;
    break;

    case 2:
        tileIndex--;        
    break;

    case 3:
        tileIndex += this.stage.mapCols;
    break;

    case 4:
        tileIndex++;        
    break;
   }

    updateTarget(tileIndex);

  }

  /**
   * Enters state 2 one tile ahead; the position jumps baseSpeed * 4 pixels, and the snap at the
   * end of this update sets it to the new anchor.
   */
  private void enterPassage() {

    stepCount = 0;
    setState(8 + direction);
    pending = false;

    switch (direction) {

    case 1:
        tileIndex -= this.stage.mapCols;
        posY -= baseSpeed * 4;
    break;

    case 2:
        tileIndex--;        
        posX -= baseSpeed * 4;
    break;

    case 3:
        tileIndex += this.stage.mapCols;
        posY += baseSpeed * 4;
    break;

    case 4:
        tileIndex++;        
        posX += baseSpeed * 4;
       }
     updateTarget(tileIndex);
  }

  /**
   * Steps out one full tile into a standing row 1 to 4, moving the position by tileSize.
   */
  private void leavePassage() {

    setState(direction);

    switch (direction) {

    case 1:
        tileIndex -= this.stage.mapCols;
        posY -= this.stage.tileSize;
    break;

    case 2:
        tileIndex--;        
        posX -= this.stage.tileSize;
    break;

    case 3:
        tileIndex += this.stage.mapCols;
        posY += this.stage.tileSize;
       break;

    case 4:
        tileIndex++;        
        posX += this.stage.tileSize;
     }

    updateTarget(tileIndex);

   }

   /**
    * Paints the animator's current frame onto the full-screen render target made in the
    * constructor.
    */
   public final void renderShadow() {
     animator.paint(renderer);
}

}
