import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public int[] valueTable;
	public int magicNumber;
	
	
	public int coinCount = 0;
	public int focus = 2;
	public int offsetX = 0;
	public int offsetY = -10;
	public int baseY2 = 298;
	public int fadeTimer = 0;
	public int drawBase = 0;
	public int flags;
	
	
	public int animValue;
	public int aim;
	public int altitude;
	public short[] currentTable;
	public int anchorZ;
	
	
	public int frame, counter;
	public int selected;
	public int selectedIndex;
	
	public int frameCount;
	
	
	public boolean paused;
	
	public int[] cursorPositions;
	
	public short[] animations;
	public short[] activeSequence;
	public short[] mapLayer1, mapLayer2, mapLayer3, mapLayer4, mapLayer5, mapLayer6;
	public short[] patternB;
	public short[] patternD;
	public short[] patternE;
	public short[] glyphIndexes;
	public short[] bonusSlots;
	public byte[] dataBuffer;
	public SpriteRenderer renderer;
	public SpriteFrame[] sprites;
	public int[] menuYs = fallbackIndex;
	
	public int[] state2;
	
	public byte textIndex;
	public static byte state, nextState;
	public static byte[][] imageData;
	public static String[] localeCodes;
	public static Image[] images;
	public static boolean needsRedraw;
	public static Graphics graphics;
	public static byte[] keyStates;
	private void runState() {
        switch (state) {
            case 56:
                frameCount = 1;
                loadImage(-1, false);
                GloftMNBO.prepareLoad();
                int valueB = counter;
                // The low three bits of flags select the mode. Mode 0, or mode 2 with a nonzero
                // value in bits 3-4, picks the variant at random; other modes derive it from
                // cursorPositions or from bits 8-11.
                if ((flags & 0x7) != 0 && ((flags & 0x7) != 2 || ((flags & 0x18) >> 3) <= 0)) {
                    switch (flags & 0x7) {
                        case 1:
                        case 2:
                            counter = (cursorPositions[1] == 2 || cursorPositions[1] == 5) ? 0 : 1;
                            break;
                        case 3:
                            counter = ((flags & 0xf00) >> 8 == 0 || (flags & 0xf00) >> 8 == 3 || (flags & 0xf00) >> 8 == 1) ? 1 : 0;
                            break;
                        case 4:
                            counter = ((flags & 0xf00) >> 8 == 0 || (flags & 0xf00) >> 8 == 4) ? 0 : 1;
                            break;
                    }
                } else {
                    counter = GloftMNBO.randomInt(0, 2);
                }
                // Images 12, 7 and 6 belong to one variant, so they are dropped only when the
                // variant changes and are then reloaded in state 58.
                if (counter != valueB) {
                    images[12] = null;
                    images[7] = null;
                    images[6] = null;
                }
                state = 58;
                break;
            case 57:
                state2[1] = nextState;
                frameCount = -8;
                state = 58;
                loadImage(-1, false);
                GloftMNBO.prepareReload();
                break;
            case 58:
                // One loading step per frame; negative steps unload, positive steps load
                switch (frameCount) {
                    case -8:
                        images[8] = null;
                        break;
                    case -7:
                        sprites[4] = null;
                        break;
                    case -6:
                        images[12] = null;
                        break;
                    case -5:
                        images[7] = null;
                        break;
                    case -4:
                        images[6] = null;
                        break;
                    case -3:
                        if (GloftMNBO.loadPack("/INIT.pak", 4, 1, 0) < 0) {
                            return;
                        }
                        break;
                    case -2:
                    case 8:
                        break;
                    case -1:
                        setLocale(localeCodes[textIndex]);
                        loadImageData(0);
                        break;
                    case 1:
                        setLocale(localeCodes[textIndex]);
                        loadImageData(1);
                        break;
                    case 2:
                        if (counter == 0) {
                            coinCount = 7867907;
                            animations = mapLayer5;
                        } else {
                            coinCount = 1128764;
                            animations = mapLayer6;
                        }
                        if ((flags & 0x7) == 4) {
                            activeSequence = patternE;
                        } else if ((flags & 0x7) == 2 || (flags & 0x7) == 1) {
                            activeSequence = patternD;
                        } else if ((flags & 0x7) == 3) {
                            activeSequence = glyphIndexes;
                        } else if (counter == 0) {
                            activeSequence = patternB;
                        } else {
                            activeSequence = bonusSlots;
                        }
                        break;
                    case 3:
                        images[4] = null;
                        break;
                    case 4:
                        // Pack indices step by 3 per variant: each variant owns three consecutive
                        // entries, used by steps 5 to 7.
                        if (GloftMNBO.loadPack("/DATA2.pak", 6, 0, 0 + counter) < 0) {
                            return;
                        }
                        break;
                    case 5:
                        if (GloftMNBO.loadPack("/DATA2.pak", 7, 1 + counter * 3, 0) < 0) {
                            return;
                        }
                        break;
                    case 6:
                        if (GloftMNBO.loadPack("/DATA2.pak", 12, 2 + counter * 3, 0) < 0) {
                            return;
                        }
                        break;
                    case 7:
                        if (sprites[4] != null) {
                            sprites[4] = null;
                        }
                        sprites[4] = new SpriteFrame();
                        if (!sprites[4].load("/DATA2.pak", 3 + counter * 3)) {
                            return;
                        }
                        break;
                    default:
                        state = 59;
                        return;
                }
                int valueC;
                if (frameCount > 0) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    graphics.setColor(0xfe21e2);
                    graphics.fillRect(48, 86, 192, 5);
                    // Text entries come in pairs per variant, at 239 and 240 for variant 0 and at
                    // 241 and 242 for variant 1.
                    drawTextBytes(imageData[239 + counter * 2], 0, 0, 72, 81, 20);
                    drawTextBytes(imageData[240 + counter * 2], 0, 0, 102, 93, 20);
                    renderer.drawFrame(41, 85, sprites[0], 5, 9, 0);
                    // Shrinks from 224 at step 1 to 32 at step 7, then to 0 at step 8.
                    valueC = (8 - frameCount) * 256 / 8;
                    drawProgressBar(valueC, true, false);
                } else if (frameCount < 0) {
                    // Runs from 227 at step -8 down to 28 at step -1.
                    valueC = -frameCount * 256 / 9;
                    drawProgressBar(valueC, true, true);
                }
                // A failed pack or sprite load returns before this increment, so the same step is
                // retried next frame; those early returns also skip clearing needsRedraw.
                frameCount++;
                break;
            case 59:
                // A positive frameCount means the load ran from state 56, so the intro follows.
                // Otherwise the state saved in state2[1] by case 57 is restored.
                state = (frameCount > 0) ? (byte) 60 : ((byte) state2[1]);
                // Runs once after a load or unload sequence so the dropped images and sprites can
                // be reclaimed.
                System.gc();
                break;
            case 60:
                fadeTimer = 0;
                state2[1] = 0;
                state2[9] = -1;
                configureView(0);
                baseY2 = 254;
                offsetX = 0;
                offsetY = -10;
                aim = 0;
                altitude = 0;
                focus = 10;
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
                selected = 0;
                GloftMNBO.playSound(4, 1, 100, 0);
                loadImage(20, false);
                state = 61;
            // Case 60 has no break, so the one-time setup falls straight into the first frame of
            // state 61.
            case 61:
                // Before leaving for state 87, nextState records 61 so the intro can be resumed.
                if (keyStates[14] < 0 || paused) {
                    nextState = state;
                    state = 87;
                    return;
                }
                // A negative keyStates[5] skips the rest of the intro and moves on to state 62.
                if (keyStates[5] >= 0) {
                    // Run the intro script: state2[1] holds the opcode still in progress, else the next one is read
                    switch (state2[1] == 0 ? (int) activeSequence[fadeTimer++] : state2[1]) {
                        // Opcode 1 reads four operands into offsetX, offsetY, aim and altitude, in
                        // that order.
                        case 1:
                            offsetX = activeSequence[fadeTimer++];
                            offsetY = activeSequence[fadeTimer++];
                            aim = activeSequence[fadeTimer++];
                            altitude = activeSequence[fadeTimer++];
                            state2[1] = 0;
                            break;
                        // Opcode 2 reads one duration on first entry, then keeps state2[1] at 2
                        // until currentTime passes leftSoftKey.
                        case 2:
                            if (state2[1] == 0) {
                                state2[1] = 2;
                                leftSoftKey = currentTime + activeSequence[fadeTimer++];
                                break;
                            }
                            if (currentTime > leftSoftKey) {
                                state2[1] = 0;
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                            break;
                        // Opcode 6 reads seven operands on first entry: six path values and a
                        // frame count in state2[8]. Each later frame moves the camera along the
                        // path.
                        case 6:
                            if (state2[1] == 0) {
                                state2[1] = 6;
                                state2[2] = activeSequence[fadeTimer++];
                                state2[3] = activeSequence[fadeTimer++];
                                state2[4] = activeSequence[fadeTimer++];
                                state2[5] = activeSequence[fadeTimer++];
                                state2[6] = activeSequence[fadeTimer++];
                                state2[7] = activeSequence[fadeTimer++];
                                state2[8] = activeSequence[fadeTimer++];
                                state2[12] = 0;
                                break;
                            }
                            state2[12]++;
                            // The last argument runs from 0 to 64. For example, with state2[8] =
                            // 16, frame 4 passes 4 * 64 / 16 = 16.
                            GloftMNBO.interpolatePath(state2[2], state2[3], state2[4], state2[5], state2[6], state2[7], state2[12] * 64 / state2[8]);
                            if (state2[12] >= state2[8]) {
                                state2[1] = 0;
                            }
                            aim = GloftMNBO.pathX;
                            altitude = GloftMNBO.pathY;
                            break;
                        // Opcode 7 reads a caption id into state2[9] plus two further values. A
                        // negative caption id, as set in state 60, draws no caption.
                        case 7:
                            state2[1] = 0;
                            state2[9] = activeSequence[fadeTimer++];
                            state2[10] = activeSequence[fadeTimer++];
                            state2[11] = activeSequence[fadeTimer++];
                            break;
                        default:
                            state2[1] = 0;
                            state = 62;
                            break;
                    }
                    graphics.setClip(0, 0, 240, 298);
                    drawRoad(aim, altitude - 50, 1);
                    drawAnimations(true);
                    graphics.setColor(0);
                    // Blanks the 44-pixel band from y = 254, the same value given to baseY2 in
                    // state 60, as the caption area.
                    graphics.fillRect(0, 254, 240, 44);
                    if (state2[9] >= 0) {
                        drawTextById(state2[9], 0, 6, true);
                    }
                    drawText("MENU", 1, 0, 3, 288, 20);
                    break;
                }
                state = 62;
                break;
            case 62:
                reset();
                if ((flags & 0x7) == 4) {
                    state = 63;
                    break;
                } else if ((flags & 0x7) == 3) {
                    state = 64;
                    chooseValue((flags & 0xf00) >> 8, 0);
                    break;
                } else {
                    state = 64;
                }
                break;
            case 63:
                frame = (flags & 0xf00) >> 8;
                switch (frame) {
                    case 0:
                        currentTable = mapLayer1;
                        break;
                    case 1:
                        currentTable = mapLayer2;
                        break;
                    case 2:
                        currentTable = mapLayer3;
                        break;
                    case 3:
                        currentTable = mapLayer4;
                        break;
                }
                // drawBase is the start of a randomly chosen block a quarter of the table long.
                // The block's first entry is a count n, and the bound for liftRound is read just
                // past n pairs, at drawBase + 2n + 1.
                drawBase = GloftMNBO.randomInt(0, 4) * (currentTable.length / 4);
                liftRound = GloftMNBO.randomInt(0, currentTable[drawBase + 2 * currentTable[drawBase + 0] + 1]);
                state = 64;
                break;
        }
        needsRedraw = false;
    }
	public long leftSoftKey;
	public static long currentTime;
	public int liftRound;

}
