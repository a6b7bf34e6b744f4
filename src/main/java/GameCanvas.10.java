import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public int[] baseValues = BASE_VALUES;

	public boolean active;

	public int upg_unlockedHis;

	public byte[] buffer;

	public int coins;

	public int counter;

	public int offset = 0;

	public int index;

	public boolean enabled;

	public short[] colData;

	public int drawBase = 0;

	public int position;

	public int activeMask = 1023;

	public int[] positions;
	public int[] inputStates;
	public int[] velocities;
	public int[] boneOrder;

	public int selected;

	public int player_stretch;

	public int cursor;

	public boolean choiceFlag;

	public long timestamp;

	public SpriteRenderer spriteRenderer;

	public SpriteFrame[] sfx;

	public int[] state2;

	public int offsetX2;

	public int offsetY;

	public int amount;

	public int limit;

	public int bossTimer;

	public int screenX;

	public int screenY;

	private int savedCursor = -1;
	private boolean savedChoiceFlag;

	public int animFrame = 0;

	public int[] palette;

	public int selectedItem;

	public static byte[][] texts;

	public static Image[] images;

	public int colScroll = 0;

	public static boolean needsRedraw;

	public boolean isPaused;

	public static boolean animating;

	public static boolean blinkToggle;

	public static byte state;
	public static byte nextState;

	public static Graphics graphics;

	private static boolean isFirstFrame;

	public static byte[] keyStates;
	public byte[] inputBuffer = new byte[15];

	private void updateState5() {
		switch (state) {
			case 87:
				state2[18] = 149;
				selectedItem = 0;
				if (cursor == -1 || savedCursor != -1) {
					cursor = savedCursor;
					choiceFlag = savedChoiceFlag;
				}

				GloftMNBO.stopSound();

				loadImage(-1, false);

				clearKeyStates();

				state = 88;

				needsRedraw = true;

			// State 87 falls through into 88 on purpose, so the menu's first frame is handled in
			// the same call as the setup.
			case 88:
				if (isPaused) {
					selectedItem = 0;
				}

				if(keyStates[1] < 0) {
					selectedItem--;
					// Item 4 stays visible only while the low three bits of upg_unlockedHis are 0,
					// 1 or 2. Going up from 0 wraps to 6. Going up from 5 lands on the hidden 4
					// and moves on to 3.
					if(selectedItem < 0)
						selectedItem = 6;
					// item 4 is skipped while it is locked
					if(selectedItem == 4 && (upg_unlockedHis & 7) != 0 && (upg_unlockedHis & 7) != 1 && (upg_unlockedHis & 7) != 2)
						selectedItem--;

                    needsRedraw = true;
                }
				else if(keyStates[2] < 0) {
					selectedItem++;
					if(selectedItem >= 7)
						selectedItem = 0;
					if(selectedItem == 4 && (upg_unlockedHis & 7) != 0 && (upg_unlockedHis & 7) != 1 && (upg_unlockedHis & 7) != 2)
						selectedItem++;

                    needsRedraw = true;
                }
				else if(keyStates[5] >= 0 && keyStates[14] >= 0) {
					if(keyStates[13] < 0) {
						selectedItem = 0;
						state = 89;
						break;
					}

					if(selectedItem == 1) {
						if(keyStates[3] < 0) {
							// Volume has four steps, 0, 11, 22 and 33, which map to texts 28 to
							// 31. Going below 0 wraps to 33, and going above 33 wraps to 0. Level
							// 0 stops the sound; any other level plays a preview.
							GloftMNBO.soundVolume -= 11;
							if(GloftMNBO.soundVolume < 0)
								GloftMNBO.soundVolume = 33;

                            GloftMNBO.setSoundVolume(GloftMNBO.soundVolume);

							if(GloftMNBO.soundVolume == 0)
								GloftMNBO.stopSound();
							else
								GloftMNBO.playSound(0, 1, 100, 0);

                            needsRedraw = true;
                        } else if(keyStates[4] < 0) {
							GloftMNBO.soundVolume += 11;
							if(GloftMNBO.soundVolume > 33) {
								GloftMNBO.soundVolume = 0;
								GloftMNBO.stopSound();
							} else if(GloftMNBO.soundVolume != 0)
								GloftMNBO.playSound(0, 1, 100, 0);

                            GloftMNBO.setSoundVolume(GloftMNBO.soundVolume);

							needsRedraw = true;
						}
					} else if(selectedItem == 2 && (keyStates[3] < 0 || keyStates[4] < 0)) {
						isFirstFrame = !isFirstFrame;
						vibrate2(200);
                        needsRedraw = true;
                    }
				}
                else
					switch(selectedItem) {
						case 1:
							GloftMNBO.soundVolume += 11;
							if(GloftMNBO.soundVolume > 33) {
								GloftMNBO.soundVolume = 0;
								GloftMNBO.stopSound();
							} else if(GloftMNBO.soundVolume != 0)
								GloftMNBO.playSound(0, 1, 100, 0);

                            GloftMNBO.setSoundVolume(GloftMNBO.soundVolume);

							needsRedraw = true;
							break;

						case 2:
							isFirstFrame = !isFirstFrame;
							vibrate2(200);
                            needsRedraw = true;
                            break;

						case 4:
							state = 89;
							break;

						default:
                            GloftMNBO.playSound(0, 1, 100, 0);
                            state = 89;
                            break;
					}

				// slide the menu in from the top
                if(state2[18] > 0) {
                    // state2[18] goes down 10 per frame, for example 149, 139, ... 9, -1. The
                    // negative value is clamped to 0 below.
                    state2[18] -= 10;
                    needsRedraw = true;
                } else if(state2[18] < 0) {
                    state2[18] = 0;
                    needsRedraw = true;
                }

                // The black area grows as state2[18] drops. At 149 the height is (149 - 149) * 2 =
                // 0; at 0 it is 298, the full height used elsewhere.
                graphics.setClip(0, state2[18], 240, (149 - state2[18]) * 2);
                graphics.setColor(0);
                graphics.fillRect(0, state2[18], 240, (149 - state2[18]) * 2);

                drawHand();

                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x0);
				graphics.fillRect(0, 254, 240, 44);
				drawText(decodeLatin1(texts[32]) + formatPlaceholder(coins), 1, 1,
                        120, 282, Graphics.HCENTER|Graphics.BOTTOM);

                drawFrame(3);

                graphics.setClip(19, 67, 203, 177);
				graphics.setColor(0);
				graphics.fillRect(19, 67, 202, 176);
				graphics.setColor(0xffffff);
				graphics.drawRect(19, 67, 202, 176);
				// animFrame runs from 0 to 11. The palette index goes up from 0 to 5 and then back
				// down from 5 to 0, so palette needs at least 6 entries.
				if(animFrame < 6)
					graphics.setColor(palette[animFrame]);
				else
					graphics.setColor(palette[11 - animFrame]);

                // Rows sit 23 px apart, starting at y 83. When item 4 is hidden, items 5 and 6
                // move up one row; for example, item 5 goes to row 4, y = 83 + 4 * 23 = 175.
                graphics.fillRect(40, 83 + (selectedItem <= 4 || (upg_unlockedHis & 7) == 0 || (upg_unlockedHis & 7) == 1 || (upg_unlockedHis & 7) == 2 ? selectedItem : selectedItem - 1) * 23, 161, 7);
				drawTextBytes(texts[21], 0, 0,
                        120, 85, Graphics.HCENTER|Graphics.TOP);

                drawText(decodeLatin1(texts[22]) + " " + decodeLatin1(texts[28 + GloftMNBO.soundVolume / 11]), 0, 0,
                        120, 108, Graphics.HCENTER|Graphics.TOP);
				drawText(decodeLatin1(texts[23]) + " " + decodeLatin1(texts[isFirstFrame ? 6 : 7]), 0, 0,
                        120, 131, Graphics.HCENTER|Graphics.TOP);

				// When item 4 is hidden, row i shows text 21 + i + 1, so the last row (i = 6)
				// stays empty.
				for(int i = 3; i < 7; i++)
					if(i >= 4 && (upg_unlockedHis & 7) != 0 && (upg_unlockedHis & 7) != 1 && (upg_unlockedHis & 7) != 2) {
						if(i + 1 < 7)
							drawTextBytes(texts[21 + i + 1], 0, 0,
                                    120, 85 + i * 23, Graphics.HCENTER|Graphics.TOP);
					} else
						drawTextBytes(texts[21 + i], 0, 0,
                                120, 85 + i * 23, Graphics.HCENTER|Graphics.TOP);

                // When not animating, only the static menu is drawn. Otherwise the highlight
                // advances one colour, and the selected row's text is drawn again on top of it.
                if(!animating)
					break;
				animFrame++;
				animFrame %= 12;
				if(animFrame < 6)
					graphics.setColor(palette[animFrame]);
				else
					graphics.setColor(palette[11 - animFrame]);

                graphics.fillRect(40, 83 + (selectedItem <= 4 || (upg_unlockedHis & 7) == 0 || (upg_unlockedHis & 7) == 1 || (upg_unlockedHis & 7) == 2 ? selectedItem : selectedItem - 1) * 23, 161, 7);
				if(selectedItem > 2)
					if(selectedItem > 4 && (upg_unlockedHis & 7) != 0 && (upg_unlockedHis & 7) != 1 && (upg_unlockedHis & 7) != 2)
						drawTextBytes(texts[21 + selectedItem], 0, 0,
                                120, 85 + (selectedItem - 1) * 23, Graphics.HCENTER|Graphics.TOP);
					else
						drawTextBytes(texts[21 + selectedItem], 0, 0,
                                120, 85 + selectedItem * 23, Graphics.HCENTER|Graphics.TOP);
                else if(selectedItem == 1)
					drawText(decodeLatin1(texts[22]) + " " + decodeLatin1(texts[28 + GloftMNBO.soundVolume / 11]), 0, 0,
                            120, 108, Graphics.HCENTER|Graphics.TOP);
				else if(selectedItem == 2)
					drawText(decodeLatin1(texts[23]) + " " + decodeLatin1(texts[isFirstFrame ? 6 : 7]), 0, 0,
                            120, 131, Graphics.HCENTER|Graphics.TOP);
				else
					drawTextBytes(texts[21], 0, 0,
                            120, 85, Graphics.HCENTER|Graphics.TOP);

                break;

			case 89:
				switch(selectedItem) {
					case 0:
						state = nextState;
						loadImage(cursor, choiceFlag);
						cursor = -1;
						// Which selection to restore depends on the state being resumed.
						if(state < 86)
							selectedItem = 1;
						else
							selectedItem = 0;
						break;

					case 3:
						state = 92;
						break;

					case 4:
						state = 90;
						break;

					case 5:
						state = 29;
						break;

					case 6:
						state = 31;
						break;

					default:
						break;
				}

                // Every exit from the menu saves with persistGame(true), whichever item was
                // chosen.
                persistGame(true);

                needsRedraw = true;

                // Returning here skips the needsRedraw reset at the end of the method, so the next
                // state starts with needsRedraw still true and draws its first frame.
                return;

			case 90:
                // state2[15] is kept between 0 and 5 by the left and right keys below.
                state2[15] = Math.max(player_stretch - 2, 0);

                state2[16] = selected;

                loadImage(12, false);

                needsRedraw = true;

                state = 91;

			// State 90 falls through here after its setup. Leaving goes back to 87, which runs the
			// slide-in again.
			case 91:
                if(keyStates[5] < 0) {
                    loadImage(-1, false);
                    state = 87;
                    break;
                }

                // A key triggers when its value is above 10, or between -10 and 0 (both
                // exclusive). While the value is positive, the matching inputBuffer slot is set.
                if(keyStates[3] > 10 || keyStates[3] < 0 && keyStates[3] > -10) {
                    if(keyStates[3] > 0)
                        inputBuffer[3] = 1;

                    if(state2[15] > 0)
                        state2[15]--;

                    needsRedraw = true;
                } else if(keyStates[4] > 10 || keyStates[4] < 0 && keyStates[4] > -10) {
                    if(keyStates[4] > 0)
                        inputBuffer[4] = 1;

                    if(state2[15] < 5)
                        state2[15]++;

                    needsRedraw = true;
                } else if(keyStates[1] < 0 && state2[16] > 0) {
                    state2[16]--;
                    needsRedraw = true;
                } else if(keyStates[2] < 0 && (state2[16] < (upg_unlockedHis & 24) >> 3 || (upg_unlockedHis & 7) == 2 && (upg_unlockedHis & 24) >> 3 == 0 && state2[16] < 1)) {
                    state2[16]++;
                    needsRedraw = true;
                }

                if(needsRedraw) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    drawHand();

                    drawPanel(state2[16], 101, state2[15], true, true);

                    graphics.setClip(0, 254, 240, 44);
                    graphics.setColor(0);
                    graphics.fillRect(0, 254, 240, 44);

                    updateSlide(0, 256, 240, 42, 20);
                }

                break;

            case 92:
                state = 93;
                loadImage(12, false);
                needsRedraw = true;

            // The screen is redrawn only while needsRedraw is set. Either exit key returns to the
            // menu.
            case 93:
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);

                        drawHand();

                        updateSlide(0, 257, 240, 42, 20);

                        graphics.setClip(0, 0, 240, 298);
                        drawFrame(1);

                        final int panelX = 5, panelY = 4, panelW = 230, panelH = 248;

                        graphics.setClip(panelX, panelY, panelW + 1, panelH + 1);
                        graphics.setColor(0);
                        graphics.fillRect(panelX, panelY, panelW, panelH);
                        graphics.setColor(0xffffff);
                        graphics.drawRect(panelX, panelY, panelW, panelH);

                        byte[][] paragraphs = {
                            wrapText(texts[169], 1, 224, 248),
                            wrapText(texts[170], 1, 224, 248),
                            wrapText(texts[174], 1, 224, 248),
                            wrapText(texts[175], 1, 224, 248),
                            wrapText(texts[176], 1, 224, 248),
                        };
                        drawParagraphs(paragraphs, 1, 0, 120, 10, Graphics.HCENTER|Graphics.TOP, 12);
                    }
                    break;
                }

                state = 87;
                loadImage(-1, false);
                break;

            default:
                break;
        }

        needsRedraw = false;
    }

    private void drawScene(boolean scene1) {
        drawSprites(scene1, -1, -1);
    }

    private void drawSprites(boolean scene1, int flip, int frame) {
		int k;

        if(scene1) {
			for(int i = 10; i >= 0; i--)
                if(((inputStates[boneOrder[i]] >> 8) & 0xff) != 8) {
					k = boneOrder[i];

					if(boneOrder[i] == 0) {
						if(positions[2] != 0)
							graphics.setClip(0, 0, 240, bossTimer);
						// Positions have 6 fraction bits. Adding 32 before the shift rounds to the
						// nearest unit, so 95 becomes 1 and 96 becomes 2. The height is passed
						// without the shift.
						projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, positions[2]);

						if(frame >= 0) {
                            spriteRenderer.draw(screenX, screenY, sfx[1], 10, flip, frame);
                        }

						spriteRenderer.draw(screenX, screenY, sfx[2], 8, offsetX2, offsetY);

						// Resets the clip that was narrowed for the airborne player. The area
						// starts below images[15], offset by colScroll.
						graphics.setClip(0, colScroll + images[15].getHeight(), 240, 298);
					} else {
						// shadow under airborne objects
						if(positions[boneOrder[i] * 3 + 2] > 0 && Math.abs(positions[boneOrder[i] * 3]) < 1636) {
							// The shadow is drawn at height 0 before the entity, so the entity
							// covers it.
							projectPoint(positions[k * 3] + 32 >> 6, positions[k * 3 + 1] + 32 >> 6, 0);
							graphics.setColor(0xe38c1b);
							graphics.fillArc(screenX - 7, screenY - 4, 14, 8, 0, 360);
						}

						projectPoint(positions[k * 3] + 32 >> 6, positions[k * 3 + 1] + 32 >> 6, positions[k * 3 + 2]);

						int j_4 = inputStates[k] & 0xf;
						int k_4 = inputStates[k] >> 4 & 0xf;
						// Frame 0 is used when the row nibble is 0 or the frame nibble is 15.
						if(k_4 == 0)
							j_4 = 0;
						if(j_4 == 15)
							j_4 = 0;

                        spriteRenderer.draw(screenX, screenY, sfx[3], 11, k_4, j_4);
					}
				}

		} else {
			for(int i = 10; i >= 0; i--)
                if(((inputStates[boneOrder[i]] >> 8) & 0xff) != 8) {
					k = boneOrder[i];
					projectPoint(positions[k * 3] + 32 >> 6, positions[k * 3 + 1] + 32 >> 6, positions[k * 3 + 2]);

					if(boneOrder[i] == 0) {
						if(offsetY >= 0) {

							if(frame >= 0) {
                                spriteRenderer.draw(screenX, screenY, sfx[1], 10, flip, frame);
                            }

							spriteRenderer.draw(screenX, screenY, sfx[2], 8, offsetX2, offsetY);
						}

					} else {
						// For entities 5, 8 and 9, the extra layer is drawn only while entity 1, 2
						// or 3 (in that order) is hidden.
						if((boneOrder[i] != 5 || (inputStates[1] >> 8 & 0xff) == 8) && (boneOrder[i] != 8 || (inputStates[2] >> 8 & 0xff) == 8) && (boneOrder[i] != 9 || (inputStates[3] >> 8 & 0xff) == 8))
							spriteRenderer.draw(screenX, screenY, sfx[1], 10, 2, 0);
                        spriteRenderer.draw(screenX, screenY, sfx[1], 10, 1, 0);
					}
				}
		}
	}

	private boolean drawColumns(boolean flag2) {
        boolean flag3 = false;

        if(activeMask != 0) {
			// Entity 10's marker is drawn at ground level whenever activeMask is non-zero.
			projectPoint(positions[30] + 32 >> 6, positions[31] + 32 >> 6, 0);
            spriteRenderer.draw(screenX, screenY, sfx[1], 10, 1, 0);
		}

		for(int k1 = colData[drawBase + 0]; k1 >= 0; k1--) {
			boolean flip = (k1 & 1) == 1;

			// the player is drawn once the columns behind it are done
            if(flag2 && (k1 == 0 || positions[k1 * 3 + 1] < positions[1])) {
				flag2 = false;
				projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, 0);

				if(offsetY >= 0)
                    spriteRenderer.draw(screenX, screenY, sfx[2], 8, offsetX2, offsetY);
			}

			projectPoint(positions[k1 * 3] + 32 >> 6, positions[k1 * 3 + 1] + 32 >> 6, 0);
			int xl = positions[k1 * 3 + 2];
			// Worked example for a height of 30: width 3, grey 218, and a coloured band 7 px tall
			// that starts 21 px above the base.
			int monsterHeight = 1 + xl / 15;
			int tileIndex = xl / 4;
			int illuminate = 128 + xl * 3;

			// sample the path between the previous and the current player position
            if(k1 != 0 && Math.abs(positions[k1 * 3 + 1] - positions[1]) < 3 * velocities[1]) {
				int k = positions[0] - velocities[0];
				int l1 = positions[1] - velocities[1];
				// Once flag3 is set it stays true, so every later column also blinks red.
				for(int i2 = 0; !flag3 && i2 < 8; i2++) {
					if(Math.abs(positions[k1 * 3 + 1] - l1) < 3 * velocities[1] / 8) {
						if(flip) {
							// Odd columns are hit from the right side (x at most column x + 896);
							// even columns are hit from the left side (x at least column x - 896).
							if(k <= positions[k1 * 3] + 896) {
								flag3 = true;
								break;
							}
                        } else if(k >= positions[k1 * 3] - 896) {
							flag3 = true;
							break;
						}
					}
					k = (positions[0] - velocities[0]) + velocities[0] / (i2 + 1);
					l1 = (positions[1] - velocities[1]) + velocities[1] / (i2 + 1);
				}
            }

			if(flip) {
				if(flag3 && blinkToggle)
					graphics.setColor(illuminate << 16);
				else
					graphics.setColor(illuminate << 16 | illuminate << 8 | illuminate);
				graphics.fillRect(screenX - monsterHeight, screenY - xl, monsterHeight, xl);
				graphics.setColor(0x0000ff);
				graphics.fillRect(screenX - monsterHeight, screenY - 3 * tileIndex, monsterHeight, tileIndex);
			} else {
                if(flag3 && blinkToggle)
					graphics.setColor(illuminate << 16);
				else
					graphics.setColor(illuminate << 16 | illuminate << 8 | illuminate);
				graphics.fillRect(screenX, screenY - xl, monsterHeight, xl);
				graphics.setColor(0x00ff00);
                graphics.fillRect(screenX, screenY - 3 * tileIndex, monsterHeight, tileIndex);
			}
		}

		return flag3;
	}

	/**
	 * The entity's position and velocity triples and its inputStates word are cleared.
	 */
	private void resetEntity(int i) {
        positions[i * 3] = 0;
        positions[i * 3 + 1] = 0;
        positions[i * 3 + 2] = 0;
        velocities[i * 3] = 0;
        velocities[i * 3 + 1] = 0;
        velocities[i * 3 + 2] = 0;
        inputStates[i] = 0;
    }
}
