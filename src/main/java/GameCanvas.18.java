import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	// Maps pointer presses and drags onto menu selections and key states.
	private void handleInput() {

		// pointer also controls menus
		if ((pressX == -1 || pressY == -1) && (dragX == -1 || dragY == -1)) {
			// A -1 on either axis means that pointer is absent. The method acts only when a press
			// or a drag has both coordinates set.
			return;
		}
		if (pressedIn(0, 275, 30, 25)) {
			keyPressed(-6);
			return;
		}
		if (pressedIn(210, 275, 30, 25)) {
			keyPressed(-7);
			// State 67 checks its own regions too, so a press in this corner also goes on to them.
			if (state != 67) {
				return;
			}
		}
		if (state == 11) {
			// Throughout the menus, the first tap on an entry selects it, and a second tap on the
			// selected entry sets the confirm key state.
			if (pressedIn(75, 188, 95, 13)) {
				if (selected == 1) {
					selected = 0;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(75, 208, 95, 13)) {
				if (selected == 0) {
					selected = 1;
				} else {
					keyStates[5] = -1;
				}
			}
			// The redraw is requested even when the press hit no entry.
			needsRedraw = true;
			return;
		} else if (state == 14) {
			if (pressedIn(63, 82, 117, 14)) {
				if (selected != 0) {
					selected = 0;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 109, 117, 14)) {
				if (selected != 1) {
					selected = 1;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 136, 117, 14)) {
				if (selected != 2) {
					selected = 2;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 163, 117, 14)) {
				if (selected != 3) {
					selected = 3;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 190, 117, 14)) {
				if (selected != 4) {
					selected = 4;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 217, 117, 14)) {
				if (selected != 5) {
					selected = 5;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 244, 117, 14)) {
				// The last entry takes no input until GameLauncher.unlocked is set.
				if (GameLauncher.unlocked) {
					if (selected != 6) {
						selected = 6;
					} else {
						keyStates[5] = -1;
					}
				}
			}
			needsRedraw = true;
			return;
		} else if (state == 23) {
			if (pressedIn(222, 60, 10, 14)) {
				keyStates[4] = -1;
				return;
			} else if (pressedIn(8, 60, 10, 14)) {
				keyStates[3] = -1;
			}
			return;
		} else if (state == 17) {
			if (pressedIn(29, 122, 91, 15)) {
				selected = 0;
			}
			if (pressedIn(125, 125, 10, 15)) {
				// An arrow moves the selection to row 0 first. Only a press made while already on
				// row 0 steps the value.
				if (selected != 0) {
					selected = 0;
				} else {
					keyStates[3] = -1;
				}
			}
			if (pressedIn(167, 125, 10, 15)) {
				if (selected != 0) {
					selected = 0;
				} else {
					keyStates[4] = -1;
				}
			}
			if (pressedIn(39, 189, 138, 20)) {
				if (selected != 2) {
					selected = 2;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(39, 154, 138, 20)) {
				if (selected != 1) {
					selected = 1;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(39, 224, 138, 20)) {
				if (selected != 3) {
					selected = 3;
				} else {
					keyStates[5] = -1;
				}
			}
			// This runs on every pointer event here, so selected must stay within 0..3 to load
			// images 39..42.
			loadImage(39 + selected, true);
			needsRedraw = true;
			return;
		} else if (state == 33) {
			if (pressedIn(86, 142, 70, 15)) {
				if (selected != 0) {
					selected = 0;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(86, 162, 70, 15)) {
				if (selected != 1) {
					selected = 1;
				} else {
					keyStates[5] = -1;
				}
			}
			needsRedraw = true;
			return;
		} else if (state == 28) {
			return;
		} else if (state == 36) {
			// The low three bits of flags hold a mode and bits 3-4 hold a two-bit count. The test
			// comes down to mode 2 with either a nonzero count or currentPlayer 1. The 3x2 grid
			// then applies, and a cell reacts only while its state2 entry is 1.
			if (((flags & 0x07) == 2 && ((flags & 0x18) >> 3) > 0)
					|| ((flags & 0x07) == 2 && ((flags & 0x18) >> 3) == 0 && currentPlayer == 1)) {
				if (pressedIn(45, 80, 45, 45) && state2[0] == 1) {
					if (cursorPositions[currentPlayer] != 0) {
						cursorPositions[currentPlayer] = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(98, 80, 45, 45) && state2[1] == 1) {
					if (cursorPositions[currentPlayer] != 1) {
						cursorPositions[currentPlayer] = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(151, 80, 45, 45) && state2[2] == 1) {
					if (cursorPositions[currentPlayer] != 2) {
						cursorPositions[currentPlayer] = 2;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(45, 141, 45, 45) && state2[3] == 1) {
					if (cursorPositions[currentPlayer] != 3) {
						cursorPositions[currentPlayer] = 3;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(98, 141, 45, 45) && state2[4] == 1) {
					if (cursorPositions[currentPlayer] != 4) {
						cursorPositions[currentPlayer] = 4;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(151, 141, 45, 45) && state2[5] == 1) {
					if (cursorPositions[currentPlayer] != 5) {
						cursorPositions[currentPlayer] = 5;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else {
				// A confirm or a miss returns without a redraw.
				if (pressedIn(60, 79, 53, 47)) {
					if (cursorPositions[currentPlayer] != 0) {
						cursorPositions[currentPlayer] = 0;
					} else {
						keyStates[5] = -1;
						return;
					}
				} else if (pressedIn(127, 79, 53, 47)) {
					if (cursorPositions[currentPlayer] != 1) {
						cursorPositions[currentPlayer] = 1;
					} else {
						keyStates[5] = -1;
						return;
					}
				} else {
					return;
				}
				needsRedraw = true;
				return;
			}
		} else if (state == 65) {
			// When this holds, the code falls out of the chain to the shared confirm at the end.
			if (lastAction != 0 && (buttons != 0 || currentPlayer != 0 || !active)) {
				// confirmed by the key state set below
			} else {
				if (pressedIn(173, 137, 50, 40)) {
					if (selected != 0) {
						selected = 0;
						return;
					}
					keyStates[5] = -1;
					return;
				}
				if (pressedIn(173, 187, 50, 40)) {
					if (selected != 1) {
						selected = 1;
						return;
					}
					keyStates[5] = -1;
					return;
				}
				return;
			}
		} else if (state == 67) {
			if (state2[3] == 2) {
				if (pressedIn(130, 92, 30, 54)) {
					keyStates[1] = -1;
				} else if (pressedIn(130, 150, 30, 54)) {
					keyStates[2] = -1;
				} else if (pressedIn(24, 254, 90, 23)
						|| pressedIn(77, 123, 45, 41)) {
					keyStates[5] = -1;
					// The press is cleared so later calls do not confirm it again. With no drag
					// under way, they stop at the first check.
					pressY = -1;
					pressX = -1;
				}
			} else if (state2[3] == 1) {
				if (pressedIn(217, 139, 20, 22)) {
					keyStates[4] = -1;
				} else if (pressedIn(53, 139, 20, 22)) {
					keyStates[3] = -1;
				} else if (pressedIn(105, 95, 30, 20)) {
					keyStates[1] = -1;
				} else if (pressedIn(105, 183, 30, 20)) {
					keyStates[2] = -1;
				} else if (pressedIn(126, 254, 90, 23)) {
					keyStates[5] = -1;
					pressY = -1;
					pressX = -1;
				}
			} else {
				if (pressedIn(24, 254, 90, 23)) {
					keyStates[7] = -1;
				} else if (pressedIn(126, 254, 90, 23)) {
					keyStates[8] = -1;
				} else if (draggedIn(0, 200, 240, 54)) {
					// Drags of one pixel or less are ignored. The nudge runs opposite to the drag
					// and is clamped to -15..15; lastDragX 100 and dragX 110 give state2[5] -= 10.
					if (dragX > lastDragX + 1) {
						state2[5] -= dragX - lastDragX;
						if (state2[5] < -15) {
							state2[5] = (short) -15;
						}
					} else if (dragX < lastDragX - 1) {
						state2[5] += lastDragX - dragX;
						if (state2[5] > 15) {
							state2[5] = (short) 15;
						}
					}
					state2[7] = (short) 2;
				} else if (pressedIn(50, 98, 134, 15)) {
					keyStates[5] = -1;
				}
				// The nudge is added to aim once and then cleared below, so a held drag does not
				// add it twice. aim stays within -65..65, and state2[7] becomes 1 when a limit is
				// hit.
				aim += state2[5];
				if (aim > 65) {
					aim = (short) 65;
					state2[5] = (short) 0;
					state2[7] = (short) 1;
				}
				if (aim < -65) {
					aim = (short) -65;
					state2[5] = (short) 0;
					state2[7] = (short) 1;
				}
				// positions[0] always mirrors aim with the sign flipped.
				positions[0] = (int) (-aim);
				positions[1] = (int) 0;
				state2[5] = (short) 0;
				return;
			}
			return;
		} else if (state == 69) {
			// This region covers the whole 240x298 area, so any press counts.
			if (pressedIn(0, 0, 240, 298)) {
				// This is true only when state2[0] is in 119..132.
				soundEnabled = state2[0] > 118 && state2[0] <= 132;
				// This scales state2[0] to 0..64 over 0..132; 66 gives 4224 / 132 = 32.
				progress = (state2[0] << 6) / 132;
				// Values up to 132 move to state 70. Larger values start the match, with the
				// camera pushed toward the side positions[0] is on.
				if (state2[0] <= 132) {
					state = 70;
					return;
				}
				if (positions[0] >= 0) {
					camDx = 128;
				} else {
					camDx = -128;
				}
				camDy = 64;
				state = 72;
				loadImage(-1, false);
				cancelActivity(500);
				startMatch(true, true, 5);
				return;
			}
			return;
		} else {
			if (state == 71) {
				state = 72;
				return;
			}
			if (state == 73) {
				if (pressedIn(168, 88, 70, 62)) {
					keyPressed(-4);
				} else if (pressedIn(98, 88, 70, 62)) {
					keyPressed(-3);
				} else if ((((dragX - 125 > ((positions[0] + 32) >> 6)) && (dragging)))) {
					keyPressed(-4);
				} else if ((((dragX - 125 < ((positions[0] + 32) >> 6)) && (dragging)))) {
					keyPressed(-3);
				}
				return;
			}
			if (state == 48) {
				if (pressedIn(63, 142, 114, 14)) {
					if (selected != 0) {
						selected = 0;
					} else {
						keyStates[5] = -1;
					}
				}
				if (pressedIn(63, 169, 114, 14)) {
					if (selected != 1) {
						selected = 1;
					} else {
						// This entry confirms only when bit 0x1000 of achievementBits is set, and
						// the next entry only when one of the low two bits is set.
						if ((achievementBits & 0x1000) != 0) {
							keyStates[5] = -1;
						}
					}
				}
				if (pressedIn(63, 196, 114, 14)) {
					if (selected != 2) {
						selected = 2;
					} else if ((achievementBits & 0x03) != 0) {
						keyStates[5] = -1;
					}
				}
				if (pressedIn(63, 223, 114, 14)) {
					if (selected != 3) {
						selected = 3;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 20) {
				if (pressedIn(0, 0, 240, 298)) {
					keyPressed(-7);
				}
				return;
			} else if (state == 45) {
				if (pressedIn(10, 140, 220, 10)) {
					if (selected != 0) {
						selected = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 158, 220, 10)) {
					if (selected != 1) {
						selected = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 176, 220, 10)) {
					if (selected != 2) {
						selected = 2;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 194, 220, 10)) {
					if (selected != 3) {
						selected = 3;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 212, 220, 10)) {
					if (selected != 4) {
						selected = 4;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 86) {
				// In mode 3, outside the bonusTimer 5 and animStep 1 case, the two halves of the
				// screen are choices. In every other case any pointer input confirms.
				if ((flags & 0x07) == 3
						&& (!(bonusTimer == 5 && animStep == 1))) {
					if (pressedIn(0, 116, 95, 99)) {
						if (selected != 0) {
							selected = 0;
						} else {
							keyStates[5] = -1;
						}
					} else if (pressedIn(145, 116, 95, 99)) {
						if (selected != 1) {
							selected = 1;
						} else {
							keyStates[5] = -1;
						}
					}
				} else {
					keyStates[5] = -1;
				}
				needsRedraw = true;
				return;
			} else if (state == 54) {
				if (pressedIn(39, 141, 161, 14)) {
					if (selected != 0) {
						selected = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(39, 168, 161, 14)) {
					if (selected != 1) {
						selected = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(39, 195, 161, 14)) {
					if (selected != 2) {
						selected = 2;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(39, 222, 161, 14)) {
					if (selected != 3) {
						selected = 3;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 42) {
				if (pressedIn(57, 160, 124, 24)) {
					if (selected != 0) {
						selected = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(57, 195, 124, 24)) {
					if (selected != 1) {
						selected = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(57, 230, 124, 24)) {
					if (selected != 2) {
						selected = 2;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 51) {
				if (pressedIn(38, 90, 165, 20)) {
					// Scrolling up needs a nonzero next entry, or dataBuffer[9] equal to 4 at
					// index 9. So state2[4] must stay within 0..9, and dataBuffer must hold at
					// least ten bytes.
					if (state2[4] < 9 && dataBuffer[state2[4] + 1] != 0) {
						state2[3] = 4;
					} else if (state2[4] == 9 && dataBuffer[state2[4]] == 4) {
						state2[3] = 4;
					} else {
						state2[3] = 0;
					}
					return;
				}
				if (pressedIn(38, 195, 165, 20)) {
					if (state2[4] > 0) {
						state2[3] = -4;
					}
					return;
				}
				// This band lies between the up and down strips, which are tested first.
				if (pressedIn(38, 110, 165, 85)) {
					keyStates[5] = -1;
					return;
				}
				return;
			} else if (state == 88) {
				if (pressedIn(39, 78, 161, 14)) {
					if (selected != 0) {
						selected = 0;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 101, 161, 14)) {
					if (selected != 1) {
						selected = 1;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 124, 161, 14)) {
					if (selected != 2) {
						selected = 2;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 147, 161, 14)) {
					if (selected != 3) {
						selected = 3;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 170, 161, 14)) {
					// In modes 3 and 4 these rows map one index higher, so a pointer never sets
					// index 4 there.
					if (selected != ((flags & 0x7) == 4 || (flags & 0x7) == 3 ? 5
							: 4)) {
						selected = (byte) ((flags & 0x7) == 4
								|| (flags & 0x7) == 3 ? 5 : 4);
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 193, 161, 14)) {
					if (selected != ((flags & 0x7) == 4 || (flags & 0x7) == 3 ? 6
							: 5)) {
						selected = (byte) ((flags & 0x7) == 4
								|| (flags & 0x7) == 3 ? 6 : 5);
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 216, 161, 14)) {
					if (selected != 6) {
						selected = 6;
						return;
					}
					keyStates[5] = -1;
				}
				return;
			} else if (state == 91) {
				if (pressedIn(217, 139, 20, 22)) {
					keyStates[4] = -1;
				} else if (pressedIn(53, 139, 20, 22)) {
					keyStates[3] = -1;
				} else if (pressedIn(105, 95, 30, 20)) {
					keyStates[1] = -1;
				} else if (pressedIn(105, 183, 30, 20)) {
					keyStates[2] = -1;
				} else {
					keyStates[5] = -1;
				}
				return;
			} else if (state == 86 && (flags & 0x07) == 2) {
				if (pressedIn(217, 139, 20, 22)) {
					keyStates[4] = -1;
				} else if (pressedIn(53, 139, 20, 22)) {
					keyStates[3] = -1;
				} else {
					keyStates[5] = -1;
				}
				return;
			} else if (state == 8) {
				String locale = "";
				if (pressedIn(85, 178, 70, 10)) {
					if (selected != 0) {
						selected = 0;
						// textIndex follows the selection, so the confirm applies the locale that
						// is highlighted.
						textIndex = 0;
					} else {
						// localeCodes needs at least six entries, one for each row.
						locale = localeCodes[textIndex];
						setLocale(locale);
						loadImageData(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 194, 70, 10)) {
					if (selected != 1) {
						selected = 1;
						textIndex = 1;
					} else {
						locale = localeCodes[textIndex];
						setLocale(locale);
						loadImageData(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 210, 70, 10)) {
					if (selected != 2) {
						selected = 2;
						textIndex = 2;
					} else {
						locale = localeCodes[textIndex];
						setLocale(locale);
						loadImageData(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 226, 70, 10)) {
					if (selected != 3) {
						selected = 3;
						textIndex = 3;
					} else {
						locale = localeCodes[textIndex];
						setLocale(locale);
						loadImageData(0);
						keyStates[5] = -1;
					}
				}
				if (pressedIn(85, 242, 70, 10)) {
					if (selected != 4) {
						selected = 4;
						textIndex = 4;
					} else {
						locale = localeCodes[textIndex];
						setLocale(locale);
						loadImageData(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 258, 70, 10)) {
					if (selected != 5) {
						selected = 5;
						textIndex = 5;
					} else {
						locale = localeCodes[textIndex];
						setLocale(locale);
						loadImageData(0);
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 39) {
				return;
			} else {
				// In states with no layout of their own, any pointer input confirms.
				keyStates[5] = -1;
				return;
			}
		}

		// Only state 65 reaches this line, through its empty branch.
		keyStates[5] = -1;
	}

    /**
     * This holds a reference to BASE_VALUES, not a copy, so writes through it change the shared
     * array.
     */
    public int[] baseValues = BASE_VALUES;
    public int flags;
    public byte textIndex;
    public byte[] dataBuffer;
    public int counter;
    public int delay;
    public short[] shortValues;
    public int phase;
    public boolean soundEnabled;
    public int index;
    public int[] positions;
    public int[] cursorPositions;
    public int currentPlayer;
    public int bonusTimer;
    public byte buttons;
    public int[][][] frameSequences = {{{46, 42, 43}, {17, 18, 19}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}},
            {{0, 1}, {74, 75}, {11, 13}, {2, 3}, {47, 48}}};
    public int[] state2;
    public int aim;
    public int camDx;
    public int camDy;
    public int progress;
    public int offset;
    public int limit;
    public int animStep;
    private static short achievementBits;
    public int lastAction = -1;
    public boolean active = false;
    public int lastDragX;
    public int selected;
    public static String[] localeCodes;
    /**
     * These statics are shared by every instance and read by the input handler.
     */
    public static boolean needsRedraw;
    public static byte state;
    public static byte[] keyStates;
    public static int pressX;
    public static int pressY;
    public static int dragX;
    public static int dragY;
    private static boolean dragging;
}
