import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Fields
    private Image backBuffer;
    private Graphics graphics;
    private SnoCrossMidlet midlet;
    public Actor player;
    private Thread thread;
    private GameState actionQueue;
    public Renderer renderer;
    private static int minOffset = -6;
    private static int offsetStep = -7;
    public int counter;
    public int cursor;
    public int tick;
    public byte phase; // current phase
    public byte subState; // current sub-state within phase
    private byte flashTimer;
    private byte actionCode;
    private byte actionCount;
    private byte actionFlag;
    public static int screenWidth = 208;
    private static int screenHeight = 208;
    private int centerX;
    private int centerY;
    private int horizonY;
    public int cursorX;
    public int frame; // current frame number
    public int cursor2; // second cursor position
    private long currentTime;
    public int hits;
    private int effectTimer;
    public int animStep;
    private int barLevel;
    private int flashX;
    private int attackCooldown;
    private int flashFrame;
    public int columnX;
    public int highlightColor;
    public int accentColor;
    public int backgroundColor;
    public int combo;
    private int maxScore;
    private int[][] frameSequence = new int[][]{{0,0,1},{0,0,2},{0,0,0},{0,0,1}};
    private static int fontHeight;

    /**
     * Draws the rider pose for a move and, outside phase 11, scores it. Moves outside the allowed
     * range only get the fallback image, and then the return skips the trick state updates below.
     */
    private void showMove(int moveIndex) {
      // In phase 11 only the stage's required move (stageData column 3) is drawn as a trick. Every
      // other move gets the fallback image and no score.
      if (this.phase == 11) {
            if (moveIndex != GameData.stageData[GameState.stage][3]) {
                graphics.drawImage(GameData.trickImages[9], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
                return;
            }
        } else if (moveIndex <= GameData.specialData[3]) {
            // trickScored stops a trick being scored twice; it is set at the end of this method.
            // For example, 50 points at multiplier 2 adds 100 to both score and bonus.
            if (!this.actionQueue.trickScored) {
                this.actionQueue.score += GameData.trickPoints[moveIndex] * this.actionQueue.multiplier;
                this.actionQueue.bonus += GameData.trickPoints[moveIndex] * this.actionQueue.multiplier;
                // With multiplier 0 the product above is 0, so the base points go to score only.
                // Bonus stays unchanged.
                if (this.actionQueue.multiplier == 0) {
                    this.actionQueue.score += GameData.trickPoints[moveIndex];
                }
            }
        } else {
            graphics.drawImage(GameData.trickImages[9], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
            return;
        }

      switch (moveIndex) {
      case 0:
        // Anchor 33 is HCENTER|BOTTOM, so the pose stands on the rider's position. A moveIndex
        // above 8 draws nothing here but still runs the updates below.
        graphics.drawImage(GameData.trickImages[24], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 1:
        graphics.drawImage(GameData.trickImages[13], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 2:
        graphics.drawImage(GameData.trickImages[14], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 3:
        graphics.drawImage(GameData.trickImages[17], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 4:
        graphics.drawImage(GameData.trickImages[19], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 5:
        graphics.drawImage(GameData.trickImages[28], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 6:
        graphics.drawImage(GameData.trickImages[22], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 7:
        graphics.drawImage(GameData.trickImages[26], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      case 8:
        graphics.drawImage(GameData.trickImages[11], this.player.x + this.actionQueue.riderOffsetX, this.player.y, 33);
        break;
      }

        // Flash and trail are centred on where the rider is now. This must run before effectTimer
        // restarts.
        this.resetFlash();
        this.actionQueue.trickScored = true;
        this.player.trick = moveIndex;
        this.effectTimer = 1;
    }

    private void drawHeader() {
        // Shows the next lap number, except on the final lap, where it would exceed the total. For
        // example, lap 1 of 3 shows 2, and lap 3 of 3 shows 3.
        if (this.actionQueue.lap == GameData.trackData[GameState.track][0]) {
            this.renderer.drawDigits(this.actionQueue.lap, 1, 21, 1 + (fontHeight / 2 - 3), 0);
        } else {
            this.renderer.drawDigits(this.actionQueue.lap + 1, 1, 21, 1 + (fontHeight / 2 - 3), 0);
        }

        this.renderer.drawLabel(this.renderer.labels, 30, 1, 0, 9);
        this.renderer.drawDigits(GameData.trackData[GameState.track][0], 1, 38, 1 + (fontHeight / 2 - 3), 0);
        this.renderer.drawDigits(this.actionQueue.score, 4, 37, 21, 0);
        if (this.subState != 29) {
            this.drawTimer(screenWidth - 10, 4, this.actionQueue.time);
        }

        final int baseX = screenWidth - 50;
        final int barY = 12;
        graphics.drawImage(GameData.hudImages[0], baseX + 5, barY + 4, 20);
        // The clip crops the bar image to 41 - barLevel pixels wide. A higher barLevel shows less
        // of the bar. The clip is then reset to the full screen so later drawing is not cut off.
        this.graphics.setClip(baseX + 6, barY + 5, 41 - this.barLevel, 11);
        this.graphics.drawImage(GameData.hudImages[5], baseX + 6, barY + 5, 20);
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        // Gauge 9 snaps the bar to 40, the maximum it can crop.
        if (this.actionQueue.gauge == 9) {
            this.barLevel = 40;
        }

        // barLevel moves one pixel per call toward gauge*5, so it animates rather than jumps. Once
        // it reaches 0 it stays there until gauge 9 sets it again. When it equals the target, it
        // still steps down by one.
        if (this.barLevel > 0) {
            if (this.barLevel >= this.actionQueue.gauge * 5) {
                --this.barLevel;
            } else if (this.barLevel <= this.actionQueue.gauge * 5) {
                ++this.barLevel;
            }
        }
    }

    private void drawStatusBar() {
      final int iconIndex = 2;
      final int barX = iconIndex + 21;
      final int barY = 3;
      this.graphics.setColor(2830655);
      this.graphics.fillRect(barX, barY, GameData.stageData[GameState.stage][6] + 2, 7);
      if (this.actionQueue.specialMode) {
        this.graphics.setColor(1283839);
        this.graphics.fillRect(barX + 1, barY + 1, GameData.specialData[5], 5);
      } else {
        this.graphics.setColor(13763106);
        this.graphics.fillRect(barX + 1, barY + 1, GameData.stageData[GameState.stage][5], 5);
      }

      if (this.actionQueue.specialMode) {
        this.graphics.drawImage(GameData.hudImages[10 + GameData.specialData[0]], iconIndex, 2, 20);
      } else {
        this.graphics.drawImage(GameData.hudImages[10 + GameData.stageData[GameState.stage][0]], iconIndex, 2, 20);
      }

      // The required-move prompt stays up until a trick is scored or effectTimer reaches 10. Each
      // of the four input slots is highlighted when the player's input in that slot matches the
      // move's.
      if (!this.actionQueue.trickScored && this.effectTimer < 10) {
            final int menuY = screenHeight - (fontHeight + 2);
            this.drawDialog(0, menuY - 165, screenWidth, fontHeight + 15, 0, 0, false, false);
            this.renderer.loadText(this.renderer.texts, 12);
            this.renderer.drawText(this.renderer.texts, 5, menuY - 151, 0, GameData.stageData[GameState.stage][3]);
            for (int i = 0; i < 4; i++) {
                if (GameData.trickInputs[GameData.stageData[GameState.stage][3]][i] == this.actionQueue.inputs[i]) {
                    this.drawCorner(0 + screenWidth - 40 + i * 10, menuY - 142, 5, GameData.trickInputs[GameData.stageData[GameState.stage][3]][i], this.highlightColor);
                } else {
                    this.drawCorner(0 + screenWidth - 40 + i * 10, menuY - 142, 5, GameData.trickInputs[GameData.stageData[GameState.stage][3]][i], 14737632);
                }
            }
        }
    }

    /**
     * The clock counts down only in sub-states 26 and 28, and is clamped at 0. It is drawn before
     * the decrement, so it shows the previous value.
     */
    private void drawTimer(int x, int y, int time) {
        this.drawNumber(x, y, time, 0);
        if (this.subState == 26 || this.subState == 28) {
            --this.actionQueue.time;
        }

        if (this.actionQueue.time <= 0) {
            this.actionQueue.time = 0;
        }
    }

    /**
     * The value is in tenths of a second. For example, 1234 shows as 2:03.4 (1234/600 = 2,
     * 1234%600/10 = 3, 1234%10 = 4). Minutes use one digit, so 6000 or more no longer fits that
     * digit.
     */
    private void drawNumber(int x, int y, int value, int style) {
        if (style == 0) {
            this.renderer.drawDigits(value / 600, 1, x - 37, y, 0);
            this.renderer.drawText(this.renderer.labels, x - 30, y - 4, 0, 7);
            this.renderer.drawDigits(value % 600 / 10, 2, x - 14, y, 0);
            this.renderer.drawText(this.renderer.labels, x - 8, y - 4, 0, 7);
            this.renderer.drawDigits(value % 600 % 10, 1, x, y, 0);
        } else {
            this.renderer.drawDigits(value / 600, 1, x - 26, y, 1);
            this.renderer.drawText(this.renderer.labels, x - 23, y - 5, 0, 7);
            this.renderer.drawDigits(value % 600 / 10, 2, x - 10, y, 1);
            this.renderer.drawText(this.renderer.labels, x - 7, y - 5, 0, 7);
            this.renderer.drawDigits(value % 600 % 10, 1, x, y, 1);
        }

    }

    /**
     * Countdown: effectTimer starts at 3 on the first call and drops by one every 5 calls. It
     * reaches -1 at animStep 20, and the next call switches to sub-state 26 and resets both
     * counters.
     */
    private void drawPhase() {
        if (this.animStep == 0) {
            this.effectTimer = 3;
        }

        ++this.animStep;
        if (this.effectTimer == -1) {
            this.subState = 26;
            this.effectTimer = 0;
            this.animStep = 0;
        } else if (this.phase == 10) {
            // Despite its name, this local is the left x of the five-slot strip. The slots are 15
            // pixels apart.
            final int centerY = this.centerX - 40;
            final int baseY = this.centerY - 20;
            final int animType = this.effectTimer;
            // combo is a shared field used as a loop counter by several methods. None of them may
            // call another that also loops on combo.
            for (this.combo = 0; this.combo < 5; this.combo++) {
                this.graphics.drawImage(GameData.hudImages[27], centerY + this.combo * 15, baseY, 20);
                this.graphics.drawImage(GameData.hudImages[27], centerY + this.combo * 15, baseY + 9, 20);
                if (animType == 0) {
                    this.graphics.drawImage(GameData.hudImages[25], centerY + 1 + this.combo * 15, baseY + 1, 20);
                    this.graphics.drawImage(GameData.hudImages[25], centerY + 1 + this.combo * 15, baseY + 10, 20);
                }
            }
            // Each countdown value lights a pair of slots moving inward: 3 lights the outer slots,
            // 2 the next pair in, and 1 the middle slot. At 0 all slots are filled and the centred
            // image (anchor 3 = HCENTER|VCENTER) is shown.
            switch (animType) {
                case 3:
                    this.graphics.drawImage(GameData.hudImages[22], centerY + 1, baseY + 1, 20);
                    this.graphics.drawImage(GameData.hudImages[22], centerY + 1, baseY + 10, 20);
                    this.graphics.drawImage(GameData.hudImages[22], centerY + 61, baseY + 1, 20);
                    this.graphics.drawImage(GameData.hudImages[22], centerY + 61, baseY + 10, 20);
                    break;
                case 2:
                    this.graphics.drawImage(GameData.hudImages[23], centerY + 16, baseY + 1, 20);
                    this.graphics.drawImage(GameData.hudImages[23], centerY + 16, baseY + 10, 20);
                    this.graphics.drawImage(GameData.hudImages[23], centerY + 46, baseY + 1, 20);
                    this.graphics.drawImage(GameData.hudImages[23], centerY + 46, baseY + 10, 20);
                    break;
                case 1:
                    this.graphics.drawImage(GameData.hudImages[24], centerY + 31, baseY + 1, 20);
                    this.graphics.drawImage(GameData.hudImages[24], centerY + 31, baseY + 10, 20);
                    break;
                case 0:
                    this.graphics.drawImage(GameData.hudImages[26], centerY + 31, baseY + 25, 3);
                    break;
                }
        } else if (this.phase == 11) {
            this.renderer.loadText(this.renderer.texts, 15);
            this.drawDialog(this.centerX - 70, this.centerY - 55, 140, 100, 90, 1, false, false);
            this.renderer.drawText(this.renderer.texts, this.centerX - 55, this.centerY - 65, 0, 0);
            if (this.actionQueue.specialMode) {
                this.renderer.drawText(this.renderer.texts, this.centerX, this.centerY - 20, 1, 1);
                this.drawMenuList(this.renderer.menuTexts, this.centerX, this.centerY - 1, 70, 3, 0, 1);
            } else {
                this.renderer.drawText(this.renderer.texts, this.centerX, this.centerY - 20, 1, 4);
                this.renderer.drawText(this.renderer.texts, this.centerX, this.centerY - 1, 1, 5);
            }

            // The centred image appears only in the last stretch, while effectTimer is 0.
            if (this.effectTimer == 0) {
                graphics.drawImage(GameData.hudImages[26], this.centerX, this.centerY - 5, 3);
            }
        }

        if (this.animStep % 5 == 0) {
            --this.effectTimer;
        }

    }

    /**
     * Four sparks around the flash point. On trickFrame 1 they restart at the rider with staggered
     * frames 0, 1, 2, 0, so they do not all pulse together.
     */
    private void drawTrail() {
        if (this.actionQueue.trickFrame == 1) {
            for (this.combo = 0; this.combo < 4; ++this.combo) {
                this.frameSequence[this.combo][2] = this.combo % 3;
                this.frameSequence[this.combo][0] = this.player.x;
                this.frameSequence[this.combo][1] = this.player.y;
            }
        }

        // Sparks advance every other frame. A spark that has finished frame 3 wraps to 0, and all
        // four spark positions are then reset around (flashX, attackCooldown): left, right, below
        // and above.
        if (this.frame % 2 == 0) {
            for (this.combo = 0; this.combo < 4; ++this.combo) {
                if (this.frameSequence[this.combo][2] < 3) {
                    ++this.frameSequence[this.combo][2];
                } else {
                    this.frameSequence[this.combo][2] = 0;
                    this.frameSequence[0][0] = this.flashX + 15;
                    this.frameSequence[0][1] = this.attackCooldown - 3;
                    this.frameSequence[1][0] = this.flashX - 15;
                    this.frameSequence[1][1] = this.attackCooldown - 3;
                    this.frameSequence[2][0] = this.flashX;
                    this.frameSequence[2][1] = this.attackCooldown + 25;
                    this.frameSequence[3][0] = this.flashX;
                    this.frameSequence[3][1] = this.attackCooldown - 31;
                }
            }
        }

        // Spark frames stay in 0..3, so sparkImages 11..14 are used.
        if (this.frameSequence[0][2] < 4) {
            this.graphics.drawImage(GameData.sparkImages[11 + this.frameSequence[0][2]],
                    this.frameSequence[0][0], this.frameSequence[0][1], 33);
        }

        if (this.frameSequence[1][2] < 4) {
            this.graphics.drawImage(GameData.sparkImages[11 + this.frameSequence[1][2]],
                    this.frameSequence[1][0], this.frameSequence[1][1], 33);
        }

        if (this.frameSequence[2][2] < 4) {
            this.graphics.drawImage(GameData.sparkImages[11 + this.frameSequence[2][2]],
                    this.frameSequence[2][0], this.frameSequence[2][1], 33);
        }

        if (this.frameSequence[3][2] < 4) {
            this.graphics.drawImage(GameData.sparkImages[11 + this.frameSequence[3][2]],
                    this.frameSequence[3][0], this.frameSequence[3][1], 33);
        }

        if (this.phase == 11) {
            this.graphics.drawImage(GameData.trickIcons[this.player.trick], this.flashX, this.attackCooldown, 33);
        }

    }

    /**
     * flashFrame cycles 0..15, one step per call. Frame 1 draws a thin beam 12 pixels wide. Every
     * other frame draws four nested bands that narrow as flashFrame grows. At 15 the outer band
     * reaches width 0, since 60 - (15 << 2) = 0.
     */
    private void drawFlash() {
      if (this.flashFrame > 0 && this.flashFrame < 2) {
            this.graphics.setColor(12303359);
            this.graphics.fillRect(this.flashX - 4 - this.flashFrame, 0, 8 + (this.flashFrame << 2), screenHeight);
        } else {
            this.graphics.setColor(10066431);
            this.graphics.fillRect(this.flashX - 30 + (this.flashFrame << 1), 0, 60 - (this.flashFrame << 2), screenHeight);
            this.graphics.setColor(12303359);
            this.graphics.fillRect(this.flashX - 27 + (this.flashFrame << 1), 0, 54 - (this.flashFrame << 2), screenHeight);
            this.graphics.setColor(14540287);
            this.graphics.fillRect(this.flashX - 22 + this.flashFrame, 0, 44 - (this.flashFrame << 1), screenHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(this.flashX - 15 + this.flashFrame, 0, 30 - (this.flashFrame << 1), screenHeight);
        }

        this.graphics.drawImage(GameData.trickIcons[this.player.trick], this.flashX, this.attackCooldown, 33);
        if (this.flashFrame < 15) {
            ++this.flashFrame;
        } else {
            this.flashFrame = 0;
        }

    }

    /**
     * attackCooldown holds the flash's y position, not a cooldown. Flash, trail and trick icon all
     * read it together with flashX.
     */
    private void resetFlash() {
      this.flashFrame = 0;
      this.flashX = this.player.x;
      this.attackCooldown = this.player.y;
    }

    private void drawIcon(int x, int y, int page) {
      // hudImages from index 10 are per-page icons. drawStatusBar uses the same +10 offset for
      // stage icons.
      this.graphics.drawImage(GameData.hudImages[page + 10], x, y, 20);
    }

    private synchronized void drawMenuList(String[] list, int x, int y,
        int textId, int visibleLines, int firstLine, int color) {
    // maxScore is the scroll limit here: total lines minus the visible lines, and never below 0.
    // For example, 5 lines with 3 visible gives 2. The arrows appear only when there is something
    // to scroll.
    this.maxScore = this.renderer.countLines(textId, 30) - visibleLines;
    if (this.maxScore < 0) {
        this.maxScore = 0;
    }
    for (this.combo = 0; this.combo < visibleLines; ++this.combo) {
        this.renderer.drawText(list, x, y + this.combo * (fontHeight + 2), color, this.combo + firstLine);
    }
    if (this.maxScore > 0) {
        // The up arrow shows once scrolled down. The down arrow shows while cursor2 is below the
        // limit.
        if (this.cursor2 > 0) {
            this.drawCorner(this.centerX, y - 7, 4, 1, 13763106);
        }
        if (this.cursor2 < this.maxScore) {
            this.drawCorner(this.centerX, y + visibleLines * (fontHeight + 2) + 4, 4, 6, 13763106);
        }
    }
}

    private void drawPattern(int x, int y, int len, int dir, int col) {
        this.graphics.setColor(col);
        for (this.combo = 0; this.combo < len; this.combo++) {
            switch (dir) {
                case 0:
                    // Modes: 0 and 1 draw a right triangle growing to the right or left, 2 and 3
                    // draw one shrinking, and 4 draws a centred triangle that widens by one pixel
                    // every two rows.
                    this.graphics.drawLine(x, y + this.combo, x + this.combo, y + this.combo);
                    break;
                case 1:
                    this.graphics.drawLine(x - this.combo, y + this.combo, x, y + this.combo);
                    break;
                case 2:
                    this.graphics.drawLine(x, y + this.combo, x + len - this.combo, y + this.combo);
                    break;
                case 3:
                    this.graphics.drawLine(x - len + this.combo, y + this.combo, x, y + this.combo);
                    break;
                case 4:
                    this.graphics.drawLine(x - (this.combo / 2), y + this.combo, x + (this.combo / 2), y + this.combo);
                    break;
            }
        }
    }

    private void drawPanel(int x, int y, int h) {
        // Layers are drawn white first, then highlight, then accent, each 2 pixels lower, so the
        // lighter edges show above.
        this.drawTab(0, 0, screenWidth, 13, 16777215);
        this.drawTab(0, 2, screenWidth, 10, this.highlightColor);
        this.drawTab(0, 4, screenWidth, 0, this.accentColor);
        this.drawThickBox(0, 8, -2, 1, 7, this.backgroundColor);
        // Anchor 24 is TOP|RIGHT, so the image sits against the right edge.
        this.graphics.drawImage(GameData.hudImages[29], screenWidth - 4, 16, 24);
    }

    private void drawPanelAt(int x, int y, int h) {
        this.drawTab(0, y, screenWidth, h + 13, 16777215);
        this.drawTab(0, y + 2, screenWidth, h + 10, this.highlightColor);
        this.drawTab(0, y + 4, screenWidth, h, this.accentColor);
        this.graphics.drawImage(GameData.hudImages[29], screenWidth - 4, y + 16, 24);
    }

    private void drawDivider(int x, int y, int w, boolean showTab, boolean leftIcon, boolean rightIcon) {
        if (showTab) {
            // The tab is 120 wide and centred: (screenWidth - 128)/2 allows 8 extra pixels. The
            // fill below spans 123 wide, starting one pixel left of the centred 120.
            this.drawStepPanel(0, y, 120, 4, (screenWidth - 120 - 8) / 2, this.highlightColor);
        }
        this.graphics.setColor(this.backgroundColor);
        this.graphics.fillRect(0 + (screenWidth - 120) / 2 - 1, y, 123, 2);
        this.graphics.fillRect(0, y + 2, screenWidth, 15);
        this.drawSplitBar(0, y + 6, screenWidth, 100, this.accentColor);
        this.drawSplitBar(0, y + 10, screenWidth, 100, this.accentColor);
        this.graphics.setColor(this.accentColor);
        this.graphics.fillRect(0, y + 13, screenWidth, 8);
        if (leftIcon) {
            // Anchors 4 and 8 are LEFT and RIGHT, so the two labels hug opposite screen edges.
            this.renderer.drawText(this.renderer.labels, 2, y + 18, 4, 0);
        }
        if (rightIcon) {
            this.renderer.drawText(this.renderer.labels, screenWidth - 2, y + 18, 3, 1);
        }
    }
}
