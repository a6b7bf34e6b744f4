import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int[] menuYs = ((GameCanvas) null).fallbackIndex;
    private long startTime = System.currentTimeMillis();
    public int flags;
    public int[] values;
    public byte[] dataBuffer;
    public byte[] unlockStates;
    public String statusText;
    public int coins;
    public int mode;
    public int selectedIndex;
    public boolean active;
    public int index;
    public String[] names;
    public int[] cursorPositions;
    public int selected;
    public int bonusTimer;
    public int[] choiceValues;
    public int animValue;
    public boolean bonusPending;
    public long deadline;
    public SpriteRenderer renderer;
    public Sprite[] sprites;
    public int[] state2;
    public int offsetX;
    public int offsetY;
    public boolean exitFlag = false;
    public int depth;
    /**
     * Indexed by level 0 to 9. Only odd levels 3, 5, 7 and 9 charge a fee.
     */
    private static final int[] bonusThresholds = {0, 0, 0, 0x3A98, 0, 0x4E20, 0, 0x61A8, 0, 0xC350};
    private static final int[] itemPrices = {0xC350, 0x61A8, 0x2710, 0x1388, 0x3E8, 0, 0x3E8, 0x1388, 0x2710, 0x61A8, 0xC350};
    /**
     * Indexed by character index 0 to 5. Entries 3 and 4 are also the unlock slots for levels 5
     * and 7.
     */
    private static final int[] slotIndices = {6, 4, 3, 7, 2, 9};
    /**
     * Indexed by selectedItem 0 to 4 in state 45.
     */
    private static final int[] priceSteps = {0x4E20, 0xC350, 0x186A0, 0x3D090, 0x7A120};

    // two bits per item (item n uses bits 2n and 2n+1), plus flags 0x1000 and 0x2000
    private static short achievementBits = 0;
    public int pulseIndex = 0;
    public int[] pulseColors;
    public int selectedItem;
    public static byte[][] imageData;
    public static Image[] images;
    public static boolean needsRedraw;
    public static boolean highlightEnabled;
    public static boolean canvasShown;
    public static byte state;
    public static byte nextState;
    public static long currentTime;
    public static Graphics graphics;
    public static byte[] keyStates;

    /**
     * Runs one frame of the menu states 41 to 55. Each init state sets up and falls through to its
     * per-frame state, and a selectedItem of -1 carries a cancel to the next state.
     */
    private void runStateMachine2() {
        switch (state) {
        case 41:
            state = 42;
            selectedItem = 1;
            needsRedraw = true;
            // fall through
        case 42:
            // Confirm (5 or 14) goes on with the item. Back (13) goes on with -1, which state 43
            // reads as cancel.
            if (keyStates[5] < 0 || keyStates[14] < 0) {
                state = 43;
            } else if (keyStates[13] < 0) {
                selectedItem = -1;
                state = 43;
            } else {
                if (keyStates[1] < 0) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 2;
                    }
                    needsRedraw = true;
                } else if (keyStates[2] < 0) {
                    selectedItem++;
                    if (selectedItem > 2) {
                        selectedItem = 0;
                    }
                    needsRedraw = true;
                }
                if (highlightEnabled && canvasShown) {
                    // pulsing highlight: the colour index runs up to 5 and back down
                    pulseIndex++;
                    pulseIndex %= 12;
                    // The index runs 0 to 11 and maps to 0,1,2,3,4,5,5,4,3,2,1,0. For example,
                    // index 7 uses colour 4.
                    graphics.setColor(pulseColors[pulseIndex < 6 ? pulseIndex : 11 - pulseIndex]);
                    graphics.fillRect(58, 170 + selectedItem * 35, 124, 6);
                    drawTextBytes(imageData[82 + selectedItem], 0, 0, 120, 170 + selectedItem * 35, 17);
                }
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    graphics.drawImage(images[4], 120, 298, 33);
                    drawFrame(3);
                    drawControlButtons();
                    drawTextBytes(imageData[81], 0, 1, 120, 125, 17);
                    graphics.setColor(pulseColors[pulseIndex < 6 ? pulseIndex : 11 - pulseIndex]);
                    graphics.fillRect(58, 170 + selectedItem * 35, 124, 6);
                    for (int i = 0; i <= 2; i++) {
                        drawTextBytes(imageData[82 + i], 0, 0, 120, 170 + i * 35, 17);
                    }
                }
            }
            break;

        case 43:
            if (selectedItem == -1) {
                state = 35;
            } else {
                // The three items map to 0, 2 and 4.
                animValue = selectedItem * 2;
                state = 56;
            }
            break;

        case 44:
            selectedItem = 0;
            state = 45;
            needsRedraw = true;
            // fall through
        case 45:
            if (keyStates[1] < 0) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 4;
                }
                needsRedraw = true;
            } else if (keyStates[2] < 0) {
                selectedItem++;
                if (selectedItem >= 5) {
                    selectedItem = 0;
                }
                needsRedraw = true;
            } else if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                if (keyStates[13] < 0) {
                    selectedItem = -1;
                    state = 46;
                    break;
                }
            } else if ((achievementBits & 3 << selectedItem * 2) != 0 << selectedItem * 2) {
                if ((achievementBits & 3 << selectedItem * 2) == 1 << selectedItem * 2) {
                    // Clears the item's two bits and writes 2 into them. For item 2 (bits 4 and
                    // 5), 0x10 becomes 0x20 and the other items' fields are left unchanged.
                    achievementBits = (short) (achievementBits & ~(3 << selectedItem * 2) | 2 << selectedItem * 2);
                }
                persistGame(true);
                state = 46;
                break;
            }
            if (highlightEnabled && canvasShown) {
                pulseIndex++;
                pulseIndex %= 12;
                graphics.setColor(pulseColors[pulseIndex < 6 ? pulseIndex : 11 - pulseIndex]);
                graphics.fillRect(10, 142 + selectedItem * 18, 220, 4);
                drawTextBytes(imageData[104 + selectedItem], 1, 0, 114, 140 + selectedItem * 18, 17);
                if ((achievementBits & 3 << selectedItem * 2) == 1 << selectedItem * 2) {
                    renderer.drawSprite(215, 140 + selectedItem * 18, sprites[0], 5, 10, 0);
                }
                drawFrame(7);
            }
            if (needsRedraw) {
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
                graphics.drawImage(images[4], 120, 298, 33);
                drawControlButtons();
                graphics.setColor(0xffffff);
                graphics.setClip(55, 50, 131, 86);
                graphics.drawRect(55, 50, 130, 85);
                // Runs only for i = 1 and i = 9, drawing at y 134 and 126.
                for (int i = 1; i < 10; i += 8) {
                    renderer.drawSprite(56, 135 - i, sprites[0], 5, 13, 0);
                    renderer.drawSprite(109, 135 - i, sprites[0], 5, 13, 0);
                }
                renderer.drawSprite(76, 138 + (selectedItem == 2 ? -5 : 0), sprites[3], 11, 3 + selectedItem, 0);
                if ((achievementBits & 3 << selectedItem * 2) == 0 << selectedItem * 2) {
                    renderer.drawSprite(59, 138, sprites[0], 5, 0, 0);
                } else if ((achievementBits & 3 << selectedItem * 2) == 3 << selectedItem * 2) {
                    renderer.drawSprite(31, 82, sprites[0], 5, 1, 0);
                }
                graphics.setClip(0, 0, 240, 298);
                for (int i = 0; i < 5; i++) {
                    if ((achievementBits & 3 << i * 2) == 1 << i * 2) {
                        renderer.drawSprite(215, 140 + i * 18, sprites[0], 5, 10, 0);
                    }
                    drawTextBytes(imageData[104 + i], 1, 0, 114, 140 + i * 18, 17);
                }
                drawText((new StringBuffer()).append(formatPlaceholder(priceSteps[selectedItem])).append(" ").append(decodeLatin1(imageData[109])).toString(), 1, 0, 120, 233, 17);
                drawText((new StringBuffer()).append(decodeLatin1(imageData[110])).append(formatPlaceholder(coins)).toString(), 1, 0, 120, 248, 17);
                loadImage((achievementBits & 3 << selectedItem * 2) == 0 << selectedItem * 2 ? 116 : 111 + selectedItem, true);
                drawFrame(7);
            }
            break;

        case 46:
            if (selectedItem < 0) {
                selectedItem = 2;
                state = 47;
            } else {
                // Bits 8 to 11 of flags hold the chosen item. Item 3 gives flags & 0xf0ff | 0x300.
                flags = flags & 0xf0ff | (selectedItem & 15) << 8;
                choiceValues[0] = 5;
                cursorPositions[0] = 0;
                state = 56;
            }
            break;

        case 47:
            // Only four entries exist on this menu, so a leftover index resets to the first.
            if (selectedItem < 0 || selectedItem >= 4) {
                selectedItem = 0;
            }
            state = 48;
            needsRedraw = true;
            // fall through
        case 48:
            if (needsRedraw) {
                handleMenuInput(4, 93, 98, 21, true);
            }
            // Kept so the hint image loads only when the cursor moves onto a locked entry, not on
            // every frame.
            int previousItem = selectedItem;
            // Entry 1 needs flag 0x1000, and entry 2 needs item 0's field to be nonzero.
            if (handleMenuInput(4, 93, 98, 21, false) && (selectedItem != 1 || (achievementBits & 0x1000) != 0)
                    && (selectedItem != 2 || (achievementBits & 3) != 0)) {
                state = 49;
            }
            if ((achievementBits & 3) == 0) {
                setMenuItemState(2, 0);
                if (previousItem != selectedItem && selectedItem == 2) {
                    loadImage(103, true);
                }
            } else if ((achievementBits & 3) == 1 || (achievementBits & 0xc) == 4 || (achievementBits & 0x30) == 16
                    || (achievementBits & 0xc0) == 64 || (achievementBits & 0x300) == 256) {
                setMenuItemState(2, 10);
            }
            if ((achievementBits & 0x1000) == 0) {
                setMenuItemState(1, 0);
                if (previousItem != selectedItem && selectedItem == 1) {
                    loadImage(102, true);
                }
            } else if ((achievementBits & 0x2000) != 8192) {
                setMenuItemState(1, 10);
            }
            drawCounter();
            break;

        case 49:
            if (selectedItem < 0) {
                selectedItem = 0;
                exitFlag = true;
                state = 13;
            } else {
                selected = 0;
                // Entry 3 leaves flags at -1, while the other entries overwrite it.
                flags = -1;
                switch (selectedItem) {
                case 0:
                    state = 50;
                    flags = 1;
                    break;

                case 3:
                    state = 19;
                    break;

                case 2:
                    flags = 3;
                    state = 44;
                    GloftMNBO.playSound(0, 1, 100, 1);
                    break;

                case 1:
                    flags = 2;
                    state = 53;
                    GloftMNBO.playSound(0, 1, 100, 1);
                    // The flag is set and saved only the first time, so later visits do not write
                    // the save again.
                    if ((achievementBits & 0x2000) != 8192) {
                        achievementBits = (short) (achievementBits | 0x2000);
                        persistGame(true);
                    }
                    break;
                }
            }
            break;

        case 50:
            // Without a chosen name and index, the screen falls back to state 35.
            if (statusText != "UNASSIGNED" && selectedIndex != -1) {
                cursorPositions[0] = selectedIndex;
                names[0] = statusText;
                choiceValues[0] = 5;
                state2[2] = 0;
                state2[3] = 0;
                state2[4] = 0;
                state2[5] = 0;
                state2[6] = -1;
                deadline = 0L;
                // Finds the last level in the unbroken run of nonzero entries starting at
                // dataBuffer[1]. If [1..3] are nonzero and [4] is 0, the result is 3. The bound 9
                // keeps dataBuffer[10] from being read.
                while (state2[4] < 9 && dataBuffer[state2[4] + 1] != 0) {
                    state2[4]++;
                }
                // A full run whose level 9 entry is at least 4 opens on the end level 10.
                // Otherwise the view starts one or two levels back, clamped to 0. The speed of 4
                // then scrolls it forward onto the target.
                if (state2[4] == 9 && dataBuffer[9] >= 4) {
                    state2[4]++;
                } else if (state2[4] >= 1) {
                    if ((flags & 7) != 4 && dataBuffer[state2[4] - 1] < 4) {
                        state2[4] -= 2;
                    } else {
                        state2[4] -= 1;
                    }
                    state2[4] = Math.max(0, state2[4]);
                    state2[3] = 4;
                }
                // The scroll offset is 52 pixels per level, so level 3 starts at 156.
                state2[2] = state2[4] * 52;
                // && binds tighter than ||. The message shows for mode 1 with a running bonus
                // timer, for mode 4, or for a pending bonus, and each case clears both bonus
                // values.
                if ((flags & 7) == 1 && bonusTimer > 0 || (flags & 7) == 4 || bonusPending) {
                    state2[6] = 121;
                    deadline = currentTime + 2500L;
                    bonusTimer = 0;
                    bonusPending = false;
                }
                renderer.sprite = sprites[5];
                renderer.setAnimation(0);
                renderer.setFrame(0);
                state2[0] = renderer.width;
                state2[1] = renderer.height;
                setScreenMode(1);
                loadImage(110, false);
                needsRedraw = true;
                state = 51;
            } else {
                state = 35;
                break;
            }
            // fall through
        case 51:
            if (state2[6] < 0) {

                if (keyStates[13] < 0) {
                    nextState = (byte) 50;
                    state = (byte) 29;
                    flags = 0;
                    // Returning here skips the needsRedraw reset at the end of the method, so a
                    // pending redraw survives into state 29. Setting nextState to 50 makes the
                    // level screen rebuild from scratch when it is entered again.
                    return;
                }

                if (keyStates[1] > 0) {

                    // Scrolling forward is allowed only into a level whose entry is nonzero. From
                    // level 9 it is allowed only into level 10 when dataBuffer[9] is exactly 4.
                    if (state2[4] < 9 && dataBuffer[state2[4] + 1] != 0) {
                        state2[3] = 4;

                    } else if (state2[4] == 9 && dataBuffer[state2[4]] == 4) {
                        state2[3] = 4;

                    } else {

                        state2[3] = 0;

                    }

                } else if (keyStates[2] > 0) {

                    if (state2[4] > 0) {
                        state2[3] = -4;
                    }

                } else if ((keyStates[5] < 0 || keyStates[14] < 0) && state2[3] == 0) {

                    if (state2[4] == 0) {
                        dataBuffer[state2[4]] = 3;
                    } else if (state2[4] != 10) {

                        if ((state2[4] & 1) == 0) {

                            if (dataBuffer[state2[4]] > 1) {
                                flags = 4;
                                // Bits 8 to 11 of flags hold the index of this even level. Level 6
                                // stores (6 - 2) / 2 = 2.
                                flags = flags & 0xf0ff | ((state2[4] - 2) / 2 & 0xF) << 8;
                                state = (byte) 52;
                                break;
                            }

                        } else {

                            needsRedraw = true;
                            state2[7] = 0;

                            if (state2[4] == 5) {

                                // Levels 5 and 7 are also gated by unlockStates. A value of 0
                                // refuses with message 123, 1 can be bought, and 2 is already
                                // owned.
                                if (unlockStates[slotIndices[3]] == 0) {
                                    state2[6] = 123;
                                    deadline = currentTime + 2500L;
                                    state2[7] = -1;

                                } else if (unlockStates[slotIndices[3]] == 1) {

                                    // The unlock needs enough coins for the unlock price plus this
                                    // level's fee, but only the price is taken here. At level 5,
                                    // slotIndices[3] is 7, so the check is 0x1388 + 0x4E20 =
                                    // 0x61A8.
                                    if (coins >= itemPrices[slotIndices[3]] + bonusThresholds[state2[4]]) {
                                        coins -= itemPrices[slotIndices[3]];
                                        unlockStates[slotIndices[3]] = 2;
                                        persistGame(true);
                                        state2[6] = 119;
                                        deadline = currentTime + 2500L;
                                        GloftMNBO.playSound(7, 1, 100, 0);
                                    } else {
                                        state2[6] = 122;
                                        deadline = currentTime + 2500L;
                                        state2[7] = -1;
                                    }
                                }
                            } else if (state2[4] == 7) {

                                if (unlockStates[slotIndices[4]] == 0) {
                                    state2[6] = 123;
                                    deadline = currentTime + 2500L;
                                    state2[7] = -1;

                                } else if (unlockStates[slotIndices[4]] == 1) {

                                    if (coins >= itemPrices[slotIndices[4]] + bonusThresholds[state2[4]]) {
                                        coins -= itemPrices[slotIndices[4]];
                                        unlockStates[slotIndices[4]] = 2;
                                        persistGame(true);
                                        state2[6] = 120;
                                        deadline = currentTime + 2500L;
                                        GloftMNBO.playSound(7, 1, 100, 0);

                                    } else {
                                        state2[6] = 122;
                                        deadline = currentTime + 2500L;
                                        state2[7] = -1;
                                    }
                                }
                            }
                            // A successful unlock above sets deadline 2500 ms ahead, so this fee
                            // step cannot run on the same press. Unlocking and paying the level
                            // fee take two separate confirms. state2[7] of -1 blocks the step
                            // after a refusal.
                            if (dataBuffer[state2[4]] == 1 && deadline < currentTime && state2[7] >= 0) {

                                // An entry of 1 means the fee is still unpaid. Paying raises it to
                                // 2. The fee is 0 at levels 1, 3 would be 0x3A98, and so on,
                                // indexed by level.
                                if (coins >= bonusThresholds[state2[4]]) {
                                    dataBuffer[state2[4]]++;
                                    coins -= bonusThresholds[state2[4]];
                                    persistGame(true);
                                } else {
                                    state2[6] = 122;
                                    deadline = currentTime + 2500L;
                                    state2[7] = -1;
                                }
                            }
                            if (dataBuffer[state2[4]] > 1 && deadline < currentTime && state2[7] >= 0) {
                                flags = 1;
                                // Bits 3 and 4 are set to 01 over mode 1, leaving flags at 9.
                                flags = flags & 0xffe7 | 8;
                                state = (byte) 52;
                            }
                        }
                    }

                }
            }

            // scroll between levels, 52 pixels per level
            if (state2[3] != 0) {

                state2[2] += state2[3];

                // Backward scrolling stops at level 1 (offset 52), so level 0 is only shown when
                // the screen first opens. 520 is the offset of level 10.
                if (state2[2] < 0) {
                    state2[2] = 0;
                    state2[3] = 0;

                } else if (state2[2] < 52 && state2[3] < 0) {
                    state2[2] = 52;
                    state2[3] = 0;

                } else if (state2[2] / 52 >= 10) {
                    state2[2] = 520;
                    state2[3] = 0;
                }
                needsRedraw = true;
                state2[5] = 0;
                // The current level follows the scroll on every frame, so key checks above always
                // see the level under the view.
                state2[4] = state2[2] / 52;
            }

            if (state2[6] >= 0 && currentTime > deadline) {
                state2[6] = -1;
                needsRedraw = true;
            }

            if (needsRedraw) {

                graphics.setClip(0, 0, 240, 298);
                graphics.drawImage(images[4], 120, 298, 33);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 13);
                drawText((new StringBuffer()).append(decodeLatin1(imageData[32])).append(formatPlaceholder(coins)).toString(), 1, 1, 120, 1, 17);
                graphics.setClip(0, 13, 240, 245);

                graphics.setColor(0x330062);
                graphics.fillRect(60, 0, 60, 298);
                graphics.setColor(0xd200be);
                graphics.fillRect(58, 0, 2, 298);

                graphics.setColor(0x792bb7);
                graphics.fillRect(120, 0, 60, 298);
                graphics.setColor(0xd200be);
                graphics.fillRect(180, 0, 2, 298);

                graphics.setColor(0xd200be);
                graphics.fillRect(119, 0, 2, 298);

                // Images are chosen only when the view rests exactly on a level, not while it is
                // between two.
                if (state2[2] % 52 == 0) {
                    state2[3] = 0;
                    state2[4] = state2[2] / 52;
                    state2[5] = state2[4] & 1;

                    int i = 0;

                    if (state2[4] == 0) {
                        i = 110;
                    } else if (state2[4] >= 10) {
                        i = 112;
                    } else if ((state2[4] & 1) == 1) {

                        switch (dataBuffer[state2[4]]) {
                        case 1:
                            if (state2[4] == 5) {
                                i = (unlockStates[slotIndices[3]] == 0) ? 115 : (
                                    (unlockStates[slotIndices[3]] == 1) ? 113 : 100);
                            } else if (state2[4] == 7) {
                                i = (unlockStates[slotIndices[4]] == 0) ? 116 : (
                                    (unlockStates[slotIndices[4]] == 1) ? 114 : 101);
                            } else {
                                i = 98 + (state2[4] - 1) / 2;
                            }
                            break;

                        case 2:
                        case 3:
                            i = (state2[4] == 1 && cursorPositions[0] == 1) ? 93 : (
                                (state2[4] >= 9) ? 111 : 94 + (state2[4] - 1) / 2);
                            break;

                        case 4:
                            i = 103;
                            break;
                        }
                    } else {

                        switch (dataBuffer[state2[4]]) {
                        case 2:
                        case 3:
                            i = 107;
                            break;

                        case 4:
                        case 5:
                            i = 108;
                            break;

                        case 6:
                            i = 109;
                            break;
                        }
                    }

                    loadImage(i, false);
                }

                int i = 0;
                for (i = 0; i <= 10; i++) {
                    // j is level i's distance from the current scroll. The level at the current
                    // offset draws at j = 0.
                    int j = -52 * i + state2[2];

                    if (i == 0) {
                        graphics.setColor(0x330062);
                        graphics.fillRect(121, 139 + j, 59, 20);
                        renderer.drawSprite(134, 139 + j, sprites[0], 5, 7, 0);
                    } else if (i == 10) {
                        graphics.setColor(0x330062);
                        graphics.fillRect(121, 139 + j, 59, 20);
                        renderer.drawSprite(131, 139 + j, sprites[0], 5, 8, 0);

                        if (i == state2[4]) {
                            graphics.setColor(0x991199);
                            graphics.fillRect(0, 50 + j, 240, 15);
                            drawTextBytes(imageData[225], 2, 3, 120, 50 + j, 17);
                        }
                    } else if ((i & 1) == 0) {

                        graphics.setColor(0x330062);
                        graphics.fillRect(121, 139 + j, 59, 20);
                        switch (dataBuffer[i]) {
                        case 1:
                            renderer.drawSprite(121, 139 + j, sprites[0], 5, 3, 0);
                            renderer.drawSprite(121, 155 + j, sprites[0], 5, 0, 0);
                            break;

                        case 2:
                            renderer.drawSprite(121, 139 + j, sprites[0], 5, 3, 0);
                            break;

                        case 4:
                            renderer.drawSprite(121, 139 + j, sprites[0], 5, 6, 0);
                            break;

                        case 5:
                            renderer.drawSprite(121, 139 + j, sprites[0], 5, 5, 0);
                            break;

                        case 6:
                            renderer.drawSprite(121, 139 + j, sprites[0], 5, 4, 0);
                            break;
                        }
                    } else {

                        int k = i >> 1;

                        if (k == 0) {
                            // This picks the same character index as state 52 does. Level 1 maps
                            // to 0 or 1 depending on the chosen index, and a higher odd level maps
                            // to level / 2 + 1, so level 5 gives 3.
                            k = (selectedIndex != 0) ? 0 : 1;
                        } else {
                            k++;
                        }

                        if (i == state2[4] && state2[3] == 0) {
                            graphics.setColor(0x97058e);
                            graphics.drawRect(38, 149 - state2[1] / 2 - 16, 163, state2[1] + 8 + 32 - 1);
                            graphics.setColor(0xd200be);
                            graphics.fillRect(39, (149 - state2[1] / 2 - 16) + 1, 162,
                                (state2[1] + 8 + 32) - 2);

                            renderer.drawSprite(84, 100, sprites[1], 10, 17, 0);
                            renderer.drawSprite(84, 208, sprites[1], 10, 18, 0);
                            graphics.setColor(0);
                            graphics.drawLine(37, (149 - state2[1] / 2 - 16) + 6, 37,
                                (149 - state2[1] / 2 - 16 + state2[1] + 8 + 32) - 0);
                            graphics.drawLine(38, (149 - state2[1] / 2 - 16 + state2[1] + 8 + 32) - 0, 196,
                                (149 - state2[1] / 2 - 16 + state2[1] + 8 + 32) - 0);

                            renderer.drawSprite(120, 149, sprites[0], 5, 12, 0);
                            renderer.drawSprite(180 - state2[0], 149 - state2[1] / 2 + j, sprites[5], 14, k + 0,
                                0);

                            drawTextBytes(imageData[158 + k], 1, 0, 180 - state2[0] / 2,
                                149 + state2[1] / 2 + 3, 17);
                        } else {

                            renderer.drawSprite(84, 100, sprites[1], 10, 17, 0);
                            renderer.drawSprite(84, 208, sprites[1], 10, 18, 0);

                            if (dataBuffer[i] == 0) {
                                renderer.drawSprite(150 - state2[0] / 2, 149 - state2[1] / 2 + j, sprites[0], 5,
                                    11, 0);

                            } else {

                                renderer.drawSprite(150 - state2[0] / 2, 149 - state2[1] / 2 + j, sprites[5], 14,
                                    k + 0, 0);
                            }

                            if (dataBuffer[i] == 4) {

                                renderer.drawSprite(150 - state2[0] / 2, 149 - state2[1] / 2 + j, sprites[0], 5, 1,
                                    0);
                            }
                        }

                        drawFrame(3);
                    }
                }
                // The ternary covers only the x position: 60 on odd levels, otherwise 90 minus
                // half the sprite width.
                renderer.drawSprite((state2[5] != 0) ? 60 : 90 - state2[0] / 2, 149 - state2[1] / 2,
                    sprites[5], 14, selectedIndex + 0, 0);

                if (state2[5] == 1 && state2[3] == 0) {
                    drawText(statusText, 1, 0, 120 + state2[0] / 2 - 60,
                        149 + state2[1] / 2 + 3, 17);
                }

                if (state2[6] < 0) {

                    drawTextBytes(imageData[3], 0, 0, 235, 275, 24);
                    if (state2[4] < 10) {
                        drawTextBytes(imageData[2], 0, 0, 5, 275, 20);
                    }
                } else {

                    graphics.setColor(0);
                    graphics.fillRect(0, 109, 240, 80);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(-1, 109, 242, 80);

                    drawText(wrapText(imageData[state2[6]], 0, 224, 64), 0, 0, 120, 149, 3);
                }
            }

            // The bottom strip is redrawn on every frame, outside the needsRedraw block, so the
            // slide keeps moving.
            graphics.setClip(0, 254, 240, 44);
            graphics.setColor(0);

            graphics.fillRect(0, 254, 240, 44);
            updateSlide(0, 256, 240, 42, 20);
            graphics.setColor(0xfe21e2);
            graphics.drawLine(0, 254, 240, 254);
            drawFrame(3);
            break;

        case 52:
            state = 56;
            if ((flags & 7) != 4) {
                // Character index for the level, using the same mapping as the drawing code.
                // Levels 5 and 7 also copy it into choiceValues[0].
                cursorPositions[1] = (state2[4] - 1) / 2;
                animValue = cursorPositions[1];
                if (cursorPositions[1] == 0) {
                    cursorPositions[1] = cursorPositions[0] == 0 ? 1 : 0;
                } else {
                    cursorPositions[1]++;
                }
                choiceValues[1] = slotIndices[cursorPositions[1]];
                if (state2[4] == 5 || state2[4] == 7) {
                    choiceValues[0] = choiceValues[1];
                }
            }
            break;

        case 53:
            selectedItem = 0;
            handleMenuInput(4, 85, 89, 94, true);
            state = 54;
            break;

        case 54:
            if (needsRedraw) {
                handleMenuInput(4, 85, 89, 94, true);
            }
            if (handleMenuInput(4, 85, 89, 94, false)) {
                state = 55;
            }
            drawCounter();
            break;

        case 55:
            if (selectedItem < 0) {
                selectedItem = 0;
                state = 47;
            } else {
                selected = 0;
                flags = 2;
                // Low bits hold 2, and bits 3 and 4 hold the chosen item masked to 0 to 3.
                flags = flags & 0xffe7 | (selectedItem & 3) << 3;
                state = 35;
            }
            break;
        }
        // Every state that ends with break clears the redraw request here. A state that wants one
        // on its next frame must fall through or be re-entered.
        needsRedraw = false;
    }
}
