import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Dialog;

public final class GameCanvas extends Canvas implements Runnable {
    private byte actionCode;
    private byte actionCount;
    private int extraValue;
    public Assets resources;
    public static int screenWidth = 208;
    private static int screenHeight = 208;
    private int centerX;
    private int centerY;
    public byte phase;
    public byte subState;
    public int tick;
    public int cursor2;
    public int frame;
    public int cursor;
    public int animStep;
    private byte flashTimer;

    public int highlightColor;
    public int accentColor;
    public int backgroundColor;

    private int colorStepR;
    private int barrierCount;
    private int bulletCount;

    private Image backBuffer;
    private Graphics graphics;
    private static int fontHeight;
    public Actor player;
    public Renderer renderer;
    private Thread thread;
    private boolean exiting;
    private SnoCrossMidlet midlet;
    private GameLogic actionQueue;
    private InputHandler inputHandler;

    private void drawTab(int x, int y, int bodyWidth, int tabWidth, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, tabWidth, 10);
        this.drawPattern(x + tabWidth, y, 10, 0, color);
        graphics.fillRect(x, y + 10, bodyWidth, 12);
        this.drawPattern(x, y + 20, 10, 2, color);
    }

    private void drawSplitBar(int x, int y, int width, int gap, int color) {
        // Each side gets half of what the gap leaves. With the call from drawDialog and a width of
        // 200, the arguments are 201 and 126, so half = (201 - 126) / 2 = 37.
        int half = (width - gap) / 2;
        graphics.setColor(color);
        graphics.fillRect(x, y - 5, half - 5, 15);
        this.drawPattern(x + (half - 5), y - 5, 15, 0, color);
        this.drawPattern(x + gap + half + 5, y - 5, 15, 1, color);
        graphics.fillRect(x + gap + half + 5, y - 5, half - 5, 15);
        graphics.fillRect(x, y + 10, width, 9);
    }

    private void drawStepPanel(int x, int y, int length, int step, int lead, int color) {
        int startX = x + lead + step;
        int topY = y - step;
        int endX = startX + length;
        int endY = topY;
        graphics.setColor(color);
        graphics.fillRect(x, y, lead, 2);
        graphics.drawLine(startX, topY, startX - step, topY + step);
        graphics.drawLine(startX, topY + 1, startX - step, topY + step + 1);
        graphics.fillRect(startX, topY, length, 2);
        graphics.drawLine(endX, endY, endX + step, endY + step);
        graphics.drawLine(endX, endY + 1, endX + step, endY + step + 1);
        // The last segment runs to the screen edge: its width is what remains of screenWidth after
        // the lead, the top run and both diagonal steps.
        graphics.fillRect(endX + step, endY + step, screenWidth - length - lead - (step << 1), 2);
    }

    private void drawFramedPanel(int x, int y, int width, int tabWidth, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, tabWidth, height);
        this.drawPattern(x + tabWidth, y, height, 0, color);
        graphics.drawLine(x, y + height, x + width, y + height);
    }

    private void drawDialog(int x, int y, int width, int height, int tabWidth, int style, boolean hasLeft, boolean hasRight) {
        // The decorative corner boxes are drawn only when the dialog is taller than one text line
        // plus 16 pixels; they are drawn before the body so the body covers their inner parts.
        if (height > fontHeight + 16) {
            this.drawThickBox(x + width - 22, y + 7, 22, 22, 3, accentColor);
            this.drawThickBox(x + width - 21, y + 9, 20, 20, 3, 0xFFFFFF);
            this.drawThickBox(x - 1, y + height - 23, 22, 22, 3, accentColor);
            this.drawThickBox(x + 1, y + height - 23, 20, 20, 3, 0xFFFFFF);
        }

        graphics.setColor(backgroundColor);
        // The body starts 11 pixels below y so that a style 1 tab, which reaches up to y - 15,
        // sits above it.
        graphics.fillRect(x, y + 11, width, height - 11);
        graphics.setColor(accentColor);
        graphics.drawRect(x, y + 11, width, height - 11);
        graphics.drawRect(x + 1, y + 12, width - 2, height - 13);

        if (style == 1) {
            graphics.fillRect(x, y - 15, tabWidth, 26);
            this.drawPattern(x + tabWidth, y - 15, 26, 0, accentColor);
            graphics.fillRect(x, y + 3, tabWidth + 19, 10);
            graphics.setColor(backgroundColor);
            graphics.fillRect(x + 2, y - 13, tabWidth - 4, 24);
            this.drawPattern(x + tabWidth - 2, y - 13, 24, 0, backgroundColor);
            graphics.fillRect(x + 2, y - 2, tabWidth + 7, 6);
        }

        if (hasLeft || hasRight) {
            // The gap is the width less 74, so the filled ends of the bar are sized to sit under
            // the soft key icons.
            this.drawSplitBar(x, y + height - 13, width + 1, width - 74, accentColor);
        }

        if (hasLeft) {
            renderer.drawSprite(renderer.softKeys, x + 2, y + height + 4, 4, 0);
        }

        if (hasRight) {
            renderer.drawSprite(renderer.softKeys, x + width - 2, y + height + 4, 3, 1);
        }
    }

    private void drawPanelFrame(int x, int y, int width, int height) {
        this.drawCornerBox(x - 1, y - 1, width + 2, height + 2, 0xFFFFFF);
        this.drawCornerBox(x, y, width, height, highlightColor);
        this.drawCornerBox(x + 1, y + 1, width - 2, height - 2, accentColor);
        this.drawDiamond(x + width + 4, y + height / 2, height, 0xFFFFFF);
        this.drawDiamond(x + width + 8, y + height / 2, height, 0xFFFFFF);
    }

    private void drawCornerBox(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        this.drawPattern(x, y, height / 2, 1, color);
        this.drawPattern(x, y + height / 2, height / 2, 3, color);
        this.drawPattern(x + width, y, height / 2, 2, color);
        // The lower right half gets one extra pixel so that an odd height is still fully covered.
        this.drawPattern(x + width, y + height / 2, height / 2 + 1, 0, color);
    }

    private void drawDiamond(int x, int y, int size, int color) {
        int half = size / 2;
        graphics.setColor(color);
        graphics.drawLine(x, y, x + half, y - half);
        graphics.drawLine(x + 1, y, x + half + 1, y - half);
        graphics.drawLine(x + 2, y, x + half + 2, y - half);
        graphics.drawLine(x, y, x + half, y + half);
        graphics.drawLine(x + 1, y, x + half + 1, y + half);
        graphics.drawLine(x + 2, y, x + half + 2, y + half);
    }

    private void drawThickBox(int x, int y, int width, int height, int thick, int color) {
        this.drawPattern(x, y, thick, 1, color);
        this.drawPattern(x + width, y, thick, 0, color);
        this.drawPattern(x, y + thick + height, thick, 3, color);
        this.drawPattern(x + width, y + thick + height, thick, 2, color);
        graphics.setColor(color);
        graphics.fillRect(x - thick, y + thick, thick + 1, height);
        graphics.fillRect(x + width, y + thick, thick + 1, height);
        // The filled middle is height plus twice thick tall, covering the corner patterns above
        // and below. For example, height 20 with thick 3 gives 26.
        graphics.fillRect(x, y, width, height + (thick << 1));
    }

    private void drawCorner(int x, int y, int len, int kind, int color) {
        // Kinds other than 1, 2, 5 and 6 draw nothing.
        switch (kind) {
            case 1:
                this.drawPattern(x, y, len, 0, color);
                this.drawPattern(x, y, len, 1, color);
                break;
            case 2:
                this.drawPattern(x, y, len - 1, 1, color);
                this.drawPattern(x, y + (len - 1), len - 1, 3, color);
                break;
            case 5:
                this.drawPattern(x, y, len - 1, 0, color);
                this.drawPattern(x, y + (len - 1), len - 1, 2, color);
                break;
            case 6:
                this.drawPattern(x, y, len, 2, color);
                this.drawPattern(x + 1, y, len, 3, color);
                break;
        }
    }

    private void drawGrid(int x, int y, int width, int height) {
        // Lines are spaced every 8 pixels; any remainder under 8 gets no line of its own beyond
        // the outer rectangle. For example, a width of 100 gives 12 columns.
        int cols = width / 8;
        int rows = height / 8;

        graphics.setColor(8949917);
        graphics.drawRect(0, 0 + 10, width, height);

        // The loop counter is the combo field, so drawing the grid overwrites its value.
        for (combo = 0; combo < cols; ++combo) {
            graphics.fillRect(0 + (combo << 3), 0 + 10, 1, height);
        }

        for (combo = 0; combo < rows; ++combo) {
            graphics.fillRect(0, 0 + 10 + (combo << 3), width, 1);
        }
    }

    private void drawPlayerMarker(int index) {
        int dx = 0;
        int dy = 0;

        // Each index has its own offset from the image center; an index outside 0..6 puts the dot
        // at the center with no offset.
        switch (index) {
            case 0:
                dx = 49;
                dy = -10;
                break;
            case 1:
                dx = 7;
                dy = -13;
                break;
            case 2:
                dx = -30;
                dy = -21;
                break;
            case 3:
                dx = -20;
                dy = -15;
                break;
            case 4:
                dx = -1;
                dy = -14;
                break;
            case 5:
                dx = -42;
                dy = -16;
                break;
            case 6:
                dx = -38;
                dy = -14;
                break;
        }

        graphics.drawImage(Assets.images[4], centerX, centerY - 40, 3);

        int markerX = centerX + dx;
        int markerY = centerY - 40 + dy;
        int dotX = markerX;
        int dotY = markerY;

        graphics.setColor(highlightColor);
        graphics.fillArc(dotX - 5, dotY - 5, 10, 10, 0, 360);

        // The guide line is drawn only in sub-state 15: it runs down the left edge to the dot's
        // height and then across to the dot.
        if (subState == 15) {
            graphics.drawLine(5, centerY - 14, 5, centerY - 40 + dy);
            graphics.drawLine(6, centerY - 40 + dy, centerX + dx, centerY - 40 + dy);
        }
    }

    private void drawShadowBox(int x, int y, int width, int height) {
        this.drawThickBox(x, y, width, height, 5, 0xFFFFFF);
        // The corner is drawn after the outer box and again after the inner one, each in that
        // box's color, so the inner pass keeps a white rim.
        this.drawCorner(x + 10, y + height + 10, 5, 6, 0xFFFFFF);
        this.drawThickBox(x + 1, y + 1, width - 2, height - 2, 5, 6370834);
        this.drawCorner(x + 11, y + height + 9, 3, 6, 6370834);
    }

    public final void setTheme(int theme) {
		// Themes are paired: 0 and 1 share a palette, as do 2 and 3, and so on up to 7. A theme of
		// 8 or more, or a negative one below -1, leaves all three colors unchanged.
		switch (theme / 2) {
			case 0:
				highlightColor = 1283839;
				accentColor = 27069;
				backgroundColor = 1057641;
				break;
			case 1:
				highlightColor = 4194054;
				accentColor = 2262016;
				backgroundColor = 1396480;
				break;
			case 2:
				highlightColor = 16750908;
				accentColor = 15494144;
				backgroundColor = 6370834;
				break;
			case 3:
				highlightColor = 13763106;
				accentColor = 10166059;
				backgroundColor = 4850176;
				break;
		}
	}

    private Dialog dialog;
    private Image background;
    private int infoTimer;
    public int selection;
    public int combo;

    // Carries out the pending action once the counter has run for at least one tick.
    private void updateState() {
        // The outer switch picks the pending action; cases 3, 10 and 11 then branch on
        // actionCount, so both fields must be set together for those actions to do anything.
        switch (actionCode) {
            case 1:
                // Waiting one tick lets the current frame be drawn before the loading below runs.
                if (extraValue >= 1) {
                    try {
                        // The background and dialog are only created if still null, so repeating
                        // this action reuses them instead of loading again; a failed image load
                        // leaves background null and the dialog is built without it.
                        if (background == null) {
                            background = Image.createImage("/img/menu.png");
                        }
                    } catch (Exception e) {
                    }

                    if (dialog == null) {
                        dialog = new Dialog(screenWidth, screenHeight, "\u60f3\u53c2\u4e0e\u5230\u6700\u523a\u6fc0\u7684\u6781\u9650\u6469\u6258\u8d5b\u4e8b\u4e2d\u5417\uff1f\u60f3\u6210\u4e3a\u5168\u573aMM\u7684\u76ee\u5149\u7126\u70b9\u5417\uff1f"
                                + "\u6b27\u6d32\u8457\u540d\u516c\u53f8\u7684\u503e\u529b\u4f5c\u54c1\u73b0\u5728\u53ea\u97006\u5143\u5c31\u53ef\u83b7\u5f97\uff01"
                                + "\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u670d\u52a1\u5546\u63d0\u4f9b\u7684\u5168\u80fd\u52a9\u7406\u4e1a\u52a1\uff0c"
                                + "\u4fe1\u606f\u8d392\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u9700\u8981\u53d1\u90013\u6761\u77ed\u4fe1\uff0c\u51716\u5143\u3002"
                                + "\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4001234567\u3002", false, background, midlet);
                    }

                    resources.load(2);
                    resources.load(100);
                    renderer.reset();
                    extraValue = 0;

                    // A zero tick selects the first entry; any other value, including negatives,
                    // selects the second.
                    if (tick == 0) {
                        cursor2 = 0;
                    } else {
                        cursor2 = 1;
                    }

                    animStep = 4;
                    phase = 3;
                    subState = 14;
                }
                break;
            case 3:
                switch (actionCount) {
                    case 14:
                        // This branch is not gated on extraValue, so it is checked on every call
                        // while this action is pending.
                        if (actionQueue.isReady()) {
                            cursor2 = 0;
                            setTheme(Assets.progress[0]);
                            phase = 10;
                            subState = 17;
                        } else {
                            cursor2 = 1;
                            phase = 8;
                        }
                        break;
                }
                break;
            case 5:
                if (extraValue >= 1) {
                    actionQueue.load(this);
                    extraValue = 0;

                    if (tick == 0) {
                        cursor2 = 0;
                    } else {
                        cursor2 = 1;
                    }

                    animStep = 4;
                    phase = 3;
                    subState = 14;
                }
                break;
            case 8:
                if (extraValue >= 1) {
                    Assets.reset();
                    phase = 3;
                    subState = 14;
                    extraValue = 0;
                }
                break;
            case 10:
                switch (actionCount) {
                    case 15:
                        if (extraValue >= 1) {
                            extraValue = 0;
                            Assets.reset();
                            setTheme(Assets.progress[0]);
                            animStep = 4;
                            phase = 3;
                            subState = 14;
                        }
                        break;
                    case 16:
                        if (extraValue >= 1) {
                            // Both calls run on each tick while extraValue is at least 1, since
                            // extraValue is not reset here.
                            actionQueue.advance(this);
                            actionQueue.load(this);
                            phase = 10;
                            subState = 17;
                            cursor2 = 0;
                        }
                        break;
                    case 17:
                    case 18:
                    case 19:
                    default:
                        break;
                    case 20:
                        if (extraValue >= 1) {
                            extraValue = 0;
                            renderer.setup(renderer.frames, 12);
                            actionQueue.start(this);
                            // This stores the phase value held before it is set to 10 on the next
                            // line.
                            actionCode = phase;
                            phase = 10;
                            subState = 29;
                            actionQueue.active = true;
                        }
                        break;
                }
                break;
            case 11:
                switch (actionCount) {
                    case 42:
                        if (extraValue >= 1) {
                            actionQueue.finish(this);
                            phase = 11;
                            subState = 29;
                            extraValue = 0;
                            player.state = 3;
                        }
                        break;
                }
                break;
        }

        // The counter always advances, even when no case matched, so an action gated on extraValue
        // >= 1 runs on the second call after extraValue was reset to 0, not the first.
        ++extraValue;
    }

    public final void syncPlayerView() {
        player.x = centerX;
        player.state = 3;
    }

    public final void showStage() {
        actionQueue.showStage(this, infoTimer);
    }

    // Maps the two progress values to a tier from 1 to 7.
    private static int computeDifficulty() {
        int level = 0;

        // progress[0] is paired the same way as setTheme. A progress[0] outside 0..7 leaves level
        // at 0, below the 1..7 range.
        switch (Assets.progress[0]) {
            case 0:
            case 1:
                // progress[1] falls into three bands: up to 4, 5 to 8, and 9 or more; the top band
                // is 7 for every pair. For example, progress[0] = 3 and progress[1] = 6 gives 5.
                if (Assets.progress[1] <= 4) {
                    level = 1;
                } else if (Assets.progress[1] >= 5 && Assets.progress[1] <= 8) {
                    level = 5;
                } else {
                    level = 7;
                }
                break;
            case 2:
            case 3:
                if (Assets.progress[1] <= 4) {
                    level = 2;
                } else if (Assets.progress[1] >= 5 && Assets.progress[1] <= 8) {
                    level = 5;
                } else {
                    level = 7;
                }
                break;
            case 4:
            case 5:
                if (Assets.progress[1] <= 4) {
                    level = 3;
                } else if (Assets.progress[1] >= 5 && Assets.progress[1] <= 8) {
                    level = 6;
                } else {
                    level = 7;
                }
                break;
            case 6:
            case 7:
                if (Assets.progress[1] <= 4) {
                    level = 4;
                } else if (Assets.progress[1] >= 5 && Assets.progress[1] <= 8) {
                    level = 6;
                } else {
                    level = 7;
                }
        }

        return level;
    }

    public final void openMenu(int index) {
        // The index argument is not used; menu 0 is always opened.
        resources.openMenu(this, 0);
    }

    private void setTint(int stepR, int barriers, int bullets) {
        colorStepR = stepR;
        barrierCount = barriers;
        bulletCount = bullets;
    }

    public final void setTintTheme(int theme) {
		// Themes 0 and 1 get the same values; any other theme leaves the previous values in place.
		switch (theme) {
			case 0:
				this.setTint(35, 28, 0);
				break;
			case 1:
				this.setTint(35, 28, 0);
				break;
			case 2:
				this.setTint(0, 28, 35);
				break;
			case 3:
				this.setTint(35, 35, 35);
				break;
		}
	}

    public final void showSection(int section) {
        resources.showSection(this, section);
    }

    private void setMuted(boolean muted) {
        // This always clears the exiting flag, whatever value is passed in.
        exiting = false;
        inputHandler.setEnabled(muted);
    }

    private int super$getGameAction(int keyCode) {
        return super.getGameAction(keyCode);
    }
}
