import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int canvasWidth = 208;
    private static int canvasHeight = 208;
    private Thread thread;
    public Renderer renderer;
    public int counter;
    public byte phase;
    private Image backBuffer;
    private Graphics graphics;
    private SnoCrossMidlet midlet;
    private byte flashTimer;
    private byte actionCode;
    private byte actionCount;
    private byte actionFlag;
    private boolean dialogOpen;
    private static int fontHeight;
    private boolean keyLocked;
    private int keyAction;
    public int cursorX;
    public int frame;
    private int selection;
    public int card;
    private long currentTime;
    public int tick;
    public int inputMode;
    public int columnX;
    private int direction;
    private int centerX;
    private int centerY;
    private GameState actionQueue;
    public Actor player;
    public int highlightColor;
    public int accentColor;
    public int backgroundColor;
    public byte subState;

    private void drawSplash() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(Assets.logo, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Hiding the canvas marks a dialog as open; showNotify does not clear it.
     */
    protected final void hideNotify() {
        dialogOpen = true;
    }

    protected final void showNotify() {
    }

    private void handleKey() {
        switch (keyAction) {
            // Code -6 opens screen 12 from any state, after saving the current phase and subState
            // in flashTimer and actionCode so they can be restored later.
            case -6:
                setMuted(false);
                card = 0;
                flashTimer = phase;
                actionCode = subState;
                phase = 12;
                break;
        }
        // Three input modes: while the player is moving, keys feed the action queue; when still
        // and inputMode is 0, keys move the cursor and the player index; any other inputMode maps
        // keys to a direction.
        if (player.moving) {
            switch (keyAction) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 50:
                case 52:
                case 54:
                case 56:
                    // map the number keys onto their direction codes
                    if (keyAction == 50) {
                        keyAction = 1;
                    } else if (keyAction == 54) {
                        keyAction = 5;
                    } else if (keyAction == 56) {
                        keyAction = 6;
                    } else if (keyAction == 52) {
                        keyAction = 2;
                    }

                    // Direction keys are buffered only while the queue is idle and has capacity,
                    // and at most four at a time; a key pressed when the buffer is full or busy is
                    // dropped, not retried.
                    if (!actionQueue.busy && actionQueue.capacity > 0 && actionQueue.queued < 4) {
                        actionQueue.queue[actionQueue.queued++] = keyAction;
                        return;
                    }

                    return;
                // Select and the centre key 53 set confirm only while the queue is busy; otherwise
                // control falls through to default and the press is ignored.
                case 8:
                case 53:
                    if (actionQueue.busy) {
                        actionQueue.confirm = true;
                        return;
                    }
                default:
                    return;
            }
        } else if (inputMode == 0) {
            switch (keyAction) {
                case 1:
                case 50:
                    // Up/down move the queue cursor, which is kept within 1 to 9.
                    actionQueue.cursor--;
                    if (actionQueue.cursor < 1) {
                        actionQueue.cursor = 1;
                    }
                    return;
                case 2:
                case 52:
                    // These checks always pass here, because this branch is only reached when
                    // player.moving is false; the index is clamped to 0 through 6.
                    if (!player.moving) {
                        player.index--;
                        if (player.index < 0) {
                            player.index = 0;
                        }
                    }
                    return;
                case 5:
                case 54:
                    if (!player.moving) {
                        player.index++;
                        if (player.index > 6) {
                            player.index = 6;
                        }
                    }
                    return;
                case 6:
                case 56:
                    actionQueue.cursor++;
                    if (actionQueue.cursor > 9) {
                        actionQueue.cursor = 9;
                    }
                    return;
                case 8:
                case 53:
                    actionQueue.confirm = true;
                    return;
            }
        } else {
            // Direction codes: up gives 2, left gives 0, right gives 1, down gives 3.
            switch (keyAction) {
                case 1:
                case 50:
                    direction = 2;
                    return;
                case 2:
                case 52:
                    direction = 0;
                    return;
                case 5:
                case 54:
                    direction = 1;
                    return;
                case 6:
                case 56:
                    direction = 3;
                    return;
                case 8:
                case 53:
                    actionQueue.confirm = true;
                    return;
                case 57:
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Left/right step selection between 0 and max; up/down step card between 0 and limit. A
     * negative max is raised to 0 first, so selection never goes below 0. Any other action leaves
     * both unchanged.
     */
    private void stepCursor(int max, int limit, int action) {
        if (max < 0) {
            max = 0;
        }
        switch (action) {
            case 1:
                if (card > 0) {
                    card--;
                } else {
                    card = 0;
                }
                break;
            case 2:
                if (selection > 0) {
                    selection--;
                } else {
                    selection = 0;
                }
                break;
            case 5:
                if (selection < max) {
                    selection++;
                } else {
                    selection = max;
                }
                break;
            case 6:
                if (card < limit) {
                    card++;
                } else {
                    card = limit;
                }
                break;
        }
    }

    private void drawStatusScreen() {
        // fill background
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);

        // background boxes
        drawPanelAt(0, 0, centerX + 20);
        drawPanelAt(0, 0, 100);
        drawPanelAt(0, canvasHeight - 50, 30);

        drawIcon(5, canvasHeight - 43, Assets.metrics[0]);
        renderer.drawSprite(renderer.sprites, 2);

        if (subState == 24) {
            drawSoftKeyBar(0, canvasHeight - 22, 110, false, true, false);
            renderer.drawTile(renderer.sprites, 5, 4, 0, 5);

            drawMenuList(renderer.tiles, centerX, centerY - 69, Assets.metrics[0] + 90, 5, card, 1);
        } else {
            drawSoftKeyBar(0, canvasHeight - 22, 110, false, true, true);
            renderer.drawTile(renderer.sprites, 5, 4, 0, 0);

            drawMenuList(renderer.tiles, centerX, centerY - 69, Assets.metrics[0] + 80, 5, card, 1);
        }
    }

    private void drawMapScreen() {
        // background
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        drawPanelAt(0, 0, centerX + 20);

        renderer.drawSprite(renderer.sprites, 7);

        // menu tabs
        renderer.drawTile(renderer.sprites, 5, 4, 0, 0);
        if (selection == 0) {
            renderer.drawTile(renderer.sprites, 39, centerY - 70, 1, 1);
            renderer.drawTile(renderer.sprites, 110, centerY - 70, 1, 2);
        } else {
            renderer.drawTile(renderer.sprites, 39, centerY - 70, 1, 2);
            renderer.drawTile(renderer.sprites, 110, centerY - 70, 1, 1);
        }

        // divider
        drawDivider(0, centerY - 51, 117);

        if (selection == 1) {
            drawCorner(75, centerY - 66, 4, 2, 0xffffff);
        }

        if (selection == 0) {
            drawCorner(75, centerY - 66, 4, 5, 0xffffff);
        }

        drawFramedPanel(40, centerY - 35, canvasWidth - 45, 60, fontHeight + 2, accentColor);
        graphics.drawImage(Assets.images[18], 19, centerY + 55, Graphics.TOP | Graphics.LEFT);

        renderer.drawSprite(renderer.sprites, 11);

        if (selection == 0) {

            if (card > 0) {
                drawCorner(26, centerY - 40, 4, 1, 0xffffff);
            }

            renderer.drawNumber(card, 1, 24, centerY - 30, 1);

            if (card < 8) {
                drawCorner(26, centerY - 14, 4, 6, 0xffffff);
            }

            // For the first tab, card is grouped in threes (0-2, 3-5, 6-8), each group picking its
            // own image and tile set. A card above 8 matches no group and draws none of these.
            if (card >= 0 && card <= 2) {
                graphics.drawImage(Assets.images[9], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Assets.images[19], 18, centerY + 60, Graphics.TOP | Graphics.LEFT);
                renderer.drawTile(renderer.sprites, 42, centerY - 33, 0, 3);
                renderer.drawTile(renderer.sprites, 42, centerY - 10, 0, 0);
            } else {
                if (card >= 3 && card <= 5) {
                    graphics.drawImage(Assets.images[8], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Assets.images[20], 27, centerY + 60, Graphics.TOP | Graphics.LEFT);
                    renderer.drawTile(renderer.sprites, 42, centerY - 33, 0, 4);
                    renderer.drawTile(renderer.sprites, 42, centerY - 10, 0, 1);
                } else {
                    if (card >= 6 && card <= 8) {
                        graphics.drawImage(Assets.images[7], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(Assets.images[21], 19, centerY + 58, Graphics.TOP | Graphics.LEFT);
                        renderer.drawTile(renderer.sprites, 42, centerY - 33, 0, 5);
                        renderer.drawTile(renderer.sprites, 42, centerY - 10, 0, 2);
                    }
                }
            }
            renderer.drawTile(renderer.icons, canvasWidth - 37, centerY - 10, 0, 8);
            // The frames row is card + 1 here, so card 0 reads row 1. The other tab indexes frames
            // directly through Assets.levels[card].
            renderer.drawNumber(Assets.frames[card + 1][0], 1, canvasWidth - 10, centerY - 2, 1);
            renderer.drawNumber(Assets.frames[card + 1][1], 5, canvasWidth - 10, centerY + 17, 1);
            renderer.drawTile(renderer.sprites, 42, centerY + 10, 0, 6);
        } else {

            if (card > 0) {
                drawCorner(26, centerY - 40, 4, 1, 0xffffff);
            }

            renderer.drawNumber(card, 1, 24, centerY - 30, 1);

            // The down arrow is hidden once card reaches 5, the last entry on this tab. The first
            // tab allows up to 8.
            if (card < 5) {
                drawCorner(26, centerY - 14, 4, 6, 0xffffff);
            }

            // On this tab the art group comes from the level stored for the card (1-3, 4-6, 7-9),
            // not from the card itself. A level of 0 or above 9 draws no group art.
            if (Assets.levels[card] > 0 && Assets.levels[card] <= 3) {
                graphics.drawImage(Assets.images[9], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Assets.images[19], 18, centerY + 60, Graphics.TOP | Graphics.LEFT);
                renderer.drawTile(renderer.sprites, 42, centerY - 33, 0, 3);
                renderer.drawTile(renderer.sprites, 42, centerY - 10, 0, 0);
            } else {
                if (Assets.levels[card] >= 4 && Assets.levels[card] <= 6) {
                    graphics.drawImage(Assets.images[8], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Assets.images[20], 27, centerY + 60, Graphics.TOP | Graphics.LEFT);
                    renderer.drawTile(renderer.sprites, 42, centerY - 33, 0, 4);
                    renderer.drawTile(renderer.sprites, 42, centerY - 10, 0, 1);
                } else {
                    if (Assets.levels[card] >= 7 && Assets.levels[card] <= 9) {
                        graphics.drawImage(Assets.images[7], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(Assets.images[21], 19, centerY + 58, Graphics.TOP | Graphics.LEFT);
                        renderer.drawTile(renderer.sprites, 42, centerY - 33, 0, 5);
                        renderer.drawTile(renderer.sprites, 42, centerY - 10, 0, 2);
                    }
                }
            }

            renderer.drawTile(renderer.icons, canvasWidth - 37, centerY - 10, 0, 8);
            renderer.drawNumber(Assets.frames[Assets.levels[card]][0], 1, canvasWidth - 10, centerY - 2, 1);
            renderer.drawNumber(Assets.frames[Assets.levels[card]][1], 5, canvasWidth - 10, centerY + 17, 1);
            renderer.drawTile(renderer.sprites, 42, centerY + 10, 0, 6);
        }
        renderer.drawTile(renderer.sprites, canvasWidth - 55, centerY + 45, 2, 7);
        renderer.drawNumber(Assets.metrics[7], 7, canvasWidth - 10, centerY + 50, 1);

        drawSoftKeyBar(0, canvasHeight - 22, 110, false, true, true);
    }

    private void drawBoardScreen() {
        // background
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        drawPanelAt(0, 0, centerX + 20);

        // background boxes
        drawPanelAt(0, canvasHeight - 50, 30);

        drawIcon(5, canvasHeight - 43, Assets.metrics[0]);
        renderer.drawSprite(renderer.sprites, 8);

        // menu tabs
        renderer.drawTile(renderer.sprites, 5, 4, 0, 0);
        if (selection == 0) {
            renderer.drawTile(renderer.sprites, 39, centerY - 70, 1, 1);
            renderer.drawTile(renderer.sprites, 110, centerY - 70, 1, 2);
        } else {
            renderer.drawTile(renderer.sprites, 39, centerY - 70, 1, 2);
            renderer.drawTile(renderer.sprites, 110, centerY - 70, 1, 1);
        }

        // divider
        drawDivider(0, centerY - 50, 100);

        if (selection == 1) {
            drawCorner(75, centerY - 66, 4, 2, 0xffffff);
        }

        if (selection == 0) {
            drawCorner(75, centerY - 66, 4, 5, 0xffffff);
        }

        if (selection == 0) {
            drawSoftKeyBar(0, canvasHeight - 22, 110, false, true, true);

            drawFramedPanel(26, centerY - 43, canvasWidth - 45, 60, fontHeight + 2, accentColor);

            if (card > 0) {
                drawCorner(12, centerY - 40, 4, 1, 0xffffff);
            }

            renderer.drawNumber(card, 1, 10, centerY - 30, 1);

            if (card < 5) {
                drawCorner(12, centerY - 14, 4, 6, 0xffffff);
            }

            graphics.drawImage(Assets.images[18], 5, centerY + 40, Graphics.TOP | Graphics.LEFT);
            renderer.drawSprite(renderer.sprites, 11);

            if (Assets.levels[card] > 0 && Assets.levels[card] <= 3) {
                graphics.drawImage(Assets.images[9], 5, centerY - 33, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Assets.images[19], 4, centerY + 44, Graphics.TOP | Graphics.LEFT);
                // Row y positions use fontHeight + 2 as the line pitch from a base of 61. For
                // example, with fontHeight 12, row 1 is at 75, row 2 at 89 and row 3 at 103.
                renderer.drawTile(renderer.sprites, 28, 61, 0, 3);
                renderer.drawTile(renderer.sprites, 28, 61 + fontHeight + 2, 0, 0);
            } else {
                if (Assets.levels[card] >= 4 && Assets.levels[card] <= 6) {
                    graphics.drawImage(Assets.images[8], 5, centerY - 33, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Assets.images[20], 13, centerY + 45, Graphics.TOP | Graphics.LEFT);
                    renderer.drawTile(renderer.sprites, 28, 61, 0, 4);
                    renderer.drawTile(renderer.sprites, 28, 61 + fontHeight + 2, 0, 1);
                } else {
                    if (Assets.levels[card] >= 7 && Assets.levels[card] <= 9) {
                        graphics.drawImage(Assets.images[7], 5, centerY - 33, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(Assets.images[21], 5, centerY + 43, Graphics.TOP | Graphics.LEFT);
                        renderer.drawTile(renderer.sprites, 28, 61, 0, 5);
                        renderer.drawTile(renderer.sprites, 28, 61 + fontHeight + 2, 0, 2);
                    }
                }
            }
            renderer.drawTile(renderer.icons, 64, 61 + fontHeight + 2, 0, 8);
            // Numbers are nudged down by fontHeight / 2 - 3 to centre them in the row; with
            // fontHeight 12 that is 3 pixels.
            renderer.drawNumber(Assets.frames[Assets.levels[card]][0], 1, 81, (61 + fontHeight + 2) + (fontHeight / 2 - 3), 1);
            renderer.drawNumber(Assets.frames[Assets.levels[card]][1], 5, canvasWidth - 10, (61 + fontHeight + 2) + (fontHeight / 2 - 3), 1);
            renderer.drawTile(renderer.sprites, 105, 61 + fontHeight + 2, 0, 6);

            renderer.drawTile(renderer.sprites, centerX - 55, 61 + (fontHeight + 2 << 1), 0, 0);
            renderer.drawTile(renderer.icons, centerX - 20, 61 + (fontHeight + 2 << 1), 0, 9);
            renderer.drawTile(renderer.sprites, centerX - 12, 61 + (fontHeight + 2 << 1), 0, 1);
            renderer.drawTile(renderer.icons, centerX + 23, 61 + (fontHeight + 2 << 1), 0, 9);
            renderer.drawTile(renderer.sprites, centerX + 31, 61 + (fontHeight + 2 << 1), 0, 2);

            renderer.drawTile(renderer.icons, centerX - 55, 61 + (fontHeight + 2) * 3, 0, 8);
            // Each slot's first entry picks a frames row, and that row's first value is the number
            // shown.
            renderer.drawNumber(Assets.frames[Assets.slots[0][0]][0], 1, centerX - 33, (61 + (fontHeight + 2) * 3) + (fontHeight / 2 - 3), 1);

            renderer.drawTile(renderer.icons, centerX - 20, 61 + (fontHeight + 2) * 3, 0, 9);
            renderer.drawTile(renderer.icons, centerX - 12, 61 + (fontHeight + 2) * 3, 0, 8);
            renderer.drawNumber(Assets.frames[Assets.slots[1][0]][0], 1, centerX + 8, (61 + (fontHeight + 2) * 3) + (fontHeight / 2 - 3), 1);

            renderer.drawTile(renderer.icons, centerX + 23, 61 + (fontHeight + 2) * 3, 0, 9);
            renderer.drawTile(renderer.icons, centerX + 31, 61 + (fontHeight + 2) * 3, 0, 8);
            renderer.drawNumber(Assets.frames[Assets.slots[2][0]][0], 1, centerX + 50, (61 + (fontHeight + 2) * 3) + (fontHeight / 2 - 3), 1);
        } else {
            drawSoftKeyBar(0, canvasHeight - 22, 110, true, false, true);

            if (card > 0) {
                drawCorner(centerX - 50, 75, 5, 1, 0xffffff);
            }

            if (card < 4) {
                drawCorner(centerX - 50, 75 + (fontHeight + 2 << 1) + 12, 5, 6, 0xffffff);
            }

            renderer.drawSprite(renderer.sprites, 12);
            // two rows per page, first row index capped at 8
            int slot;
            if ((slot = card << 1) > 8) {
                slot = 8;
            }

            for (int row = 0; row < 2; row++) {
                drawFramedPanel(centerX - 60, 82 + row * (fontHeight + 4), canvasWidth - 45, 75, fontHeight + 2, highlightColor);
                // Rows past metrics[3] keep their frame but draw no content, so a partial last
                // page shows an empty box.
                if (row + slot <= Assets.metrics[3]) {
                    renderer.drawTile(renderer.sprites, centerX - 57, 84 + row * (fontHeight + 4), 0, row + slot);
                    for (int col = 0; col < 4; col++) {
                        // The four cell markers step by fontHeight + 6, while their panels step by
                        // fontHeight + 4, so the markers drift 2 pixels further down on each row.
                        drawCorner(centerX + 42 + col * 10, 82 + row * (fontHeight + 6), 5, Assets.cells[row + slot][col], highlightColor);
                    }
                }
            }

        }
        renderer.drawNumber(Assets.metrics[7], 7, centerX + 50, canvasHeight - 48, 1);
    }


    /**
     * The divider is drawn as layered strips: a light edge first, then the accent, then the
     * background 1 and 3 pixels lower, so only thin edge lines stay visible. A bottom pair is
     * drawn at y + height.
     */
    private void drawDivider(int x, int y, int height) {
        int step = fontHeight + 4;

        drawStepPanel(74, y, 28, step, 0, 0x88909d);
        drawStepPanel(74, y + 1, 28, step, 0, accentColor);
        drawStepPanel(74, y + 3, 28, step, 0, backgroundColor);

        drawStepPanel(0, y, 28, step, 0, 0xffffff);
        drawStepPanel(0, y + 1, 28, step, 0, accentColor);
        drawStepPanel(0, y + 3, 28, step, 0, backgroundColor);

        drawStepPanel(0, y + height + 1, 0, 0, 0, 0xffffff);
        drawStepPanel(0, y + height, 0, 0, 0, accentColor);
    }

}
