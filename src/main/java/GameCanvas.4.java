import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int OFF_SCREEN_HEIGHT = 208;

    private Image buffer;
    private Graphics graphics;
    public Actor player;
    private GameState actionQueue;
    public Assets resources;
    public Renderer renderer;
    private boolean tick;

    public int counter;
    public int delay;
    public byte phase;
    private byte actionCount;
    private byte actionFlag;

    public static int screenWidth = 208;
    private static int screenHeight = 208;
    private int centerX;
    private int centerY;

    private int horizonY;
    public int scrollOffsetY;
    public int groundY;
    public int scrollX;
    public int cursorX;
    public int frame;
    public int cursor2;
    public int hits;
    private int timer;
    public int combo;
    private int colorStepR;
    private int barrierCount;
    private int bulletCount;
    boolean check = false;

    private void updateScroll() {
        scrollOffsetY = actionQueue.elevation / 4;
        groundY = actionQueue.elevation / 3;

        scrollX = actionQueue.curve / 2;
        cursorX = actionQueue.curve;

        // An interval of 9 freezes the track position; any other value advances it once every
        // frameInterval frames, so frameInterval must never be zero.
        if (actionQueue.frameInterval != 9) {
            if (frame % actionQueue.frameInterval == 0) {
                actionQueue.trackPosition += 1;
            }
        }
        // Reads column 2 of the row 20 ahead of the wrapped track position, so trackData needs at
        // least trackLength + 20 rows; the -7 shifts the horizon up by seven pixels.
        horizonY = Assets.trackData[actionQueue.trackPosition % resources.trackLength + 20][2] - 7;

        // Segments are projected from the farthest (d = 20) to the nearest (d = 1), so nearer road
        // is painted over farther road.
        for (int d = 20, k = centerX + actionQueue.lateralOffset,
                j = screenHeight + groundY,
                h = horizonY, i = actionQueue.trackPosition % resources.trackLength;
                d >= 1; d--) {
            // projectSegment leaves its result in segmentX1/Y1/X2/Y2, which drawRoadSegment below
            // reads before the next iteration overwrites them.
            actionQueue.projectSegment(k, j, 90, h, 3, Assets.trackData, d, player, centerY, i);

            // Segment 14 uses the same interval test as the track advance, so it is activated only
            // on frames where the position moved.
            if (d == 14) {
                if (actionQueue.frameInterval < 9) {
                    if (frame % actionQueue.frameInterval == 0) {
                        actionQueue.activateSegment(d + i);

                        if (phase == 10) {
                            // The marker is looked up ten rows ahead, and only while that row is
                            // still short of trackLength, so near the loop point no marker sprite
                            // is drawn.
                            if (i + 10 < resources.trackLength) {
                                if (GameState.getMarker(Assets.trackData, d, i + 10) == 1) {
                                    graphics.drawImage(Assets.sprites[1], centerX, centerY - 10, 33);
                                } else if (GameState.getMarker(Assets.trackData, d, i + 10) == 2) {
                                    graphics.drawImage(Assets.sprites[2], centerX, centerY - 10, 33);
                                } else if (GameState.getMarker(Assets.trackData, d, i + 10) == 3) {
                                    graphics.drawImage(Assets.sprites[3], centerX, centerY - 10, 33);
                                }
                            }
                        }
                    }
                }

            }
            // The two nearest segments are projected but never drawn; segment 3 instead extends
            // itself downward below.
            if (d > 2) {
                drawRoadSegment(actionQueue.segmentX1, actionQueue.segmentY1, actionQueue.segmentX2, actionQueue.segmentY2, d, i);
            }
        }
    }

    private void drawRoadSegment(int x1, int y1, int x2, int y2, int index, int offset) {
        graphics.setColor(0xFFFFFF);

        // The row is index + (offset % trackLength), since % binds tighter than +; offset is
        // already reduced by the caller, so rows index..index+trackLength-1 must exist in
        // trackData.
        if (Assets.trackData[index + offset % resources.trackLength][0] > 2) {
            graphics.drawImage(Assets.sprites[6], centerX, y1, 17);
            if (Assets.trackData[index + offset % resources.trackLength][0] > 8) {
                graphics.drawImage(Assets.sprites[6], centerX, y1 + 15, 17);
            }
        }

        int id = Assets.trackData[index + offset % resources.trackLength][3];
        int h = index;

        int baseColor = 0;
        int xMid = x1 + ((x2 - x1) >> 1);
        // Depth bands pick one of four shades: 17-20 gives 3, 12-16 gives 2, 9-11 gives 1, and 0-8
        // gives 0. laneImages holds a second set of four at +4.
        if (h >= 17) {
            baseColor = 3;
        } else if (h < 17 && h >= 12) {
            baseColor = 2;
        } else if (h < 12 && h >= 9) {
            baseColor = 1;
        } else if (h < 9) {
            baseColor = 0;
        }

        switch (id) {
            case 14: //tengah
                graphics.drawImage(Assets.laneImages[baseColor], x1 + 3, y1, 6);
                graphics.drawImage(Assets.laneImages[baseColor], x2 - 3, y2, 10);
                graphics.drawImage(Assets.laneImages[baseColor], x1 + 23, y1 + 5, 6);
                graphics.drawImage(Assets.laneImages[baseColor], x2 - 23, y2 + 5, 10);
                graphics.drawImage(Assets.centerBorders[baseColor], x1, y1, 33);
                graphics.drawImage(Assets.centerBorders[baseColor], x2, y2, 33);
                break;
            case 1: //pinggir kiri
                graphics.drawImage(Assets.laneImages[baseColor], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.leftBorders[baseColor], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid - 5, y1 + 3, 33);

                graphics.drawImage(Assets.laneImages[baseColor + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.leftBorders[baseColor], x2, y2 + 3, 33);

                break;
            case 2: //pinggir kanan
                graphics.drawImage(Assets.laneImages[baseColor], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.rightBorders[baseColor], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid - 5, y1 + 3, 33);

                graphics.drawImage(Assets.laneImages[baseColor + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.rightBorders[baseColor], x2, y2 + 3, 33);

                break;
            case 3:
                graphics.drawImage(Assets.laneImages[baseColor], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.lightBorders[baseColor], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid - 5, y1 + 3, 33);

                graphics.drawImage(Assets.laneImages[baseColor + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.lightBorders[baseColor], x2, y2 + 3, 33);
                break;
            case 5:
                graphics.drawImage(Assets.lightBorders[baseColor], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], x1 + 3, y1 + 3, 36);

                graphics.drawImage(Assets.laneImages[baseColor + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.lightBorders[baseColor], x2, y2 + 3, 33);
                break;
            case 9: //railway
                // Wall height grows as segments get nearer: at h = 20 depth is 10 and thickness 0,
                // at h = 3 depth is 112 and thickness 17.
                int depth =  130 - h*6;
                int height = 20 - h;
                int width = x2 - x1;

                graphics.setColor(0x88909D);
                graphics.fillRect(x1, y1 - depth, width, height);
                graphics.fillRect(x1 - height/2, y1 - depth, height/2, depth);
                graphics.fillRect(x2, y2 - depth, height/2, depth);
                graphics.setColor(0x2B313F);
                graphics.fillRect(x1 - height/4, y1 - depth, height/4, depth);
                graphics.fillRect(x2, y2 - depth, height/4, depth);

                int floor = 0;
                if (h >= 17) {
                    floor = 3;
                } else if (h < 17 && h >= 12) {
                    floor = 2;
                } else if (h < 12 && h >= 9) {
                    floor = 1;
                } else if (h < 9) {
                    floor = 0;
                }
                // The clip keeps the 13 columns of tiles inside the span between the two edges; it
                // must be reset to the full screen before the road images below are drawn.
                graphics.setClip(x1, y1 - depth, width, Assets.lightBorders[floor].getHeight());
                for (int i = 0; i < 13; i++) {
                    graphics.drawImage(Assets.sprites[32], x1 - 24 + i * 14, y1 - depth, 20);
                    graphics.drawImage(Assets.sprites[32], x1 - 21 + i * 14, y1 - depth + 5, 20);
                    graphics.drawImage(Assets.sprites[32], x1 - 18 + i * 14, y1 - depth + 10, 20);
                    graphics.drawImage(Assets.sprites[32], x1 - 14 + i * 14, y1 - depth + 15, 20);
                    graphics.drawImage(Assets.sprites[33], x1 - 17 + i * 14, y1 - depth, 20);
                    graphics.drawImage(Assets.sprites[33], x1 - 14 + i * 14, y1 - depth + 5, 20);
                    graphics.drawImage(Assets.sprites[33], x1 - 11 + i * 14, y1 - depth + 10, 20);
                    graphics.drawImage(Assets.sprites[33], x1 - 7 + i * 14, y1 - depth + 15, 20);
                }

                graphics.fillRect(x1, y1 - depth, Assets.lightBorders[floor].getWidth() + 4, Assets.lightBorders[floor].getHeight());
                graphics.drawImage(Assets.lightBorders[floor], x1 + 1, y1 + 1 - depth, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(Assets.laneImages[baseColor], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.laneImages[baseColor], xMid, y1 + 5, 36);
                graphics.drawImage(Assets.laneImages[baseColor], x2 - 3, y2 + 3, 40);
                break;

            case 4:
                //striped walls beside the road
                depth = 130 - h*6;
                // Example: at h = 10 stripe thickness is 5, so the top band margin is 60 pixels.
                int stripeThickness = (20 - h)/2;
                int margin = 10 + (stripeThickness*10);

                // The stripe colour cycles white, dark, grey, grey over h plus track position, so
                // stripes appear to move as the track advances.
                if((h + (actionQueue.trackPosition % resources.trackLength))%4==0)
                    graphics.setColor(0xFFFFFF);
                else if((h + (actionQueue.trackPosition % resources.trackLength))%4==1)
                    graphics.setColor(0x2B313F);
                else
                    graphics.setColor(0x88909D);

                graphics.fillRect(0, y1 - (depth + margin), screenWidth, margin);
                graphics.fillRect(0, y1 - depth, x1, depth);
                graphics.fillRect(x2, y2 - depth, screenWidth - x2, depth);

                graphics.drawImage(Assets.laneImages[baseColor], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], xMid - 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[baseColor + 4], x2 - 3, y2 + 3, 40);
                break;
            default:
                graphics.drawImage(Assets.laneImages[baseColor + 4], x1 + 10, y1, 6);
                graphics.drawImage(Assets.laneImages[baseColor + 4], x2 - 10, y2, 10);
                graphics.drawImage(Assets.rightBorders[baseColor], x1, y1, 33);
                graphics.drawImage(Assets.rightBorders[baseColor], x2, y2, 33);
                break;
        }

        // fill the space below the nearest segment with widening copies
        if (index == 3) {
            // Skipped when segment 3 already sits within 15 pixels of the bottom edge, since the
            // copies would be off screen.
            if (y1 < screenHeight - 15) {
                drawRoadSegment(x1 - 5, y1 + 5, x2 + 5, y2 + 5, 0, offset);
                drawRoadSegment(x1 - 10, y1 + 15, x2 + 10, y2 + 15, 0, offset);
                drawRoadSegment(x1 - 15, y1 + 25, x2 + 15, y2 + 25, 0, offset);
                drawRoadSegment(x1 - 20, y1 + 35, x2 + 20, y2 + 35, 0, offset);
                drawRoadSegment(x1 - 25, y1 + 45, x2 + 25, y2 + 45, 0, offset);
                drawRoadSegment(x1 - 30, y1 + 60, x2 + 30, y2 + 60, 0, offset);
                drawRoadSegment(x1 - 35, y1 + 75, x2 + 35, y2 + 75, 0, offset);
            }
        }
    }

    private void paintScene(int y) {
        y -= 6;
        int skyY = y - 100;

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // the layer order and scroll direction follow the sign of the curve
        if (actionQueue.curve <= 0) {
            // 352 is the wrap width of the scenery; past it the curve and scroll reset to zero so
            // the layers start over.
            if (scrollX < -352) {
                actionQueue.curve = 0;
                scrollX = 0;
            }
            if (cursorX < -352) {
                cursorX = 0;
            }

            drawSky(0, -(screenHeight - y + 10) + scrollOffsetY);

            drawLayer(-scrollX - hits, skyY + scrollOffsetY, 1);
            drawLayer(-scrollX, skyY + scrollOffsetY, 0);
            // Past half the wrap width a third copy of the front layer fills the gap left as the
            // first copy scrolls away.
            if (scrollX < (-352 >> 1)) {
                drawLayer(-scrollX - (hits << 1), skyY + scrollOffsetY, 0);
            }
            //ground
            drawGround(-scrollX, y + groundY);
        } else {
            if (scrollX > 352) {
                actionQueue.curve = 0;
                scrollX = 0;
            }
            if (cursorX > 352) {
                cursorX = 0;
            }

            drawSky(0, -(screenHeight - y + 10) + scrollOffsetY);
            drawLayer(-scrollX, skyY + scrollOffsetY, 0);
            drawLayer(-scrollX + hits, skyY + scrollOffsetY, 1);
            if (scrollX > (352 >> 1)) {
                drawLayer(-scrollX + (hits << 1), skyY + scrollOffsetY, 0);
            }
            //ground
            drawGround(-scrollX, y + groundY);
        }
    }

    private void drawLayer(int camx, int y, int type) {
        int index = 0;
        //placement : typeimage, x, y;

        if (type == 0) {
            // Layouts are flat triples of image index, x and y, ended by renderer.layoutEnd; a
            // layout missing that terminator runs past the array.
            while (resources.frontLayout[index] != renderer.layoutEnd) {
                graphics.drawImage(Assets.sceneryImages[resources.frontLayout[index]], camx + resources.frontLayout[index + 1], y + resources.frontLayout[index + 2], 20);
                index += 3;
            }
        } else {
            while (resources.backLayout[index] != renderer.layoutEnd) {
                graphics.drawImage(Assets.sceneryImages[resources.backLayout[index]], camx + resources.backLayout[index + 1], y + resources.backLayout[index + 2], 20);
                index += 3;
            }
        }
    }

    private void drawGround(int x, int y) {
        // Ground tiles are 40 wide and move at twice the camera speed; nine tiles starting 80
        // pixels left cover the screen whatever the remainder.
        int a = (x % 40) << 1;
        for (int w = 0; w < 9; w++){
            graphics.drawImage(Assets.sceneryImages[3], a - 80 + w * 40, y + 7, 36);
        }
    }

    private void drawSky(int y1, int y2){
        int b, c;

        // This loop reuses the combo field as its counter, so combo is always 5 after a sky is
        // drawn.
        for (combo = 0; combo < 5; combo++) {
            b = 255 - combo * colorStepR;
            c = 255 - combo * barrierCount;
            graphics.setColor(b, c, 255  - combo*bulletCount);
            // Each band is shorter than the last (heights 195, 194, 191, 186, 179 with
            // OFF_SCREEN_HEIGHT 208), leaving a gradient of colour steps at the bottom.
            graphics.fillRect(0, y2, screenWidth, OFF_SCREEN_HEIGHT - (combo * combo + 13));
        }
    }

}
