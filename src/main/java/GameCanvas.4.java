import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public int[] menuXs = ((GameCanvas) null).baseMenuXs;
    public int[] menuYs = ((GameCanvas) null).baseMenuYs;
    public int pageId;
    // bits 0-2: mode, bits 3-4: number of additional players
    public int gameMode;
    public byte textIndex;
    public String[] messageLines;
    public String playerName;
    public int scoreValue;
    public int stage;
    public int characterIndex;
    public short[] records;
    public boolean optionEnabled;
    public int cursorIndex;
    public String[] names;
    public int[] characterChoices;
    public int playerIndex;
    public int menuCursor;
    public int[] startPositions;
    public int[][][] buttonBounds = {{{46, 42, 43}, {17, 18, 19}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}},
            {{0, 1}, {74, 75}, {11, 13}, {2, 3}, {47, 48}}};
    public long inputTimer;
    public SpriteRenderer renderer;
    public SpriteFrame[] sprites;
    public int[] scratch;
    public int aim;
    public int altitude;
    public int offsetY;
    public int offsetX2;
    public boolean exitFlag = false;
    private static final String[] keyLabels = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", " ", " ", " ", " ", " ", " ", " ", " ", "SPC", " ", " ",
            "DEL"};
    private static int keyBase = 29;
    private static int keyOffsetY = 173;
    private static int keyHeight = 25;
    private static int keyWidth = 15;
    /**
     * Column and row counters for the keyboard drawing loop in state 39.
     */
    private static int nor = 0;
    private static int nom = 0;
    public int answer;
    public static byte[][] imageData;
    public static String[] languageCodes;
    public static Image[] images;
    public static boolean needsRedraw;
    public static boolean animating;
    /**
     * Current screen of runStateMachine. nextState is where confirmation pages return when no
     * choice is made.
     */
    public static byte state;
    public static byte nextState;
    public static Graphics graphics;
    /**
     * An entry below zero is read as pressed. Keys 5 and 14 confirm and key 13 goes back on these
     * screens.
     */
    public static byte[] keyStates;
    private static boolean dragging;
    public static int menuChoice;

    /**
     * Runs one pass of the screen state machine: credits (25 to 27), popup (28), confirmation
     * pages (29 to 34), character select (35 to 37) and name entry (38 to 40).
     */
    private void runStateMachine() {
        // Cases that set next and break store it in state at the bottom. A break to done leaves
        // state unchanged, so the same screen runs again on the next pass.
        done: {
            byte next;
            switch (state) {
                case 25:
                    setLocale(languageCodes[textIndex]);
                    loadImage(2);
                    // Slot 2 of the credit text is replaced with "VER. " plus the MIDlet-Version
                    // property. The third scrolled line therefore shows the version.
                    imageData[2] = encodeLatin1(new StringBuffer().append("VER. ")
                            .append(((MIDlet) GloftMNBO.instance).getAppProperty("MIDlet-Version")).toString());
                    graphics.setClip(0, 0, 240, 298);
                    this.scratch[3] = 0;
                    state = 26;
                case 26:
                    if (animating) {
                        // scratch[3] advances once per animated pass, and each step moves the
                        // credits up 2 px.
                        this.scratch[3]++;
                    }
                    if (keyStates[13] >= 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);
                        // Anchor 33 is HCENTER|BOTTOM, so the image is centred on the bottom edge
                        // of the 240 by 298 screen. Elsewhere 17 is HCENTER|TOP, 3 is
                        // HCENTER|VCENTER and 36 is LEFT|BOTTOM.
                        graphics.drawImage(images[4], 120, 298, 33);
                        drawCounter();
                        graphics.setColor(16654818);
                        graphics.drawLine(0, 283, 240, 283);
                        drawTextBytes(imageData[129], 0, 0, 225, 298, 36);
                        // Scrolling text is clipped to y 8 through 281, above the separator line
                        // at 283.
                        graphics.setClip(0, 8, 240, 274);
                        this.scratch[2] = 0;
                        // scroll the credit lines: scratch[1] is the line's y, scratch[2] the line index
                        int[] target = this.scratch;
                        int slot = 1;
                        int base = 282 - this.scratch[3] * 2;
                        int step = 14;
                        // The first pass of this loop sets scratch[1] to 296 minus twice the
                        // scroll count. Every later pass reuses the same store to add 1 to
                        // scratch[2], the index of the next credit line. With scratch[3] at 10,
                        // line 0 lands at y 276, line 1 at 290, and line 2 at 304, which ends the
                        // frame.
                        while (true) {
                            target[slot] = base + step;
                            if (this.scratch[2] >= 128) {
                                break;
                            }
                            if (this.scratch[1] > 296) {
                                // Lines are laid out top to bottom, so the first one below the
                                // screen ends the frame. Returning here keeps state at 26 but also
                                // skips the needsRedraw reset at the end of the method.
                                return;
                            }
                            int[] styleTarget;
                            int styleSlot;
                            int styleValue;
                            switch (0 + this.scratch[2]) {
                                case 0:
                                case 1:
                                case 2:
                                    this.scratch[4] = 1;
                                    styleTarget = this.scratch;
                                    styleSlot = 5;
                                    styleValue = 0;
                                    break;
                                // These indices get an extra 14 px above them. With the 14 px line
                                // step that leaves one blank line before each.
                                case 3:
                                case 6:
                                case 10:
                                case 12:
                                case 14:
                                case 16:
                                case 22:
                                case 24:
                                case 28:
                                case 35:
                                case 37:
                                case 40:
                                case 58:
                                case 66:
                                case 69:
                                case 71:
                                case 73:
                                case 75:
                                case 77:
                                case 88:
                                case 107:
                                case 108:
                                case 110:
                                case 112:
                                case 114:
                                case 116:
                                case 118:
                                case 120:
                                case 122:
                                case 124:
                                    this.scratch[1] += 14;
                                    this.scratch[4] = 0;
                                    styleTarget = this.scratch;
                                    styleSlot = 5;
                                    styleValue = 0;
                                    break;
                                default:
                                    this.scratch[4] = 0;
                                    styleTarget = this.scratch;
                                    styleSlot = 5;
                                    styleValue = 1;
                                    break;
                            }
                            styleTarget[styleSlot] = styleValue;
                            // Lines above y -6 are not drawn but still advance the position, so
                            // spacing stays fixed as text leaves the top.
                            if (this.scratch[1] > -6) {
                                drawTextBytes(imageData[0 + this.scratch[2]], this.scratch[5], this.scratch[4], 120, this.scratch[1], 3);
                            }
                            this.scratch[1] += 14;
                            target = this.scratch;
                            slot = 2;
                            base = target[slot];
                            step = 1;
                        }
                        // Reached only after all 128 lines were laid out. Once the position after
                        // the last line is above y -6, the scroll count restarts and the credits
                        // loop.
                        if (this.scratch[1] < -6) {
                            this.scratch[3] = 0;
                        }
                        break done;
                    }
                    next = 27;
                    break;
                case 27:
                    setLocale(languageCodes[textIndex]);
                    loadImage(0);
                    exitFlag = true;
                    next = 13;
                    break;
                case 28:
                    {
                        int key = 0;
                        // Keys 1 and 3 take priority. Keys 5 and 14 send 25 and mask keys 4, 2 and
                        // 13. Key 13 also sets menuChoice to 2 before the popup sees it.
                        if (keyStates[1] < 0) {
                            key = 21;
                        } else if (keyStates[3] < 0) {
                            key = 23;
                        } else if (keyStates[5] >= 0 && keyStates[5] >= 0 && keyStates[14] >= 0) {
                            if (keyStates[4] < 0) {
                                key = 24;
                            } else if (keyStates[2] < 0) {
                                key = 32;
                            } else if (keyStates[13] < 0) {
                                key = 26;
                                menuChoice = 2;
                            }
                        } else {
                            key = 25;
                        }
                        Popup.setGraphics(graphics);
                        // A true result closes the popup and returns to state 13 with exitFlag
                        // cleared.
                        if (Popup.handleInput(key)) {
                            exitFlag = false;
                            next = 13;
                            break;
                        }
                        break done;
                    }
                case 29:
                    pageId = 15;
                    next = 32;
                    break;
                case 30:
                    pageId = 19;
                    next = 32;
                    break;
                case 31:
                    pageId = 14;
                    next = 32;
                    break;
                case 32:
                    // State is advanced before falling into 33 so later passes skip this setup.
                    state = 33;
                    answer = 1;
                    needsRedraw = true;
                case 33:
                    // The full repaint runs only on entry or on request. showPage with false runs
                    // every pass, and a true result moves on to state 34.
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);
                        showPage(pageId, true);
                        drawFrame(3);
                    }
                    if (showPage(pageId, false)) {
                        next = 34;
                        break;
                    }
                    break done;
                case 34:
                    {
                        byte target;
                        // answer starts at 1 in state 32, so only a value that is neither 1 nor
                        // negative counts as a choice. Page 15 leads to state 57 with 13 queued in
                        // nextState; page 19 resets and saves the game.
                        if (answer >= 0 && answer != 1) {
                            if (pageId == 15) {
                                setLocale(languageCodes[textIndex]);
                                loadImage(0);
                                menuCursor = 0;
                                nextState = 13;
                                target = 57;
                            } else if (pageId == 19) {
                                resetGame();
                                persistGame(true);
                                exitFlag = false;
                                target = 13;
                            } else {
                                // Any other page sets state -1, which no case of this switch
                                // matches.
                                target = -1;
                            }
                        } else {
                            // Without a choice the page returns to nextState, except that values
                            // of 56 and above go through state 87.
                            if (nextState >= 56) {
                                next = 87;
                                break;
                            }
                            target = nextState;
                        }
                        state = target;
                        answer = 0;
                        break done;
                    }
                case 35:
                    for (int i = 0; i < 6; i++) {
                        // scratch[0] to scratch[5] hold 1 for each character still free, and
                        // earlier players' picks are set to 0. This assumes those picks lie in 0
                        // to 5.
                        this.scratch[i] = 1;
                    }
                    for (int i = 0; i < this.playerIndex; i++) {
                        this.scratch[this.characterChoices[i]] = 0;
                    }
                    if (this.characterChoices[this.playerIndex] == -1) {
                        this.characterChoices[this.playerIndex] = 0;
                        if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                            // In mode 2 with no extra players, player 0 picks only 0 or 1 on the
                            // two-choice screen. Player 1 therefore defaults to 1 or 2, inside the
                            // six-cell grid.
                            this.characterChoices[1] = this.characterChoices[0] + 1;
                        } else {
                            // Takes the lowest free character; with earlier choices 0 and 1 it
                            // settles on 2. Two bits allow at most three extra players, so four
                            // players share six characters and one is always free.
                            for (int i = 1; i < 6 && this.scratch[this.characterChoices[this.playerIndex]] == 0; i++) {
                                this.characterChoices[this.playerIndex] = i;
                            }
                        }
                    }
                    state = 36;
                    needsRedraw = true;
                case 36:
                    {
                        int[] choices;
                        int player;
                        int value;
                        if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 > 0
                                || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                            // The grid is three columns by two rows. Up subtracts 3 from a
                            // bottom-row index and down adds 3 to a top-row index, each only onto
                            // a free cell.
                            if (keyStates[1] < 0 && this.characterChoices[this.playerIndex] >= 3 && this.scratch[this.characterChoices[this.playerIndex] - 3] == 1) {
                                choices = this.characterChoices;
                                player = this.playerIndex;
                                value = choices[player] - 3;
                                choices[player] = value;
                                needsRedraw = true;
                            } else if (keyStates[2] >= 0 || this.characterChoices[this.playerIndex] >= 3 || this.scratch[this.characterChoices[this.playerIndex] + 3] != 1) {
                                if (keyStates[3] < 0) {
                                    // Only earlier players' characters are marked taken, so the
                                    // current player's own cell stays free and these skip loops
                                    // always stop. Left wraps from 0 to 5; right wraps from 5 to 0
                                    // through the modulo.
                                    do {
                                        this.characterChoices[this.playerIndex]--;
                                        if (this.characterChoices[this.playerIndex] < 0) {
                                            this.characterChoices[this.playerIndex] = 5;
                                        }
                                    } while (this.scratch[this.characterChoices[this.playerIndex]] == 0);
                                    needsRedraw = true;
                                } else if (keyStates[4] < 0) {
                                    do {
                                        this.characterChoices[this.playerIndex]++;
                                        this.characterChoices[this.playerIndex] %= 6;
                                    } while (this.scratch[this.characterChoices[this.playerIndex]] == 0);
                                    needsRedraw = true;
                                }
                            } else {
                                choices = this.characterChoices;
                                player = this.playerIndex;
                                value = choices[player] + 3;
                                choices[player] = value;
                                needsRedraw = true;
                            }
                        } else if (keyStates[3] < 0) {
                            choices = this.characterChoices;
                            player = this.playerIndex;
                            value = 0;
                            choices[player] = value;
                            needsRedraw = true;
                        } else if (keyStates[4] < 0) {
                            choices = this.characterChoices;
                            player = this.playerIndex;
                            value = 1;
                            choices[player] = value;
                            needsRedraw = true;
                        }
                        if (needsRedraw) {
                            graphics.setClip(0, 0, 240, 298);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 298);
                            graphics.drawImage(images[4], 120, 298, 33);
                            drawFrame(3);
                            drawHeader();
                            int offset = 0;
                            int title;
                            if ((gameMode & 7) == 2) {
                                if ((gameMode & 0x18) >> 3 != 0) {
                                    title = 66 + this.playerIndex;
                                } else if (this.playerIndex != 0) {
                                    title = 70;
                                } else {
                                    title = 65;
                                }
                            } else {
                                title = 65;
                            }
                            int titleIndex = title;
                            drawTextBytes(imageData[titleIndex], 1, 0, 120, 48, 17);
                            if ((gameMode & 7) == 0) {
                                drawText(new StringBuffer().append(decodeLatin1(imageData[110])).append(formatNumber(scoreValue)).toString(), 0, 1, 120, 261,
                                        33);
                            }
                            if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 > 0
                                    || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                                for (int slot = 0; slot < 6; slot++) {
                                    if (this.scratch[slot] != 0) {
                                        // Cell x is 45 plus 53 per column and y is 80 plus 61 per
                                        // row, so slot 4 sits at (98, 141). Taken characters are
                                        // left out of the grid.
                                        renderer.drawSprite(slot % 3 * 53 + 120 - 67 - 8, 80 + slot / 3 * 61, sprites[5], 14, 0 + slot, 0);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(slot % 3 * 53 + 120 - 67 - 8, 80 + slot / 3 * 61, 45, 45);
                                        if (slot == this.characterChoices[this.playerIndex]) {
                                            int labelIndex = (gameMode & 0x18) >> 3 > 0 ? 74 + this.playerIndex : 72;
                                            // 22 px in is the middle of the 45 px box, and 127 is
                                            // 47 px below its top. This matches the two-choice
                                            // labels at 89 and 150.
                                            drawTextBytes(imageData[labelIndex], 1, 0, slot % 3 * 53 + 22 + 120 - 67 - 8, 127 + slot / 3 * 61, 17);
                                        }
                                    }
                                }
                            } else {
                                renderer.drawSprite(67, 80, sprites[5], 14, 0, 0);
                                graphics.setColor(16777215);
                                graphics.drawRect(67, 80, 45, 45);
                                renderer.drawSprite(128, 80, sprites[5], 14, 1, 0);
                                graphics.setColor(16777215);
                                graphics.drawRect(128, 80, 45, 45);
                                int labelBase;
                                int labelOffset;
                                // Mode 0 picks the label by the chosen character; other modes pick
                                // it by player.
                                if ((gameMode & 7) == 0) {
                                    labelBase = 78;
                                    labelOffset = this.characterChoices[0];
                                } else {
                                    labelBase = 74;
                                    labelOffset = this.playerIndex;
                                }
                                int labelIndex = labelBase + labelOffset;
                                if (this.characterChoices[this.playerIndex] == 0) {
                                    drawTextBytes(imageData[labelIndex], 1, 0, 89, 127, 17);
                                } else {
                                    drawTextBytes(imageData[labelIndex], 1, 0, 150, 127, 17);
                                }
                            }
                            needsRedraw = false;
                        }
                        if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                            if (keyStates[13] < 0) {
                                state = 37;
                                answer = -1;
                                // Backing out resets this player's choice to -1, so state 35 picks
                                // a default again on re-entry.
                                this.characterChoices[this.playerIndex] = -1;
                            }
                            break done;
                        }
                        answer = 0;
                        next = 37;
                        break;
                    }
                case 37:
                    // -1 means the player backed out. In mode 2 that steps back to the previous
                    // player and clears that player's name before reselecting.
                    if (answer == -1) {
                        answer = 0;
                        switch (gameMode & 7) {
                            case 1:
                                next = 47;
                                break;
                            case 2:
                                if (this.playerIndex > 0) {
                                    this.playerIndex--;
                                    this.names[this.playerIndex] = null;
                                    this.names[this.playerIndex] = null;
                                    next = 35;
                                    break;
                                }
                                next = 53;
                                break;
                            default:
                                exitFlag = false;
                                next = 13;
                                break;
                        }
                        break;
                    }
                    switch (gameMode & 7) {
                        case 0:
                            // Mode 0 skips name entry and starts at position 5.
                            state = 56;
                            this.startPositions[0] = 5;
                            break done;
                        case 1:
                            next = 38;
                            break;
                        case 2:
                            {
                                state = 38;
                                int[] positions;
                                int player;
                                int position;
                                if (this.playerIndex == 0) {
                                    positions = this.startPositions;
                                    player = 0;
                                    position = GloftMNBO.randomInt(0, 11);
                                } else {
                                    positions = this.startPositions;
                                    player = this.playerIndex;
                                    // Later players start next to player 0: counting up when
                                    // player 0 is low enough, counting down otherwise. With three
                                    // extra players the bound is 6, so a start of 4 gives 5, 6, 7
                                    // and a start of 8 gives 7, 6, 5.
                                    position = this.startPositions[0] < 10 - (((gameMode & 0x18) >> 3) + 1) ? this.startPositions[0] + this.playerIndex
                                            : this.startPositions[0] - this.playerIndex;
                                }
                                positions[player] = position;
                                // With no extra players, player 1 skips name entry and goes
                                // straight to state 41.
                                if ((gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                                    next = 41;
                                    break;
                                }
                                break done;
                            }
                        default:
                            exitFlag = false;
                            next = 13;
                            break;
                    }
                    break;
                case 38:
                    loadAsset(80, true);
                    // A new name starts empty only when none is stored for this player.
                    if (this.names[this.playerIndex] == null) {
                        this.names[this.playerIndex] = "";
                        this.scratch[1] = -1;
                        this.scratch[0] = 0;
                    }
                    inputTimer = 30L;
                    state = 39;
                    needsRedraw = true;
                case 39:
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);
                        graphics.drawImage(images[4], 120, 298, 33);
                        drawFrame(3);
                        drawHeader();
                        renderer.drawSprite(97, 80, sprites[5], 14, 0 + this.characterChoices[this.playerIndex], 0);
                        graphics.setColor(16777215);
                        graphics.drawRect(97, 80, 45, 45);
                    }
                    // inputTimer counts down only on animated passes. After 30 of them with
                    // scratch[0] at 1, scratch[0] and scratch[1] are reset.
                    if (animating && this.scratch[0] == 1 && inputTimer-- <= 0L) {
                        this.scratch[1] = -1;
                        inputTimer = 30L;
                        this.scratch[0] = 0;
                    }
                    nom = 0;
                    nor = 0;
                    // on-screen keyboard, 13 keys per row
                    for (int i = 0; i < keyLabels.length; i++) {
                        // Index 36 is drawn half a key left and DEL half a key right. That puts
                        // DEL's label at x 201, the middle of its 183 to 216 touch area.
                        if (i == keyLabels.length - 2) {
                            drawText(keyLabels[i], 0, 0, keyBase + keyWidth * nom - keyWidth / 2, keyOffsetY + keyHeight * nor, 17);
                        } else if (i == keyLabels.length - 1) {
                            drawText(keyLabels[i], 0, 0, keyBase + keyWidth * nom + keyWidth / 2, keyOffsetY + keyHeight * nor, 17);
                        } else {
                            drawText(keyLabels[i], 0, 0, keyBase + keyWidth * nom, keyOffsetY + keyHeight * nor, 17);
                        }
                        nom++;
                        if (nom == 13) {
                            nom = 0;
                            nor++;
                        }
                    }
                    if (dragging) {
                        int typed = 1;
                        // Touch cells start one key in: key k spans 15 px from x 6 + 15k, and row
                        // r spans 25 px from y 166 + 25r. A therefore covers x 21 to 35 around its
                        // label at 29.
                        if (pressedIn(6 + keyWidth * 1, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'A', 'A');
                        } else if (pressedIn(6 + keyWidth * 2, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'B', 'B');
                        } else if (pressedIn(6 + keyWidth * 3, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'C', 'C');
                        } else if (pressedIn(6 + keyWidth * 4, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'D', 'D');
                        } else if (pressedIn(6 + keyWidth * 5, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'E', 'E');
                        } else if (pressedIn(6 + keyWidth * 6, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'F', 'F');
                        } else if (pressedIn(6 + keyWidth * 7, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'G', 'G');
                        } else if (pressedIn(6 + keyWidth * 8, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'H', 'H');
                        } else if (pressedIn(6 + keyWidth * 9, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'I', 'I');
                        } else if (pressedIn(6 + keyWidth * 10, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'J', 'J');
                        } else if (pressedIn(6 + keyWidth * 11, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'K', 'K');
                        } else if (pressedIn(6 + keyWidth * 12, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'L', 'L');
                        } else if (pressedIn(6 + keyWidth * 13, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'M', 'M');
                        } else if (pressedIn(6 + keyWidth * 1, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'N', 'N');
                        } else if (pressedIn(6 + keyWidth * 2, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'O', 'O');
                        } else if (pressedIn(6 + keyWidth * 3, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'P', 'P');
                        } else if (pressedIn(6 + keyWidth * 4, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'Q', 'Q');
                        } else if (pressedIn(6 + keyWidth * 5, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'R', 'R');
                        } else if (pressedIn(6 + keyWidth * 6, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'S', 'S');
                        } else if (pressedIn(6 + keyWidth * 7, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'T', 'T');
                        } else if (pressedIn(6 + keyWidth * 8, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'U', 'U');
                        } else if (pressedIn(6 + keyWidth * 9, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'V', 'V');
                        } else if (pressedIn(6 + keyWidth * 10, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'W', 'W');
                        } else if (pressedIn(6 + keyWidth * 11, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'X', 'X');
                        } else if (pressedIn(6 + keyWidth * 12, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'Y', 'Y');
                        } else if (pressedIn(6 + keyWidth * 13, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.names[this.playerIndex] = typeChar(0, this.names[this.playerIndex], 'Z', 'Z');
                        } else {
                            typed = 0;
                        }
                        // DEL key
                        if (pressedIn(183, 217, 33, 13)) {
                            this.scratch[0] = 0;
                            String shortened = "";
                            int length;
                            if ((length = this.names[this.playerIndex].length()) > 0) {
                                shortened = this.names[this.playerIndex].substring(0, length - 1);
                            }
                            this.names[this.playerIndex] = null;
                            System.gc();
                            this.names[this.playerIndex] = shortened;
                            // Deleting from an empty name ends the pass here, before scratch[1] is
                            // reset.
                            if (--length < 0) {
                                return;
                            }
                            this.scratch[1] = -1;
                        }
                        // SPC key
                        if (pressedIn(131, 217, 33, 13) || typed != 0) {
                            int length = this.names[this.playerIndex].length();
                            // Names stop growing at 8 characters. The 72 px name box and the 8 px
                            // per character layout below are sized for that.
                            if (this.scratch[0] != 1 && length < 8) {
                                StringBuffer buffer = new StringBuffer();
                                String[] names = this.names;
                                int player = this.playerIndex;
                                names[player] = buffer.append(names[player]).append(" ").toString();
                                this.scratch[1] = -1;
                            }
                            this.scratch[1] = -1;
                            this.scratch[0] = 0;
                        }
                        dragging = false;
                    }
                    if (keyStates[14] >= 0 && keyStates[5] >= 0) {
                        // Key 13 discards this player's name and returns to character selection
                        // for the same player.
                        if (keyStates[13] < 0) {
                            this.names[this.playerIndex] = null;
                            this.names[this.playerIndex] = null;
                            next = 35;
                            break;
                        }
                        if (animating) {
                            graphics.setColor(0);
                            graphics.fillRect(84, 135, 72, 18);
                            graphics.setColor(16777215);
                            graphics.drawRect(84, 135, 72, 18);
                            int length = this.names[this.playerIndex].length();
                            for (int i = 0; i < length; i++) {
                                drawText(new StringBuffer().append(this.names[this.playerIndex].charAt(i)).append("").toString(), 1, 0,
                                        (i + 1) * 8 + 84, 153, 33);
                            }
                            // The caret sits one slot past the last character, or on the last slot
                            // once the name holds 8.
                            if (this.scratch[0] != 1 && length != 8) {
                                drawText("_", 1, 0, (length + 1) * 8 + 84, 159, 33);
                            } else {
                                drawText("_", 1, 0, length * 8 + 84, 159, 33);
                            }
                            drawFrame(3);
                        }
                        break done;
                    }
                    next = 40;
                    break;
                case 40:
                    System.gc();
                    this.names[this.playerIndex] = this.names[this.playerIndex].trim();
                    // A blank name becomes text 73 followed by the 1-based player number, so
                    // player index 0 gets a name ending in 1.
                    if (this.names[this.playerIndex] == null || this.names[this.playerIndex] == " " || this.names[this.playerIndex].length() == 0) {
                        this.names[this.playerIndex] = new StringBuffer().append(decodeLatin1(imageData[73])).append(this.playerIndex + 1).toString();
                    }
                    // In mode 2, names are taken for players 0 up to the extra count, or for
                    // player 0 alone when that count is zero, since player 1 then skips naming.
                    // Two extra players name players 0, 1 and 2.
                    if ((gameMode & 7) == 2 && (this.playerIndex < (gameMode & 0x18) >> 3 || this.playerIndex == 0 && (gameMode & 0x18) >> 3 == 0)) {
                        this.playerIndex++;
                        next = 35;
                        break;
                    }
                    // Compares the whole gameMode, so only mode 1 with the player-count bits clear
                    // copies player 0's name and character, persists, and goes to state 50.
                    if (gameMode == 1) {
                        playerName = this.names[0];
                        characterIndex = this.characterChoices[0];
                        persistGame(true);
                        next = 50;
                        break;
                    }
                    next = 56;
                    break;
                default:
                    break done;
            }
            state = next;
        }
        // Every pass that reaches here clears needsRedraw. States that need a repaint on entry set
        // it and fall through within the same pass.
        needsRedraw = false;
    }
}
