import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public int[] menuXs = frameMapA;
  public int[] menuYs = fallbackIndex;
  public int flags;
  public byte textIndex;
  public int[] scores;
  public String[] highScoreNames;
  public byte[] dataBuffer;
  public byte[] secondaryBuffer;
  public int coins;
  public int counter;
  public int timer;
  public short[] activeSequence;
  public short[] patternE;
  public int frame = 0;
  public int animFrame;
  public boolean paused;
  public int fadeTimer = 0;
  public int cursor;
  public String[] names;
  public int[] cursorPositions;
  public int selected;
  public int bonusTimer;
  public byte cursorState;
  public int[] choiceValues;
  public long deadline;
  public long deadlineTime;
  public SpriteRenderer renderer;
  public SpriteFrame[] sprites;
  public int[] state2;
  public byte[][] imageBytes;
  public int offsetX;
  public int offsetY;
  public boolean exitFlag = false;
  public int[] handSizes = new int[4];
  private static byte achievementFlags;
  public int paletteStep = 0;
  public int[] palette;
  public int selectedItem;
  public static byte[][] imageData;
  public static String[] localeCodes;
  public static Image[] images;
  public static boolean needsRedraw;
  public boolean soundEnabled;
  public static boolean animating;
  public static boolean actionPressed;
  public static byte state;
  public static byte nextState;
  public static long currentTime;
  public static Graphics graphics;
  private static boolean vibrationEnabled;
  public static byte[] keyStates;
  private static final int[] altMenuXs;
  private static final int[] altMenuYs;

  /**
   * Per-frame step for states 13 to 24: achievement pop-ups, main menu, options, high scores and
   * help pages. needsRedraw is cleared on every exit except the early return in state 22, so a
   * redraw request only counts if it is drawn later in the same call.
   */
  private void updateState3()
  {
    switch (state)
    {
    // Resets the menu slots in state2: [1] first achievement bit, [2] pop-up count, [3] pop-ups
    // shown, [4] first visible menu row, [5] cursor-moved flag, [6] key-sequence step, [7] banner
    // y (-36 is fully hidden), [8] banner frame counter.
    case 13:
      this.state2[6] = 0;
      this.state2[7] = -36;
      this.state2[8] = 0;

      this.state2[3] = 0;
      this.state2[4] = 0;
      this.state2[5] = 0;

      this.state2[2] = countAchievements();

      if (this.state2[2] > 0)
      {
        // find the first unlocked achievement bit
        this.state2[1] = 0;
        while ((achievementFlags & 1 << this.state2[1]) == 0) this.state2[1] += 1;

        persistGame(true);

        GloftMNBO.playSound(8, 1, 100, 0);
      }
      else if (!this.exitFlag) {
        GloftMNBO.playSound(1, 1, 100, 0);
      }

      persistGame(false);
      this.selectedItem = 0;
      needsRedraw = true;
      // Each pop-up stays up for at most 3 seconds.
      this.deadline = (currentTime + 3000L);
      // No break: the menu is drawn in this same call.
      state = 14;
      // fall through into the main menu
    case 14:
      // main menu: achievement pop-ups, menu navigation and the banner
      if (GameLauncher.available)
      {
        // With the launcher, the alternate tables also change the menu length, which is taken from
        // menuXs.length.
        this.menuXs = altMenuXs;
        this.menuYs = altMenuYs;
      }
      if (needsRedraw) {
        drawMenuList(7, this.state2[4], this.state2[4], -1, this.selectedItem - this.state2[4], needsRedraw, false, this.menuXs, this.menuYs);
      }
      if (this.soundEnabled) {
        GloftMNBO.playSound(1, 1, 100, 0);
      }

      // While pop-ups remain, menu keys are ignored and key 5 only dismisses the current pop-up.
      if ((this.state2[2] > 0) && (this.state2[3] < this.state2[2]))
      {
        // When bit 0x40 is set, the last pop-up shows panel 255 instead of an achievement bit.
        if (((achievementFlags & 0x40) != 0) && (this.state2[3] == this.state2[2] - 1))
          drawRankPanel(255);
        else
          drawRankPanel(this.state2[1] + this.state2[3]);

        // Advances on key 5 or on timeout, whichever comes first.
        if ((keyStates[5] < 0) || (currentTime > this.deadline))
        {
          if (((achievementFlags & 0x40) != 0) && (this.state2[3] == this.state2[2] - 1))
            achievementFlags = (byte)(achievementFlags & ~0x40);
          else
            achievementFlags = (byte)(achievementFlags & ~(1 << this.state2[1] + this.state2[3]));

          persistGame(true);
          this.state2[3] += 1;
          this.deadline = (currentTime + 3000L);
          drawMenuList(7, this.state2[4], this.state2[4], -1, this.selectedItem - this.state2[4], true, false, this.menuXs, this.menuYs);
          if (this.state2[3] >= this.state2[2]) {
            GloftMNBO.playSound(1, 1, 100, 0);
          }
        }
      }
      else
      {
        this.state2[5] = 0;
        // state2[6] tracks a hidden key sequence that grants bonus coins
        if (keyStates[9] < 0)
        {
          // Sequence is key 9, key 5, key 8, key 5. Any out-of-order key in the sequence returns
          // the step to 0.
          if (this.state2[6] == 0) this.state2[6] += 1; else
            this.state2[6] = 0;
        }
        else if (keyStates[5] < 0)
        {
          // Key 5 opens the selected entry only when no sequence is in progress.
          if (this.state2[6] == 0)
          {
            state = 15;
            break;
          }
          if (this.state2[6] == 1) {
            this.state2[6] += 1;
          }
          else if (this.state2[6] == 3)
          {
            this.coins += 100000;
            drawText(new StringBuffer().append("+ ").append(formatPlaceholder(100000)).toString(), 0, 1, 120, 149, 3);
            // Step 42 holds the "+100000" text for 2 seconds, and also blocks the sequence from
            // restarting.
            this.state2[6] = 42;
            this.deadline = (currentTime + 2000L);
            persistGame(true);
          }
          else {
            this.state2[6] = 0;
          }
        }
        else if (keyStates[8] < 0)
        {
          if (this.state2[6] == 2) this.state2[6] += 1; else
            this.state2[6] = 0;
        }
        else if (keyStates[1] < 0)
        {
          this.selectedItem -= 1;
          this.state2[5] = 1;
          // The menu shows a window of 7 rows starting at state2[4]. Moving above the top row
          // scrolls the window up by one.
          if (this.selectedItem < this.state2[4])
          {
            this.state2[4] -= 1;
            // Already at the first entry. Undo the move and clear the moved flag so no hint is
            // shown.
            if (this.state2[4] < 0)
            {
              this.selectedItem = 0;
              this.state2[4] = 0;
              this.state2[5] = 0;
            }
            else {
              needsRedraw = true;
            }
          }
          if (this.state2[5] == 1) {
            setText(menuHint(this.selectedItem), true);
          }
        }
        else if (keyStates[2] < 0)
        {
          this.selectedItem += 1;
          this.state2[5] = 1;
          if (this.selectedItem >= this.state2[4] + 7)
          {
            // Already at the last entry (menuXs.length - 1). The window does not scroll.
            if (this.selectedItem >= this.menuXs.length)
            {
              this.selectedItem = (this.menuXs.length - 1);
              this.state2[5] = 0;
            }
            else
            {
              this.state2[4] += 1;
              needsRedraw = true;
            }
          }
          if (this.state2[5] == 1) {
            setText(menuHint(this.selectedItem), true);
          }
        }
        else if ((keyStates[5] < 0) || (keyStates[14] < 0))
        {
          state = 15;
          break;
        }

        // Forcing a redraw here is what erases the bonus text once its time is up.
        if ((this.state2[6] == 42) && (currentTime >= this.deadline))
        {
          needsRedraw = true;
          this.state2[6] = 0;
        }
        drawMenuList(7, this.state2[4], this.state2[4], -1, this.selectedItem - this.state2[4], needsRedraw, this.state2[5] == 1, this.menuXs, this.menuYs);
      }
      flushScreen();

      if ((GloftMNBO.isBannerActive()) && (!this.exitFlag))
      {
        // The counter only advances on animation frames. At 80 the banner starts to slide back up.
        if (animating) this.state2[8] += 1;

        // slide the banner in, then out again after 80 frames
        if (this.state2[8] < 80) {
          if (this.state2[7] < 0) this.state2[7] += 1;
        }
        else if (this.state2[7] > -36) this.state2[7] -= 1;

        // Clip to the banner strip, then repaint the background under it, so the banner's old
        // position is erased before it is drawn at its new y.
        graphics.setClip(0, 0 + this.state2[7] + 1, 140, 36);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);

        graphics.drawImage(images[4], 120, 298, 33);

        graphics.setColor(0);
        graphics.fillRect(0, 0 + this.state2[7], 140, 36);

        graphics.setColor(16777215);

        graphics.drawRect(0, 0 + this.state2[7], 139, 35);

        drawTextBytes(imageData[33], 1, 1, 70, 10 + this.state2[7], 3);

        drawTextBytes(imageData[34], 1, 0, 70, 23 + this.state2[7], 3);
      }
      break;
    case 15:
      // Clears the four player slots before any game mode starts. Only slot 0 gets a choice value
      // (5).
      for (int i = 0; i < 4; i++)
      {
        this.names[i] = null;
        this.cursorPositions[i] = -1;
        this.choiceValues[i] = -1;
      }

      this.choiceValues[0] = 5;
      this.selected = 0;
      this.bonusTimer = 0;
      this.cursorState = 0;

      for (int i = 0; i < 4; i++) this.handSizes[i] = 0;

      GloftMNBO.playSound(0, 1, 100, 1);

      switch (this.selectedItem)
      {
      case 0:
        state = 35;
        this.flags = 0;
        break;
      case 1:
        state = 47;
        break;
      case 2:
        state = 16;
        break;
      case 3:
        if (GameLauncher.available) {
          GameLauncher.launch("", this.textIndex);

          state = 28;
        } else {
          state = 22;
        }

        break;
      case 4:
        // Entries 3 to 5 lead to different screens depending on whether the launcher is available.
        state = (byte)(!GameLauncher.available ? 25 : 22);

        break;
      case 5:
        if (!GameLauncher.available)
        {
          nextState = 13;
          state = 31;
        }
        else {
          state = 25;
        }

        break;
      case 6:
        nextState = 13;
        state = 31;
        break;
      }

      // The next screen starts with its cursor at the top.
      this.selectedItem = 0;
      break;
    case 16:
      this.selectedItem = 0;
      loadImage(40, true);
      this.state2[0] = 1;
      state = 17;
      break;
    // state2[0] is the redraw mode: 0 nothing, 1 the whole screen, 2 only the selected entry.
    case 17:
      // options menu: 0 language, 1 volume, 2 vibration, 3 further option
      if (needsRedraw) {
        this.state2[0] = 1;
      }
      if (keyStates[1] < 0)
      {
        this.selectedItem -= 1;
        // The cursor wraps within 0..3, and the matching hint image is loaded.
        if (this.selectedItem < 0) this.selectedItem = 3;
        loadImage(39 + this.selectedItem, true);
        this.state2[0] = 1;
      }
      else if (keyStates[2] < 0)
      {
        this.selectedItem += 1;
        if (this.selectedItem >= 4) this.selectedItem = 0;
        loadImage(39 + this.selectedItem, true);
        this.state2[0] = 1;
      }
      else if ((keyStates[5] >= 0) && (keyStates[14] >= 0))
      {
        if (keyStates[13] < 0)
        {
          state = 18;
          // -1 tells state 18 to save the settings before returning to the menu.
          this.selectedItem = -1;
          break;
        }
        if (keyStates[3] < 0)
        {
          this.state2[0] = 1;
          switch (this.selectedItem)
          {
          case 0:
            this.textIndex -= 1;
            // Six locales, 0..5. localeCodes and imageData[43..48] need one entry per locale.
            if (this.textIndex < 0) this.textIndex = 5;
            setLocale(localeCodes[this.textIndex]);
            refreshTexts(0);
            loadImage(39 + this.selectedItem, true);
            break;
          case 1:
            GloftMNBO.volume -= 11;
            // Volume steps by 11 through 0, 11, 22, 33, and wraps past either end.
            if (GloftMNBO.volume < 0) GloftMNBO.volume = 33;
            if (GloftMNBO.volume != 0) GloftMNBO.playSound(0, 1, 100, 0);
            GloftMNBO.setVolume(GloftMNBO.volume);
            break;
          case 2:
            vibrationEnabled = !vibrationEnabled;
            vibrate(200);
            break;
          }
        }
        else if (keyStates[4] < 0)
        {
          this.state2[0] = 1;
          switch (this.selectedItem)
          {
          case 0:
            this.textIndex += 1;
            if (this.textIndex >= 6) this.textIndex = 0;
            setLocale(localeCodes[this.textIndex]);
            refreshTexts(0);
            loadImage(39 + this.selectedItem, true);
            break;
          case 1:
            GloftMNBO.volume += 11;
            if (GloftMNBO.volume > 33) GloftMNBO.volume = 0;
            else if (GloftMNBO.volume != 0) GloftMNBO.playSound(0, 1, 100, 0);
            GloftMNBO.setVolume(GloftMNBO.volume);
            break;
          case 2:
            vibrationEnabled = !vibrationEnabled;
            vibrate(200);
            break;
          }
        }
      }
      else
      {
        this.state2[0] = 1;
        switch (this.selectedItem)
        {
        case 0:
          this.textIndex += 1;
          if (this.textIndex >= 6) this.textIndex = 0;
          setLocale(localeCodes[this.textIndex]);
          refreshTexts(0);
          loadImage(39 + this.selectedItem, true);
          break;
        case 1:
          GloftMNBO.volume += 11;
          if (GloftMNBO.volume > 33)
          {
            GloftMNBO.volume = 0;
            GloftMNBO.stopSound();
          }
          else if (GloftMNBO.volume != 0) GloftMNBO.playSound(0, 1, 100, 0);
          GloftMNBO.setVolume(GloftMNBO.volume);
          break;
        case 2:
          vibrationEnabled = !vibrationEnabled;
          vibrate(200);
          break;
        case 3:
          nextState = 16;
          state = 30;
          break;
        }
      }

      if ((animating) && (actionPressed))
      {
        // cycle the highlight colour under the selected entry
        this.paletteStep += 1;
        // The 12 steps go up and back down over palette[0..5]. For example, step 7 uses index 11 -
        // 7 = 4.
        this.paletteStep %= 12;
        graphics.setColor(this.palette[this.paletteStep < 6 ? this.paletteStep : 11 - this.paletteStep]);
        int width = textWidth(imageData[35 + this.selectedItem].length - 1, 0);
        if ((this.selectedItem != 1) && (this.selectedItem != 2) && (this.selectedItem != 0))
        {
          graphics.fillRect((240 - width) / 2, 127 + this.selectedItem * 35, width, 5);
        }
        else
        {
          int valueWidth = textWidth(4, 0);
          // Entries 0 to 2 are a label ending at x 125 plus a value. The underline covers both,
          // with the value taken as 4 characters wide.
          graphics.fillRect(125 - width, 127 + this.selectedItem * 35, valueWidth + width, 5);
        }
        // Upgrades "nothing" to a selected-entry redraw, so the underline is not left alone on
        // screen. A full redraw already requested is kept.
        if (this.state2[0] == 0) this.state2[0] = 2;
        drawFrame(7);
      }

      if (this.state2[0] != 0)
      {
        if (this.state2[0] == 1)
        {
          graphics.setClip(0, 0, 240, 298);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 298);

          graphics.drawImage(images[4], 120, 298, 33);

          drawTextBytes(imageData[22], 1, 0, 120, 106, 17);

          graphics.setColor(this.palette[this.paletteStep < 6 ? this.paletteStep : 11 - this.paletteStep]);
          int width = textWidth(imageData[35 + this.selectedItem].length - 1, 0);
          if ((this.selectedItem != 1) && (this.selectedItem != 2) && (this.selectedItem != 0))
          {
            graphics.fillRect((240 - width) / 2, 127 + this.selectedItem * 35, width, 5);
          }
          else
          {
            int valueWidth = textWidth(4, 0);
            graphics.fillRect(125 - width, 127 + this.selectedItem * 35, valueWidth + width, 5);
          }
        }

        // state2[0] == 2 redraws only the selected entry
        for (int i = 0; i < 4; i++)
        {
          if ((this.state2[0] != 2) || (this.selectedItem == i))
          {
            if ((i != 1) && (i != 2) && (i != 0))
              drawTextBytes(imageData[35 + i], 0, 0, 120, 128 + i * 35, 17);
            else
              drawTextBytes(imageData[35 + i], 0, 0, 123, 128 + i * 35, 24);
          }
        }

        // Maps volume 0..33 to value texts imageData[49..52].
        int volumeText = 49 + GloftMNBO.volume / 11;
        if ((this.state2[0] == 1) || (this.selectedItem == 1)) {
          drawTextBytes(imageData[volumeText], 1, 0, 149, 160, 17);
        }
        if ((this.state2[0] == 1) || (this.selectedItem == 2)) {
          drawTextBytes(imageData[6 + (vibrationEnabled ? 0 : 1)], 1, 0, 149, 195, 17);
        }
        if ((this.state2[0] == 1) || (this.selectedItem == 0))
        {
          drawText("<", 0, 0, 127, 128, 20);
          drawTextBytes(imageData[43 + this.textIndex], 1, 0, 149, 128, 17);
          drawText(">", 0, 0, 170, 128, 20);
        }
        if (this.state2[0] == 1) {
          drawFrame(7);
        }
        this.state2[0] = 0;
      }
      flushScreen();
      break;
    case 18:
      // Set here so that, back in the menu, the banner and the menu sound are skipped.
      this.exitFlag = true;

      if (this.selectedItem < 0)
      {
        persistGame(true);
        this.selectedItem = 0;
      }
      state = 13;
      break;
    case 19:
      needsRedraw = true;
      state = 20;
    case 20:
      if (needsRedraw)
      {
        graphics.setClip(0, 0, 240, 298);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);

        graphics.drawImage(images[4], 120, 298, 33);

        drawFrame(1);
        drawPanel();

        drawText(new StringBuffer().append(getLabel(imageData[110])).append(formatPlaceholder(this.coins)).toString(), 1, 1, 120, 65, 17);

        graphics.setColor(16777215);
        // Ten rows. scores and highScoreNames need at least 10 entries. A score of 0 or less shows
        // as dashes.
        for (int i = 0; i < 10; i++)
        {
          graphics.drawRect(30, 90 + i * 15, 180, 15);
          graphics.drawRect(50, 90 + i * 15, 90, 15);
          drawText(new StringBuffer().append("").append(i + 1).toString(), 1, i == 0 ? 1 : 0, 36, 90 + i * 15 + 2, 20);
          if (this.scores[i] > 0)
          {
            drawText(this.highScoreNames[i], 1, i == 0 ? 1 : 0, 60, 90 + i * 15 + 2, 20);
            drawText(new StringBuffer().append("").append(this.scores[i]).toString(), 1, 1, 150, 90 + i * 15 + 2, 20);
          }
          else
          {
            drawText("---", 1, i == 0 ? 1 : 0, 60, 90 + i * 15 + 2, 20);
            drawText("--", 1, 1, 150, 90 + i * 15 + 2, 20);
          }
        }
      }

      if (keyStates[13] < 0) {
        state = 21;
      }
      break;
    case 21:
      state = 47;
      break;
    case 22:
      images[8] = null;

      // On failure the state stays at 22, so loading is retried on the next call.
      if (GloftMNBO.loadPackImage(this.imageBytes[0], 8, 5) < 0) return;

      this.selectedItem = 0;

      loadImage(126, true);

      needsRedraw = true;
      state = 23;
    case 23:
      if (keyStates[13] < 0)
      {
        state = 24;
        break;
      }

      if ((keyStates[5] >= 0) && (keyStates[4] >= 0))
      {
        if (keyStates[3] < 0)
        {
          this.selectedItem -= 1;
          if (this.selectedItem < 0) this.selectedItem = 3;
          needsRedraw = true;
        }
      }
      else
      {
        // Keys 4 and 5 move to the next of the four help pages, wrapping with % 4.
        this.selectedItem += 1;
        this.selectedItem %= 4;
        needsRedraw = true;
      }

      if (needsRedraw)
      {
        graphics.setClip(0, 0, 240, 298);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);

        graphics.drawImage(images[4], 120, 298, 33);

        drawPanel();

        switch (this.selectedItem)
        {
        case 0:
          drawText(wrapText(imageData[118], 0, 200, 200), 0, 0, 120, 215, 3);

          this.renderer.drawSprite(120, 170, this.sprites[2], 8, 3, 0);
          break;
        case 1:
          drawText(wrapText(imageData[119], 0, 120, 120), 0, 0, 150, 159, 3);

          this.renderer.drawSprite(52, 100, this.sprites[1], 10, 12, 0);
          this.renderer.drawSprite(50, 100, this.sprites[1], 10, 11, 0);
          break;
        case 2:
          drawText(wrapText(imageData[120], 0, 200, 120), 0, 0, 120, 195, 3);

          for (int i = 0; i < 3; i++) {
            this.renderer.drawSprite(120, 155 - i * 15, this.sprites[1], 10, 8 - i, 0);
          }
          break;
        case 3:
          drawText(wrapText(imageData[121], 0, 150, 160), 0, 0, 90, 159, 3);

          this.renderer.drawSprite(200, 149, this.sprites[1], 10, 3, 0);
          break;
        }
      }

      if (animating) {
        drawFrame(5);
      }
      break;
    case 24:
      // Frees the help image before returning to the menu.
      images[8] = null;
      System.gc();
      this.exitFlag = true;
      state = 13;
      break;
    }
    // Only consumed after all of this call's drawing is done.
    needsRedraw = false;
  }
}
