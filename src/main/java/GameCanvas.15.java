import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas class of the game.
 * Implements the Runnable interface for the game loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Pairs in offsetTable follow the same order as the bits of activeMask.
     */
    public int[] valueTable = DEFAULT_VALUE_TABLE;
    public int flags;
    public byte textIndex;
    public String statusText;
    public int coins;
    public int timer;
    public short[] shortTable;
    public boolean active;
    public int index;
    public int bonusPoints;
    public int activeMask = 1023;
    public int[] offsetTable = {0, 1700, -18, 1735, 18, 1735, -36, 1770, 0, 1770, 36, 1770, -54, 1805, -18, 1805, 18, 1805, 54,
            1805};
    public String[] names;
    public int[] cursorPositions;
    public int selected;
    public int bonusTimer;
    public long startTime;
    public SpriteRenderer renderer;
    public SpriteSheet[] sprites;
    public int[] state2;
    public int valueU;
    public int valueV;
    public int valueW;
    public static byte[][] glyphBitmaps = new byte[4][28];
    public static char[] charBuffer = new char[4];
    public int baseX;
    public int baseY;
    public int screenX;
    public int screenY;
    public int focus = 2;
    public short[] animations;
    public long lastSaveMillis;
    public int buttonWidth;
    public int frameCount = 0;
    public int extraLives = 0;
    private int lastState = -1;
    private int inputState = 0;
    private boolean looping;
    private byte[] currentData;
    public int selectedItem;
    public static byte[][] imageData;
    public static Image[] images;
    public int[] activePalette;
    public static boolean animating;
    public static int frameTick;
    public static boolean actionPressed;
    public static byte state;
    public static byte nextState;
    public static long currentTime;
    public static Graphics graphics;

    /**
     * Draws the backdrop image, the projected guide lines and the active animations.
     */
	private void drawAnimations(boolean b) {		
		// The black fill above the backdrop is only needed when the backdrop's top edge sits below
		// the screen top.
		if (baseY - images[7].getHeight() > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, baseY - images[7].getHeight());
		}
		graphics.drawImage(
				images[7], 
				baseX,
				baseY,
				Graphics.HCENTER | Graphics.BOTTOM);

		// Projecting x = -200 and -100 at the near depth 0 and the far depth 1800 gives the start
		// point and the per-line step at each end. The four lines fall at x = -100, 0, 100 and
		// 200.
		projectPoint(-200, 0, 60);
		int x1 = screenX;
		projectPoint(-100, 0, 60);
		int x2 = screenX;
		int z1 = screenY;
		int dx1 = screenX - x1;
		projectPoint(-200, 1800, 60);
		int x3 = screenX;
		projectPoint(-100, 1800, 60);
		int x4 = screenX;
		int z2 = screenY;
		int dx2 = screenX - x3;
		graphics.setColor(0);
		for(int i = 4; i-- > 0;){
			graphics.drawLine(x2, z1, x4, z2);
			x2 += dx1;
			x4 += dx2;
		}
			
			
		// Each animation record is 7 shorts: a focus range [0, 1), a position (2 to 4), a sprite
		// group (5) and the current frame (6). Any leftover shorts are ignored.
		int chars = animations.length / 7;
		for(int k = 0; k < chars; ++k) {
			if(focus >= animations[7 * k + 0] && focus < animations[7 * k + 1]) {
				// The frame advances only on every fourth tick, and only when b is set and
				// animating is on.
				if(b && animating && frameTick % 4 == 0)
					++animations[7 * k + 6];
				projectPoint(animations[7 * k + 2], animations[7 * k + 3], animations[7 * k + 4]);
				// drawFrame's return value is stored back as the frame, so it can wrap or clamp
				// it.
				animations[7 * k + 6] = (short)renderer.drawFrame(screenX, screenY, sprites[4], 12, animations[7 * k + 5], animations[7 * k + 6]);
			}
		}
	}

    private static void drawProgressBar(int p1, boolean p2, boolean p3) {				
		// p1 runs 0 to 256 and maps to a bar width of 0 to 240. Example: 128 gives a 120 px bar
		// centered on the screen.
		int x = p1 * 240 / 256;

		if(p3) {
			graphics.setColor(0x420074);	
			graphics.fillRect(0, 0, 240, 298);
		}

		graphics.setColor(0xFE21E2);
		graphics.fillRect(240 /2 - x / 2, 285 -2, x, 1);
		
		if(p2)
			drawTextBytes(imageData[10], 0, 0, 240 /2, 285 + 18 - 20 -1, 3);
	}

    private boolean drawHand() {		
		graphics.setClip(0, 0, 240, 298);	
		if(state == 67  
				&& state2[3] != 2 && state2[3] != 1
				) {
			graphics.setColor(76, 4, 4);
			// The first call only measures the text width. The box is then filled over it and the
			// text is drawn again on top.
			buttonWidth = drawTextBytes(imageData[182], 1, 0, 240 /2 - 3, 100, 17);
			buttonWidth += 2 * 3;
			
			graphics.fillRect(240 /2 - buttonWidth / 2 - 3, 96, buttonWidth, 17);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(240 /2 - buttonWidth / 2 - 3, 96, buttonWidth, 17);
			drawTextBytes(imageData[182], 1, 0, 240 /2 - 3, 100, 17);
		}
				
		renderer.drawFrame(10, 10, sprites[5], 14, 0+ cursorPositions[selected], 0);
		if(names[selected] != null && names[selected] != "UNASSIGNED")				
			drawText(names[selected], 0, 0, 40 + 15, 15, 20);				
		else
			drawTextBytes(imageData[158 + cursorPositions[selected]], 0, 0, 40 + 15, 15, 20);

		if((flags & 7) == 3) {
			drawText((Math.min(5, 1 +bonusTimer)) + "/5", 0, 1, 40 + 15, 32, 20);
		} else if((flags & 7) == 4) {
			drawText((Math.min(3, 1 + bonusPoints)) + "/3", 0, 1, 40 + 15, 32, 20);			
		} else if(textIndex == 0 || textIndex == 4) {
			drawText((int) charBuffer[selected] + "", 0, 1, 40 + 15, 32, 20);
		} else if(textIndex == 1 
			|| textIndex == 2
			|| textIndex == 3
			|| textIndex == 5) {
			drawText((int) charBuffer[selected] + " PTS", 0, 1, 40 + 15, 32, 20);
		}		

		if((flags & 7) != 4
				&& (state < 87 
					|| nextState >= 65 && nextState <= 85)
				) {
			graphics.drawImage(
					images[13], 
					240,
					0,
					Graphics.RIGHT | Graphics.TOP);
			if(state <= 65 && (flags & 7) != 3) {
				if(bonusTimer == 0) {
					drawCell(210 - images[13].getWidth() / 2, 13, selected, bonusTimer);
					drawCell(210 - images[13].getWidth() / 2 + 40 - 10, 13, selected, bonusTimer + 1);
				} else if(bonusTimer >= 9){
					drawCell(210 - images[13].getWidth() / 2 + 7, 13, selected, bonusTimer);
				} else {
					drawCell(210 - images[13].getWidth() / 2, 13, selected, bonusTimer - 1);
					drawCell(210 - images[13].getWidth() / 2 + 40 - 10, 13, selected, bonusTimer);
				}
				// Once more than 500 ms have passed, lastSaveMillis jumps 2 s ahead, so this
				// assignment runs at most once every 2.5 s.
				if(currentTime > lastSaveMillis + 1 *500)
					lastSaveMillis = currentTime + 2 *1000;
			} else {
				graphics.setClip(0, 0, 240, 298);
				graphics.setColor(0xE050D7);
				
				int x, y; boolean set;
				for(int k = 0; k < 10; ++k) {
					// offsetTable holds (x, y) pairs in steps of 18 and 35. They map to 7 px
					// columns and 10 px rows going upward. Example: (36, 1770) gives +14 px across
					// and 20 px up.
					x =  240 - images[13].getWidth() / 2 - 4 + offsetTable[2 * k] / 18 * 7;
					y =  images[13].getHeight() - 17 +(offsetTable[2 * k + 1] - 1700) / 35 * -10;
					// Bit k of activeMask marks entry k as set. The default of 1023 sets all ten.
					set = (activeMask >> k & 0x1) != 0;

					drawDot(graphics, x, y,  set);
				}
				if((flags & 7) != 4 
					&& (flags & 7) != 3
						) {
				renderer.drawFrame(179, 6, sprites[1], 10, 26, 0);
				// Only a tens digit of 1 is drawn, so this display covers values up to 19.
				if(bonusTimer + 1  >= 10) {
					renderer.drawFrame(212, 6, sprites[1], 10, 21, 1);
					renderer.drawFrame(217, 6, sprites[1], 10, 21, (bonusTimer + 1) %10);
				} else {
					renderer.drawFrame(217, 6, sprites[1], 10, 21, (bonusTimer + 1) %10);
				}					
				}
			}
		}
			
		if(state < 87) {	
			graphics.setClip(0, 254, 240, 44);
			graphics.setColor(0);
				graphics.fillRect(0, 254, 240, 44);

			drawText("MENU", 1, 0, 3, 288, 20);			

			if(state == 67){
				graphics.setColor(76, 4, 4);
				if((flags & 7) != 2) 
					graphics.fillRect(21, 254, 93, 24);
				if((flags & 7) != 3) 
					graphics.fillRect(126, 254, 91, 24);
				graphics.fillRect(70, 98, 94, 15);

				graphics.setColor(0xFFFFFF);
				if((flags & 7) != 2) 
					graphics.drawRect(21, 254, 92, 24);
				if((flags & 7) != 3) 
					graphics.drawRect(127, 254, 90, 24);
				graphics.drawRect(70, 98, 94, 15);

				if((flags & 7) != 2) {
					drawTextBytes(imageData[181], 1, 0, 67, 258, 17);						
				}
				if((flags & 7) != 3) {
					drawTextBytes(imageData[180], 1, 0, 172, 258, 17);
				}	
			}			
		}

		return false;
	}

    private void drawNumber(int value, int x, int y, int group) {
        // Negative values draw nothing.
        if (value < 0) return;
        int divisor = 100;
        int tempValue = value;
        
        while (true) {
            int digit = tempValue / divisor;
            
            // Leading zeros are skipped, but once value reaches the divisor its zero digits are
            // drawn. Example: 105 draws 1, 0, 5, and 5 draws only 5. The starting divisor of 100
            // limits the layout to three digits.
            if (digit != 0 || value >= divisor || divisor == 1) {
				renderer.drawFrame(x, y, sprites[1], 10, group, digit);
                renderer.computeBounds(0);
                x += renderer.boundsWidth + 1;
                tempValue -= divisor * digit;
            }
            
            divisor /= 10;
            
            if (divisor < 1) return;
        }
    }

    private void drawBackground() {
		int bgWidth = images[15].getWidth();
		graphics.setClip(0, 0, 240, 298);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 
				240, 
				images[15].getHeight() 
					+ (30 - (images[15].getHeight() - 50 >> 1)));

		// Only whole tiles are drawn. Any width left over from 240 / bgWidth stays black from the
		// fill above.
		int count = 240 / bgWidth;
		for(int i = 0; i < count; ++i) {
			graphics.drawImage(
					images[15], 
					i * bgWidth,
					30 - (images[15].getHeight() - 50 >> 1),
					Graphics.LEFT | Graphics.TOP);
		}

		int x = 39;
		int y = 27;
		int w = 162;
		int h = 58;
		// Palette entries 1 to 3 draw three frames, each 1 px inset from the last. The black
		// interior ends up at (42, 30), 156 x 52.
		for(int i = 1; i < 4; ++i) {
			graphics.setColor(activePalette[i]);
			graphics.fillRect(x, y, w, h);
			++x ; ++y; w -= 2; h -= 2;
		}
		graphics.setColor(0);
		graphics.fillRect(x, y, w, h);
	}

    private void drawResultPanel(int reason, boolean confirm) {
        // Row labels, row values and row counts
        String[] sources = new String[5];
        int[] bounties = new int[5];
        int[] bands = new int[5];
        
        // Vertical offset while the panel slides in
        int drawY = reason > 14 ? 0 : 298 - reason * 20;
        
        // Setup the dialog window region and background
        graphics.setClip(12, 12 + drawY, 150 + 1, 269 + 1);
        
        // Background color: white when closing with confirm, black otherwise
        graphics.setColor(reason == 50 && confirm ? 0xFFFFFF : 0);
        graphics.fillRect(12, 12 + drawY, 150, 269);
        
        // Border color: the inverse of the background
        graphics.setColor(reason == 50 && confirm ? 0 : 0xFFFFFF);
        graphics.drawRect(12, 12 + drawY, 150, 269);
        
        // Clear the bottom bar area
        graphics.setClip(0, 282, 240, 17);
        graphics.setColor(0);
        graphics.fillRect(0, 282, 240, 16);
        graphics.setClip(0, 0, 240, 298);
        
        // A confirmed step 50 shows only the white panel with a black border, so nothing else is
        // drawn on it.
        if (reason == 50 && confirm) return;

        // Draw character image
        int imageX = 6;
        int imageY = 6;
        graphics.setClip(imageX, imageY, 45 + 1, 45 + 1);
        graphics.setColor(0);
        graphics.fillRect(imageX, imageY, 45, 45);
        renderer.drawFrame(imageX, imageY, sprites[5], 14, 0 + cursorPositions[selected], 0);
        
        // Draw character border
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(imageX, imageY, 45, 45);
        graphics.setClip(0, 0, 240, 298);
        
        if (reason < 14) return;
        
        // Draw character name
        int nameX = 48 + 11;
        int nameY = 33 + 5;
        
        if (names[selected] != null && names[selected] != "UNASSIGNED")
            drawText(names[selected], 0, 0, nameX, nameY, 6);
        else
            drawTextBytes(imageData[158 + cursorPositions[selected]], 0, 0, nameX, nameY, 6);
        
        if (reason < 19) return;
        
        // Row 0 shows the raw charBuffer value, so its bounty is that value with no multiplier.
        bounties[0] = charBuffer[0];
        sources[0] = new StringBuffer().append("").append(bounties[0]).toString();

        bands[2] = 0;
        bands[1] = 0;
        int isBonusStrike = 0, e = 0;

        // Count strikes and spares over the first nine frames
        for (int curFrame = 0; curFrame < 9; ++curFrame) {
            // glyphBitmaps[0] holds one roll per even index: frames 0 to 8 use indices 2k and
            // 2k+1, and the last frame uses 18, 20 and 22.
            if (glyphBitmaps[0][curFrame * 2] == 10)
                bands[2]++;
            else if (glyphBitmaps[0][curFrame * 2] + glyphBitmaps[0][curFrame * 2 + 1] == 10)
                bands[1]++;
            
            // isBonusStrike adds up the first rolls and e adds up the second rolls; both feed the
            // percentage below.
            isBonusStrike += glyphBitmaps[0][curFrame * 2];
            e += glyphBitmaps[0][curFrame * 2 + 1];
        }

        // Last frame
        int totalScore = isBonusStrike + glyphBitmaps[0][18];
        
        if (glyphBitmaps[0][18] == 10) {
            bands[2]++;
            totalScore += glyphBitmaps[0][20];
            
            if (glyphBitmaps[0][20] != 10) {
                e += glyphBitmaps[0][22];
                if (glyphBitmaps[0][20] + glyphBitmaps[0][22] == 10)
                    bands[1]++;
            } else {
                totalScore += glyphBitmaps[0][22];
                bands[2]++;
                if (glyphBitmaps[0][22] == 10)
                    bands[2]++;
            }
        } else {
            e += glyphBitmaps[0][20];
            if (glyphBitmaps[0][18] + glyphBitmaps[0][20] == 10) {
                bands[1]++;
                if (glyphBitmaps[0][22] == 10)
                    bands[2]++;
            }
        }
        
        // Calculate final score percentage
        int percentage = Math.min(100, (e * 5) / 12 + (totalScore * 10) / 12);
        
        // Populate result arrays
        bounties[1] = bands[1] * 100;
        sources[1] = "*100";
        bounties[2] = bands[2] * 250;
        sources[2] = "*250";
        // Open frames are whatever remains of frameCount after strikes and spares, so frameCount
        // must be at least their sum or this row goes negative.
        bands[3] = frameCount - bands[2] - bands[1];
        bounties[3] = bands[3] * 50;
        sources[3] = "*50";
        bounties[4] = percentage * 5;
        sources[4] = "*5";
        
        // Calculate sum of all bonuses
        int totalBonus = 0;
        for (int maxWidth = 0; maxWidth < 5; maxWidth++)
            totalBonus += bounties[maxWidth];

        // Draw breakdown table
        for (int x = 33, logoIdx = 0; x < 4 + 33; ++x) {

            // Draw bonus labels
            drawTextBytes(imageData[x], 1, 0, 10 + 7, 60 + 11 + logoIdx * 14, 20);
            
            // Draw counts and values
            if (logoIdx == 1 || logoIdx == 2 || logoIdx == 3) {
                // For bonus categories that have counts
                drawText(new StringBuffer().append("").append(bands[logoIdx]).toString(), 1, 1, 82 + 11, 60 + 11 + logoIdx * 14, 24);
                
                // Draw the multiplier
                drawText(sources[logoIdx], 1, 0, 89 + 11, 60 + 11 + logoIdx * 14, 20);
            } else {
                drawText(sources[logoIdx], 1, 0, 89 + 11, 60 + 11 + logoIdx * 14, 20);
            }
            
            // Draw bonus value
            drawText(new StringBuffer().append("").append(bounties[logoIdx]).toString(), 1, 1, 82 + 75, 60 + 11 + logoIdx * 14, 24);
            
            ++logoIdx;
        }

        if (reason < 23) return;

        // Draw score bar and percentage
        drawTextBytes(imageData[38], 1, 0, 10 + 7, 130 + 11, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(77 + 11, 137 + 11, 106 + 11, 137 + 11);
        
        // Draw progress bars
        if (percentage > 0) {
            // One bar per 10 percent, and at least one whenever percentage is above 0. Bar x only
            // appears once reason reaches 23 + x, so the bars grow one per step.
            for (int x = 0; x <= Math.min(9, percentage / 10); ++x) {
                if ((reason - 23) < x) return;
                
                // Red to green gradient
                if (x < 5)
                    graphics.setColor(255, x * 50, 0);
                else
                    graphics.setColor(255 - ((x - 5) * 50), 255, 0);
                
                graphics.fillRect(x * 3 + 77 + 11, 137 - x - 2 + 11, 3, x + 2);
            }
        }
        
        // Draw percentage
        drawText(new StringBuffer().append("").append(percentage).append("%").toString(), 0, 1, 86 + 71, 130 + 11, 24);
        
	  if(reason < 34) reason = 34;
        if (reason < 34) return;

        // Draw percentage bonus row
        drawTextBytes(imageData[39], 1, 0, 10 + 7, 144 + 11, 20);
        drawText(new StringBuffer().append("").append(percentage).toString(), 1, 1, 82 + 11, 144 + 11, 24);
        drawText(sources[4], 1, 0, 89 + 11, 144 + 11, 20);
        drawText(new StringBuffer().append("").append(bounties[4]).toString(), 1, 1, 82 + 75, 144 + 11, 24);
        
        if (reason < 42) return;
        
        // Award coins only once
        if (reason == 42 && confirm) {
            coins += totalBonus;
            persistGame(true);
        }
        
        drawTextBytes(imageData[40], 1, 0, 34 + 11, 171 + 11, 20);
        drawText(formatPlaceholder(totalBonus), 1, 1, 82 + 75, 171 + 11, 24);
        
        drawTextBytes(imageData[41], 1, 0, 34 + 11, 182 + 11, 20);
        drawText(formatPlaceholder(timer), 1, 1, 82 + 75, 182 + 11, 24);
        
        // Draw total coins
        drawText(formatPlaceholder(coins), 0, 1, 90 + 11, 208 + 11, 17);
        // The frame index cycles through 0 to 15 as reason advances.
        renderer.drawFrame(9 + 8, 183 + 11, sprites[1], 10, 25, reason & 15);
        
        if (reason < 50) return;
        
        if (reason == 51 && confirm)
            GloftMNBO.playSound(2, 1, 100, 0);
        
        // Draw final message based on score
        int messageIdx = percentage == 100 ? 6 : percentage / 17;
        drawTextBytes(imageData[42 + messageIdx], 0, 0, 76 + 11, 235 + 11, 17);		
	}

    /**
     * Calculates the threshold for the current stage.
     *
     * @param stage The current stage value
     * @return The threshold value for the current stage, or -1 if not found
     */
    private static int getStageThreshold(int stage) {
        if (stage < 14) {
            return 14;
        } else if (stage < 23) {
            return 23;
        } else if (stage < 34) {
            return 34;
        } else if (stage < 42) {
            return 42;
        } else if (stage < 50) {
            return 50;
        } else {
            return -1;
        }
    }

    /**
     * Draws the animated counter element
     */
    private void drawCounter() {
        if (animating && actionPressed) {
            // Each press while animating advances the counter frame, and drawFrame's return value
            // becomes the new count.
            extraLives++;
        }
        
        // Setup clipping region
        graphics.setClip(170, -2, 60, 78);
        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
        
        // Reset clipping
        graphics.setClip(0, 0, 240, 298);
        
        // Draw the animation frame
        extraLives = renderer.drawFrame(200, 37, sprites[0], 5, 9, extraLives);
    }

    /**
     * Draws the info panel based on the current state
     */
    private void drawPanel() {
        // Process state to determine icon and text
        int o = -1, topIcon = -1;
        
        if (state == 20) {
            topIcon = 96;
        } else if (state == 23) {
            topIcon = 23;
            o = 122 + selectedItem;
        } else {
            // Draw helpers based on level state
            switch (flags & 7) {
                case 0:
                    topIcon = 20;
                    break;
                case 1:
                    o = 93;
                    topIcon = 97;
                    break;
                case 2:
                    o = 94;
                    // Bits 3 and 4 of flags select one of four icons, 85 to 88.
                    topIcon = 85 + ((flags & 0x18) >> 3);
                    break;
                case 3:
                    topIcon = 95;
                    break;
            }
        }
        
        // Clear background region
        graphics.setClip(5, 15, 230 + 1, 248 + 1);
        graphics.setColor(0);
        graphics.fillRect(5, 15, 230, 248);
        
        // Draw panel border
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(5, 15, 230, 248);
        
        // Draw icons
        if (o >= 0) {
            if (state == 23) {
                graphics.setColor(14700759);
                graphics.fillRect(6, 57, 240 - 12, 20);

				drawTextBytes(imageData[o], 0, 1, 240 /2, 65, Graphics.TOP | Graphics.HCENTER);
                
				renderer.drawFrame(17, 67, sprites[1], 10, 19, 0);
				renderer.drawFrame(240 - 17, 67, sprites[1], 10, 20, 0);
                
                if (topIcon >= 0) {
                    drawTextBytes(imageData[topIcon], 0, 0, 240 /2, 35, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                drawTextBytes(imageData[o], 1, 0, 240 /2, 17, Graphics.TOP | Graphics.HCENTER);
                
                if (topIcon >= 0) {
                    drawTextBytes(imageData[topIcon], 0, 0, 240 /2, 35, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (topIcon >= 0) {
            drawTextBytes(imageData[topIcon], 0, 0, 240 /2, 35, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void loadImage(int index, boolean loop) {
        // An unchanged index skips reloading, except index 39, which always reloads and so
        // restarts its data.
        if (lastState != index || index == 39) {
            lastState = index;
            setData(lastState < 0 ? null : imageData[lastState], loop);
        }
    }

    private void setData(byte[] b, boolean loop) {
        currentData = null;
		currentData = b;
        // Resetting inputState to -1 makes new data start from the beginning.
        inputState = -1;
		looping = loop;
    }

    private void setText(String text, boolean loop) {
        setData(encodeLatin1(text), loop);
    }
}
