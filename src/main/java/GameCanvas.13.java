import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public int[] table = DEFAULT_TABLE;
    public int flags;
    public byte phase;
    public String[] messages;
    public byte[] buffer;
    public int coins;
    public int timer;
    public boolean soundEnabled;
    public int status;
    public int bonusPoints;
    public int activeMask = 1023;
    public int[] positions;
    public int[] boneOrder;
    public String[] names;
    public int[] cursorPositions;
    public int selected;
    public int bonusTimer;
    public byte cursorState;
    public int progress;
    public short[] dataTable;
    public boolean failed;
    public int stage;
    public long timestamp;
    public SpriteRenderer renderer;
    public SpriteFrame[] sprites;
    public int[] handSizes = new int[4];
    public int[] colOffsets = new int[4];
    public int[] penalties = new int[4];
    public static byte[][] glyphBitmaps = new byte[4][28];
    public static char[] charBuffer = new char[4];
    public int bonusValue;
    public int action;
    public int counterC;
    public int counterD;
    public int animStep;
    public int[] colorIndices = new int[4];
    public int counterF;
    public int[] levelDurations = {9, 64, 950, 131, 72, 820, 17, 202, 804, 261, 218, 544, 33, 478, 512};
    public int choice;
    public int lastAction = -1;
    public int direction = -1;
    public boolean active = false;
    public int[] costIndexes = {55, 56, 59, 60, 61};
    public int focus = 2;
    public int bonusRounds = 0;
    public static byte[][] imageData;
    public static Graphics graphics;

    // Sorts the boneOrder entries between first and last by their second coordinate in positions.
    private void quickSort(int first, int last) {
        int left = first;
        int right = last;
        int pivot = boneOrder[left];
        int pivotKey = positions[pivot * 3 + 1];

        boolean checkNext;
        while (left < right) {
            // The pivot's slot is the open hole; elements are moved into it from alternating ends
            // rather than swapped.
            while (positions[boneOrder[right] * 3 + 1] >= pivotKey && left < right) {
                --right;
            }

            if (left != right) {
                boneOrder[left] = boneOrder[right];
                checkNext = false;
            } else {
                checkNext = true;
            }

            while (true) {
                if (checkNext) {
                    if (positions[boneOrder[left] * 3 + 1] <= pivotKey && left < right) {
                        checkNext = false;
                        continue;
                    }
                    if (left != right) {
                        boneOrder[right] = boneOrder[left];
                        --right;
                    }
                    break;
                }

                ++left;
                checkNext = true;
            }
        }

        boneOrder[left] = pivot;
        int middle = left;
        if (first < middle) {
            this.quickSort(first, middle - 1);
        }

        if (last > middle) {
            this.quickSort(middle + 1, last);
        }

    }

    private void reset() {
        for(int number = 0; number < 4; ++number) {
            handSizes[number] = 0;
            // 1023 sets all ten low bits, a full rack for each player's first roll.
            colOffsets[number] = 1023;
            charBuffer[number] = 0;

            for(int cell = 0; cell < 28; ++cell) {
                glyphBitmaps[number][cell] = 0;
            }

            penalties[number] = 0;
        }

        lastAction = -1;
        direction = -1;
        active = false;
        timer = 0;
        selected = 0;
        cursorState = 0;
        bonusTimer = 0;
        soundEnabled = false;
        counterF = 0;
        bonusRounds = 0;
        action = -1;
        counterC = 0;
        focus = 2;
        bonusPoints = 0;
    }

    private void chooseIndex() {
        // In these modes only players 0 and 1 are compared. Player 1 goes when its frame
        // (handSizes/2) is behind player 0's, but never while player 0 is on tenth-frame slots 20
        // or 22.
        if ((flags & 7) == 2 && (flags & 24) >> 3 == 0 || (flags & 7) == 1) {
            if (handSizes[0] / 2 > handSizes[1] / 2 && handSizes[0] != 20 && handSizes[0] != 22) {
                selected = 1;
            } else {
                selected = 0;
            }
        } else if ((flags & 7) == 2) {
            selected = 0;
            int xCoord = (flags & 24) >> 3;

            // Each player is compared with player 0, and the scan runs downward, so the
            // lowest-numbered player behind player 0 ends up selected.
            while(xCoord >= 1) {
                if (handSizes[xCoord] / 2 < handSizes[0] / 2 && handSizes[0] != 20 && handSizes[0] != 22) {
                    selected = xCoord;
                }

                --xCoord;
            }
        } else {
            selected = 0;
        }

        cursorState = (byte)handSizes[selected];
        // bonusTimer is the current frame clamped to 9, since tenth-frame slots 20 and 22 give
        // frames 10 and 11.
        bonusTimer = cursorState / 2;
        if (bonusTimer > 9) {
            bonusTimer = 9;
        }

        activeMask = colOffsets[selected];
    }

    // Running total of a player up to the given frame, with strike and spare bonuses.
    private int computeScore(int number, int number2) {
        int totalNumber = 0;
        // Frames past the tenth are clamped to the tenth, which ends the running total.
        if (number2 > 9) {
            return this.computeScore(number, number2 - 1);
        } else {
            if (number2 > 0) {
                totalNumber = this.computeScore(number, number2 - 1);
            }

            // Tenth-frame rolls sit two slots apart, at 18, 20 and 22, because evaluateMove
            // advances by two there. Rolls not yet played are 0 from reset, so pending bonuses
            // count as 0 until rolled.
            if (number2 == 9) {
                totalNumber += glyphBitmaps[number][18];
                totalNumber += glyphBitmaps[number][20];
                totalNumber += glyphBitmaps[number][22];
                return totalNumber;
            } else {
                totalNumber += glyphBitmaps[number][number2 * 2];
                totalNumber += glyphBitmaps[number][number2 * 2 + 1];
                // Strike bonus is the next two rolls. If the next frame is also a strike, or is
                // the tenth frame, the second bonus roll is slot 2*(f+2): for f = 8 that is slot
                // 20, the tenth frame's second roll. Example: 10, then 3 and 4, gives 10+3+4 = 17
                // for frame 0.
                if (glyphBitmaps[number][number2 * 2] == 10) {
                    totalNumber += glyphBitmaps[number][(number2 + 1) * 2];
                    if (glyphBitmaps[number][(number2 + 1) * 2] != 10 && number2 + 1 < 9) {
                        totalNumber += glyphBitmaps[number][(number2 + 1) * 2 + 1];
                    } else {
                        totalNumber += glyphBitmaps[number][(number2 + 2) * 2];
                    }
                } else if (glyphBitmaps[number][number2 * 2] + glyphBitmaps[number][number2 * 2 + 1] == 10) {
                    totalNumber += glyphBitmaps[number][(number2 + 1) * 2];
                }

                return totalNumber;
            }
        }
    }

    private boolean tryStartBonus() {
        for(int index = 0; index < costIndexes.length; ++index) {
            // costIndexes are dataTable row numbers; column 1 of each row is matched against the
            // current pin mask. On a match, choice becomes 3 to 7.
            if (dataTable[costIndexes[index] * 6 + 1] == activeMask) {
                if (GloftMNBO.randomBetween(0, 100) > -1) {
                    choice = index + 3;
                    lastAction = 0;
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    // Draws one frame box and returns its width.
    private int drawCell(int xCoord, int yCoord, int number, int number2) {
        byte charVal1 = -1;
        byte charVal2 = -1;
        byte charVal3 = -1;
        if (number2 < 9) {
            charVal1 = glyphBitmaps[number][number2 * 2];
            // After a strike the second slot is not read, so charVal2 stays -1 and nothing is
            // drawn there.
            if (charVal1 != 10) {
                charVal2 = glyphBitmaps[number][number2 * 2 + 1];
            }

            graphics.setColor(16025083);
            graphics.drawRect(xCoord, yCoord + 8, 30, 30);
            graphics.drawRect(xCoord + 15, yCoord + 8, 15, 16);
        } else {
            charVal1 = glyphBitmaps[number][18];
            if (handSizes[number] > 20) {
                charVal2 = glyphBitmaps[number][20];
            }

            if (handSizes[number] > 22) {
                charVal3 = glyphBitmaps[number][22];
            }

            graphics.setColor(16025083);
            graphics.drawRect(xCoord, yCoord + 8, 45, 30);
            graphics.drawRect(xCoord + 15, yCoord + 8, 15, 16);
            graphics.drawRect(xCoord + 30, yCoord + 8, 15, 16);
        }

        this.drawText("" + (number2 + 1), 1, 0, xCoord + 15 - 2, yCoord - 3, 20);
        // Frames past the player's current one get only an empty box. Example: handSizes 5 draws
        // scores for frames 0 to 2.
        if (number2 >= (handSizes[number] + 1) / 2) {
            return 30;
        } else {
            int totalNumber = this.computeScore(number, number2);
            if (charVal1 == 10) {
                renderer.drawFrame(xCoord, yCoord + 8 + 1, sprites[1], 10, 16, 0);
            } else if (charVal1 == 0) {
                renderer.drawFrame(xCoord + 3, yCoord + 8 + 4, sprites[1], 10, 21, 10);
            } else {
                renderer.drawFrame(xCoord + 3, yCoord + 8 + 4, sprites[1], 10, 21, charVal1);
            }

            if (charVal1 != 10 && charVal1 + charVal2 == 10) {
                renderer.drawFrame(xCoord + 15, yCoord + 8 + 1, sprites[1], 10, 15, 0);
            } else if (number2 == 9 && charVal2 == 10) {
                renderer.drawFrame(xCoord + 15, yCoord + 8 + 1, sprites[1], 10, 16, 0);
            } else if (charVal2 == 0) {
                // A second-roll 0 is not drawn while it is the roll still pending. Example:
                // handSizes 5 is frame 2's second slot, so 5/2 = 2 and 5 is odd.
                if (number2 != handSizes[number] / 2 || (handSizes[number] & 1) != 1) {
                    renderer.drawFrame(xCoord + 15 + 3, yCoord + 8 + 4, sprites[1], 10, 21, 10);
                }
            } else if (charVal2 > 0) {
                renderer.drawFrame(xCoord + 15 + 3, yCoord + 8 + 4, sprites[1], 10, 21, charVal2);
            }

            if (number2 == 9) {
                if (charVal3 == 10) {
                    if (charVal1 + charVal2 != 10 && charVal2 != 10) {
                        renderer.drawFrame(xCoord + 30, yCoord + 8 + 1, sprites[1], 10, 15, 0);
                    } else {
                        renderer.drawFrame(xCoord + 30, yCoord + 8 + 1, sprites[1], 10, 16, 0);
                    }
                } else if (charVal3 == 0) {
                    renderer.drawFrame(xCoord + 30 + 3, yCoord + 8 + 4, sprites[1], 10, 21, 10);
                } else if (charVal3 > 0) {
                    if (charVal1 == 10 && charVal2 + charVal3 == 10) {
                        renderer.drawFrame(xCoord + 30, yCoord + 8 + 1, sprites[1], 10, 15, 0);
                    } else {
                        renderer.drawFrame(xCoord + 30 + 3, yCoord + 8 + 4, sprites[1], 10, 21, charVal3);
                    }
                }
            }

            if (totalNumber >= 0) {
                this.drawNumber(totalNumber, xCoord + 2, yCoord + 8 + 15 + 4, 21);
            }

            return number2 < 9 ? 30 : 45;
        }
    }

    // Draws a player's score panel starting at the given first frame; returns the clamped first frame.
    private int drawPanel(int number, int yCoord, int number2, boolean flag, boolean flag2) {
        graphics.setClip(0, yCoord, 240, 96);
        graphics.setColor(0);
        graphics.fillRect(0, yCoord, 240, 95);
        graphics.setColor(10031513);
        graphics.fillRect(0, yCoord + 8 + 26, 240, 31);
        graphics.setColor(16777215);
        graphics.drawRect(-1, yCoord, 241, 95);
        // The clip is narrowed for the portrait and must be restored before text and frames are
        // drawn.
        graphics.setClip(10, 18 + yCoord, 46, 46);
        renderer.drawFrame(10, 18 + yCoord, sprites[5], 14, 0 + cursorPositions[number], 0);
        graphics.setColor(16777215);
        graphics.drawRect(10, 18 + yCoord, 45, 45);
        graphics.setClip(0, yCoord, 240, 96);
        if (names[number] != null && names[number] != "UNASSIGNED") {
            if (names[number].length() > 7) {
                this.drawText(names[number], 1, 0, 3, 69 + yCoord, 20);
            } else {
                this.drawText(names[number], 1, 0, 10, 69 + yCoord, 20);
            }
        } else {
            this.drawText(imageData[158 + cursorPositions[number]], 1, 0, 10, 69 + yCoord, 20);
        }

        if (number == 0 && (flags & 24) >> 3 == 0) {
            this.drawText(this.decodeLatin1(imageData[32]) + formatPlaceholder(this.coins), 1, 1, 236, 69 + yCoord, 24);
        }

        if (number2 < 0) {
            number2 = 0;
        }

        // Five frames are shown, so the first is clamped to 0..5 and frame 9 stays the last one
        // visible. Widths add up to 70+4*30+45 = 235 within the 240 panel.
        if (number2 > 5) {
            number2 = 5;
        }

        int xPos = 70;

        int number3;
        for(number3 = number2; number3 < number2 + 5; ++number3) {
            xPos += this.drawCell(xPos, yCoord + 26, number, number3);
        }

        // Arrows mark frames scrolled out on the left or right.
        if (number2 > 0) {
            renderer.drawFrame(67, yCoord + 26 + 8 + 15, sprites[1], 10, 19, 0);
        }

        if (number2 < 5) {
            renderer.drawFrame(xPos + 3, yCoord + 26 + 8 + 15, sprites[1], 10, 20, 0);
        }

        if (flag && number > 0) {
            renderer.drawFrame(120, yCoord + 8, sprites[1], 10, 17, 0);
        }

        if (flag2 && (number < (flags & 24) >> 3 || (flags & 7) == 2 && (flags & 24) >> 3 == 0 && number < 1)) {
            renderer.drawFrame(120, yCoord + 95 - 8, sprites[1], 10, 18, 0);
        }

        return number2;
    }

    // Records a roll for a player from the pin masks before and after it, then sets the awards and the next roll.
    private void evaluateMove(int number, int number2, int number3, int number4) {
        counterF = 0;
        int totalNumber = 0;
        int totalNumber2 = 0;

        int index;
        int index2;
        // Only bits 0 to 9 are read. totalNumber counts pins standing before the roll, and
        // totalNumber2 counts pins whose bit changed.
        for(index2 = 0; index2 < 10; ++index2) {
            int totalNumber3;
            if ((totalNumber3 = number3 >> index2 & 1) != 0) {
                ++totalNumber;
            }

            if (totalNumber3 != (number4 >> index2 & 1)) {
                ++totalNumber2;
            }
        }

        if (failed) {
            totalNumber = 0;
            totalNumber2 = 10;
            number4 = 0;
            activeMask = 0;
        }

        // The integer thresholds work out like this: with ten pins standing, 3 or fewer down gives
        // 0 and 7 or more gives 2. With none standing both limits are 0.
        if (totalNumber2 <= 30 * totalNumber / 100) {
            animStep = 0;
            if (focus > 0) {
                --focus;
            }
        } else if (totalNumber2 >= 70 * totalNumber / 100) {
            animStep = 2;
        } else {
            animStep = 1;
        }

        bonusValue = totalNumber2;
        action = -1;
        counterD = -1;
        counterC = 0;
        int frame = number2 / 2;
        index = number2 & 1;
        if (frame == 10 && glyphBitmaps[number][18] != 10) {
            index = 1;
        }

        // The last tenth-frame roll counts as a fresh first roll after a spare or a second strike,
        // and as a second roll otherwise. The dataTable match on index depends on this.
        if (frame == 11 && glyphBitmaps[number][18] + glyphBitmaps[number][20] != 10 && glyphBitmaps[number][20] != 10) {
            index = 1;
        }

        // The roll is stored before computeScore runs so the new pins count in the total written
        // to charBuffer.
        glyphBitmaps[number][number2] = (byte)totalNumber2;
        charBuffer[number] = (char)this.computeScore(number, frame);
        int nextMask = number4;
        // A first roll that clears the rack skips the second slot and gives the next roll a full
        // rack of 1023. This also holds on tenth-frame slots 18 and 20, so a strike there racks
        // again for the extra roll.
        if ((number2 & 1) == 0 && activeMask == 0 && frame < 12) {
            number2 += 2;
            nextMask = 1023;
        } else if (frame == 9) {
            number2 += 2;
            if (glyphBitmaps[number][18] == 10) {
                nextMask = 1023;
            }
        } else if (frame == 10) {
            number2 += 2;
            if (number4 == 0) {
                nextMask = 1023;
            }

            // After two tenth-frame rolls with neither a strike nor a spare, the extra roll is
            // denied by jumping to 24, the slot past the last roll.
            if (glyphBitmaps[number][18] != 10 && glyphBitmaps[number][18] + glyphBitmaps[number][20] != 10) {
                number2 = 24;
            }
        } else if (frame == 11) {
            number2 = 24;
            if (number4 == 0) {
                nextMask = 1023;
            }
        } else {
            ++number2;
            if ((number2 & 1) == 0) {
                nextMask = 1023;
            }
        }

        // handSizes keeps the player's next roll slot, and colOffsets keeps the pins standing for
        // that roll.
        handSizes[number] = number2;
        colOffsets[number] = nextMask;
        // A roll that drops nothing ends the strike run in penalties, unless flags bits 0-2 are 3
        // and bits 8-11 are 2. A run of three or more earns an award first.
        if (totalNumber2 == 0) {
            counterD = 221;
            action = -1;
            if ((flags & 7) != 3 || (flags & 3840) >> 8 != 2) {
                if (penalties[number] >= 3) {
                    if (counterF < 4) {
                        colorIndices[counterF++] = 212;
                    }

                    action = 18;
                    counterC += 350;
                }

                penalties[number] = 0;
            }
            return;
        } else {
            if (totalNumber2 == totalNumber - 1) {
                // colorIndices holds at most four award ids per roll; further awards still add
                // points but lose their id.
                if (counterF < 4) {
                    colorIndices[counterF++] = 210;
                }

                if ((number2 & 1) == 0) {
                    action = 1;
                } else {
                    action = 3;
                }

                counterC += 650;
            }

            // dataTable rows are six shorts: roll flag or -1, mask before or -1, mask after, award
            // id, points, action. Every matching row adds its points, and the last match sets the
            // action.
            for(index2 = 0; index2 < dataTable.length; index2 += 6) {
                if ((dataTable[index2] == -1 || index == dataTable[index2]) && (dataTable[index2 + 1] == -1 || dataTable[index2 + 1] == number3) && number4 == dataTable[index2 + 2]) {
                    if (counterF < 4) {
                        colorIndices[counterF++] = dataTable[index2 + 3];
                    }

                    action = dataTable[index2 + 5];
                    counterC += dataTable[index2 + 4];
                }
            }

            if (soundEnabled) {
                if (counterF < 4) {
                    colorIndices[counterF++] = 219;
                }

                counterC += 200;
            }

            if (index == 0) {
                if (totalNumber2 >= 7 && focus < 10) {
                    ++focus;
                }

                // penalties counts consecutive strikes for the player; awards fire at exactly 3, 6
                // and 8.
                if (totalNumber2 == 10) {
                    ++penalties[number];
                    if (frame == 7) {
                        if (counterF < 4) {
                            colorIndices[counterF++] = 214;
                        }

                        action = 2;
                        counterC += 500;
                    }

                    if (frame == 8) {
                        if (counterF < 4) {
                            colorIndices[counterF++] = 215;
                        }

                        action = 2;
                        counterC += 500;
                    }

                    if (penalties[number] == 3 && (flags & 7) != 3) {
                        if (counterF < 4) {
                            colorIndices[counterF++] = 216;
                        }

                        action = 2;
                        counterC += 750;
                    }

                    if (penalties[number] == 6) {
                        if (counterF < 4) {
                            colorIndices[counterF++] = 217;
                        }

                        action = 2;
                        counterC += 800;
                    }

                    if (penalties[number] == 8) {
                        if (counterF < 4) {
                            colorIndices[counterF++] = 218;
                        }

                        action = 2;
                        counterC += 850;
                    }
                } else {
                    if (penalties[number] >= 3) {
                        if (counterF < 4) {
                            colorIndices[counterF++] = 212;
                        }

                        action = 1;
                        counterC += 350;
                    }

                    if ((flags & 7) != 3 || (flags & 3840) >> 8 != 2) {
                        penalties[number] = 0;
                    }

                    if (totalNumber2 == 9 && frame > 0 && glyphBitmaps[number][(frame - 1) * 2] + glyphBitmaps[number][(frame - 1) * 2 + 1] == 10) {
                        if (counterF < 4) {
                            colorIndices[counterF++] = 213;
                        }

                        action = 1;
                        counterC += 750;
                    }

                    // levelDurations is read as triples of masks tested on the pins left. None of
                    // the first mask may stand, and at least one pin of each of the other two
                    // must. Only the first matching triple awards.
                    for(index2 = 0; index2 < levelDurations.length / 3; ++index2) {
                        if ((number4 & levelDurations[index2 * 3]) == 0 && (number4 & levelDurations[index2 * 3 + 1]) != 0 && (number4 & levelDurations[index2 * 3 + 2]) != 0) {
                            if (counterF < 4) {
                                colorIndices[counterF++] = 220;
                            }

                            action = 0;
                            counterC += 500;
                            break;
                        }
                    }
                }
            }

            // Turns the award category into an animation action, with a random pick between two
            // where offered.
            switch(action) {
                case 0:
                    if ((GloftMNBO.randomInt() & 1) == 0) {
                        action = 24;
                    } else {
                        action = 30;
                    }

                    counterD = 224;
                    break;
                case 1:
                    action = 18;
                    if (counterD != 221) {
                        counterD = -1;
                    }
                    break;
                case 2:
                    if (penalties[selected] == 3 && ((flags & 7) != 3 || (flags & 3840) >> 8 != 2)) {
                        counterD = 226;
                        action = 60;
                    } else {
                        if ((GloftMNBO.randomInt() & 1) == 0) {
                            action = 36;
                        } else {
                            action = 42;
                        }

                        counterD = 222;
                    }
                    break;
                case 3:
                    action = 0;
                    counterD = -1;
                    break;
                case 4:
                    if ((GloftMNBO.randomInt() & 1) == 0) {
                        action = 6;
                    } else {
                        action = 12;
                    }

                    counterD = 223;
                    if (focus < 10) {
                        ++focus;
                    }
                    break;
                default:
                    action = -1;
            }
        }

        System.gc();
    }

    private int findSetBit() {
        int bit;
        for(bit = 0; bit < 3; ++bit) {
            if ((activeMask >> bit & 1) != 0) {
                return bit;
            }
        }

        // Picks a standing pin in priority order: bits 0-2 first, then groups 8-9-5 and 6-7-3,
        // then singles. Returns -1 when none of bits 0-9 is set.
        if ((activeMask >> 8 & 1) != 0 && (activeMask >> 9 & 1) != 0 && (activeMask >> 5 & 1) != 0) {
            return 5;
        }

        if ((activeMask >> 6 & 1) != 0 && (activeMask >> 7 & 1) != 0 && (activeMask >> 3 & 1) != 0) {
            return 3;
        }

        for(bit = 3; bit < 6; ++bit) {
            if ((activeMask >> bit & 1) != 0) {
                return bit;
            }
        }

        if ((activeMask >> 6 & 1) != 0 && (activeMask >> 7 & 1) != 0) {
            return 7;
        }

        if ((activeMask >> 8 & 1) != 0 && (activeMask >> 9 & 1) != 0) {
            return 8;
        }

        for(bit = 6; bit < 10; ++bit) {
            if ((activeMask >> bit & 1) != 0) {
                return bit;
            }
        }

        return -1;
    }
}
