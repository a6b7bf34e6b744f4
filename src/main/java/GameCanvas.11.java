import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	public int frameCount;
	public int flags;
	public int timer;
	public int positions[];
	public int inputStates[];
	public int velocities[];
	public boolean collided[];
	public int attackCounts[];
	public int selected;
	public int choiceValues[];
	private boolean separateUnits(int index) {
		boolean moved = false;
		int unit = index;
		int range = 448;
		int factor = 2;
		if ((inputStates[unit] >> 8 & 0xFF) == 7) { return false; }
		// Counts down so entry 0 is checked last; the range and factor it sets cannot change the
		// checks for entries 10 to 1.
		for ( int other = 10; other >= 0; other-- ) {
			if (!collided[other]) {
				if ((inputStates[other] >> 8 & 0xFF) != 8&& (inputStates[other] >> 8 & 0xFF) != 7 && other != unit ) {
					if (other == 0) {
						// entry 0 only hits a unit that stands still while entry 0 itself moves
						if (velocities[unit * 3 + 0] != 0 || velocities[unit * 3 + 1] != 0 || (velocities[other * 3 + 0] == 0 && velocities[other * 3 + 1] == 0)
								|| (inputStates[0] >> 8 & 0xFF) == 3 || (inputStates[0] >> 8 & 0xFF) == 4) {
							continue;
						}
							
						// Mode 3 (flags & 0x7) widens the reach to 896 unless bits 8-11 equal 2;
						// otherwise 832. Example: 448 + 896 = 1344 per axis.
						range = (flags & 0x7) == 3 && (!((flags & 0x7) == 3) || ((flags & 0xF00) >> 8 != 2)) ? 448 * 2: 448 * 2 - 64;
							
						// Mode 2 gives factor 10; otherwise choiceValues[selected] + 10.
						factor = (flags & 0x7) == 2 ? 2 * 5 : 5 + choiceValues[selected] - 5 + 10;
						if (Math.abs(positions[(unit * 3) + 1] - positions[(other * 3) + 1]) > 448 + range || Math.abs(positions[(unit * 3)] - positions[(other * 3)]) > 448 + range
								|| positions[(other * 3) + 1] > 126784) {
							continue;
						}
					} else if ((velocities[(unit * 3) + 0] == 0 && velocities[(unit * 3) + 1] == 0) || positions[(other * 3) + 1] > 126016 || velocities[(other * 3) + 0] != 0 || velocities[(other * 3) + 1] != 0
							|| velocities[(other * 3) + 2] != 0 || Math.abs(positions[(unit * 3) + 1] - positions[(other * 3) + 1]) > 448 + range || Math.abs(positions[(unit * 3) + 0] - positions[(other * 3) + 0]) > 448 + range) {
						continue;
					}
					moved |= true;
					if (other != 0) {
						// Entry 0 is never marked, so it stays available to further units.
						collided[other] = true;
					}
					collided[unit] = true;
					final int posDiff = GloftMNBO.atan2(positions[(other * 3) + 0] - positions[(unit * 3) + 0], positions[(other * 3) + 1] - positions[(unit * 3) + 1]);
					final int cos = GloftMNBO.cos(posDiff);
					final int sin = GloftMNBO.sin(posDiff);
					// Closing speed along the contact line, scaled by 2 / (factor + 2); with
					// factor 2 it is halved.
					final int znvelocity = ((((cos * velocities[(unit * 3) + 0] + sin * velocities[(unit * 3) + 1]) - (cos * velocities[(other * 3) + 0] + sin * velocities[(other * 3) + 1])) * 2)  / (factor + 2)) ;
					velocities[(unit * 3) + 1] *= 5;
					velocities[(unit * 3) + 1] /= 4;
					// Two rounded shifts by 6 divide by 4096 in total.
					velocities[(unit * 3) + 0] -=  ((((cos) * znvelocity  * factor +32) >> 6) + 32) >> 6;
					velocities[(unit * 3) + 1] -= ((((sin) * znvelocity * factor + 32) >> 6) + 32) >> 6;
		
						velocities[(unit * 3) + 0] *= 7;
						velocities[(unit * 3) + 0] /= 8;
					velocities[(unit * 3) + 1] *= 7;
					velocities[(unit * 3) + 1] /= 8;
		
					// Vertical velocity is never left negative.
					if (velocities[(unit * 3) + 1] < 0) {
						velocities[(unit * 3) + 1] = 0;
					}
					if (other == 0) {
						// velocities[1] is entry 0's vertical speed, not this unit's.
						if (velocities[1] > 1350) {
		
							// Keeps the low byte, then clears bits 4-7 and sets the low nibble to
							// 0xF.
							inputStates[unit] = inputStates[unit] & 0xff | 0x100;
							inputStates[unit] = inputStates[unit] & 0xff0F | 0x0;
							inputStates[unit] = inputStates[unit] & 0xFFF0 | 0xF;
							velocities[(unit) * 3 + 2] = 4;
							if (Math.abs(positions[0]) < 768) {
								velocities[(unit) * 3 + 1] *= 5;
								velocities[(unit) * 3 + 1] /= 6;
							} else {
								velocities[(unit) * 3 + 1] *= 3;
								velocities[(unit) * 3 + 1] /= 2;
							}
			
						} else {
							inputStates[unit] = inputStates[unit] & 0xff | 0x200;
							velocities[(unit) * 3 + 2] = 2;
							inputStates[unit] = inputStates[unit] & 0xff0F | 0;
							inputStates[unit] = inputStates[unit] & 0xFFF0 | 0xF;
							velocities[(unit) * 3 + 1] *= 2;
							velocities[(unit) * 3 + 1] /= 3;
						}
						
						// Entry 0 takes a quarter of the push, always with factor 2.
						velocities[(other) * 3] += (((((cos) * znvelocity *  2) +32) >> 6) + 32) >> 6 >> 2;
						velocities[(other) * 3 + 1] += (((((sin) * znvelocity  *  2) + 32) >> 6) + 32) >> 6 >> 2;
					} else {
						velocities[(other) * 3] += (((((cos) *  2 * znvelocity) +32) >> 6) + 32) >> 6;
						velocities[(other) * 3 + 1] += (((((sin) * 2 * znvelocity ) + 32) >> 6) + 32) >> 6;
		
						velocities[(unit) * 3 + 1] *= 3;
						velocities[(unit) * 3 + 1] /= 2;
						velocities[(other) * 3 + 1] *= 3; 
						velocities[(other) * 3 + 1] /= 2;
		
						attackCounts[other] = 0;
						switch (inputStates[unit] >> 8 & 0xff) {
						case 1:
							
		
							if (velocities[(unit) * 3 + 2] < 0) {
								inputStates[unit] = inputStates[unit] & 0xFF | 0x300;
							}
							inputStates[other] = inputStates[other] & 0xFF | 0x200;
							velocities[(other) * 3 + 2] = 2;
							break;
						case 2:
							// Also reads entry 0's vertical speed.
							if (velocities[1] < 1060) {
								inputStates[unit] = inputStates[unit] & 0xff | 0x500;
								inputStates[other] = inputStates[other] & 0xff | 0x600;
		
							} else {
								if(velocities[(unit) * 3 + 1] > 100) {
									inputStates[unit] = inputStates[unit] & 0xff | 0x200;
								} else {
									inputStates[unit] = inputStates[unit] & 0xff | 0x300;
								}
								
								inputStates[other] = inputStates[other] & 0xff | 0x300;
							}
							break;
						case 5:
							inputStates[unit] = inputStates[unit] & 0xff | 0x700;
							inputStates[other] = inputStates[other] & 0xff | 0x600;
		
							velocities[(other) * 3 + 0] = 0;
							velocities[(other) * 3 + 1] = 0;
							break;
						case 3:
							inputStates[other] = inputStates[other] & 0xff | 0x500;
							inputStates[unit] = inputStates[unit] & 0xff | 0x500;
		
							break;
						case 6:
							inputStates[other] = inputStates[other] & 0xff | 0x600;
							break;
						case 0:
						case 4:
						case 7:
						case 8:
						default:
							break;
						}
		
						// An entry left in state 0 loses horizontal drift.
						if ((inputStates[other] >> 8 & 0xFF) == 0 && velocities[(other) * 3] != 0) {
							velocities[(other) * 3] = 0;
						}
					}
		
					if (velocities[(unit) * 3 + 1] < 0) {
						velocities[(unit) * 3 + 1] = 0;
					}
					if (velocities[(other) * 3 + 1] < 0) {
						velocities[(other) * 3 + 1] = 0;
					}
				}
			}
		}
		return moved;
	}
}
