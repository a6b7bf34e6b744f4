import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
    extends Canvas
    implements Runnable
{
    public int[] activeTextIds = textIds;
    public int mode;
    public int subMode;
    public int cursor;
    public int tick;
    public int[][] valueTable = {{10, 36}, {7, 200, 800}, {516, 17, 66}, {138, 292}, {784, 208, 274, 148}};
    public boolean active;
    public long timeCounter;
    public long lastFrameTime;
    public int offsetX;
    public int offsetY;

    public static String   buildTag;
    public static byte[][] texts;
    public static Image[]  images;

    public static boolean highlightOn;
    public static boolean highlightPhase;

    public static Graphics graphics;

    public static byte[] keyStates;

    // Per key: positive = frames held, negative = just released, 0 = idle.
    public byte[] keyData = new byte[15];

    private static final int[] altTextIds;
    private static final int[] textIds;

    public int scrollX;
    public int scrollStep = 2;

    public static long    lastBlinkTime;
    public static boolean blinkOn;
    public static long    blinkInterval;

    public static String recordStoreName;

    // -1 = not checked yet, 0 = not shown, 1 = shown, 2 = disabled
    public static int newBadgeState;

    public static Image blinkImage;

    public final void keyPressed(int keys)
    {
        byte index = keyToIndex(keys);

        // A key that is still held is ignored, so auto-repeat presses cannot reset its hold
        // counter.
        if (keyData[index] > 0)
        	return;

        byte val = keyData[index];

        // Only one key counts as held: any other held key is flipped negative, as if released.
        for (int i = 0; i < 15; i++)
        {
            if (keyData[i] > 0)
            {
            	keyData[i] *= -1;
            }
        }

        keyData[index] = val;

        // A release not yet consumed by updateKeyStates is dropped, so this press starts again
        // from 1.
        if (keyData[index] < 0)
        {
        	keyData[index] = 0;
        }

        // The counter stops at 126, which keeps the byte from overflowing.
        if (keyData[index] < 126)
        	keyData[index] += 1;
    }

    public final void keyRepeated(int keys)
    {
    }

    public final void keyReleased(int keys)
    {
    	byte index = keyToIndex(keys);

        // The negative value lets updateKeyStates report the release for one frame before clearing
        // it.
        if (keyData[index] > 0)
        	keyData[index] *= -1;
    }

    /**
     * Unmapped codes return 0. Digits and arrow or fire codes share indices, so '2' and -1 both
     * give 1, and '5' and -5 both give 5.
     */
    private static byte keyToIndex(int key)
    {
        switch (key)
        {
            default:
                return 0;
            case -6: 
                return 14;

            case -7: 
                return 13;

            case 48: // '0'
                return 6;

            case 49: // '1'
                return 7;

            case 50: // '2'
                return 1;

            case 51: // '3'
                return 8;

            case 52:// '4'
                return 3;

            case 53:// '5'
                return 5;

            case 54:// '6'
                return 4;

            case 55:// '7'
                return 9;

            case 56:// '8'
                return 2;

            case 57:// '9'
                return 10;

            case 42:// '*'
                return 11;

            case 35:// '#'
                return 12;

            case -5:
                return 5;

            case -1:
                return 1;

            case -2:
                return 2;

            case -3:
                return 3;

            case -4:
                return 4;
        }
    }

    /**
     * Copies keyData into keyStates once per frame. Released keys are cleared on the following
     * frame, and held keys count up to 126.
     */
    private void updateKeyStates()
    {
	    for (int i = 0; i < 15; i++) {
			keyStates[i] = keyData[i];
			if(keyData[i] == 0)
				continue;
			if(keyData[i] < 0) {
			    keyData [i] = 0;
			    continue;
			}
			if(keyData[i] >= 126)
			    continue;
			keyData[i]++;
	
			// soft keys fire only once per press
			if(i < 13) {
			    continue;
			}
			keyData[i]  = (byte)(keyData[i] * -1);
	    }
    }

    private void clearKeyStates()
    {
	    for (int i = 0; i < 15; i++) {
			keyStates[i] = 0;
			keyData[i] = 0;
	    }
    }

    private static String bytesToString(byte[] bytes)
    {
        try {
            // In ISO8859_1 each byte becomes exactly one char. If the encoding is refused, the
            // result is an empty string.
            return new String(bytes, "ISO8859_1");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] stringToBytes(String text)
    {
        try {
            return text.getBytes("ISO8859_1");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static String formatPrice(int amount)
    {
        // Only the "FR" tag puts the sign after the amount: 5 gives "5$", and every other tag
        // gives "$5".
        if (buildTag.equals("FR")) {
            return new StringBuffer().append(amount).append("$").toString();
        }
        return new StringBuffer().append("$").append(amount).toString();
    }

    private static String getText(int index)
    {
        if (Settings.useAltTexts) {
            return bytesToString(texts[altTextIds[index]]);
        }
        return bytesToString(texts[textIds[index]]);
    }

    private void drawMenu(int titleId, int[] itemIds, int selected, boolean redraw)
    {
        // For example, a title with 3 items gives (2 + 3) * 20 = 100 and y = (298 - 100) >> 1 =
        // 99. The subtraction binds before the shift, so the box is centred in the 298-pixel area.
        int height = ((titleId >= 0 ? 2 : 1) + itemIds.length) * 20;
        int y = 298 - height >> 1;
        boolean showSelection = highlightOn && highlightPhase;

        if (redraw) {
            graphics.setColor(0);
            graphics.fillRect(28, y, 185, height);
            graphics.setColor(16777215);
            graphics.drawRect(28, y, 185, height);
            showSelection = true;
        }

        y += 20;

        if (titleId >= 0) {
            if (redraw) {
                drawText(texts[titleId], 0, 0, 120, y, 17);
            }
            y += 20;
        }

        if (showSelection) {
            drawSelectionBar(texts[itemIds[selected]], y + selected * 20);
        }

        if (redraw) {
            for (int i = 0; i < itemIds.length; i++) {
                drawText(texts[itemIds[i]], 0, 0, 120, y, 17);
                y += 20;
            }
        } else if (showSelection) {
            drawText(texts[itemIds[selected]], 0, 0, 120, y + 20 * selected, 17);
        }
    }

    // Draws a single text line, scrolling it back and forth when it is wider than the box.
    private boolean drawScrollingText(byte[] text, int x, int y, boolean framed, int anchor)
    {
        if (text == null) {
            return true;
        }

        int width = textWidth(text, 0, 2) + 2;
        int height = textHeight(text, 0) + 2;

        graphics.setClip(0, y - height / 2, 240, height);
        // The background strip is redrawn inside the clip before the box and text are drawn over
        // it.
        graphics.drawImage(images[4], 120, 298, 33);

        int boxWidth = framed ? drawTextBox(Math.min(width, 136), y) : Math.min(width, 136);

        graphics.setClip(51, y - height / 2, 138, height);

        if (width > 136) {
            if (highlightOn && highlightPhase) {
                scrollX += scrollStep;
            }
            // scrollX bounces between 188 - width and 53. For a width of 200, it moves between -12
            // and 53 in steps of 2.
            if (scrollX < 188 - width) {
                scrollX = 188 - width;
                scrollStep = 2;
            } else if (scrollX > 53) {
                scrollX = 53;
                scrollStep = -2;
            }
            drawText(text, 0, 2, scrollX, y, 20);
        } else {
            drawText(text, 0, 2, x, y, anchor);
        }

        int badgeX = (240 + boxWidth) / 2 + 3;
        y -= 5;
        graphics.setClip(badgeX, y, 36, 12);
        drawNewBadge(graphics, badgeX, y);
        // The clip is reset to the full 240x298 area for later drawing.
        graphics.setClip(0, 0, 240, 298);
        // The return value is true only when there is no text to draw.
        return false;
    }

    private static void drawNewBadge(Graphics g, int x, int y)
    {
        drawNewBadge(g, x, y, 20);
    }

    private static void drawNewBadge(Graphics g, int x, int y, int anchor)
    {
        if (!isNewBadgeShown()) {
            return;
        }

        // The blink flips at most once per blinkInterval, measured in milliseconds.
        if (System.currentTimeMillis() - lastBlinkTime > blinkInterval) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }

        if (blinkOn) {
            if (blinkImage == null) {
                try {
                    blinkImage = Image.createImage("/ig_new");
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Exception loading sprites: ").append(e).toString());
                }
            }
            g.drawImage(blinkImage, x, y, anchor);
        }
    }

    // The badge is shown only on the first run, tracked by a record in the record store.
    private static boolean isNewBadgeShown()
    {
        if (newBadgeState == 2) {
            return false;
        }

        if (newBadgeState == -1) {
            try {
                // Opening with create set to true makes the store exist after the first run, and
                // its single record marks that run as seen.
                RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
                if (store.getNumRecords() > 0) {
                    store.closeRecordStore();
                    newBadgeState = 0;
                    return false;
                }
                newBadgeState = 1;
                byte[] record = new byte[1];
                record[0] = 0;
                store.addRecord(record, 0, 1);
                store.closeRecordStore();
                newBadgeState = 1;
                return true;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Exception in recordstore: ").append(e).toString());
                // The state stays -1 after an exception, so the store is tried again on the next
                // call.
                return true;
            }
        }

        if (newBadgeState == 0) {
            return false;
        }
        if (newBadgeState == 1) {
            return true;
        }
        return false;
    }
}
