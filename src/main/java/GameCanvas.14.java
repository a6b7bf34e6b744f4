import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    private void resetState2()
    {
        this.statusText = "UNASSIGNED";
        this.selectedIndex = -1;
        this.coins = 0;
        this.dirty2 = false;
        for(int i = 0; i < 10; i++)
        {
            this.dataBuffer[i] = 0;
            this.unlockStates[i] = 0;
        }

        // unlockStates is written at index 10 here, so it needs at least 11 entries.
        this.dataBuffer[1] = 1;
        this.unlockStates[5] = 2;
        this.unlockStates[4] = 2;
        this.unlockStates[6] = 2;
        this.unlockStates[10] = 0;
        for(int i = 0; i < 10; i++)
        {
            // Default table runs 200, 190 and so on down to 110.
            this.highScores[i] = 200 - 10 * i;
            this.highScoreNames[i] = brandNames[i];
        }

        // These counters are static, so every instance shares them.
        achievementBits = 0;
        achievementFlags = 0;
    }

    private void drawFramedString(String s, int font, int frame, boolean left)
    {
        byte text[] = new byte[s.length()];
        // Each char keeps only its low 8 bits.
        for(int i = 0; i < s.length(); i++)
            text[i] = (byte)s.charAt(i);

        drawFramedText(text, font, frame, left);
        System.gc();
    }

    private void drawTextById(int id, int font, int frame, boolean left)
    {
        drawFramedText(imageData[id], font, frame, left);
    }

    private void drawFramedText(byte text[], int font, int frame, boolean left)
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        int textX = 55;
        int anchor = 6;
        // Left layout puts text at x 55 with the portrait box on the left; otherwise the text is
        // centred at x 97 with the box on the right.
        if(!left)
        {
            textX = 97;
            anchor = 3;
        }
        drawTextBytes(wrapText(text, font, 175, 80), font, 0, textX, 166, anchor);
        int boxX = 189;
        int boxY = 104;
        if(left)
        {
            boxX = 4;
            boxY = 101;
        }
        graphics.setClip(boxX, boxY, 47, 46);
        renderer.drawSprite(1 + boxX, boxY + 1, sprites[5], 14, frame, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(boxX, boxY, 46, 45);
        // Restores the full-screen clip so later drawing is not confined to the portrait box.
        graphics.setClip(0, 0, 240, 298);
    }

    private void chooseValue(int category, int slot)
    {
        // Only the low 12 bits survive. Categories 2 and 4 leave the pick field at zero, and other
        // categories leave activeMask unchanged.
        this.flags = this.flags & 0xfff;
        int pick;
        switch(category)
        {
        default:
            break;

        case 0:
        case 3:
            // Category 0 uses row 0 of buttonBounds and category 3 uses row 1. slot must be 0 to
            // 4.
            pick = GloftMNBO.randomInt(0, buttonBounds[category != 0 ? 1 : 0][slot].length);
            // The pick is stored in bits 12 to 15, so only its low 4 bits are kept.
            this.flags = this.flags & 0xfff | (pick & 0xf) << 12;
            // dataTable holds 6-short records. Field 2 is preferred and field 1 is used when field
            // 2 is zero. For id 46 the read index is 278.
            activeMask = dataTable[6 * buttonBounds[category == 0 ? 0 : 1][slot][pick] + 2];
            if(activeMask == 0)
                activeMask = dataTable[6 * buttonBounds[category == 0 ? 0 : 1][slot][pick] + 1];
            break;

        case 1:
            pick = GloftMNBO.randomInt(0, choiceTable[slot].length);
            this.flags = this.flags & 0xfff | (pick & 0xf) << 12;
            activeMask = choiceTable[slot][pick];
            break;

        case 2:
            activeMask = 1023;
            break;

        case 4:
            activeMask = bonusTable[slot];
            break;
        }
        colOffsets[0] = activeMask;
    }

    private void drawChoicePanel(int cat, int opt, int row, boolean inverted)
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        if(inverted)
        {
            // For other categories only the cleared panel is drawn and the clip stays on the
            // panel.
            if(cat != 0 && cat != 3)
                return;
            drawTextBytes(imageData[135], 1, 0, 55, 165, 36);
            drawTextBytes(imageData[opt], 1, 1, 55, 166, 20);
        } else
        if(cat == 0 || cat == 3)
        {
            drawTextBytes(imageData[opt], 1, 1, 55, 165, 36);
            drawTextBytes(imageData[codeTableC[cat] + row], 1, 0, 55, 166, 20);
        } else
        {
            drawTextById(codeTableC[cat] + row, 1, 6, true);
        }
        graphics.setClip(4, 101, 47, 46);
        renderer.drawSprite(5, 102, sprites[5], 14, 6, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(4, 101, 46, 45);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawGauge(int cat, int tick)
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        drawTextBytes(imageData[118], 0, 0, 120, 136, 17);
        // Also stored for drawStatsScreen. The palette index ping-pongs 0..5 then 5..0, so palette
        // needs at least 6 entries. For example, tick 8 uses palette[3].
        animFrame = tick % 12;
        if(animFrame < 6)
            graphics.setColor(palette[animFrame]);
        else
            graphics.setColor(palette[11 - animFrame]);
        if(cat == 0)
            graphics.fillRect(40, 179, 40, 3);
        else
            graphics.fillRect(160, 179, 40, 3);
        drawTextBytes(imageData[0], 1, 0, 60, 175, 17);
        drawTextBytes(imageData[1], 1, 0, 180, 175, 17);
        graphics.setClip(4, 101, 47, 46);
        renderer.drawSprite(5, 102, sprites[5], 14, 6, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(4, 101, 46, 45);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawDetail(int cat, int tick)
    {
        graphics.setClip(1, 50, 239, 181);
        graphics.setColor(0);
        graphics.fillRect(1, 50, 238, 180);
        graphics.setColor(0xffffff);
        graphics.drawRect(1, 50, 238, 180);
        graphics.setClip(9, 27, 47, 46);
        renderer.drawSprite(10, 28, sprites[5], 14, 0 + cursorPositions[0], 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(9, 27, 46, 45);
        graphics.setClip(0, 0, 240, 298);
        if(names[0] != null && names[0] != "UNASSIGNED")
            drawText(names[0], 0, 0, 59, 52, 6);
        else
            drawTextBytes(imageData[158 + cursorPositions[0]], 0, 0, 59, 52, 6);
        drawTextBytes(imageData[117], 0, 1, 120, 88, 3);
        drawTextBytes(imageData[124 + cat], 1, 0, 120, 118, 3);
        if(cat == 0)
        {
            drawTextBytes(wrapText(imageData[130], 1, 228, 30), 1, 0, 120, 188, 17);
            renderer.drawSprite(120, 164, sprites[0], 5, 9, 0);
        } else
        {
            renderer.drawSprite(60, 158, sprites[2], 8, 5, 0);
            renderer.drawSprite(179, 158, sprites[2], 9, 5, 0);
            // For cat 2 this shows "8 LBS" and "14 LBS".
            drawText(10 - cat + " LBS", 1, 0, 60, 182, 3);
            drawText(12 + cat + " LBS", 1, 0, 179, 182, 3);
            // The prompt toggles every 4 ticks.
            drawTextBytes(imageData[129], 1, (tick & 4) != 0 ? 1 : 0, 120, 213, 3);
        }
    }

    private void drawRankPanel(int rank)
    {
        graphics.setClip(0, 186, 241, 81);
        graphics.setColor(0);
        graphics.fillRect(0, 186, 240, 80);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 186, 241, 80);
        graphics.setClip(3, 164, 47, 46);
        renderer.drawSprite(3, 164, sprites[5], 14, 6, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(3, 164, 46, 45);
        graphics.setClip(0, 0, 240, 298);
        renderer.drawSprite(25, 226, sprites[0], 5, 10, 0);
        drawTextBytes(wrapText(imageData[117], 1, 180, 60), 1, 0, 55, 225, 36);
        // A rank of 255 or above uses the fixed entry 94.
        if(rank < 255)
        {
            drawTextBytes(wrapText(imageData[104 + rank], 1, 180, 60), 1, 1, 55, 227, 20);
        } else
        {
            drawTextBytes(wrapText(imageData[94], 1, 180, 60), 1, 1, 55, 227, 20);
        }
    }

    private int countAchievements()
    {
        int i = 0;
        // two state bits per coin threshold; flag a threshold the first time it is reached
        for (int i1 = 0; i1 < 5 && priceSteps[i1] <= this.coins; i1++)
        {
            // Each coin threshold i1 owns two bits at position 2*i1. It fires only while both are
            // still zero, then sets the low bit, so each threshold counts once. For i1 = 2 the
            // mask is 0x30 and the bit set is 0x10.
            if ((achievementBits & 3 << (i1 << 1)) == 0 << (i1 << 1))
            {
                achievementBits = (short)((achievementBits & ~(3 << (i1 << 1))) | 1 << (i1 << 1));
                achievementFlags |= 1 << i1;
            }
        }

        // Bit 0x1000 sits above the ten threshold bits and latches flag 64 so it is granted only
        // once.
        if ((achievementBits & 0x1000) == 0 && ((flags & 7) == 0 || (flags & 7) == 1) && (bonusTimer >= 9 || dirty2))
        {
            achievementFlags |= 64;
            achievementBits |= 0x1000;
        }
        // Counts flag bits 0 to 6 only.
        for(int j = 0; j < 7; j++)
            i += achievementFlags >> j & 1;

        return i;
    }

    private void drawStatsScreen()
    {
        graphics.setClip(0, 116, 240, 114);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        drawTextBytes(imageData[246], 1, 0, 8, 125, 20);
        // choice is capped at 3 for the icon. Values from 3 up also index costIndexes[choice - 3],
        // so choice must not exceed 7.
        drawTextBytes(wrapText(imageData[iconIds[Math.min(choice, 3)]], 1, 179, 80), 1, 0, 8, 140, 20);
        if(choice >= 3)
            drawText("\"" + decodeLatin1(imageData[dataTable[6 * costIndexes[choice - 3] + 3]]) + "\"", 1, 1, 97, 170, 17);
        graphics.setColor(0);
        graphics.fillRect(0, 216, 240, 13);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, 229, 240, 229);
        drawText(decodeLatin1(imageData[32]) + formatPlaceholder(coins), 1, 1, 120, 217, 17);
        if(animFrame < 6)
            graphics.setColor(palette[animFrame]);
        else
            graphics.setColor(palette[11 - animFrame]);
        if(selectedItem == 0)
            graphics.fillRect(178, 168, 40, 3);
        else
            graphics.fillRect(178, 191, 40, 3);
        drawTextBytes(imageData[251], 1, 0, 198, 166, 17);
        drawTextBytes(imageData[252], 1, 0, 198, 189, 17);
        graphics.setClip(189, 104, 46, 46);
        renderer.drawSprite(190, 105, sprites[5], 14, choice != 0 ? 6 : cursorPositions[1], 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(189, 104, 45, 45);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawPriceScreen()
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        if(direction == 1)
        {
            drawTextBytes(imageData[254], 1, 0, 114, 125, 17);
            drawTextBytes(imageData[choice != 0 ? 260 : 258], 1, 0, 114, 155, 17);
            drawTextBytes(imageData[256], 1, 0, 139, 175, 24);
        } else
        {
            drawTextBytes(imageData[255], 1, 0, 114, 125, 17);
            drawTextBytes(imageData[choice != 0 ? 261 : 259], 1, 0, 114, 155, 17);
            drawTextBytes(imageData[257], 1, 0, 139, 175, 24);
        }
        // Same cap on choice as the stats screen: indexes 0 to 3 only.
        drawText(" " + formatPlaceholder(bonusTable2[choice >= 3 ? 3 : choice]), 1, 1, 141, 175, 20);
        renderer.drawSprite(212, 161, sprites[1], 10, 24, 0);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawRoad(int screenX, int nearScreenY, int roadW)
    {
        nearScreenY += 50;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        imgWidth = images[6].getWidth();
        resultCode = trackOffset;
        comboCount = images[6].getHeight() - resultCode;
        // comboCount is the road image height below trackOffset, and comboMultiplier is how many
        // screen rows the road spans. Keeping it at least 1 prevents division by zero here and in
        // projectPoint.
        comboMultiplier = comboCount - nearScreenY;
        if(comboMultiplier <= 0)
            comboMultiplier = 1;
        baseY = 120;
        // bossTimer is the screen y where the road starts, counted up from baseY2.
        bossTimer = baseY2 - comboMultiplier;
        // projX is the horizontal drift per image row in 1/64 pixel steps; the +32 then >>6 used
        // with it rounds to the nearest pixel.
        projX = (screenX - offsetX << 6) / comboCount;
        baseY -= (slope * projX + 32) >> 6;
        int startRow = 0;
        // When the road is taller than baseY2, the rows that would land above it are skipped.
        if(baseY2 < comboMultiplier)
            startRow = comboMultiplier - baseY2;
        int step;
        // When the road spans more rows than the image has, each image row is drawn as a band of
        // step rows.
        if((step = 1 * (comboMultiplier - startRow) / images[6].getHeight()) <= 0)
            step = 1;
        int left = 0;
        int endRow = comboMultiplier;
        if(comboMultiplier >= clipY + clipH - bossTimer)
            endRow = (clipY + clipH) - bossTimer;
        if(startRow <= clipY - bossTimer)
            startRow = (clipY - bossTimer) - 1;
        // Rounding startRow down to a multiple of step keeps band edges in the same place whatever
        // the clip is.
        startRow = step * (startRow / step);
        graphics.setColor(coinCount);
        // draw the road image row by row, skewed by the projection slope, filling the side beside it
        for(int row = startRow; row < endRow; row += step)
        {
            int rowHeight = step;
            // Maps a screen row to an image row in proportion. With comboCount 100 and
            // comboMultiplier 200, screen row 50 reads image row 25.
            int srcRow = row * comboCount / comboMultiplier;
            int centerX = baseY + ((srcRow * projX + 32) >> 6);
            // Trims the last band so it never reads below the road image.
            if(srcRow + rowHeight > comboCount)
                rowHeight = comboCount - srcRow;
            graphics.drawRegion(images[6], 0, resultCode + srcRow, imgWidth, rowHeight, 0, centerX, bossTimer + row, 17);
            // Fills the bare side next to the skewed road row with the coinCount colour.
            if((centerX - imgWidth / 2) + 0 > 0)
                graphics.fillRect(0, bossTimer + row, (centerX - imgWidth / 2) + 0, rowHeight);
            else
            if((centerX + imgWidth / 2) + 0 < 240)
                graphics.fillRect((centerX + imgWidth / 2) + 0, bossTimer + row, (240 - centerX + imgWidth / 2) + 0, rowHeight);
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private void configureView(int flipped)
    {
        // trackOffset rows at the top of the road image are skipped in view 0 and view 1 alike.
        if(flipped == 0)
        {
            boundary = 65;
            minDist = 0;
            maxDist = 1820;
            camDist = 1820;
            minScale = 21;
            maxScale = 102;
            lastX = 8;
            lastY = 1;
            scaleFactor = 14;
            minBarY = 310;
            maxBarY = 1509;
            trackOffset = 0;
        } else
        {
            boundary = 65;
            minDist = 1650;
            maxDist = 1955;
            camDist = 305;
            minScale = 47;
            maxScale = 102;
            lastX = 6;
            lastY = 1;
            scaleFactor = 2;
            minBarY = 96;
            maxBarY = 208;
            trackOffset = 37;
        }
    }

    /**
     * Reads comboMultiplier, bossTimer, comboCount, projX and baseY, so drawRoad must run first in
     * the same frame. Results go to screenX and screenY.
     */
    private void projectPoint(int worldX, int worldZ, int worldY)
    {
        // ratio runs from 0 to 64 as worldZ goes from minDist to maxDist. Both configureView
        // settings keep every divisor in this method non-zero.
        int ratio = (worldZ - minDist) * 64 / (maxDist - minDist);
        int maxWorldY = (32 + ratio * (maxBarY - minBarY) >> 6) + minBarY;
        int scale;
        if(maxWorldY != 0)
            scale = (minScale * maxScale * camDist) / ((minScale + maxScale) * maxWorldY);
        else
            scale = maxScale;

        int depthBias = comboMultiplier * (scale - minScale) / (maxScale - minScale);
        screenY = bossTimer + depthBias;
        int offset = comboCount * (scale - minScale) / (maxScale - minScale);
        offset = (32 + (worldX * scale << 6) / boundary + offset * projX >> 6) + 0;
        screenX = baseY + offset;
        int depth = maxWorldY - minBarY;
        // Height lift per unit of worldY blends from lastX at minBarY to lastY at maxBarY.
        screenY -= worldY * (lastX + ((lastY - lastX) * depth) / (maxBarY - minBarY));
    }

    private void drawHud(int level, boolean animated, boolean pressedMode, boolean forceFull)
    {
        // The heights of animations 9 and 10 are read once and cached. Their sum is the full clip
        // height for the bar.
        if(currentSlot < 0)
        {
            renderer.sprite = sprites[1];
            renderer.selectAnimation(9);
            renderer.setFrameIndex(0);
            currentSlot = renderer.slotIndex;
            renderer.selectAnimation(10);
            renderer.setFrameIndex(0);
            previousSlot = renderer.slotIndex;
        }
        if(animated && soundEnabled)
        {
            // The frame count of animation 13 is read once and cached.
            if(loopCount < 0)
            {
                renderer.sprite = sprites[1];
                renderer.selectAnimation(13);
                loopCount = renderer.frameCount() - 1;
            }
            graphics.setClip(0, 0, 240, 298);
            // The loop frame advances only on even frameTick values, so it runs at half the frame
            // rate.
            if(animating & (frameTick & 1) == 0)
            {
                loopIndex++;
                if(loopIndex >= loopCount)
                    loopIndex = 0;
            }
            renderer.drawSprite(9, 100, sprites[1], 10, 14, loopIndex);
            renderer.drawSprite(7, 100, sprites[1], 10, 13, loopIndex);
            // The animated variant replaces the static bar drawing entirely.
            return;
        }
        if((pressedMode && actionPressed) || forceFull)
            graphics.setClip(7, 100, 240, currentSlot + previousSlot);
        else
            graphics.setClip(7, 251 - level - 8 - 0, 240, 16);
        if(level < 78 || forceFull)
            renderer.drawSprite(9, 100, sprites[1], 10, 10, 0);
        if((level < 78 && level > 64) || level >= 78 || forceFull)
            renderer.drawSprite(7, 100, sprites[1], 10, 9, 0);
        if(!pressedMode || !actionPressed)
        {
            if(animated || forceFull)
                graphics.setClip(7, 100 + currentSlot + previousSlot - level - 0, 240, level);
            else
                graphics.setClip(7, 251 - level - 0, 240, 8);
            if((level > 78 && level < 92) || level < 78 || forceFull)
                renderer.drawSprite(9, 100, sprites[1], 10, 12, 0);
            if(level >= 78 || forceFull)
                renderer.drawSprite(7, 100, sprites[1], 10, 11, 0);
        }
    }

    private static final String brandNames[] = {
        "AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"
    };
    private static final int priceSteps[] = 
    {
        20000, 50000, 0x186a0, 0x3d090, 0x7a120
    };
    private static short achievementBits;
    private static byte achievementFlags;
    public int baseValues[] = BASE_VALUES;
    public int flags;
    public int activeMask = 1023;
    public int coins;
    public int aim;
    public int selectedIndex;
    public int timer;
    public long timestamp;
    public int direction = -1;
    public int comboMultiplier;
    public int resultCode;
    public int choice;
    public boolean dirty2;
    public int frame;
    public int selectedItem;
    public int animFrame = 0;
    public int bossTimer;
    public int altitude;
    public int camDx;
    public int imgWidth;
    public int projX;
    public int baseY;
    public int baseY2 = 298;
    public int offsetX = 0;
    public int slope = -10;
    public int comboCount;
    public int colOffsets[] = new int[4];
    public int coinCount = 0;
    public int boundary;
    public int minDist;
    public int maxDist;
    public int camDist;
    public int minScale;
    public int maxScale;
    public int lastX;
    public int lastY;
    public int scaleFactor;
    public int minBarY;
    public int maxBarY;
    public int trackOffset;
    public int screenX;
    public int screenY;
    private int currentSlot = -1;
    private int previousSlot = -1;
    private int loopCount = -1;
    private int loopIndex = 0;
    public boolean soundEnabled;
    public int palette[];
    public byte unlockStates[];
    public int highScores[];
    public String highScoreNames[];
    public String statusText;
    public byte dataBuffer[];
    public SpriteFrame sprites[];
    public SpriteRenderer renderer;
    public int bonusTimer;
    public String names[];
    public int cursorPositions[];
    public int costIndexes[] = {
        55, 56, 59, 60, 61
    };
    public int iconIds[] = {
        247, 248, 249, 250
    };
    public int bonusTable2[] = {
        4000, 2500, 3000, 1500
    };
    public static byte imageData[][];
    public short dataTable[];
    public static Image images[];
    public int buttonBounds[][][] = {
        {
            {
                46, 42, 43
            }, {
                17, 18, 19
            }, {
                72, 73
            }, {
                2, 3, 4, 5
            }, {
                22, 23, 24
            }
        }, {
            {
                0, 1
            }, {
                74, 75
            }, {
                11, 13
            }, {
                2, 3
            }, {
                47, 48
            }
        }
    };
    public int choiceTable[][] = {
        {
            10, 36
        }, {
            7, 200, 800
        }, {
            516, 17, 66
        }, {
            138, 292
        }, {
            784, 208, 274, 148
        }
    };
    public int bonusTable[] = {
        34, 266, 68, 108, 578
    };
    public int codeTableC[] = {
        136, 139, 142, 149, 152
    };
    public static boolean animating;
    public static int frameTick;
    public static boolean actionPressed;
    public static Graphics graphics;

}
