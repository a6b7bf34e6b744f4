import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int[] linkedTable = ((GameCanvas) null).sharedTable;
    public boolean inGutter;
    public int spareValue;
    public int gameFlags;
    public int[] scoreSheet;
    public byte[] unlockStates;
    public int coins;
    public int turnCounter;
    public int gameTimer;
    public boolean perfectPower;
    public short[] trickData;
    public int trickOffset = 0;
    public int bonusPoints;
    public int trickIndex;
    public int startSlot;
    // one bit per standing pin
    public int pinMask = 1023;
    // home x/y of the ten pins
    public int[] pinPositions = {0, 1700, -18, 1735, 18, 1735, -36, 1770, 0, 1770, 36, 1770, -54, 1805, -18, 1805, 18,
            1805, 54, 1805};
    public int[] positions;
    public int[] objectFlags;
    public int[] velocities;
    public int[] drawOrder;
    public String[] names;
    public int[] playerIds;
    public int currentPlayer;
    public int frameNumber;
    public byte rollIndex;
    public int[] ballChoice;
    public short[] challengeData;
    public int[][][] challengeIndices = {{{46, 42, 43}, {17, 18, 19}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}},
            {{0, 1}, {74, 75}, {11, 13}, {2, 3}, {47, 48}}};
    public int[] challengeTextBase = {132, 138, 141, 146, 151};
    public boolean forcedWin;
    public boolean editPins;
    public boolean debugMode;
    public int questIndex;
    public long deadline;
    public SpriteRenderer renderer;
    public SpriteFrame[] sprites;
    public int[] stateVars;
    public byte[][] resourceData;
    public int aimOffset;
    public int cameraY;
    public int directionX;
    public int directionY;
    public int drawFrom;
    public int drawTo;
    public int power;
    public int lanePosY;
    public int lanePosZ;
    public int[] bonusUses = new int[4];
    public static char[] charBuffer = new char[4];
    public int resultValue;
    public int cursorIndex;
    public int winner;
    /**
     * Indexed by ball 0..10. A price of 0 still needs at least 1 coin.
     */
    private static final int[] itemPrices = {50000, 25000, 10000, 5000, 1000, 0, 1000, 5000, 10000, 25000, 50000};
    /**
     * Intro pages per lesson, indexed by playerIds[0] and then by lesson.
     */
    private static final int[][] gridSizes = {{3, 2, 2, 2, 5}, {2, 2, 2, 3, 3}};
    private static short achievementBits;
    public int bonusType;
    /**
     * -1 lets a new offer start, 0 is set when an offer is made, and -127 once its result has been
     * shown.
     */
    public int bonusState = -1;
    public int bonusResult = -1;
    public boolean introOffer = false;
    /**
     * Index 0 is the opening offer, 1 and 2 are first-ball offers, and 3 is the second-ball offer.
     */
    public int[] bonusCosts = {4000, 2500, 3000, 1500};
    public int arrowLength;
    public int scrollX = 0;
    public int scrollY = -10;
    public int viewHeight = 298;
    public int laneHalfWidth;
    public int trickMinY;
    public int trickMaxY;
    public int trickMinZ;
    public int trickMaxZ;
    public int directionScale;
    public int rangeStart;
    public int rangeEnd;
    public int screenX;
    public int screenY;
    private int messageLines = -1;
    private int messageLine = 0;
    private int messageId = -1;
    public int offerFrame = 0;
    public int offerChoice;
    public boolean spinEnabled = false;
    public static byte[][] textData;
    public static Image[] images;
    public static boolean needsRedraw;
    public boolean pauseRequested;
    public static boolean animating;
    public static int frameTick;
    public static boolean blinkPhase;
    public static byte state;
    public static byte nextState;
    public static long currentTime;
    public static Graphics graphics;
    public static byte[] keyStates;
    public byte[] keyHandled = new byte[15];

    private void updateRollStates() {
        switch (state) {
            // set up the pins for a new roll
            case 64:
                stateVars[1] = 0;
                stateVars[2] = 0;
                stateVars[4] = 0;
                stateVars[3] = 0;
                // Later rolls in modes 0, 3 and 4 keep the ball image already in slot 8. In the
                // other modes it is reloaded, because slot 8 is loaded from
                // ballChoice[currentPlayer].
                if (rollIndex > 0 && ((gameFlags & 7) == 0 || (gameFlags & 7) == 4 || (gameFlags & 7) == 3)) {
                    stateVars[3] = 1;
                }
                resetObjects();
                resetCamera(0);
                aimOffset = 0;
                cameraY = 0;
                viewHeight = 254;
                scrollX = 0;
                scrollY = -10;
                prepareFrame();
                showMessage(12, false);
                // A plain break inside this block leaves the whole switch with the state chosen
                // here and skips the shared tail below. A break setup runs that tail, and the tail
                // ends by setting state 65, so any state set before a break setup does not survive
                // it.
                setup: {
                    if ((gameFlags & 7) == 4) {
                        // Entities 0..10 are all marked with the 0x800 flag, keeping the low byte,
                        // and bits 0..10 of pinMask are cleared. Only bit 9 is then set again.
                        for (int pin = 0; pin < 11; pin++) {
                            pinMask &= ~(1 << pin);
                            objectFlags[pin] = objectFlags[pin] & 0xff | 0x800;
                        }
                        pinMask |= 0x200;
                        for (int index = 0; index < trickData[trickOffset + 0]; index++) {
                            int pin = index + 1;
                            drawOrder[pin] = pin;
                            resetEntity(pin);
                            positions[pin * 3] = trickData[trickOffset + 1 + index * 2] << 6;
                            positions[pin * 3 + 1] = trickData[trickOffset + 1 + index * 2 + 1] << 6;
                            // The pin's y sets a depth from 0 to 64 across trickMinY..trickMaxY.
                            // That depth is rounded onto the rangeStart..rangeEnd span and then
                            // mapped into trickMinZ..trickMaxZ. For example, depth 32 with a span
                            // of 10 gives (320 + 32) >> 6 = 5. trickMaxY must differ from
                            // trickMinY, and rangeEnd from rangeStart, or these divisions throw.
                            int depth = (trickData[trickOffset + 1 + index * 2 + 1] - trickMinY << 6)
                                    / (trickMaxY - trickMinY);
                            int scaled = depth * (rangeEnd - rangeStart) + 32 >> 6;
                            positions[pin * 3 + 2] = 5 * (trickMinZ + (trickMaxZ - trickMinZ) * scaled / (rangeEnd - rangeStart));
                        }
                        // trickData holds a count, then x/y pairs for each pin, then one entry
                        // that is skipped, then x/y pairs of start spots. With 3 pins and
                        // startSlot 0, the spot's x is at index 8 and its y at index 9.
                        int slot = trickData[trickOffset + 0] * 2 + 1 + startSlot * 2 + 1;
                        drawOrder[10] = 10;
                        resetEntity(10);
                        positions[30] = trickData[trickOffset + slot] << 6;
                        slot++;
                        positions[31] = trickData[trickOffset + slot] << 6;
                        drawOrder[0] = 0;
                        resetEntity(0);
                        if (rollIndex == 0) {
                            stateVars[4] = 1;
                            stateVars[2] = 1;
                        }
                    } else if ((gameFlags & 7) == 3) {
                        for (int pin = 1; pin < 11; pin++) {
                            drawOrder[pin] = pin;
                            resetEntity(pin);
                            positions[pin * 3] = pinPositions[(pin - 1) * 2] << 6;
                            positions[pin * 3 + 1] = pinPositions[(pin - 1) * 2 + 1] << 6;
                            // Pin n uses bit n-1 of pinMask. A pin whose bit is 0 gets the 0x800
                            // flag, keeping the low byte of its flags.
                            if ((pinMask >> pin - 1 & 1) == 0) {
                                objectFlags[pin] = objectFlags[pin] & 0xff | 0x800;
                            }
                        }
                        drawOrder[0] = 0;
                        resetEntity(0);
                        if ((rollIndex & 1) != 0) {
                            if ((gameFlags & 0xf00) >> 8 == 2) {
                                state = 66;
                                break;
                            }
                            winner = 0;
                            state = 85;
                            break setup;
                        }
                        state = 65;
                        if (rollIndex != 0) {
                            if ((gameFlags & 0xf00) >> 8 != 0 && (gameFlags & 0xf00) >> 8 != 3) {
                                break setup;
                            }
                            stateVars[2] = 1;
                            break setup;
                        }
                        // Challenge types 0 and 3 get four intro pages with the banner on the last
                        // one. Other types get a single page with the banner.
                        if ((gameFlags & 0xf00) >> 8 == 0 || (gameFlags & 0xf00) >> 8 == 3) {
                            stateVars[2] = 4;
                            stateVars[4] = stateVars[2] - 1;
                            break setup;
                        }
                        stateVars[2] = 1;
                        stateVars[4] = stateVars[2];
                    } else {
                        for (int pin = 1; pin < 11; pin++) {
                            drawOrder[pin] = pin;
                            resetEntity(pin);
                            positions[pin * 3] = pinPositions[(pin - 1) * 2] << 6;
                            positions[pin * 3 + 1] = pinPositions[(pin - 1) * 2 + 1] << 6;
                            if ((pinMask >> pin - 1 & 1) == 0) {
                                objectFlags[pin] = objectFlags[pin] & 0xff | 0x800;
                            }
                        }
                        drawOrder[0] = 0;
                        resetEntity(0);
                        // Rolls 0..17 belong to frames 1 to 9, two per frame, with the even roll
                        // first. Roll 18 opens frame 10 with intro pages. Rolls 19..22 go straight
                        // to aiming, and after roll 22 the game ends.
                        if (rollIndex > 22) {
                            // Player 1 wins only on forcedWin or when charBuffer[0] >
                            // charBuffer[1]. A tie goes to player 0.
                            winner = !forcedWin && charBuffer[0] <= charBuffer[1] ? 0 : 1;
                            state = 85;
                            break;
                        }
                        if (rollIndex / 2 < 9) {
                            if ((rollIndex & 1) != 0) {
                                // In mode 1, and in mode 2 when bits 3-4 are zero, player 1's roll
                                // goes to state 74 instead of aiming in state 66.
                                if (currentPlayer == 1 && ((gameFlags & 7) == 1
                                        || (gameFlags & 7) == 2 && (gameFlags & 0x18) >> 3 == 0)) {
                                    state = 74;
                                    break;
                                }
                                state = 66;
                                break;
                            }
                            state = 65;
                        } else {
                            if (rollIndex != 18) {
                                if (currentPlayer == 1 && ((gameFlags & 7) == 1
                                        || (gameFlags & 7) == 2 && (gameFlags & 0x18) >> 3 == 0)) {
                                    state = 74;
                                    break;
                                }
                                state = 66;
                                break;
                            }
                            state = 65;
                        }
                        // The opening offer is made only on the very first roll of player 0, in
                        // mode 2 with bits 3-4 zero, and needs the cost in bonusCosts[0].
                        if (rollIndex == 0 && currentPlayer == 0 && (gameFlags & 7) == 2 && (gameFlags & 0x18) >> 3 == 0
                                && coins >= bonusCosts[0]) {
                            if (GloftMNBO.random(0, 100) > -1) {
                                offerChoice = 1;
                                bonusType = 0;
                                introOffer = true;
                                stateVars[2] = 2;
                                stateVars[4] = stateVars[2];
                                showMessage(262, false);
                            } else {
                                introOffer = false;
                            }
                        } else if (bonusState == -1 && currentPlayer == 0 && rollIndex != 0 && ((gameFlags & 7) == 0
                                || (gameFlags & 7) == 2 && (gameFlags & 0x18) >> 3 == 0 || (gameFlags & 7) == 1)) {
                            // Later offers need random(0, 100) above 85 and no offer in progress
                            // (bonusState -1).
                            if (GloftMNBO.random(0, 100) > 85) {
                                bonusType = -1;
                                // While the opening offer is still open, the coins must also cover
                                // bonusCosts[0] on top of bonusCosts[2]. Both branches test
                                // against bonusCosts[2].
                                if (rollIndex <= 18 && bonusUses[0] <= 0 && coins >= bonusCosts[2]
                                        && (!introOffer || coins >= bonusCosts[2] + bonusCosts[0])) {
                                    bonusType = GloftMNBO.random(0, 100) < 75 ? 1 : 2;
                                } else if (coins >= bonusCosts[1] && (!introOffer || coins >= bonusCosts[2] + bonusCosts[0])) {
                                    bonusType = 1;
                                }
                                if (bonusType >= 0) {
                                    offerChoice = 1;
                                    bonusState = 0;
                                    stateVars[2] = 1;
                                }
                            }
                        } else if (bonusState > 0 && bonusResult >= 0) {
                            stateVars[2] = 1;
                            stateVars[4] = stateVars[2];
                        }
                        if (currentPlayer != 0 || rollIndex != 0 || (gameFlags & 7) != 1) {
                            break setup;
                        }
                        // The page count comes from gridSizes for the current lesson. A lesson
                        // index of 0 is clamped so it reads the first entry.
                        stateVars[2] = gridSizes[playerIds[0]][Math.max(0, playerIds[1] - 1)];
                        stateVars[4] = stateVars[2];
                    }
                }
                // The 0x4000 bit is recorded once, so saveProgress is not called again on later
                // frames.
                if ((achievementBits & 0x4000) == 0 && ((gameFlags & 7) == 0 || (gameFlags & 7) == 1) && frameNumber > 0) {
                    achievementBits |= 0x4000;
                    saveProgress(true);
                }
                drawFrom = -1;
                drawTo = -1;
                deadline = currentTime + 5000L;
                needsRedraw = true;
                // There is no break after this case, so control falls into case 65 and the first
                // intro page is handled in this same call. Cases 66, 68, 70 and 72 fall into the
                // next case the same way.
                state = 65;
            // frame intro pages
            case 65:
                if (keyStates[14] < 0 || pauseRequested) {
                    nextState = state;
                    state = 87;
                    return;
                }
                // The offer page is either page 1 of a pending offer (bonusState 0) or page 0 of
                // the first roll while the opening offer is open. Keys 1 and 2 toggle offerChoice.
                // Key 5 confirms, and choice 1 drops the offer.
                if (stateVars[1] == 1 && bonusState == 0
                        || stateVars[1] == 0 && rollIndex == 0 && currentPlayer == 0 && introOffer) {
                    showMessage(bonusResult >= 0 ? 12 : 262, false);
                    if (keyStates[1] >= 0 && keyStates[2] >= 0) {
                        if (keyStates[5] < 0) {
                            stateVars[1]++;
                            deadline = 0L;
                            if (offerChoice == 1) {
                                bonusState = -1;
                                bonusType = -1;
                                if (rollIndex == 0 && introOffer) {
                                    introOffer = false;
                                }
                            } else {
                                showMessage(12, false);
                            }
                            needsRedraw = true;
                        }
                    } else {
                        offerChoice = offerChoice == 0 ? 1 : 0;
                        needsRedraw = true;
                    }
                    if (animating & blinkPhase) {
                        offerFrame++;
                        offerFrame %= 12;
                        needsRedraw = true;
                    }
                } else if (currentTime > deadline || keyStates[5] < 0 || keyStates[3] < 0 || keyStates[4] < 0) {
                    // Pages run while stateVars[1] < stateVars[2]. They advance on the 5 second
                    // deadline or on key 5, 3 or 4. stateVars[4] is the page that shows the player
                    // banner.
                    if (stateVars[1] >= stateVars[2]) {
                        state = currentPlayer == 1
                                && ((gameFlags & 7) == 1 || (gameFlags & 7) == 2 && (gameFlags & 0x18) >> 3 == 0)
                                ? (byte) 74 : (byte) 66;
                        if (stateVars[3] == 0) {
                            images[8] = null;
                            System.gc();
                            if (GloftMNBO.loadImage(resourceData[0], 8, ballChoice[currentPlayer]) < 0) {
                                return;
                            }
                        }
                        if (bonusResult >= 0) {
                            bonusState = -127;
                        }
                        break;
                    }
                    stateVars[1]++;
                    deadline = currentTime + 5000L;
                    needsRedraw = true;
                }
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    drawBackground(aimOffset, cameraY - 50, 1);
                    drawLane(stateVars[1] == 0);
                    if ((gameFlags & 7) == 4) {
                        drawTrickPins(false);
                    } else {
                        drawPins(false);
                    }
                    if (stateVars[1] == stateVars[4]) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(10031513);
                        graphics.fillRect(0, 139, 240, 15);
                        renderer.drawAnimation(30, 131, sprites[5], 14, playerIds[currentPlayer], 0);
                        showMessage(-1, false);
                        if ((gameFlags & 7) == 4) {
                            drawText(decodeText(textData[235]) + " " + (trickIndex + 1), 0, 0, 80, 145, 20);
                        } else if ((gameFlags & 7) == 3 && (gameFlags & 0xf00) >> 8 != 2) {
                            drawText(decodeText(textData[236]) + " " + (frameNumber + 1), 0, 0, 80, 145, 20);
                        } else if ((gameFlags & 7) == 2) {
                            if (names[currentPlayer] != null && names[currentPlayer] != "UNASSIGNED") {
                                drawText(names[currentPlayer], 0, 0, 80, 145, 20);
                            } else {
                                drawTextData(textData[158 + playerIds[currentPlayer]], 0, 0, 80, 145, 20);
                            }
                            showText(decodeText(textData[234]) + " " + (frameNumber + 1), false);
                        } else {
                            drawText(decodeText(textData[234]) + " " + (frameNumber + 1), 0, 0, 80, 145, 20);
                            if ((gameFlags & 7) != 3 || (gameFlags & 0xf00) >> 8 != 2) {
                                if (9 - frameNumber > 0) {
                                    showText((10 - frameNumber) + " " + decodeText(textData[178]), false);
                                } else {
                                    showMessage(179, false);
                                }
                            }
                        }
                    } else if ((gameFlags & 7) == 3) {
                        if ((gameFlags & 0xf00) >> 8 != 0 && (gameFlags & 0xf00) >> 8 != 3) {
                            showTutorial(challengeTextBase[(gameFlags & 0xf00) >> 8] + 0, 1, 6, true);
                        } else if (stateVars[1] < stateVars[2] - 1) {
                            showTutorial(challengeTextBase[(gameFlags & 0xf00) >> 8] + stateVars[1], 1, 6, true);
                        } else {
                            // Each challengeData record is 6 shorts and field 3 is shown here.
                            // frameNumber must stay within the row of challengeIndices, and bits
                            // 12-15 within that entry.
                            drawChallengeInfo((gameFlags & 0xf00) >> 8,
                                    challengeData[challengeIndices[(gameFlags & 0xf00) >> 8 == 0 ? 0 : 1][frameNumber][(gameFlags & 0xf000) >> 12] * 6 + 3],
                                    0, true);
                        }
                    } else if ((gameFlags & 7) == 1 && rollIndex == 0 && currentPlayer == 0) {
                        // tutorial page index: pages of the earlier lessons plus the current page
                        int pagesBefore = 0;
                        // For example, with playerIds[0] = 0 and lesson 3, the earlier lessons
                        // give 3 + 2 = 5 pages. Page 1 of this lesson is then 6, which shows text
                        // 50 + 6.
                        for (int lesson = 0; lesson < playerIds[1] - 1; lesson++) {
                            pagesBefore += gridSizes[playerIds[0]][lesson];
                        }
                        int page = pagesBefore + stateVars[1];
                        showTutorial((playerIds[0] == 0 ? 50 : 64) + page, 1, playerIds[(stateVars[1] & 1) == 1 ? 0 : 1],
                                (stateVars[1] & 1) == 1);
                    } else if ((gameFlags & 7) == 4) {
                        showTutorial(243, 1, 6, true);
                    } else if (bonusState != 0 && (rollIndex != 0 || currentPlayer != 0 || !introOffer)) {
                        if (bonusResult >= 0 && bonusState > 0) {
                            drawBonusResult();
                        }
                    } else {
                        drawBonusOffer();
                    }
                    updateMessage();
                } else if (stateVars[3] == 0) {
                    images[8] = null;
                    System.gc();
                    if (GloftMNBO.loadImage(resourceData[0], 8, ballChoice[currentPlayer]) < 0) {
                        return;
                    }
                    stateVars[3] = 1;
                }
                break;
            // set up aiming
            case 66:
                clearMessage();
                stateVars[9] = 0;
                forcedWin = false;
                editPins = false;
                debugMode = false;
                renderer.sprite = sprites[2];
                renderer.palette = 8;
                renderer.setAnimation(4);
                // stateVars[7] is the last frame of the swap animation that menu 3 plays.
                // stateVars[8] is its current frame.
                stateVars[7] = renderer.getFrameCount() - 1;
                stateVars[8] = 0;
                if ((gameFlags & 7) != 4) {
                    resetRange(0, 10);
                }
                viewHeight = 254;
                scrollX = 0;
                scrollY = -10;
                stateVars[0] = 0;
                stateVars[3] = 0;
                showMessage(169, true);
                if (bonusState > 0) {
                    if (bonusResult >= 0) {
                        stateVars[3] = 4;
                        showMessage(12, false);
                    }
                } else if (bonusState == -1 && (rollIndex & 1) == 1 && coins >= bonusCosts[3]
                        && (!introOffer || coins >= bonusCosts[3] + bonusCosts[0])
                        && ((gameFlags & 7) == 0 || (gameFlags & 7) == 2 && (gameFlags & 0x18) >> 3 == 0
                        || (gameFlags & 7) == 1) && canOfferBonus()) {
                    stateVars[3] = 5;
                    offerChoice = 1;
                    showMessage(12, false);
                }
                // stateVars[5] is the ball selected in the shop and stateVars[6] the ball whose
                // image is in slot 8.
                stateVars[5] = ballChoice[currentPlayer];
                stateVars[6] = stateVars[5];
                drawFrom = -1;
                drawTo = -1;
                needsRedraw = true;
                state = 67;
            // aiming and the pre-roll menus
            case 67:
                // A pause request is held back while the bonus offer (menu 5) is open. The pause
                // key still pauses.
                if (keyStates[14] >= 0 && (!pauseRequested || stateVars[3] == 5)) {
                    stateVars[2] = 1;
                    // stateVars[3] selects the menu: 0 aim, 1 score list, 2 ball shop, 3 ball swap
                    // animation, 4 bonus result, 5 bonus offer.
                    switch (stateVars[3]) {
                        case 0:
                            updateAim();
                            needsRedraw = true;
                            if (editPins) {
                                // each key toggles one pin
                                if (keyStates[6] < 0) {
                                    pinMask ^= 0x1;
                                } else if (keyStates[7] < 0) {
                                    pinMask ^= 0x2;
                                } else if (keyStates[1] < 0) {
                                    pinMask ^= 0x4;
                                } else if (keyStates[8] < 0) {
                                    pinMask ^= 0x8;
                                } else if (keyStates[3] < 0) {
                                    pinMask ^= 0x10;
                                } else if (keyStates[5] < 0) {
                                    pinMask ^= 0x20;
                                } else if (keyStates[4] < 0) {
                                    pinMask ^= 0x40;
                                } else if (keyStates[9] < 0) {
                                    pinMask ^= 0x80;
                                } else if (keyStates[2] < 0) {
                                    pinMask ^= 0x100;
                                } else if (keyStates[10] < 0) {
                                    pinMask ^= 0x200;
                                } else if (keyStates[12] < 0) {
                                    pinMask = pinMask != 0 ? 0 : 1023;
                                } else if (keyStates[11] < 0) {
                                    editPins = false;
                                    stateVars[9] = 0;
                                    for (int pin = 1; pin < 11; pin++) {
                                        drawOrder[pin] = pin;
                                        positions[pin * 3] = pinPositions[(pin - 1) * 2] << 6;
                                        positions[pin * 3 + 1] = pinPositions[(pin - 1) * 2 + 1] << 6;
                                        positions[pin * 3 + 2] = 0;
                                        velocities[pin * 3] = 0;
                                        velocities[pin * 3 + 1] = 0;
                                        velocities[pin * 3 + 2] = 0;
                                        objectFlags[pin] = 0;
                                        if ((pinMask >> pin - 1 & 1) == 0) {
                                            objectFlags[pin] = objectFlags[pin] & 0xff | 0x800;
                                        }
                                    }
                                }
                                break;
                            }
                            // stateVars[9] counts the steps of a hidden key sequence
                            if (keyStates[5] < 0) {
                                if (stateVars[9] != 1) {
                                    if (stateVars[9] == 3) {
                                        forcedWin = true;
                                        winner = 1;
                                        resultValue = 10;
                                        pinMask = 0;
                                        if ((gameFlags & 7) == 3) {
                                            // In mode 3 the forced win also moves frameNumber to
                                            // 5.
                                            frameNumber = 5;
                                        }
                                        state = 85;
                                        return;
                                    }
                                    stateVars[9] = 0;
                                    state = 68;
                                    return;
                                }
                                stateVars[9]++;
                            } else if (keyStates[8] < 0) {
                                if (stateVars[9] != 2) {
                                    stateVars[9] = 0;
                                    if ((gameFlags & 7) != 4 && (gameFlags & 7) != 3) {
                                        // The score list opens on the current player, scrolled to
                                        // frameNumber - 2.
                                        stateVars[4] = frameNumber - 2;
                                        stateVars[10] = currentPlayer;
                                        stateVars[3] = 1;
                                        showMessage(173, false);
                                    }
                                } else {
                                    stateVars[9]++;
                                }
                            } else if (keyStates[9] < 0) {
                                stateVars[9] = stateVars[9] == 0 ? 1 : 0;
                            } else if (keyStates[7] < 0) {
                                if (stateVars[9] != 3) {
                                    stateVars[9] = 0;
                                    // The ball shop is not offered in mode 2, nor in mode 1
                                    // lessons 3 and 4.
                                    if ((gameFlags & 7) != 2
                                            && ((gameFlags & 7) != 1 || playerIds[1] != 3 && playerIds[1] != 4)) {
                                        stateVars[3] = 2;
                                        showMessage(165, true);
                                        stateVars[5] = ballChoice[currentPlayer];
                                        stateVars[6] = stateVars[5];
                                    }
                                } else {
                                    debugMode = true;
                                    stateVars[9] = 0;
                                }
                            } else if (keyStates[3] > 0) {
                                stateVars[0] += 2;
                                if (stateVars[0] > 4) {
                                    stateVars[0] = 4;
                                }
                                stateVars[2] = 2;
                                stateVars[9] = 0;
                            } else if (keyStates[4] > 0) {
                                stateVars[0] -= 2;
                                if (stateVars[0] < -4) {
                                    stateVars[0] = -4;
                                }
                                stateVars[2] = 2;
                                stateVars[9] = 0;
                            } else if (keyStates[6] < 0) {
                                if (stateVars[9] == 3) {
                                    editPins = true;
                                } else {
                                    stateVars[9] = 0;
                                }
                            } else if (stateVars[0] != 0) {
                                stateVars[0] = 0;
                            }
                            // The aim moves 2 per frame while a side key is held, up to ±4. It is
                            // clamped to ±65 and copied, negated, to the ball's x in whole units.
                            aimOffset += stateVars[0];
                            if (aimOffset > 65) {
                                aimOffset = 65;
                                stateVars[0] = 0;
                                stateVars[2] = 1;
                            } else if (aimOffset < -65) {
                                aimOffset = -65;
                                stateVars[0] = 0;
                                stateVars[2] = 1;
                            }
                            positions[0] = -aimOffset;
                            positions[1] = 0;
                            break;
                        case 1:
                            // A key value from -9 to -1, or above 10, steps the list. Values from
                            // -10 down, and from 0 to 10, do not.
                            if (keyStates[3] <= 10 && (keyStates[3] >= 0 || keyStates[3] <= -10)) {
                                if (keyStates[4] <= 10 && (keyStates[4] >= 0 || keyStates[4] <= -10)) {
                                    if (keyStates[1] < 0 && stateVars[10] > 0) {
                                        stateVars[10]--;
                                        needsRedraw = true;
                                        break;
                                    }
                                    if (keyStates[2] < 0) {
                                        // Without a limit, the player index can reach the count in
                                        // bits 3-4. In mode 2 with that count at 0, the limit is
                                        // 1.
                                        if (stateVars[10] >= (gameFlags & 0x18) >> 3 && ((gameFlags & 7) != 2
                                                || (gameFlags & 0x18) >> 3 != 0 || stateVars[10] >= 1)) {
                                            break;
                                        }
                                        stateVars[10]++;
                                        needsRedraw = true;
                                        break;
                                    }
                                    if (keyStates[8] >= 0 && keyStates[5] >= 0) {
                                        break;
                                    }
                                    stateVars[3] = 0;
                                    showMessage(169, true);
                                    clearMessage();
                                    needsRedraw = true;
                                    break;
                                }
                                if (keyStates[4] > 0) {
                                    keyHandled[4] = 1;
                                }
                                // The list scroll position stays within 0..5 when moved by key.
                                if (stateVars[4] < 5) {
                                    stateVars[4]++;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (keyStates[3] > 0) {
                                keyHandled[3] = 1;
                            }
                            if (stateVars[4] > 0) {
                                stateVars[4]--;
                            }
                            needsRedraw = true;
                            break;
                        case 2:
                            // ball shop
                            if (keyStates[1] < 0) {
                                stateVars[5]--;
                                if (stateVars[5] >= 0) {
                                    needsRedraw = true;
                                    deadline = currentTime + 0L;
                                } else {
                                    stateVars[5] = 0;
                                }
                            } else if (keyStates[2] < 0) {
                                stateVars[5]++;
                                if (stateVars[5] > 10) {
                                    stateVars[5] = 10;
                                } else {
                                    needsRedraw = true;
                                    deadline = currentTime + 0L;
                                }
                            } else if (keyStates[7] < 0) {
                                stateVars[3] = 3;
                                stateVars[8] = 0;
                                needsRedraw = true;
                                if (ballChoice[currentPlayer] != stateVars[5]) {
                                    images[8] = null;
                                    if (GloftMNBO.loadImage(resourceData[0], 8, ballChoice[currentPlayer]) < 0) {
                                        return;
                                    }
                                }
                            } else if (keyStates[5] < 0) {
                                // unlockStates is 0 for locked (not selectable), 1 for for sale
                                // and 2 for owned.
                                if (unlockStates[stateVars[5]] == 0) {
                                    break;
                                }
                                if (unlockStates[stateVars[5]] == 1) {
                                    // A purchase needs strictly more coins than the price. A 1000
                                    // price with exactly 1000 coins is refused.
                                    if (itemPrices[stateVars[5]] >= coins) {
                                        break;
                                    }
                                    coins -= itemPrices[stateVars[5]];
                                    unlockStates[stateVars[5]] = 2;
                                    saveProgress(true);
                                    GloftMNBO.playSound(7, 1, 100, 0);
                                }
                                System.gc();
                                if (ballChoice[currentPlayer] != stateVars[5]) {
                                    ballChoice[currentPlayer] = stateVars[5];
                                }
                                stateVars[3] = 3;
                                stateVars[8] = 0;
                            }
                            // With deadline = currentTime, the preview load waits for a later call
                            // in which the time has moved on, so "WAIT" is drawn first.
                            // stateVars[6] is the ball now in slot 8.
                            if (stateVars[6] != stateVars[5] && currentTime > deadline) {
                                images[8] = null;
                                if (GloftMNBO.loadImage(resourceData[0], 8, stateVars[5]) < 0) {
                                    return;
                                }
                                System.gc();
                                clearMessage();
                                stateVars[6] = stateVars[5];
                                needsRedraw = true;
                                switch (unlockStates[stateVars[5]]) {
                                    case 0:
                                        showMessage(168, true);
                                        break;
                                    case 1:
                                        showMessage(167, true);
                                        break;
                                    case 2:
                                        showMessage(165, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 3:
                            if (stateVars[8] < stateVars[7]) {
                                if (animating) {
                                    stateVars[8]++;
                                    needsRedraw = true;
                                }
                                break;
                            }
                            if (animating) {
                                stateVars[3] = 0;
                                needsRedraw = true;
                                showMessage(169, true);
                            }
                            break;
                        case 4:
                            // A touch anywhere on the screen counts as key 5.
                            if (isTouchIn(0, 0, 240, 298)) {
                                keyStates[5] = -1;
                            }
                            if (keyStates[5] < 0) {
                                stateVars[3] = 0;
                                showMessage(169, true);
                                needsRedraw = true;
                                bonusState = -127;
                            }
                            break;
                        case 5:
                            if (keyStates[5] < 0) {
                                // Choice 1 declines the offer (bonusState -1). Choice 0 takes it
                                // (bonusState 0).
                                bonusState = offerChoice == 1 ? -1 : 0;
                                stateVars[3] = 0;
                                showMessage(169, true);
                                needsRedraw = true;
                            } else if (keyStates[1] < 0 || keyStates[2] < 0) {
                                offerChoice = offerChoice == 0 ? 1 : 0;
                                needsRedraw = true;
                            }
                            if (animating & blinkPhase) {
                                offerFrame++;
                                offerFrame %= 12;
                                needsRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        drawBackground(aimOffset, cameraY - 50, stateVars[2]);
                        graphics.setClip(0, 0, 240, 298);
                        drawLane(stateVars[3] == 0);
                        if ((gameFlags & 7) == 4) {
                            drawTrickPins(false);
                        } else {
                            drawPins(false);
                        }
                        switch (stateVars[3]) {
                            case 0:
                                graphics.setClip(0, 0, 240, 258);
                                projectPoint(positions[0], positions[1], 0);
                                renderer.drawAnimation(screenX + (2 * GloftMNBO.cos(5 * frameTick) + 32 >> 6),
                                        screenY + 2 + (2 * GloftMNBO.sin(5 * frameTick) + 32 >> 6), sprites[2], 8, 3, 0);
                                break;
                            case 1:
                                stateVars[4] = drawSelectionMenu(stateVars[10], 101, stateVars[4], true, true);
                                break;
                            case 2:
                                graphics.setClip(0, 0, 240, 258);
                                drawText(decodeText(textData[32]) + formatMoney(coins), 1, 1, 120, 282, 33);
                                if (stateVars[6] != stateVars[5]) {
                                    drawText("WAIT", 1, 0, 100, 148, 17);
                                } else {
                                    renderer.drawAnimation(100, 148, sprites[2], 8, 5, 0);
                                    switch (unlockStates[stateVars[5]]) {
                                        case 0:
                                            renderer.drawAnimation(100, 148, sprites[1], 10, 23, 0);
                                            break;
                                        case 1:
                                            drawText(formatMoney(itemPrices[stateVars[5]]), 1, 1, 100, 150, 17);
                                            break;
                                        case 2:
                                            renderer.drawAnimation(100, 148, sprites[1], 10, 22, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (stateVars[5] > 0) {
                                    renderer.drawAnimation(146, 121, sprites[1], 10, 17, 0);
                                }
                                if (stateVars[5] < 10) {
                                    renderer.drawAnimation(146, 178, sprites[1], 10, 18, 0);
                                }
                                // Ball index 0..10 is shown as 6 to 16 LBS.
                                drawText((stateVars[5] + 6) + " LBS", 0, 0, 160, 148, 24);
                                break;
                            case 3:
                                graphics.setClip(0, 0, 240, 258);
                                projectPoint(positions[0], positions[1], 0);
                                renderer.drawAnimation(screenX, screenY, sprites[2], 8, 4, stateVars[8]);
                                break;
                            case 4:
                                drawBonusResult();
                                break;
                            case 5:
                                drawBonusOffer();
                                break;
                            default:
                                break;
                        }
                    }
                    if (updateMessage()) {
                        if (stateVars[3] == 0) {
                            if (messageId != 169) {
                                showMessage(169, true);
                                break;
                            }
                            if ((gameFlags & 7) != 2 && ((gameFlags & 7) != 1 || playerIds[1] != 3 && playerIds[1] != 4)) {
                                if ((gameFlags & 7) != 3 && (gameFlags & 7) != 4) {
                                    showMessage(170, true);
                                    break;
                                }
                                showMessage(172, true);
                                break;
                            }
                            showMessage(171, true);
                            break;
                        }
                        if (stateVars[3] == 2) {
                            switch (messageId) {
                                case 165:
                                    showMessage(166, true);
                                    break;
                                case 166:
                                    showMessage(unlockStates[stateVars[5]] == 0 ? 168 : 165, true);
                                    break;
                                case 168:
                                    showMessage(166, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                // Pausing saves the current state in nextState before switching to state 87.
                nextState = state;
                state = 87;
                return;
            // set up the power gauge
            case 68:
                stateVars[3] = 0;
                stateVars[0] = 0;
                stateVars[2] = 8;
                renderer.sprite = sprites[1];
                renderer.setAnimation(9);
                renderer.setFrame(0);
                // The gauge height is the sum of the heights of the two gauge frames.
                stateVars[1] = renderer.frameHeight;
                renderer.sprite = sprites[1];
                renderer.setAnimation(10);
                renderer.setFrame(0);
                stateVars[1] += renderer.frameHeight;
                showMessage(174, true);
                needsRedraw = true;
                state = 69;
            // power gauge
            case 69:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    if (keyStates[5] > 0) {
                        // The gauge level counts as perfect from 119 to 132. The level maps to
                        // power as level*64/132, so 132 gives 64 and 99 gives 48.
                        perfectPower = stateVars[0] <= 132 && stateVars[0] > 118;
                        power = (stateVars[0] << 6) / 132;
                        // A level above 132 is over-power. That path skips the direction arrow and
                        // sends the ball sideways at x = ±128 against y = 64, toward the side of
                        // the ball's current x. Its power value is above 64, for example 67 at
                        // level 140.
                        if (stateVars[0] <= 132) {
                            state = 70;
                            break;
                        }
                        directionX = positions[0] >= 0 ? 128 : -128;
                        directionY = 64;
                        state = 72;
                        showMessage(-1, false);
                        vibrate(500);
                        triggerEffect(true, true, 5);
                        break;
                    }
                    if (keyStates[13] < 0) {
                        state = 66;
                        break;
                    }
                    if (animating) {
                        stateVars[0] += stateVars[2];
                        // The gauge bounces between 0 and the combined height of the two gauge
                        // frames in steps of 8. Only a gauge taller than 132 can reach over-power.
                        if (stateVars[0] >= stateVars[1]) {
                            stateVars[0] = stateVars[1];
                            stateVars[2] = -8;
                        } else if (stateVars[0] <= 0) {
                            stateVars[0] = 0;
                            stateVars[2] = 8;
                        }
                    }
                    // The ball sinks 16 pixels in steps of 4 as the gauge appears.
                    if (stateVars[3] < 16) {
                        stateVars[3] += 4;
                        needsRedraw = true;
                    }
                    if (needsRedraw) {
                        drawBackground(aimOffset, cameraY - 50, 1);
                        drawLane(true);
                        if ((gameFlags & 7) == 4) {
                            drawTrickPins(false);
                        } else {
                            drawPins(false);
                        }
                        projectPoint(positions[0], positions[1], 0);
                        renderer.drawAnimation(screenX, screenY + stateVars[3], sprites[2], 8, 3, 0);
                        updateMessage();
                        drawPowerGauge(stateVars[0], false, false, true);
                    } else {
                        drawPowerGauge(stateVars[0], false, false, false);
                    }
                    if (state < 87) {
                        graphics.setClip(0, 254, 240, 44);
                        graphics.setColor(0);
                        graphics.fillRect(0, 254, 240, 44);
                        repaintArea(0, 256, 240, 42, 20);
                    }
                    drawTextData(textData[3], 0, 0, 224, 288, 20);
                    drawText("MENU", 1, 0, 3, 288, 20);
                    break;
                }
                nextState = state;
                state = 87;
                return;
            // set up the direction arrow
            case 70:
                {
                    // The swing speed is 3 + power*2/64, which gives 3 to 5 per frame. For
                    // example, power 32 gives 4.
                    stateVars[3] = 3 + power * 2 / 64;
                    // The start phase is the step size from either end, so the first swing can go
                    // either way.
                    stateVars[2] = GloftMNBO.random(0, 100) > 50 ? 64 - stateVars[3] : stateVars[3];
                    stateVars[5] = 1;
                    stateVars[7] = 0;
                    renderer.sprite = sprites[2];
                    renderer.setAnimation(3);
                    renderer.setFrame(0);
                    // stateVars[8] is the arrow start offset, equal to the ball frame height.
                    // stateVars[10..12] are the segment lengths with a gap of 3, stateVars[9]
                    // their total, and stateVars[17] the widest segment.
                    stateVars[8] = renderer.frameHeight;
                    stateVars[9] = 0;
                    renderer.sprite = sprites[1];
                    for (int segment = 0; segment < 3; segment++) {
                        renderer.setAnimation(6 + segment);
                        renderer.setFrame(0);
                        stateVars[10 + segment] = renderer.frameHeight + 1 + 2;
                        stateVars[9] += stateVars[10 + segment];
                        stateVars[17] = Math.max(stateVars[17], renderer.frameWidth);
                    }
                    stateVars[16] = 120;
                    stateVars[15] = 120;
                    deadline = currentTime + 500L;
                    stateVars[14] = 0;
                    showMessage(175, true);
                    stateVars[13] = 0;
                    needsRedraw = true;
                    state = 71;
                    // The arrow phase p (0..64) sets the target x to 165*(64-2p)/64. So p = 0 aims
                    // at x 165, p = 32 aims at 0, and p = 64 aims at -165, always at y 1700. The
                    // direction is scaled to length 64. x is first multiplied by directionScale to
                    // keep precision, and later uses divide that scale out again.
                    directionX = (-165 * stateVars[2] + (64 - stateVars[2]) * 165 + 32 >> 6) - positions[0];
                    directionY = 1700 - positions[1];
                    int length = GloftMNBO.sqrt(GloftMNBO.lengthSquared(directionX, directionY));
                    directionX *= directionScale;
                    directionX = (directionX << 6) / length;
                    directionY = (directionY << 6) / length;
                }
            // direction arrow swinging
            case 71:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    // The arrow fires only on a positive key value after a negative one has been
                    // seen since case 70 cleared stateVars[13]. A key still held from the gauge
                    // therefore does not fire at once.
                    if (stateVars[13] == 0 && keyStates[5] < 0) {
                        stateVars[13] = 1;
                    }
                    if (keyStates[5] > 0 && stateVars[13] == 1) {
                        state = 72;
                        return;
                    }
                    if (animating) {
                        stateVars[5] = 1;
                        stateVars[2] += stateVars[3];
                        // The phase reverses only after it passes the bounds, so it can reach 65
                        // or 0 before turning back. With a step of 5 it runs 5..65 and then back
                        // down to 0.
                        if (stateVars[2] > 64 || stateVars[2] <= 0) {
                            stateVars[3] *= -1;
                        }
                    }
                    if (animating || needsRedraw) {
                        directionX = (-165 * stateVars[2] + (64 - stateVars[2]) * 165 + 32 >> 6) - positions[0];
                        directionY = 1700 - positions[1];
                        int length = GloftMNBO.sqrt(GloftMNBO.lengthSquared(directionX, directionY));
                        directionX *= directionScale;
                        directionX = (directionX << 6) / length;
                        directionY = (directionY << 6) / length;
                        if (blinkPhase) {
                            stateVars[7]++;
                        }
                    }
                    projectPoint(positions[0], positions[1], 0);
                    int ballX = screenX;
                    int ballY = screenY;
                    projectPoint(positions[0] + (1820 * directionX / directionScale + 32 >> 6),
                            positions[1] + (1820 * directionY + 32 >> 6), 0);
                    // These are per-unit screen steps in 1/64 pixels along the projected arrow.
                    // arrowLength must not be zero.
                    int stepX = (screenX - ballX << 6) / arrowLength;
                    int stepY = (screenY - ballY << 6) / arrowLength;
                    int startX = (ballX << 6) + stateVars[8] * stepX;
                    int startY = (ballY << 6) + stateVars[8] * stepY - 0;
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                    } else {
                        // On partial redraws only the strip the arrow covered last time is
                        // cleared. It uses the min and max x in stateVars[15] and [16] and the
                        // widest segment in stateVars[17].
                        graphics.setClip(stateVars[15] - stateVars[17] / 2,
                                (startY + stateVars[9] * stepY + 32 >> 6) + 16 - 2,
                                stateVars[16] + stateVars[17] / 2 - (stateVars[15] - stateVars[17] / 2),
                                stateVars[9] + 2);
                    }
                    drawBackground(aimOffset, cameraY - 50, stateVars[5]);
                    if (needsRedraw) {
                        drawLane(false);
                        if ((gameFlags & 7) == 4) {
                            drawTrickPins(false);
                        } else {
                            drawPins(false);
                        }
                    } else if ((gameFlags & 7) == 4) {
                        drawTrickPins(false);
                    }
                    graphics.setClip(0, 0, 240, 298);
                    int offset = 0;
                    for (int segment = 0; segment < 3; segment++) {
                        // The value returned by drawAnimation is stored back as the arrow frame
                        // and passed in again for the next segment and the next frame.
                        stateVars[7] = renderer.drawAnimation(startX + offset * stepX + 32 >> 6,
                                (startY + offset * stepY + 32 >> 6) + 16 - 2, sprites[1], 10, 8 - segment, stateVars[7]);
                        offset += stateVars[12 - segment];
                        if (stateVars[15] > startX + offset * stepX + 32 >> 6) {
                            stateVars[15] = startX + offset * stepX + 32 >> 6;
                        }
                        if (stateVars[16] < startX + offset * stepX + 32 >> 6) {
                            stateVars[16] = startX + offset * stepX + 32 >> 6;
                        }
                    }
                    if (needsRedraw) {
                        renderer.drawAnimation(ballX, ballY + 16, sprites[2], 8, 3, 0);
                        updateMessage();
                    }
                    // After the 500 ms deadline, the message jumps to its last line once. The
                    // gauge is drawn flashing until then.
                    if (stateVars[14] == 0 && currentTime > deadline) {
                        stateVars[14] = 1;
                        messageLine = messageLines - 1;
                        needsRedraw = true;
                    }
                    drawPowerGauge(stateVars[0], true, currentTime < deadline, true);
                    break;
                }
                nextState = state;
                state = 87;
                return;
            // set up the roll
            case 72:
                {
                    renderer.sprite = sprites[2];
                    renderer.palette = 8;
                    renderer.setAnimation(2);
                    stateVars[0] = renderer.getFrameCount() - 1;
                    stateVars[1] = 0;
                    renderer.sprite = sprites[2];
                    renderer.setAnimation(0);
                    stateVars[2] = renderer.getFrameCount();
                    renderer.sprite = sprites[1];
                    renderer.setAnimation(0);
                    stateVars[3] = renderer.getFrameCount() - 1;
                    stateVars[6] = 0;
                    stateVars[5] = 0;
                    stateVars[7] = 0;
                    stateVars[4] = 0;
                    // From this point the ball's x and y are kept in 1/64 units, like the pins.
                    // Before the roll they are whole units set from aimOffset. Every (v + 32) >> 6
                    // below rounds back to whole units.
                    positions[0] = positions[0] << 6;
                    positions[1] = positions[1] << 6;
                    positions[2] = 0;
                    // The speed is 900 + 600*power/64 along a direction of length 64, then
                    // doubled. With power 64 going straight, this is 1500*2 = 3000 per frame in
                    // 1/64 units, so the ball covers the 1624 units in about 35 frames. With power
                    // 0 it moves 1800 per frame and takes about 58 frames.
                    velocities[0] = 2 * ((900 + (600 * power + 32 >> 6)) * directionX / directionScale + 32 >> 6);
                    velocities[1] = 2 * ((900 + (600 * power + 32 >> 6)) * directionY + 32 >> 6);
                    velocities[2] = 0;
                    stateVars[9] = 0;
                    inGutter = false;
                    showMessage(power < 64 ? 176 : -1, false);
                    stateVars[10] = 0;
                    stateVars[11] = 0;
                    state = 73;
                }
            // ball rolling down the lane
            case 73:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    if (stateVars[10] == 0 && keyStates[5] < 0) {
                        stateVars[10] = 1;
                    }
                    // The run-up animation plays first and the ball moves only after it. The sound
                    // plays once, on its last frame.
                    if (stateVars[1] < stateVars[0]) {
                        if (animating) {
                            stateVars[1]++;
                            needsRedraw = true;
                            if (stateVars[1] >= stateVars[0]) {
                                GloftMNBO.playSound(9, 1, 80, 0);
                            }
                        }
                        if (needsRedraw) {
                            drawBackground(aimOffset, cameraY - 50, 1);
                            drawLane(true);
                            if ((gameFlags & 7) == 4) {
                                drawTrickPins(false);
                            } else {
                                drawPins(false);
                            }
                            projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, 0);
                            renderer.drawAnimation(screenX, screenY + 16, sprites[2], 8, 2, stateVars[1]);
                            updateMessage();
                        }
                        break;
                    }
                    if (animating) {
                        if (spinEnabled) {
                            applySpin();
                        }
                        // hook the ball in the back part of the lane
                        if (positions[1] > 1133 && stateVars[4] != 0) {
                            // Power is floored at 16 because it is also the divisor on the next
                            // line, so a power of 0 would otherwise divide by zero.
                            int hookPower = power < 16 ? 16 : power;
                            // Weaker throws hook harder. With power 64 and spin 12 the hook is
                            // (10+10)*12/64 = 3. With power 16 and spin 12 it is (10+2)*12/16 = 9.
                            int hook = (10 + hookPower * 10 / 64) * stateVars[4] / hookPower;
                            if ((gameFlags & 7) != 2) {
                                // Outside mode 2 the ball index scales the hook by (15-ball)/10.
                                // Ball 0 gives 1.5 times the hook and ball 10 gives 0.5 times.
                                hook = (15 - ballChoice[currentPlayer]) * hook / 10;
                            }
                            velocities[0] += 2 * hook;
                        }
                        positions[0] += velocities[0];
                        positions[1] += velocities[1];
                        if (positions[1] + 32 >> 6 > 1624) {
                            state = 81;
                        }
                        needsRedraw = true;
                    }
                    if (stateVars[9] == 0) {
                        if (animating && frameTick % 2 == 0) {
                            stateVars[6] += stateVars[4] == 0 ? 1 : 2;
                        }
                        // Only throws of power 64 or less can be steered. Over-powered throws from
                        // the gauge keep whatever spin they had.
                        if (power <= 64) {
                            // Once spin is non-zero, only the key on its own side changes it, so
                            // spin cannot be pushed through zero to the other side. A held key
                            // (positive value) adds 1 per frame. A fresh press (value -1 or -2)
                            // adds 2.
                            if (keyStates[3] > 0 && stateVars[4] <= 0) {
                                stateVars[4]--;
                            } else if (keyStates[4] > 0 && stateVars[4] >= 0) {
                                stateVars[4]++;
                            }
                            if (keyStates[3] < 0 && keyStates[3] > -3 && stateVars[4] <= 0) {
                                stateVars[4] -= 2;
                            } else if (keyStates[4] < 0 && keyStates[4] > -3 && stateVars[4] >= 0) {
                                stateVars[4] += 2;
                            }
                        }
                        // Spin stays within -12..12.
                        if (stateVars[4] > 12) {
                            stateVars[4] = 12;
                        }
                        if (stateVars[4] < -12) {
                            stateVars[4] = -12;
                        }
                        // laneHalfWidth is in whole units, so it is shifted to compare against the
                        // 1/64 unit x.
                        if (Math.abs(positions[0]) > laneHalfWidth << 6) {
                            stateVars[9] = 1;
                            inGutter = true;
                            velocities[0] = 0;
                            velocities[2] = 5;
                            vibrate(200);
                            if (power < 64) {
                                triggerEffect(true, true, 3);
                            }
                            GloftMNBO.playSound(11, 1, 80, 0);
                            showMessage(20, false);
                        }
                    } else {
                        // ball in the gutter: ease it towards the gutter line
                        stateVars[5] += 3;
                        if (stateVars[4] > 1) {
                            stateVars[4]--;
                        } else if (stateVars[4] < -1) {
                            stateVars[4]++;
                        }
                        // The gutter line lies 13 whole units outside laneHalfWidth, on the side
                        // the ball left from.
                        int gutterX = positions[0] < 0 ? -laneHalfWidth - 13 : laneHalfWidth + 13;
                        // Each frame moves x a third of the way toward the gutter line. For
                        // example, with x = 2560 and the line at 4032, the new x is (5120 + 4032)
                        // / 3 = 3050.
                        positions[0] = (2 * positions[0] + (gutterX << 6)) / 3;
                        velocities[0] = 0;
                        if (keyStates[5] < 0) {
                            state = 81;
                            // 105600 is 1650 << 6. This places the ball past the 1624 end line, so
                            // skipping out of the gutter ends the roll at once.
                            positions[1] = 105600;
                        }
                    }
                    if (needsRedraw) {
                        drawBackground(aimOffset, cameraY - 50, 1);
                        drawLane(true);
                        // Rows are scaled over a lane of 1650 units and capped to the last row.
                        // With 10 rows and y = 825, the row is 5.
                        int depthRow = stateVars[2] * (positions[1] + 32 >> 6) / 1650;
                        if (depthRow >= stateVars[2]) {
                            depthRow = stateVars[2] - 1;
                        }
                        int ballRow = -1;
                        if (stateVars[9] == 0) {
                            ballRow = stateVars[3] * (positions[1] + 32 >> 6) / 1650;
                            // This pushes the ball toward later pin rows near the edges: 0 at x =
                            // 0, 3 at |x| = 32, and 6 at |x| = 65.
                            int edgeShift = 6 - 6 * (65 - Math.abs(positions[0] + 32 >> 6)) / 65;
                            if (edgeShift > 0) {
                                ballRow += edgeShift;
                            }
                            if (ballRow >= stateVars[3]) {
                                ballRow = stateVars[3] - 1;
                            }
                        }
                        if ((gameFlags & 7) == 4) {
                            drawFrom = 0;
                            drawTo = depthRow;
                            // A true result from drawTrickPins moves the roll to state 83.
                            if (drawTrickPins(true)) {
                                state = 83;
                            }
                        } else {
                            drawFrom = 0;
                            drawTo = depthRow;
                            drawPinsInRange(false, 0, ballRow);
                        }
                        graphics.setClip(0, 0, 240, 298);
                        // The spin indicator frame advances every second tick, by 1 with no spin
                        // and by 2 with spin.
                        stateVars[6] = renderer.drawAnimation(177 + stateVars[5], 120, sprites[1], 10,
                                stateVars[4] < 0 ? 4 : stateVars[4] == 0 ? 3 : 5, stateVars[6]);
                        updateMessage();
                    }
                    // The band runs only for throws of power 64 or more and grows by 4 per frame.
                    // It starts to draw once the counter passes 20.
                    if (animating && power >= 64) {
                        stateVars[11] += 4;
                    }
                    if (stateVars[11] > 20) {
                        int band = Math.min(17, stateVars[11] - 20);
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 149 - band, 240, 2 * band);
                        // The counter minus 20 takes the values 4, 8, 12 and so on. Only 20 falls
                        // in 17..21, so there is exactly one frame with a solid white band 34
                        // pixels tall. From 24 on, the band has a black inside with text over it.
                        if (stateVars[11] - 20 < 17 || stateVars[11] - 20 > 21) {
                            graphics.setColor(0);
                            band -= 3;
                            graphics.fillRect(0, 149 - band, 240, 2 * band);
                        }
                        if (stateVars[11] - 20 > 21) {
                            drawTextData(textData[245], 0, 0, 120, 152, 3);
                        }
                    }
                    break;
                }
                nextState = state;
                state = 87;
                return;
            default:
                break;
        }
        // Returns above skip this, so needsRedraw stays set until a call reaches here.
        needsRedraw = false;
        // State 69 draws its own bottom bar, so the bottom strip is cleared only in the other
        // states.
        if (state != 69) {
            graphics.setClip(0, 285, 240, 13);
            graphics.setColor(0);
            graphics.fillRect(40, 285, 200, 13);
            repaintArea(40, 285, 200, 13, 20);
        }
    }
}
