import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public int[] baseTable = BASE_TABLE;
    public boolean dirty;
    public int stepCount;
    public int flags;
    public int[] extraTable;
    public byte[] levelData;
    public int displayMode;
    public int gameMode;
    public boolean soundEnabled;
    public int itemIndex;
    public int activeMask = 1023;
    public int menuIndex;
    public int[] offsetTable = {0, 1700, -18, 1735, 18, 1735, -36, 1770, 0, 1770, 36, 1770, -54, 1805, -18, 1805, 18, 1805, 54,
            1805};
    public int[] positions;
    public int[] velocities;
    public int selected;
    public byte cursorState;
    public int[] choiceValues;
    public int animValue;
    public SpritePlayer renderer;
    public Sprite[] sprites;
    public int[] state2;
    public int aim;
    public int altitude;
    public int progress;
    public int anchorY;
    public int offsetX2;
    public int offsetY;
    public boolean finished;
    public int power;
    public int anchorZ;
    public int depth;
    public static char[] charBuffer = new char[4];
    public int comboCount;
    public int offsetX = 0;
    public int minY = -10;
    public int baseY2 = 298;
    public int sideLimit;
    public int scaleFactor;
    public int screenX;
    public int screenY;
    public boolean isSoundMuted = false;
    public static boolean needsRedraw;
    public boolean paused;
    public static boolean animating;
    public static int frameTick;
    public static boolean actionPressed;
    public static byte state;
    public static byte nextState;
    public static Graphics graphics;
    public static byte[] keyStates;

    /**
     * Per-frame state machine for one throw. Cases 74, 75, 77 and 79 do one-off setup and then
     * fall through into the per-frame case after them in the same call, so their missing breaks
     * are needed.
     */
    private void updateState4() {
        switch (state) {
            // Picks the target value state2[1], the strength state2[3] and the normalised
            // direction (progress, anchorY) for this throw.
            case 74:
                {
                    finished = false;
                    int low = 20 + animValue * 13;
                    // high is never below 89, so strengths up to 89 stay possible however large
                    // animValue gets.
                    int high = Math.max(89, 95 - animValue * 2);
                    state2[3] = GloftMNBO.randomInt(low, high);
                    // offsetTable holds ten (x, y) pairs, one per bit of activeMask (1023 sets all
                    // ten). With no bit of 0x324 set, state2[1] is never negative. With no bit of
                    // 0xCA set, it is never positive.
                    if ((activeMask & 0x324) == 0) {
                        state2[1] = GloftMNBO.randomInt(0, 65 / ((animValue / 2) + 1));
                    } else if ((activeMask & 0xCA) == 0) {
                        state2[1] = GloftMNBO.randomInt(-65 / ((animValue / 2) + 1), 0);
                    } else {
                        state2[1] = GloftMNBO.randomInt(-65 / ((animValue / 2) + 1), 65 / ((animValue / 2) + 1));
                    }
                    positions[0] = -state2[1];
                    positions[1] = 0;
                    int slot = findSetBit();
                    int spread = GloftMNBO.randomInt(-(65 - animValue * 12), 65 - animValue * 12);
                    // An odd cursorState halves the random spread and, further down, caps the
                    // strength at 89 and turns off the curve in state2[2].
                    int offset = spread / ((cursorState & 1) + 1);
                    if (charBuffer[0] >= charBuffer[1] + 15) {
                        offset /= 2;
                        if (state2[3] > 89) {
                            state2[3] -= 5;
                        } else if (state2[3] < 75) {
                            state2[3] += 10;
                        }
                    }
                    if ((cursorState & 1) == 1) {
                        state2[3] = Math.min(89, state2[3]);
                    }
                    progress = offsetTable[slot * 2] - positions[0] + offset;
                    anchorY = 1820 - positions[1];
                    if (animValue > 2 && (cursorState & 1) == 0) {
                        state2[2] = GloftMNBO.randomInt(0, 4) * (progress > 0 ? -1 : 1);
                        progress += state2[2] * -1;
                    } else {
                        state2[2] = 0;
                    }
                    // Scales (progress, anchorY) to a length of 64. progress is multiplied by
                    // scaleFactor first, and case 79 divides it back out.
                    int lengthSq = GloftMNBO.lengthSquared(progress, anchorY);
                    int length = GloftMNBO.sqrt(lengthSq);
                    progress *= scaleFactor;
                    progress = (progress << 6) / length;
                    anchorY = (anchorY << 6) / length;
                    // soundEnabled is true only for strengths 119 to 132.
                    soundEnabled = state2[3] <= 132 && state2[3] > 118;
                    // Maps strength 0..132 onto 0..64, so 99 gives 48 and 132 gives 64.
                    power = (state2[3] << 6) / 132;
                    // Above 132 the direction is forced to a fixed diagonal; case 78 later adds
                    // the vibration and transition for this case.
                    if (state2[3] > 132) {
                        if (positions[0] >= 0) {
                            progress = 128;
                        } else {
                            progress = -128;
                        }
                        anchorY = 64;
                        state = 72;
                    }
                    loadImage(164, false);
                    state = 75;
                }
            case 75:
                renderer.sprite = sprites[2];
                renderer.frameIndex = 8;
                renderer.selectAnimation(2);
                state2[8] = renderer.getFrameCount() - 1;
                state2[9] = 0;
                baseY2 = 254;
                offsetX = 0;
                minY = -10;
                state2[10] = altitude;
                state2[5] = 0;
                state2[6] = 0;
                offsetX2 = -1;
                offsetY = -1;
                needsRedraw = true;
                state = 76;
            // A negative keyStates[14] or paused parks the machine in state 87. nextState keeps
            // the current state so play can resume where it left off.
            case 76:
                if (keyStates[14] < 0 || paused) {
                    nextState = state;
                    state = 87;
                    return;
                }
                if (keyStates[5] >= 0 && !finished) {
                    if (animating & actionPressed) {
                        // Steers aim toward state2[1] with a speed in state2[5] clamped to ±15.
                        // Once aim is within 15 of the target, play moves on to state 77.
                        if (aim < state2[1] - 15) {
                            state2[5]++;
                            if (state2[5] > 15) {
                                state2[5] = 15;
                            }
                            state2[7] = 2;
                            needsRedraw = true;
                        } else {
                            if (aim <= state2[1] + 15) {
                                state = 77;
                                break;
                            }
                            state2[5]--;
                            if (state2[5] < -15) {
                                state2[5] = -15;
                            }
                            state2[7] = 2;
                            needsRedraw = true;
                        }
                    }
                    aim += state2[5];
                    if (aim > 65) {
                        aim = 65;
                        state2[5] = 0;
                    } else if (aim < -65) {
                        aim = -65;
                        state2[5] = 0;
                    }
                    altitude += state2[6];
                    // altitude stays between -50 and comboCount, and hitting a bound stops its
                    // motion.
                    if (altitude > this.comboCount) {
                        altitude = this.comboCount;
                        state2[6] = 0;
                    } else if (altitude < -50) {
                        altitude = -50;
                        state2[6] = 0;
                    }
                    positions[0] = -aim;
                    positions[1] = 0;
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        drawRoad(aim, altitude - 50, state2[7]);
                        graphics.setClip(0, 0, 240, 258);
                        projectPoint(positions[0], positions[1], 0);
                        renderer.draw(screenX + (2 * GloftMNBO.cos(5 * frameTick) + 32 >> 6),
                                screenY + 2 + (2 * GloftMNBO.sin(5 * frameTick) + 32 >> 6), sprites[2], 8, 3, 0);
                        graphics.setClip(0, 0, 240, 298);
                        drawAnimations(true);
                        drawScene(false);
                    }
                    drawHand();
                } else {
                    finished = true;
                    positions[0] = -aim;
                    positions[1] = 0;
                    aim = state2[1];
                    state2[7] = 1;
                    state = 77;
                }
                break;
            case 77:
                // From here on positions are held in 1/64 units. The expression (v + 32) >> 6
                // rounds back to whole units, so 6400 becomes 100.
                positions[0] = positions[0] << 6;
                positions[1] = positions[1] << 6;
                positions[2] = 0;
                state = 78;
            case 78:
                if (keyStates[14] >= 0 && !paused) {
                    if (keyStates[5] < 0 || finished) {
                        finished = true;
                        state = 79;
                        break;
                    }

                    // Plays animation frames 0..state2[8]. If the sprite has a single frame,
                    // state2[8] is 0, this branch is skipped and the division below never runs.
                    if (state2[9] < state2[8]) {
                        if (animating) {
                            ++state2[9];
                            needsRedraw = true;
                            if (state2[9] >= state2[8]) {
                                GloftMNBO.playSound(9, 1, 80, 0);
                            }
                            // Linear ease of altitude from its saved value to 0. With a start of
                            // 40 over 10 frames, frame 5 gives 40 + 5 * -40 / 10 = 20.
                            altitude = state2[10] + state2[9] * (0 - state2[10]) / state2[8];
                        }
                        if (needsRedraw) {
                            drawRoad(aim, altitude - 50, 1);
                            drawAnimations(true);
                            if ((flags & 7) == 4) {
                                drawColumns(false);
                            } else {
                                drawScene(false);
                            }
                            projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, 0);
                            renderer.draw(screenX, screenY,
                                    sprites[2], 8, 2, state2[9]);
                            drawHand();
                        }
                        break;
                    }
                    if (state2[3] > 132) {
                        vibrate2(500);
                        startTransition(true, true, 5);
                    }
                    state = 79;
                    break;
                }
                nextState = state;
                state = 87;
                return;
            case 79:
                {
                    state2[13] = 0;
                    state2[4] = 0;
                    dirty = false;
                    // Speed is 900 plus up to 600 scaled by power, times the 64-length direction,
                    // times 3. For power 64 and anchorY 64 this gives velocities[1] = 3 * 1500 =
                    // 4500 per frame in 1/64 units.
                    velocities[0] = 3 * ((900 + (600 * power + 32 >> 6)) * progress / scaleFactor + 32 >> 6);
                    velocities[1] = 3 * ((900 + (600 * power + 32 >> 6)) * anchorY + 32 >> 6);
                    velocities[2] = 0;
                    renderer.sprite = sprites[2];
                    renderer.selectAnimation(0);
                    state2[5] = renderer.getFrameCount();
                    renderer.sprite = sprites[1];
                    renderer.selectAnimation(0);
                    state2[6] = renderer.getFrameCount() - 1;
                    // The floor of 16 keeps the divisor above zero and limits how large the curve
                    // can grow for weak throws.
                    int clampedPower = power < 16 ? 16 : power;
                    // Sideways curve per frame. For power 64 and state2[2] = 2 it is (10 + 30) * 2
                    // / 64 = 1 in integer maths.
                    anchorZ = (10 + clampedPower * 30 / 64) * state2[2] / clampedPower;
                    if ((flags & 7) == 1) {
                        anchorZ = (15 - choiceValues[selected]) * anchorZ / 10;
                    }
                    state = 80;
                }
            case 80:
                if (keyStates[14] >= 0 && !paused) {
                    if (keyStates[5] >= 0 && !finished) {
                        if (animating) {
                            if (isSoundMuted) {
                                stepTransition();
                            }
                            // 1133 is compared against the raw 1/64 value, whereas the end test at
                            // 1650 uses rounded whole units.
                            if (positions[1] > 1133) {
                                velocities[0] += 3 * anchorZ;
                            }
                            positions[0] += velocities[0];
                            positions[1] += velocities[1];
                            if (positions[1] + 32 >> 6 > 1650) {
                                state = 81;
                            }
                            needsRedraw = true;
                        }
                        // state2[4] makes the off-side event fire only once. After that, x is
                        // moved a third of the way toward sideLimit + 13 on each frame.
                        if (state2[4] == 0) {
                            if (Math.abs(positions[0]) > sideLimit << 6) {
                                state2[4] = 1;
                                dirty = true;
                                velocities[0] = 0;
                                velocities[2] = 5;
                                vibrate2(200);
                                startTransition(true, true, 3);
                                GloftMNBO.playSound(11, 1, 80, 0);
                            }
                        } else {
                            if (positions[0] < 0) {
                                positions[0] = (2 * positions[0] + ((-sideLimit - 13) << 6)) / 3;
                            } else {
                                positions[0] = (2 * positions[0] + ((sideLimit + 13) << 6)) / 3;
                            }
                        }
                        if (needsRedraw) {
                            drawRoad(aim, altitude - 50, 1);
                            drawAnimations(true);
                            // Chooses the animation frame by how far along the 1650-unit run the
                            // position is, clamped to the last frame.
                            int frame = state2[5] * (positions[1] + 32 >> 6) / 1650;
                            if (frame >= state2[5]) {
                                frame = state2[5] - 1;
                            }
                            int secondFrame = -1;
                            if (state2[4] == 0) {
                                secondFrame = state2[6] *
                                        (positions[1] + 32 >> 6) / 1650;
                                // sway is 0 at the centre and 6 at |x| = 65; it is added only when
                                // positive.
                                int sway = 6 - 6 * (65 - Math.abs(positions[0] + 32 >> 6)) / 65;
                                if (sway > 0) {
                                    secondFrame += sway;
                                }
                                if (secondFrame >= state2[6]) {
                                    secondFrame = state2[6] - 1;
                                }
                            }
                            offsetX2 = 0;
                            offsetY = frame;
                            drawSprites(false, 0, secondFrame);
                        }
                        drawHand();
                        break;
                    }
                    finished = true;
                    // run the remaining motion to its end at once
                    while (positions[1] + 32 >> 6 <= 1650) {
                        if (positions[1] > 1133) {
                            velocities[0] += 3 * anchorZ;
                        }
                        positions[0] += velocities[0];
                        positions[1] += velocities[1];
                    }
                    if (Math.abs(positions[0]) > sideLimit << 6) {
                        state2[4] = 1;
                        dirty = true;
                        velocities[0] = 0;
                        velocities[2] = 5;
                        if (positions[0] < 0) {
                            positions[0] = (2 * positions[0] + ((-sideLimit - 13) << 6)) / 3;
                        } else {
                            positions[0] = (2 * positions[0] + ((sideLimit + 13) << 6)) / 3;
                        }
                    }
                    state = 81;
                    break;
                }
                nextState = state;
                state = 87;
                return;
            default:
                break;
        }
        // States that leave through state 87 return before reaching this point, so they keep
        // needsRedraw and skip the bottom strip redraw.
        needsRedraw = false;
        graphics.setClip(0, 285, 240, 13);
        graphics.setColor(0);
        graphics.fillRect(40, 285, 200, 13);
        updateSlide(40, 285, 200, 13, 20);
    }
}
