import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public int[] lookupTable = LOOKUP_TABLE;
  public byte textIndex;
  public int[] scores;
  public String[] highScoreNames;
  public byte[] dataBuffer;
  public byte[] unlockStates;
  public String statusText;
  public int coins;
  public int progress;
  public int selectedIndex;
  public short[] patternB;
  public short[] patternE;
  public short[] activeSequence;
  public boolean enabled;
  public int timer;
  public boolean[] flags;
  public long deadline;
  public SpriteRenderer renderer;
  public SpriteFrame[] sprites;
  public int[] state2;
  public int score;
  public int velocity;
  public int posX;
  public int posY;
  public int posZ;
  private static short achievementBits;
  private static byte achievementFlags;
  private int inputState2 = 0;
  private int activePlayer = 1;
  private boolean looping;
  private boolean isBossStage = false;
  private long lastFrameNanos;
  private int slideX;
  private boolean isGameOver;
  private byte[] currentData;
  private int tickerInset = 30;
  private static final int[] pairSizes;
  public int animFrame = 0;
  public int[] palette;
  public int selectedItem;
  private static final int[] menuRowKinds;
  public boolean isSoundMuted = false;
  public boolean hasSaveData;
  public boolean isDemo;
  public int scrollStep = -1;
  public int menuScroll = 0;
  public static String localeBundle;
  public static String buildTag;
  public static byte[][] imageData;
  public int hudRefresh;
  public static String[] localeCodes;
  public static String[] localeBundles;
  public static Image[] images;
  public int menuLeft = 0;
  public int colScroll = 0;
  public int cellFillW = 1;
  public int cellFillH = 1;
  public int cellStepX = 2;
  public int cellStepY = 2;
  public static boolean animating;
  public static boolean actionPressed;
  public static byte state;
  public static long currentTime;
  public static Graphics graphics;
  private static boolean isFirstFrame;
  public static byte[] keyStates;

  // Draws the text in currentData clipped to the given box, scrolling it when it does not fit;
  // returns true once the text has been shown long enough or has scrolled past.
  private boolean drawTicker(int x, int y, int width, int height, int anchor)
  {
    boolean done = false;
    if (currentData == null)
      return true;
    // A negative inputState2 marks the text as not yet measured; the measuring call's return is
    // taken as the text width.
    if(inputState2 < 0)
    {
     inputState2 = drawTextBytes(currentData, 1, 0, 240, 298, anchor);
     // Looping text enters from the right edge and moves 2 px left per tick.
     if (looping) {
       slideX = width;
       activePlayer = -2;
     } else {
       // Non-looping text starts centred: 250 px in a 180 px box gives slideX -35.
       slideX = (width - inputState2) / 2;
       if (inputState2 < width) {
         isBossStage = false;
         activePlayer = 0;
       } else {
         // Text wider than the box bounces; 10 px of slack lets it travel past both edges.
         isBossStage = true;
         inputState2 += 10;
         activePlayer = 1;
       }
       // Non-looping text reports done 3000 time units after it was measured.
       lastFrameNanos = currentTime + 3000;
     }
     if (isGameOver) {
       return false;
     }
    }
    if(animating & actionPressed)
      slideX += activePlayer;
    if (looping) {
      if (slideX < -inputState2) {
        slideX = width;
        done = true;
      }
    } else {
      if (isBossStage) {
        // Bounces between slideX 10 and width - inputState2, e.g. 10 and -80 for a 260 px width in
        // 180 px.
        if (slideX >= 10) 
          activePlayer = -1;
        else if (slideX <= width - inputState2) 
          activePlayer = 1;
      }
      if (currentTime > lastFrameNanos)
        done = true;
    }
    // The caller's clip is saved and restored so the narrowed ticker clip never leaks into later
    // drawing.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(x, y - 2, width, height + 2);
    drawTextBytes(currentData, 1, 0, x + slideX, y, anchor);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);

    return done;
  }

  private void drawFrame(int mask)
  {
    // Any non-zero mask also draws the separator line; bit 1 draws the right label, bit 2 the left
    // label, bit 4 the ticker box.
    if(mask != 0) 
    {
      graphics.setColor(16654818);
      graphics.drawLine(0, 283, 240, 283);
    }
    if((mask & 1) == 1)
    {
      drawTextBytes(imageData[3], 0, 0, 236, 298, 40);
    }
    if((mask & 2) == 2)
    {
      drawTextBytes(imageData[2], 0, 0, 4, 298, 36);
    }
    if((mask & 4) == 4)
    {
      // With tickerInset 30 the clip starts at y 268 and is 14 px tall.
      graphics.setClip(30, 242 + tickerInset - 4, 180, 44 - tickerInset);
      graphics.drawImage(images[4], 120, 298, 33);
      drawTicker(30, 242 + tickerInset - 2, 180, 42 - tickerInset, 20);
      graphics.setClip(0, 0, 240, 298);
    }
  }

  private static int scoreMultiplier(int n, int index) {
    // The count is one-based: n 2 with a pair size of 5 gives 15.
    return (n + 1) * pairSizes[index];
  }

  private void drawMenuItems(int count, int start, int selected, int menuType, int itemY, boolean forceRedraw, boolean itemSelected)
  {
    drawMenuList(count, start, selected, menuType, itemY, forceRedraw, itemSelected, null, null);
  }

  private void drawMenuList(int count, int start, int selected, int menuType, int itemY, boolean forceRedraw, boolean itemSelected, int[] menuStrings, int[] indexMap)
  {
    // Rows are 27 px apart; the three listed states start the list lower, at y 148.
    int baseY = state == 48 || state == 54 || state == 53 ? 148 : 88;
    // Without the extra menu item the last entry is hidden.
    if (!GameLauncher.extraMenuItem) 
      count--; 
    if(!forceRedraw && !itemSelected)
    {
      // Between full redraws only rows marked 127 are redrawn on animation ticks, and only when
      // the highlighted row is not one of them, since that row is redrawn below.
      if(animating && actionPressed && menuStrings != null && menuStrings[start + itemY] != 127) 
      {
        for(int row = 0; row < count; row++)
          if(menuStrings[start + row] == 127) 
            drawScrollingText(imageData[menuStrings[start + row]], 120, baseY + row * 27, false, 17);
      }
    } else
    {
      graphics.setClip(0, 0, 240, 298);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 298);
      graphics.drawImage(images[4], 120, 298, 33);
      drawCounter();
      if(menuType > 0) 
        drawTextBytes(imageData[menuType], 1, 0, 120, baseY - 27, 17);
      for(int row = 0; row < count; row++)
      {
        if(menuStrings == null)
        {
          drawTextBytes(imageData[start + row], 0, 0, 120, baseY + row * 27, 17);
          continue;
        }
        if(menuStrings[start + row] == 127) 
          drawScrollingText(imageData[menuStrings[start + row]], 120, baseY + row * 27, false, 17);
        else
          drawTextBytes(imageData[menuStrings[start + row]], 0, 0, 120, baseY + row * 27, 17);
      }
      int frameMask = 2;
      if(menuType > 0)
        frameMask = 3; 
      // Bit 4 is added only when a selection exists; with an index map the preview image is looked
      // up through it.
      if(selected >= 0)
      {
        frameMask |= 4;
        if(forceRedraw)
          if(indexMap == null) 
            loadImage(selected + itemY, true);
          else
            loadImage(indexMap[selected + itemY], true); 
      }
      drawFrame(frameMask);
    }
    if(animating && actionPressed)
    {
      if(menuStrings == null)
      {
        // The pulse bar is drawn first so the highlighted text sits on top of it.
        drawTextRow(imageData[start + itemY], baseY + itemY * 27);
        drawTextBytes(imageData[start + itemY], 0, 0, 120, baseY + itemY * 27, 17);
      } else if(menuStrings[start + itemY] == 127)
        drawScrollingText(imageData[menuStrings[start + itemY]], 120, baseY + itemY * 27, true, 17);
      else
      {
        drawTextRow(imageData[menuStrings[start + itemY]], baseY + itemY * 27);
        drawTextBytes(imageData[menuStrings[start + itemY]], 0, 0, 120, baseY + itemY * 27, 17);
      }
      if(selected >= 0)
        if(menuType > 0)
          drawFrame(2 | 4 | 1); 
        else
          drawFrame(2 | 4); 
    }
  }

  private boolean handleMenuInput(int count, int start, int selected, int menuType, boolean forceRedraw)
  {
    boolean changed = false;
    if(keyStates[1] < 0)
    {
      // Up and down wrap around: with 4 items, up from 0 gives 3.
      selectedItem--;
      if(selectedItem < 0)
        selectedItem = count - 1;
      if(selected > 0)
        loadImage(selected + selectedItem, true);
      changed = true;
    } else
    if(keyStates[2] < 0)
    {
      selectedItem++;
      if(selectedItem >= count)
        selectedItem = 0;
      if(selected > 0)
        loadImage(selected + selectedItem, true);
      changed = true;
    } else
    if(keyStates[5] < 0 || keyStates[14] < 0)
      return true;
    // Cancel sets selectedItem to -1 so callers can tell it apart from a confirm.
    if(keyStates[13] < 0 && selected > 0)
    {
      selectedItem = -1;
      return true;
    }
    drawMenuItems(count, start, selected, menuType, selectedItem, forceRedraw, changed);
    return false;
  }

  private void drawMenuCursor(int row, int frame)
  {
    int baseY = 88;
    if(state == 48 || state == 49) 
      baseY = 148;
    renderer.drawSprite(200, (frame == 0 ? 14 : -2) + baseY + row * 27, sprites[0], 5, frame, 0);
  }

  private boolean handleListInput(int count, boolean forceRedraw)
  {
    boolean changed = false;
    // This list always toggles between two rows, whatever count is.
    if(keyStates[1] < 0)
    {
      selectedItem--;
      if(selectedItem < 0) 
        selectedItem = 1;
      changed = true;
    } else
    if(keyStates[2] < 0)
    {
      selectedItem++;
      if(selectedItem > 1)
        selectedItem = 0;
      changed = true;
    } else
    if(keyStates[5] < 0 || keyStates[14] < 0)
      return true;
    else
    if(keyStates[13] < 0)
    {
      selectedItem = -1;
      return true;
    }
    drawMenu(count, menuRowKinds, selectedItem, changed || forceRedraw);
    return false;
  }

  private int drawTextRow(byte[] text, int y)
  {
    return drawPulseBar(measureText(text, 0, 0), y);
  }

  // Fills a highlight bar behind a row, cycling its colour through the palette.
  private int drawPulseBar(int width, int y)
  {
    // Frames 0-5 walk up the first six palette entries and 6-11 walk back down, a 12-frame
    // ping-pong.
    if (animFrame < 6)
      graphics.setColor(palette[animFrame]);
    else {
      graphics.setColor(palette[11 - animFrame]);
    }
    // The bar is 3 px wider on each side of the text and is centred in the 240 px screen; the
    // widened width is returned.
    width += 6;
    graphics.fillRect((240 - width) / 2, y - 2, width, 7);

    if ((animating) && (actionPressed)) {
      animFrame += 1;
      animFrame %= 12;
    }

    return width;
  }

  // Multi-tap text entry: a new key appends its first letter, repeated presses cycle the last one.
  private String cycleNameChar(int cycleId, String text, char input, char lastChar)
  {
    int length = text.length();
    char newChar = (char)(48 + cycleId);
    // A different key starts a new character, appended while the name is under 8 characters or
    // else replacing the last one.
    if (state2[1] != cycleId)
    {
      text = length < 8 ? new StringBuffer().append(text).append(input).toString() : new StringBuffer().append(new StringBuffer().append(text.substring(0, length - 1)).append(input).toString()).toString();
      state2[1] = cycleId;
    } else if (input != lastChar) {
      text = new StringBuffer().append(new StringBuffer().append(text.substring(0, length - 1)).append(text.charAt(length - 1) == lastChar ? newChar : text.charAt(length - 1) == newChar ? input : (char)(text.charAt(length - 1) + '\001')).toString()).toString();
    }

    deadline = 30L;
    state2[0] = 1;
    return text;
  }

  private void startTransition(boolean x, boolean y, int max)
  {
    hasSaveData = x;
    isDemo = y;
    menuScroll = max;
    scrollStep = 0;
    isSoundMuted = true;
  }

  private void endTransition()
  {
    // Subtracting the current translation returns the origin to 0,0 however many steps were
    // applied.
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    scrollStep = -1;
    isSoundMuted = false;
  }

  // Shakes the screen for a few frames, then resets the translation.
  private void stepTransition()
  {
    // Six steps run before the translation is reset; the amplitude is menuScroll - scrollStep/3,
    // so 3 gives 3, 3, 2, 2, 2, 1.
    if (isSoundMuted && scrollStep <= 5)
    {
      scrollStep += 1;
      int dx = 0;
      int dy = 0;

      if (hasSaveData) {
        dx = menuScroll - scrollStep / 3;
      }

      if (isDemo) {
        dy = menuScroll - scrollStep / 3;
      }

      // Odd steps flip x and even steps flip y, so the shake alternates direction.
      if ((scrollStep & 1) == 1)
        dx *= -1;
      else {
        dy *= -1;
      }
      // translate adds to the current offset, so offsets pile up until endTransition resets the
      // translation to zero.
      graphics.translate(dx, dy);
      return;
    }
    endTransition();
  }

  private static void loadLocaleFromSystem()
  {
    try
    {
      String value = System.getProperty("microedition.locale");
      // Takes two characters ending three before the end, so "en-US" gives "EN"; a null or short
      // property throws and falls back to English.
      String lang = value.substring(value.length() - 5, value.length() - 3).toUpperCase();
      setLocale(lang);
    } catch (Exception e) {
      setLocale("EN");
    }
  }

  private static void setLocale(String lang)
  {
    buildTag = lang;
    localeBundle = localeBundles[0];

    // Unknown codes keep bundle 0; the six entries are checked in order.
    for (int i = 0; i < 6; i++)
      if (lang.compareTo(localeCodes[i]) == 0)
        localeBundle = localeBundles[i];
  }

  private void loadImageData(int entry)
  {
    GloftMNBO.openResource(localeBundle);
    GloftMNBO.seekEntry(entry);

    try {
      // The entry count and each entry size are unsigned 16-bit little-endian values read byte by
      // byte.
      short imageCount = (short)(GloftMNBO.readByte() & 0xFF | (GloftMNBO.readByte() & 0xFF) << 8);

      // The old table is released before the new one is allocated, so both are never held at once.
      if (imageData != null) {
        for (int i = 0; i < hudRefresh; i++) {
          imageData[i] = null;
        }
        imageData = (byte[][])null;
      }

      hudRefresh = imageCount;

      if (imageData != null) {
        imageData = (byte[][])null;
      }

      imageData = new byte[hudRefresh][];

      for (int i = 0; i < hudRefresh; i++) {
        // A size above 32767 turns negative as a short, and the allocation throws; the catch below
        // then leaves the later entries null.
        short size = (short)(GloftMNBO.readByte() & 0xFF | (GloftMNBO.readByte() & 0xFF) << 8);

        if (imageData[i] != null) {
          imageData[i] = null;
        }

        imageData[i] = new byte[size];
        GloftMNBO.readBytes(imageData[i], 0, size);
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  // Packs a name into 8 bytes: A-Z as 0-25, digits as 27-36, anything else as 26 (space).
  private static byte[] encodeName(String name)
  {
    byte[] result = new byte[8];
    int length = name.length();

    for (int i = 0; i < 8; i++) {
      char bf = ' ';
      if (i < length) {
        bf = name.charAt(i);
        if ((bf >= 'A') && (bf <= 'Z'))
          result[i] = (byte)(bf - 'A');
        else if (bf == ' ')
          result[i] = 26;
        else if ((bf >= '0') && (bf <= '9'))
          result[i] = (byte)('\033' + bf - '0');
        else {
          result[i] = 26;
        }
      }
      else {
        result[i] = 26;
      }
    }

    return result;
  }

  private static String decodeName(byte[] name) {
    String out = new String();
    int length = name.length;

    for (int i = 0; (i < 8) && (i < length); i++) {
      char bf = ' ';

      if ((name[i] >= 0) && (name[i] <= '%')) { 
        if ((name[i] >= 0) && (name[i] < '\032'))
          bf = (char)(65 + name[i]);
        else if (name[i] == 26)
          bf = ' ';
        else
          bf = (char)(48 + (name[i] - 26 - 1));
      }
      out = new StringBuffer().append(out).append(bf).toString();
    }
    out = out.trim();
    return out;
  }

  // Writes (save == true) or reads the 152-byte settings and high score record.
  private boolean persistGame(boolean save)
  {
    RecordStore store = null;
    RecordEnumeration re = null;
    try {
      store = RecordStore.openRecordStore("Midnight Bowling", true);
      // Bytes 0-25 map to A-Z, 26 to a space and 27-36 to the digits 0-9; other values give a
      // space, and trailing spaces are trimmed, so {0,1,28,26,...} gives "AB1".
      re = store.enumerateRecords(null, null, false);

      if (save) {
        byte[] arrByte = null;
        arrByte = new byte[152];

        arrByte[0] = textIndex;
        arrByte[1] = ((byte)GloftMNBO.options);
        arrByte[2] = ((byte)(isFirstFrame ? 1 : 0));

        for (int i = 0; i < 10; i++) {
          arrByte[(3 + i * 4)] = ((byte)(scores[i] >>> 24));
          arrByte[(3 + i * 4 + 1)] = ((byte)(scores[i] >>> 16));
          arrByte[(3 + i * 4 + 2)] = ((byte)(scores[i] >>> 8));
          arrByte[(3 + i * 4 + 3)] = ((byte)(scores[i] & 0xFF));

          byte[] arrByte1 = encodeName(highScoreNames[i]);
          int length = arrByte1.length;

          for (int j = 0; j < 8; j++)
            if (j < length) 
              arrByte[(43 + i * 8 + j)] = arrByte1[j];
            else
              arrByte[(43 + i * 8 + j)] = 26;
        }
        for (int i = 0; i < 10; i++)
        {
          arrByte[(123 + i)] = dataBuffer[i];
        }
        byte[] statusByte = encodeName(statusText);
        int statusLength = statusByte.length;

        for (int i = 0; i < 8; i++) {
          if (i < statusLength) {
            arrByte[(133 + i)] = statusByte[i];
          }
          else {
            arrByte[(133 + i)] = -1;
          }
        }
        arrByte[141] = ((byte)selectedIndex);
        int packed = 0;
        for (int i = 0; i < 11; i++) {
          // Eleven 2-bit states take 22 bits, stored little-endian in bytes 146-148; values above
          // 3 lose their high bits.
          packed |= (unlockStates[i] & 0x3) << i * 2;
        }
        arrByte[146] = ((byte)(packed & 0xFF));
        arrByte[147] = ((byte)(packed >> 8 & 0xFF));
        arrByte[148] = ((byte)(packed >> 16 & 0xFF));

        arrByte[149] = ((byte)(achievementBits & 0xFF));
        arrByte[150] = ((byte)(achievementBits >> 8 & 0xFF));
        arrByte[151] = achievementFlags;

        // Clamped so the stored coin count never exceeds nine decimal digits.
        if (coins > 999999999)
          coins = 999999999;
        arrByte[142] = ((byte)(coins >>> 24));
        arrByte[143] = ((byte)(coins >>> 16));
        arrByte[144] = ((byte)(coins >>> 8));
        arrByte[145] = ((byte)(coins & 0xFF));

        // Only one record is kept: the first existing one is overwritten, otherwise a new one is
        // added.
        if (re.hasNextElement())
          store.setRecord(re.nextRecordId(), arrByte, 0, arrByte.length);
        else
          store.addRecord(arrByte, 0, arrByte.length); 
      }
      else
        try
        {
          // With no records nextRecordId throws InvalidRecordIDException, which reports "no save"
          // by returning false.
          byte[] arrByte = store.getRecord(re.nextRecordId());
          // Shorter records are rejected before any field is touched, so a partial load never
          // happens.
          if (arrByte.length < 152) {
            return false;
          }
          textIndex = arrByte[0];
          GloftMNBO.options = (arrByte[1] & 0xFF);
          isFirstFrame = arrByte[2] == 1;

          for (int i = 0; i < 10; i++) {
            scores[i] = ((arrByte[(3 + i * 4)] & 0xFF) << 24);
            scores[i] |= (arrByte[(3 + i * 4 + 1)] & 0xFF) << 16;
            scores[i] |= (arrByte[(3 + i * 4 + 2)] & 0xFF) << 8;
            scores[i] |= arrByte[(3 + i * 4 + 3)] & 0xFF;

            byte[] nameByte = new byte[8];
            for (int j = 0; j < 8; j++)
            {
              nameByte[j] = arrByte[(43 + i * 8 + j)];
            }
            highScoreNames[i] = decodeName(nameByte);
          }

          for (int i = 0; i < 10; i++)
          {
            dataBuffer[i] = arrByte[(123 + i)];
          }
          byte[] statusByte = new byte[8];
          for (int i = 0; i < 8; i++) {
            // The status name ends at the first negative byte; later bytes stay zero.
            if (arrByte[(133 + i)] < 0) {
              break;
            }
            statusByte[i] = arrByte[(133 + i)];
          }

          statusText = decodeName(statusByte);
          selectedIndex = arrByte[141];
          coins = ((arrByte[142] & 0xFF) << 24);
          coins |= (arrByte[143] & 0xFF) << 16;
          coins |= (arrByte[144] & 0xFF) << 8;
          coins |= arrByte[145] & 0xFF;
          int packed = 0;
          packed = arrByte[146] & 0xFF | (arrByte[147] & 0xFF) << 8 | (arrByte[148] & 0xFF) << 16;

          for (int i = 0; i < 11; i++) {
            unlockStates[i] = ((byte)(packed >> i * 2 & 0x3));
          }

          achievementBits = ((short)(arrByte[149] & 0xFF));
          achievementBits |= (short)((arrByte[150] & 0xFF) << 8);
          achievementFlags = arrByte[151];

          GloftMNBO.applyOptions(GloftMNBO.options);
          // textIndex indexes localeCodes directly, so a stored value outside its range throws
          // here.
          setLocale(localeCodes[textIndex]);
        }
        catch (InvalidRecordIDException invalidRecordIDException) {
          re.reset();
          return false;
        }
    }
    catch (RecordStoreException recordStoreException) {
      return false;
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    System.gc();

    return true;
  }

  private void setMenuLayout(int menuType, int left, int scroll, int fillW, int fillH, int stepX, int stepY)
  {
    menuLeft = left;
    colScroll = scroll;
    cellFillW = fillW;
    cellFillH = fillH;
    cellStepX = stepX;
    cellStepY = stepY;

    // The layout fields are stored before the frame header is read.
    readFrameHeader(menuType);
  }
}
