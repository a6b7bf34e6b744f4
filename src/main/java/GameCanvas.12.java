import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public boolean dirty;
	public int mode;
	public int[] table;
	public int step;
	public int counter;
	public int[] positions; // 0,1=x,y * 64
	// bits 8-15 = state, bits 4-7 = sub mode, bits 0-3 = direction
	public int[] inputStates;
	public int[] velocities;
	public boolean[] collided;
	public int[] attackCounts;
	public int anchorZ;
	public int boundary;
	public static Image[] images;
	public static Graphics graphics;
	public static byte[] keyStates;

	/**
	 * Moves units 1 to 10, then unit 0, by one frame. Returns true only if every unit 1 to 10 ends
	 * in state 0, 7 or 8, or if unit 0 is in state 3 while keyStates[5] is negative.
	 */
	private boolean updateSprites(int phase, boolean win) {
		boolean flag = true;
		int timer = 0;
		for (int u = 0; u <= 10; u++) {
			collided[u] = false;
		}
		for (int u = 10; u > 0; u--) {
			if ((inputStates[u] >> 8 & 0xff) != 8) {
				boolean hit = false;
				hit = separateUnits(u);
				// Each unit moves half its velocity per frame in two quarter steps, with
				// separateUnits called before each one, so a hit in either step counts.
				positions[u * 3] += velocities[u * 3] / 4;
				positions[u * 3 + 1] += velocities[u * 3 + 1] / 4;
				hit |= separateUnits(u);
				positions[u * 3] += velocities[u * 3] / 4;
				positions[u * 3 + 1] += velocities[u * 3 + 1] / 4;
				if (!win) {
					// Only the first hit while anchorZ is 0 plays the sound and fills the band.
					// The clip stays set afterwards.
					if (anchorZ == 0 && hit) {
						anchorZ = 1;
						GloftMNBO.playSound(10, 1, 100, 0);
						graphics.setClip(
								0,
								images[15].getHeight() + (30 - (images[15].getHeight() - 50 >> 1)),
								240, 298 - images[15].getHeight());
						graphics.setColor(0xffffff);
						graphics.fillRect(
								0,
								images[15].getHeight() + (30 - (images[15].getHeight() - 50 >> 1)),
								240, 298 - images[15].getHeight());
					}
				}
				if (phase == 0
						&& !((inputStates[u] >> 8 & 0xff) == 8 || (inputStates[u] >> 8 & 0xff) == 0)) {
					if (positions[u * 3 + 1] > 125134) {
						velocities[u * 3] = 0;
						velocities[u * 3 + 1] = 0;
						// Masking with 0xff0f sets the sub mode and keeps state and direction.
						// Masking with 0xff sets the state and keeps the low byte.
						inputStates[u] = inputStates[u] & 0xff0f | 0x20;
						inputStates[u] = inputStates[u] & 0xff | 0x800;
					} else if (velocities[u * 3] == 0 && velocities[u * 3 + 1] == 0
							&& (inputStates[u] >> 8 & 0xff) != 6) {
						inputStates[u] = inputStates[u] & 0xff | 0x700;
						switch (inputStates[u] >> 4 & 0xf) {
						case 0:
							inputStates[u] = inputStates[u] & 0xff0f | 0x10;
							break;
						case 1:
							inputStates[u] = inputStates[u] & 0xff0f | 0x20;
							break;
						}
						positions[u * 3 + 2] += velocities[u * 3 + 2];
						velocities[u * 3 + 2] -= 2;
						if (positions[u * 3 + 2] < 0) {
							velocities[u * 3 + 2] = 0;
							positions[u * 3 + 2] = 0;
						}
					} else if (Math.abs(positions[u * 3]) >= 90 << 6
							|| (inputStates[u] >> 8 & 0xff) == 9) {
						int j = inputStates[u] & 0xf;
						positions[u * 3 + 2] += velocities[u * 3 + 2];
						velocities[u * 3 + 2] -= 2;
						if (positions[u * 3 + 2] < 0) {
							velocities[u * 3 + 2] = 0;
							positions[u * 3 + 2] = 0;
						}
						// Pulls x back from 5760 (90 << 6) to 5440 (85 << 6) on the same side and
						// keeps 81% of y velocity.
						positions[u * 3] = (85 << 6)
								* (positions[u * 3] >= 0 ? 1 : -1);
						velocities[u * 3] = 0;
						velocities[u * 3 + 1] = velocities[u * 3 + 1] * 81 / 100;
						// Directions 0 and 4 step once toward the unit's side; 1 and 3 become 2; 5
						// and 7 become 6.
						switch (j) {
						case 0:
						case 4:
							j = (positions[u * 3] >= 0 ? 1 : -1) + j;
							break;
						case 1:
						case 3:
							j = 2;
							break;
						case 5:
						case 7:
							j = 6;
							break;
						}
						inputStates[u] = inputStates[u] & 0xfff0 | j & 0xf;
						inputStates[u] = inputStates[u] & 0xff | 0x900;
						switch (inputStates[u] >> 4 & 0xf) {
						case 0:
							inputStates[u] = inputStates[u] & 0xff0f | 0x10;
							break;
						case 1:
							inputStates[u] = inputStates[u] & 0xff0f | 0x20;
							break;
						}
					} else {
						switch (inputStates[u] >> 8 & 0xff) {
						case 1:
							switch (inputStates[u] >> 4 & 0xf) {
							case 0:
								// direction from the velocity angle, in eight steps
								int i4 = (GloftMNBO.getAngle(velocities[u * 3],
										velocities[u * 3 + 1]) + (32 / 2));
								i4 = i4 / 32 & 0xff;
								if (i4 > 7) {
									i4 = 7;
								}
								inputStates[u] = inputStates[u] & 0xfff0 | i4 & 0xf;
								inputStates[u] = inputStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								inputStates[u] = inputStates[u] & 0xff0f | 0x20;
								int i5 = inputStates[u] & 0xf;
								if (velocities[u * 3] < 0) {
									i5--;
								} else {
									i5++;
								}
								if (i5 > 7) {
									i5 = 0;
								}
								if (i5 < 0) {
									i5 = 7;
								}
								inputStates[u] = inputStates[u] & 0xfff0 | i5 & 0xf;
								break;
							case 2:
								int i6 = inputStates[u] & 0xf;
								if (velocities[u * 3] < 0) {
									i6--;
								} else {
									i6++;
								}
								if (i6 > 7) {
									i6 = 0;
								}
								if (i6 < 0) {
									i6 = 7;
								}
								inputStates[u] = inputStates[u] & 0xfff0 | i6 & 0xf;
								break;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							// Because the test is <= 0, a unit already at zero lands on its first
							// frame in state 1.
							if (positions[u * 3 + 2] <= 0) {
								positions[u * 3 + 2] = 0;
								velocities[u * 3 + 2] = 0;
								inputStates[u] = inputStates[u] & 0xff | 0x300;
								attackCounts[u] = 0;
							}
							break;
						case 2:
							attackCounts[u]++;
							// Starting from a count of 0, three frames take 1 + 2 + 3 = 6 off both
							// x speed and y velocity.
							velocities[u * 3] -= (velocities[u * 3] >= 0 ? 1 : -1)
									* attackCounts[u];
							velocities[u * 3 + 1] -= attackCounts[u];
							switch (inputStates[u] >> 4 & 0xf) {
							case 0:
								// Direction 15 lies outside 0 to 7. It is replaced from the angle
								// plus 128 while sub mode stays 0, so sub mode 1 follows on the
								// next frame.
								if ((inputStates[u] & 0xf) == 15) {
									int i4 = (GloftMNBO.getAngle(velocities[u * 3],
											velocities[u * 3 + 1]) + 128 + (32 / 2));
									i4 = i4 / 32 & 0xff;
									if (i4 > 7) {
										i4 = 7;
									}
									inputStates[u] = inputStates[u] & 0xfff0 | i4 & 0xf;
								} else {
									inputStates[u] = inputStates[u] & 0xff0f | 0x10;
								}
								break;
							case 1:
								inputStates[u] = inputStates[u] & 0xff0f | 0x20;
								break;
							}
							if (Math.abs(velocities[u * 3])
									+ velocities[u * 3 + 1] < 100) {
								inputStates[u] = inputStates[u] & 0xff | 0x500;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						case 3:
							switch (inputStates[u] >> 4 & 0xf) {
							case 0:
								inputStates[u] = inputStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								inputStates[u] = inputStates[u] & 0xff0f | 0x20;
								break;
							case 2:
								attackCounts[u]++;
								// Together these keep about 72.9% of x velocity per frame, e.g.
								// 1000 becomes 810, then 729.
								velocities[u * 3] = velocities[u * 3] * 81 / 100;
								velocities[u * 3] = velocities[u * 3] * 90 / 100;
								velocities[u * 3 + 1] -= attackCounts[u];
								break;
							}
							int i5 = inputStates[u] & 0xf;
							if (velocities[u * 3] < 0) {
								i5--;
							} else if (velocities[u * 3] > 0) {
								i5++;
							}
							if (i5 > 7) {
								i5 = 0;
							}
							if (i5 < 0) {
								i5 = 7;
							}
							inputStates[u] = inputStates[u] & 0xfff0 | i5 & 0xf;
							if (velocities[u * 3 + 1] < 100) {
								inputStates[u] = inputStates[u] & 0xff | 0x500;
								attackCounts[u] = 0;
								// The third component advances here only on the frame the unit
								// leaves state 3.
								positions[u * 3 + 2] += velocities[u * 3 + 2];
								velocities[u * 3 + 2] -= 2;
								if (positions[u * 3 + 2] < 0) {
									velocities[u * 3 + 2] = 0;
									positions[u * 3 + 2] = 0;
								}
							}
							break;
						case 5:
							int j = 0;
							switch (inputStates[u] >> 4 & 0xf) {
							case 0:
								inputStates[u] = inputStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								inputStates[u] = inputStates[u] & 0xff0f | 0x20;
								break;
							case 2:
								attackCounts[u]++;
								break;
							}
							velocities[u * 3] = velocities[u * 3] * 81 / 100;
							velocities[u * 3 + 1] = velocities[u * 3 + 1] * 20 / 100;
							j = inputStates[u] & 0xf;
							if (velocities[u * 3] < -15) {
								j -= 2;
							} else if (velocities[u * 3] < 0) {
								j--;
							} else if (velocities[u * 3] > 15) {
								j += 2;
							} else if (velocities[u * 3] > 0) {
								j++;
							}
							while (j > 7) {
								j -= 7;
							}
							while (j < 0) {
								j += 7;
							}
							inputStates[u] = inputStates[u] & 0xfff0 | j & 0xf;
							// attackCounts grows only in sub mode 2, so this stops the unit on its
							// ninth frame there.
							if (attackCounts[u] > 8) {
								inputStates[u] = inputStates[u] & 0xff | 0x700;
								velocities[u * 3] = 0;
								velocities[u * 3 + 1] = 0;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						case 6:
							velocities[u * 3] = velocities[u * 3] * 20 / 100;
							velocities[u * 3 + 1] = velocities[u * 3 + 1] * 20 / 100;
							switch (inputStates[u] >> 4 & 0xf) {
							case 0:
								inputStates[u] = inputStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								inputStates[u] = inputStates[u] & 0xff0f | 0x20;
								break;
							case 2:
								attackCounts[u]++;
								if (velocities[u * 3 + 1] < 20) {
									inputStates[u] = inputStates[u] & 0xff | 0x700;
								}
								break;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						case 7:
							switch (inputStates[u] >> 4 & 0xf) {
							case 0:
								inputStates[u] = inputStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								inputStates[u] = inputStates[u] & 0xff0f | 0x20;
								break;
							}
							velocities[u * 3] = velocities[u * 3] * 20 / 100;
							velocities[u * 3 + 1] = velocities[u * 3 + 1] * 20 / 100;
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						}
					}
				}
				if (flag && (inputStates[u] >> 8 & 0xff) != 8
						&& (inputStates[u] >> 8 & 0xff) != 7
						&& (inputStates[u] >> 8 & 0xff) != 0) {
					flag = false;
				}
			}
		}
		positions[0] += velocities[0] / 2;
		positions[1] += velocities[1] / 2;
		if (positions[1] >= 126784) {
			// Unary minus binds before the shift, so the second test is x > -((boundary + 13) <<
			// 6). With boundary 100, both limits have magnitude 7232. Plain | evaluates both
			// sides.
			if (((counter == 0 && positions[0] < (boundary + 13) << 6) | (counter == 1 && positions[0] > -(boundary + 13) << 6))) {
				positions[2] = -10;
				positions[1] = 126784;
				velocities[0] = counter == 0 ? 16 << 6 : -16 << 6;
				velocities[1] = 0;
				inputStates[0] = inputStates[0] & 0xff | 0x400;
			} else if (positions[2] > -19) {
				positions[2] -= 4;
				inputStates[0] = inputStates[0] & 0xff | 0x300;
				velocities[0] = 0;
				velocities[1] = 0;
			} else {
				inputStates[0] = inputStates[0] & 0xff | 0x800;
			}
		} else {
			// boundary
			if (Math.abs(positions[0]) > boundary << 6) {
				if (!dirty) {
					GloftMNBO.playSound(11, 1, 80, 0);
					dirty = true;
				}
				if (positions[0] > 0) {
					// Each frame this closes a fifth of the gap to (boundary + 19) << 6. With
					// boundary 100 the target is 7616, so from 6500 the step is 223.
					positions[0] += ((boundary + 19 << 6) - positions[0]) / 5;
				} else {
					positions[0] += ((-boundary - 19 << 6) - positions[0]) / 5;
				}
				velocities[0] = 0;
				inputStates[0] = inputStates[0] & 0xff | 0x300;
			}
		}
		if ((inputStates[0] >> 8 & 0xff) == 3 && keyStates[5] < 0) {
			inputStates[0] = inputStates[0] & 0xff | 0x800;
			flag = true;
		}
		return flag;
	}


}
