import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * This reads without a NullPointerException only if defaultSharedValues is static, because Java
    * resolves a static member by its declared type and ignores the null reference.
    */
   public int[] sharedValues = ((GameCanvas) null).defaultSharedValues;
   public boolean optionFlag;
   public int optionValue;
   // low three bits: game type, bits 3-4: extra players, bits 8-11: variant, bits 12-15: item slot
   public int gameMode;
   public int[] highScores;
   public String[] highScoreNames;
   public byte[] levelRatings;
   public byte[] unlockedItems;
   public String currentName;
   public int totalMoney;
   public int earnings;
   public short[] valueTable;
   public int characterSet;
   public boolean saveFlag;
   public int difficulty;
   public int attempts;
   public int targetMask = 1023;
   public int previousTargetMask;
   public int[] trackState;
   public int[] objectStates;
   public int[] velocities;
   public int[] hitCounts;
   public String[] playerNames;
   public int[] playerCharacters;
   public int currentPlayer;
   public int stage;
   public byte stageStep;
   public short[] dataTable;
   public short[][] damageTable = new short[][]{{500, 800, 1200}, {750, 1250, 1500}, {1000, 1500, 2000}, {1250, 1750, 2500}};
   public int[][][] itemTable = {{{46, 42, 43}, {17, 18, 19}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}},
         {{0, 1}, {74, 75}, {11, 13}, {2, 3}, {47, 48}}};
   public boolean tieResolved;
   public long deadline;
   public long deadlineTime;
   public SpriteRenderer sprite;
   public SpriteFrame[] spriteFrames;
   public int[] stateVars;
   public byte[][] packData;
   public int cameraX;
   public int cameraY;
   public int offsetX;
   public int offsetY;
   public int drawMode;
   public int frameIndex;
   public boolean autoPlay;
   public int markerX;
   public int clearMode;
   public int[] progress = new int[4];
   public int[] bonusCounts = new int[4];
   public static char[] playerScores = new char[4];
   public int scoreGain;
   public int animationId;
   public int roundWinnings;
   public int messageId;
   public int outcome;
   public int[] messageIds = new int[4];
   public int messageCount;
   private static final int[] prizeMoney = {8000, 25000, 35000, 45000, 80000};
   private static short unlockFlags;
   public int betLevel;
   public int betRound = -1;
   public int betResult = -1;
   public boolean betActive = false;
   public int[] betAmounts = {4000, 2500, 3000, 1500};
   public int layoutX = 0;
   public int layoutY = -10;
   public int layoutHeight = 298;
   public int messagesShown = 0;
   public int resultChoice;
   public static byte[][] strings;
   public static Image[] images;
   public boolean autoAdvance;
   public static boolean dirty;
   public boolean pauseRequested;
   public static boolean animating;
   public static int frameCounter;
   public static boolean animationTick;
   public static byte state;
   public static byte pendingState;
   public static long currentTime;
   public static Graphics graphics;
   public static byte[] keys;

   private void updateBattle() {
      update: {
         switch (state) {
            case 81:
               stateVars[3] = 0;
               previousTargetMask = targetMask;
               configureView(1);
               layoutX = 0;
               layoutY = 44;
               cameraX = -cameraX / 2;
               cameraY = -60;
               sprite.frame = spriteFrames[2];
               sprite.setAnimation(1);
               stateVars[0] = sprite.getFrameCount();
               drawMode = 1;
               frameIndex = 0;
               layoutHeight = 298;
               clearMode = 0;
               velocities[0] *= 2;
               velocities[0] /= 2;
               velocities[1] /= 2;
               // All ten low bits set means no target is cleared yet. Only then is trackState[0]
               // given a random offset, scaled by 64 through the shift.
               if ((targetMask & 0x3ff) == 1023) {
                  trackState[0] += GloftMNBO.randomInt(-3, 4) << 6;
               }

               endTransition();
               dirty = true;

               // hitCounts must hold at least 10 entries.
               for (int i = 0; i < 10; i++) {
                  hitCounts[i] = 0;
               }

               // This is the 3.5 s time limit that ends the animation at 776 even if the sprites
               // have not finished.
               deadline = currentTime + 3500L;
               state = 82;
               trackState[2] = 0;
               break;
            case 82:
               break;
            case 83:
               betResult = -1;
               roundWinnings = 0;
               stateVars[7] = 0;
               stateVars[8] = 0;
               if ((gameMode & 7) == 4) {
                  if (targetMask != 0) {
                     GloftMNBO.playSound(13, 1, 80, 0);
                     outcome = 0;
                     messageCount = 0;
                     scoreGain = 0;
                     animationId = characterSet == 0 ? 48 : 54;
                     messageId = 221;
                  } else {
                     GloftMNBO.playSound(12, 1, 80, 0);
                     outcome = 1;
                     scoreGain = 10;
                     messageCount = 0;
                     // Ratings for type 4 are stored as 4 plus the level reached (see 494), so the
                     // loop starts at the first level not yet rewarded. For example, with rating
                     // 0, attempts 0 and difficulty 0 it pays 500+800+1200 = 2500 and queues
                     // messages 229, 228, 227. A stored rating of 5 starts the loop at level 2.
                     int ratingIndex = ((gameMode & 0xf00) >> 8) * 2 + 2;

                     for (int level = Math.max(0, levelRatings[ratingIndex] - 4 + 1); level <= 2 - attempts; level++) {
                        roundWinnings += damageTable[difficulty][level];
                        messageIds[messageCount++] = 229 - level;
                     }

                     earnings += roundWinnings;
                     animationId = 18;
                     messageId = 225;
                  }
               } else if ((gameMode & 7) == 3 && (gameMode & 0xf00) >> 8 != 2) {
                  if (targetMask != 0) {
                     GloftMNBO.playSound(13, 1, 80, 0);
                     outcome = 0;
                     messageCount = 0;
                     scoreGain = 0;
                     animationId = characterSet == 0 ? 48 : 54;
                     messageId = 221;
                  } else {
                     GloftMNBO.playSound(12, 1, 80, 0);
                     outcome = 1;
                     roundWinnings = 0;
                     if ((gameMode & 0xf00) >> 8 != 0 && (gameMode & 0xf00) >> 8 != 3) {
                        messageCount = 0;
                     } else {
                        // Each dataTable record is 6 shorts, and field 3 holds a string index. The
                        // itemTable half is 0 for variant 0 and 1 otherwise, stage picks the row,
                        // and bits 12-15 pick the column. The column must exist in that row,
                        // because rows hold 2 to 4 entries.
                        messageIds[0] = dataTable[itemTable[(gameMode & 0xf00) >> 8 == 0 ? 0 : 1][stage][(gameMode & 0xf000) >> 12]
                              * 6 + 3];
                        messageCount = 1;
                     }

                     animationId = 18;
                     messageId = 225;
                  }
               } else {
                  evaluateMove(currentPlayer, stageStep, previousTargetMask, targetMask);
                  if (outcome == 0) {
                     GloftMNBO.playSound(13, 1, 100, 0);
                  } else if (outcome == 2) {
                     GloftMNBO.playSound(12, 1, 100, 0);
                  }

                  if (animationId < 0) {
                     animationId = characterSet == 0 ? 48 : 54;
                  }

                  messagesShown += messageCount;
                  // Earnings and bets apply only to player 0 in types 0 and 1, or in type 2 with
                  // no extra players.
                  if (currentPlayer == 0 && ((gameMode & 7) == 1 || (gameMode & 7) == 0
                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                     earnings += roundWinnings;
                     if (betRound >= 0) {
                        betRound++;
                        // Bet level 1 is settled by a single round with scoreGain 10. Level 2
                        // needs scoreGain 10 until betRound reaches 3 and loses on the first round
                        // without it. Level 3 and above wins only when every target is cleared.
                        // betResult stays -1 until a round settles the bet, and it is reset at
                        // 130.
                        if (betLevel == 1) {
                           betResult = scoreGain == 10 ? 1 : 0;
                        } else if (betLevel == 2) {
                           if (scoreGain == 10) {
                              if (betRound == 3) {
                                 betResult = 1;
                              }
                           } else {
                              betResult = 0;
                           }
                        } else if (betLevel >= 3) {
                           betResult = targetMask == 0 ? 1 : 0;
                        }

                        if (betResult == 1) {
                           // Bet levels above 3 share the last betAmounts entry.
                           earnings += betAmounts[betLevel < 3 ? betLevel : 3];
                        } else if (betResult == 0) {
                           earnings -= betAmounts[betLevel < 3 ? betLevel : 3];
                        }
                     }
                  }
               }

               // In type 3 variant 2, a miss on an odd progress step retries that step through
               // state 64 instead of ending the run. On an even step the round counts as lost.
               if ((gameMode & 7) == 3 && (gameMode & 0xf00) >> 8 == 2 && targetMask != 0) {
                  if ((progress[0] & 1) == 1) {
                     stageStep = (byte) progress[0];
                     stage = stageStep / 2;
                     state = 64;
                     break update;
                  }

                  outcome = 0;
               }

               stateVars[5] = 0;
               stateVars[8] = 0;
               dirty = true;
               loadImage(12, false);
               deadline = currentTime + 1000L;
               // Messages stay up for 1 s each, with a minimum of 2 s. Three messages give 3000
               // ms.
               deadlineTime = currentTime + Math.max(2, messageCount) * 1000;
               state = 84;
               // While bit 14 of unlockFlags is clear, the first round that produces messages in
               // types 0 and 1 waits 10 s. The same condition draws hint text 183 at 364.
               if ((unlockFlags & 0x4000) == 0 && messagesShown == messageCount && messagesShown > 0
                     && ((gameMode & 7) == 0 || (gameMode & 7) == 1)) {
                  deadlineTime = currentTime + 10000L;
               }
               // falls through
            case 84:
               // pause key or external pause request
               if (keys[14] < 0 || pauseRequested) {
                  pendingState = state;
                  state = 87;
                  autoAdvance = true;
                  return;
               }

               // The state advances on key 5, or automatically once every message has been shown
               // (stateVars[8] == 1), the display time has passed and autoAdvance is set.
               if (keys[5] < 0 || stateVars[8] == 1 && currentTime > deadlineTime && autoAdvance) {
                  // Type 4 allows three attempts. Only misses count toward them, and a hit ends
                  // the run as a win.
                  if ((gameMode & 7) == 4) {
                     if (scoreGain != 0) {
                        state = 85;
                        outcome = 1;
                     } else {
                        attempts++;
                        if (attempts >= 3) {
                           state = 85;
                           outcome = 0;
                        } else {
                           state = 64;
                        }
                     }
                  } else if ((gameMode & 7) == 3) {
                     // After a win below stage 4, the first advance only shows the choice panel
                     // for 3 s (stateVars[7] = 1). The next advance moves on to the next stage.
                     if (stateVars[7] == 0 && outcome > 0 && stage < 4) {
                        stateVars[7] = 1;
                        dirty = true;
                        animationId = characterSet == 0 ? 48 : 54;
                        deadlineTime = currentTime + 3000L;
                     } else {
                        if (outcome == 0) {
                           state = 85;
                           break update;
                        }

                        // Variant 2 does not step progress here. Each stage is two progress steps,
                        // so stage = stageStep / 2.
                        if ((gameMode & 0xf00) >> 8 != 2) {
                           progress[0] += 2;
                        }

                        stageStep = (byte) progress[0];
                        stage = stageStep / 2;
                        // Reaching stage 5 ends the run. In variant 2 it counts as a win only if
                        // bonusCounts[0] is at least 1.
                        if (stage == 5) {
                           if ((gameMode & 0xf00) >> 8 == 2) {
                              outcome = bonusCounts[0] >= 1 ? 1 : 0;
                           } else {
                              outcome = 1;
                           }

                           state = 85;
                           break update;
                        }

                        chooseValue((gameMode & 0xf00) >> 8, stage);
                        state = 64;
                     }
                  } else {
                     state = 64;
                  }
               }

               if (dirty) {
                  // While trackState[1] is below 105600, type 4 draws the track view instead of
                  // the result panel. Script animation at 369 is held back under the same
                  // condition.
                  if ((gameMode & 7) == 4 && trackState[1] < 105600) {
                     graphics.setClip(0, 0, 240, 298);
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 240, 298);
                     drawRoad(cameraX, cameraY - 50, 1);
                     drawAnimations(true);
                     drawColumns(true);
                     drawHand();
                     graphics.setClip(0, 0, 240, 298);
                     graphics.setColor(10031513);
                     graphics.fillRect(0, 142, 240, 15);
                     drawTextBytes(strings[221], 2, 3, 120, 149, 17);
                  } else {
                     startAnimation(animationId, 42, 30, 2, 1, 2, 2);
                     drawBackground();
                     // The clip starts 11 pixels above the bottom of header image 15, at y = 30 +
                     // its height - 11.
                     graphics.setClip(0, 30 + images[15].getHeight() - 11, 240, 298 - images[15].getHeight() - 30);
                     graphics.setColor(0);
                     graphics.fillRect(0, 30 + images[15].getHeight() - 11, 240, 298 - images[15].getHeight() - 30);
                     drawRoad(cameraX, cameraY - 50, 1);
                     drawSprites(true, -1, -1);
                     if (messageId >= 0 && stateVars[7] == 0) {
                        graphics.setColor(10031513);
                        graphics.fillRect(0, 142, 240, 15);
                        // The " +score" suffix is added only for messages other than 221-224 and
                        // 226, outside types 3 and 4, and when scoreGain is not 10.
                        if (messageId != 221 && messageId != 224 && messageId != 223 && messageId != 222 && messageId != 226
                              && (gameMode & 7) != 3 && (gameMode & 7) != 4 && scoreGain != 10) {
                           drawText(decodeLatin1(strings[messageId]) + " +" + scoreGain, 2, 3, 120, 149, 17);
                        } else {
                           drawTextBytes(strings[messageId], 2, 3, 120, 149, 17);
                        }
                     } else if (scoreGain > 0 && ((gameMode & 7) != 3 || (stageStep & 1) != 1)) {
                        graphics.setColor(10031513);
                        graphics.fillRect(0, 142, 240, 15);
                        drawText("+" + scoreGain, 2, 3, 120, 149, 17);
                     }

                     if ((gameMode & 7) == 3 && stateVars[7] > 0 && outcome >= 1) {
                        graphics.setClip(0, 0, 240, 298);
                        if ((gameMode & 0xf00) >> 8 != 0 && (gameMode & 0xf00) >> 8 != 3) {
                           int slot;
                           if ((gameMode & 0xf00) >> 8 == 2) {
                              if (stage == 3) {
                                 // Variant 2 chooses the panel slot from stage and bonusCounts[0].
                                 // Other non-item variants pick it at random.
                                 slot = bonusCounts[0] == 0 ? 2 : 3;
                              } else {
                                 slot = bonusCounts[0] > 0 ? 1 : 0;
                              }
                           } else {
                              slot = GloftMNBO.randomInt(0, 2);
                           }

                           drawChoicePanel((gameMode & 0xf00) >> 8, -1, slot, false);
                        } else {
                           int itemOffset = itemTable[(gameMode & 0xf00) >> 8 == 0 ? 0 : 1][stage][(gameMode & 0xf000) >> 12]
                                 * 6;
                           // Items whose record field 5 equals 4 use slot 0.
                           int slot = dataTable[itemOffset + 5] == 4 ? 0 : 1;
                           drawChoicePanel((gameMode & 0xf00) >> 8, dataTable[itemOffset + 3], slot, false);
                        }
                     } else if ((unlockFlags & 0x4000) == 0 && messagesShown == messageCount && messagesShown > 0
                           && ((gameMode & 7) == 0 || (gameMode & 7) == 1)) {
                        drawTextById(183, 1, 6, true);
                     }
                  }
               }

               if (animating & animationTick && ((gameMode & 7) != 4 || trackState[1] >= 105600)) {
                  advanceScript();
               }

               // With several messages, one is shown per second. After the last one the index
               // wraps to 0 and stateVars[8] is set to allow auto-advance. A single message, or
               // none (see 410), is marked as done at once.
               if (messageCount != 0) {
                  graphics.setClip(0, 0, 240, 298);
                  graphics.setColor(0);
                  graphics.fillRect(0, 208, 240, 60);
                  // The blink flag flips every 4 frames, following bit 2 of frameCounter.
                  int blink = (frameCounter & 4) == 0 ? 1 : 0;
                  if (roundWinnings > 0 && currentPlayer == 0 && ((gameMode & 7) == 1 || (gameMode & 7) == 4 || (gameMode & 7) == 0
                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                     // The message moves up to y = 236 when the winnings line is drawn at 254, and
                     // otherwise sits at 243.
                     drawTextBytes(strings[messageIds[stateVars[5]]], 0, blink, 120, 236, 3);
                  } else {
                     drawTextBytes(strings[messageIds[stateVars[5]]], 0, blink, 120, 243, 3);
                  }

                  if (messageCount > 1) {
                     if (currentTime > deadline) {
                        stateVars[5]++;
                        if (stateVars[5] >= messageCount) {
                           stateVars[5] = 0;
                           stateVars[8] = 1;
                        }

                        deadline = currentTime + 1000L;
                        drawTextBytes(strings[233], 0, blink, 120, 236, 3);
                     }
                  } else {
                     stateVars[8] = 1;
                  }

                  if (roundWinnings > 0 && currentPlayer == 0 && ((gameMode & 7) == 1 || (gameMode & 7) == 4 || (gameMode & 7) == 0
                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                     sprite.drawFrame(4, 238, spriteFrames[1], 10, 24, 0);
                     sprite.drawFrame(220, 238, spriteFrames[1], 10, 24, 0);
                     drawText(formatPlaceholder(roundWinnings), 0, blink, 120, 254, 3);
                  }

                  break update;
               }

               stateVars[8] = 1;
               break update;
            case 85:
               stateVars[3] = 10;
               stateVars[4] = 0;
               graphics.setClip(0, 0, 240, 298);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 298);
               configureView(0);
               cameraX = 0;
               cameraY = 0;
               layoutHeight = 254;
               layoutX = 0;
               layoutY = -10;
               if ((gameMode & 7) == 1) {
                  if (outcome == 1) {
                     int character = playerCharacters[1];
                     // Characters 0 and 1 share rating slot 1; character c >= 2 uses 2c - 1, so
                     // character 4 uses slot 7. The prize index is c - 1, clamped at 0, and
                     // prizeMoney has 5 entries.
                     int ratingIndex = character >= 2 ? (character - 1) * 2 + 1 : 1;
                     // The prize is paid only on the first win at this rating. stateVars[8] = 0
                     // makes screen 86 show the prize line at 645.
                     if (levelRatings[ratingIndex] < 4) {
                        earnings += prizeMoney[playerCharacters[1] > 0 ? playerCharacters[1] - 1 : 0];
                        stateVars[8] = 0;
                     } else {
                        stateVars[8] = 1;
                     }

                     levelRatings[ratingIndex] = 4;
                     // These bounds keep ratingIndex + 2 within a 10-entry levelRatings.
                     if (ratingIndex < 9) {
                        if (levelRatings[ratingIndex + 1] < 2) {
                           levelRatings[ratingIndex + 1] = 2;
                        }

                        if (ratingIndex < 8 && levelRatings[ratingIndex + 2] < 2) {
                           levelRatings[ratingIndex + 2] = 1;
                        }
                     }

                     GloftMNBO.playSound(3, 1, 100, 0);
                  } else {
                     GloftMNBO.playSound(2, 1, 100, 0);
                  }
               } else if ((gameMode & 7) == 3) {
                  // Each variant owns two bits of unlockFlags, at 2v and 2v+1; variant 2 uses mask
                  // 0x30. This block runs only until both bits are set.
                  if (stage == 5 && outcome == 1
                        && (unlockFlags & 3 << ((gameMode & 0xf00) >> 8) * 2) != 3 << ((gameMode & 0xf00) >> 8) * 2) {
                     images[8] = null;
                     // If a pack image fails to load, the method returns with state still 85, so
                     // the whole step runs again on the next frame and dirty is not cleared.
                     if (GloftMNBO.loadPackImage(packData[0], 8, 4 - ((gameMode & 0xf00) >> 8)) < 0) {
                        return;
                     }

                     images[9] = null;
                     if (GloftMNBO.loadPackImage(packData[0], 9, 6 + ((gameMode & 0xf00) >> 8)) < 0) {
                        return;
                     }

                     // Variant 0 unlocks no items. Variant v unlocks entries 4-v and 6+v, the same
                     // numbers used to pick the pack images above.
                     if ((gameMode & 0xf00) >> 8 > 0) {
                        unlockedItems[4 - ((gameMode & 0xf00) >> 8)] = 1;
                        unlockedItems[6 + ((gameMode & 0xf00) >> 8)] = 1;
                     }

                     // Clearing the mask and then OR-ing it back gives the same value as OR-ing
                     // the mask alone.
                     unlockFlags = (short) (unlockFlags & ~(3 << ((gameMode & 0xf00) >> 8) * 2)
                           | 3 << ((gameMode & 0xf00) >> 8) * 2);
                     stateVars[8] = 0;
                     System.gc();
                  } else {
                     stateVars[8] = 1;
                  }

                  if (outcome == 1) {
                     GloftMNBO.playSound(6, 1, 100, 0);
                  } else {
                     GloftMNBO.playSound(5, 1, 100, 0);
                  }
               } else if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0) {
                  GloftMNBO.playSound(outcome == 1 ? 3 : 5, 1, 100, 0);
                  stateVars[6] = outcome == 1 ? 0 : 1;
                  // A tie that tieResolved has not settled sets stateVars[7] to 2, which selects
                  // the tie text at 681 or 683.
                  if (playerScores[0] == playerScores[1] && !tieResolved) {
                     stateVars[7] = 2;
                  } else {
                     stateVars[7] = 1;
                  }
               } else if ((gameMode & 7) == 4) {
                  int ratingIndex = ((gameMode & 0xf00) >> 8) * 2 + 2;
                  int sound;
                  if (outcome == 1) {
                     // The rating is 6 for a first-attempt win and 4 for a third-attempt win. It
                     // is only ever raised. stateVars[8] = 0 marks a new record for the result
                     // text at 620.
                     if (4 + (2 - attempts) > levelRatings[ratingIndex]) {
                        levelRatings[ratingIndex] = (byte) (4 + (2 - attempts));
                        stateVars[8] = 0;
                     } else {
                        stateVars[8] = 1;
                     }

                     sound = 6;
                  } else {
                     sound = 5;
                  }

                  GloftMNBO.playSound(sound, 1, 100, 0);
                  persistGame(true);
               } else if ((gameMode & 7) == 2) {
                  GloftMNBO.playSound(2, 1, 100, 0);
                  stateVars[6] = 0;
                  int extraPlayers = (gameMode & 0x18) >> 3;

                  // stateVars[6] becomes the first player with the highest score. stateVars[7]
                  // then counts how many players share that score.
                  for (int player = 1; player <= extraPlayers; player++) {
                     if (playerScores[player] > playerScores[stateVars[6]]) {
                        stateVars[6] = player;
                     }
                  }

                  stateVars[7] = 0;

                  for (int player = 0; player <= extraPlayers; player++) {
                     if (playerScores[player] == playerScores[stateVars[6]]) {
                        stateVars[7]++;
                     }
                  }
               }

               if (betActive) {
                  // The head-to-head bet loses when player 0 does not beat player 1, unless
                  // tieResolved is set.
                  if (playerScores[0] <= playerScores[1] && !tieResolved) {
                     earnings -= betAmounts[0];
                     betResult = 0;
                  } else {
                     earnings += betAmounts[0];
                     betResult = 1;
                  }

                  betLevel = 0;
               }

               if ((gameMode & 7) == 0 || (gameMode & 7) == 1 || (gameMode & 7) == 2) {
                  for (int player = 0; player <= (gameMode & 0x18) >> 3; player++) {
                     int rank;
                     // The rank is the first slot whose score is not higher, so an equal new score
                     // goes above the existing one. Slot 9 drops off, and both tables need 10
                     // entries.
                     for (rank = 0; rank < 10 && highScores[rank] > playerScores[player]; rank++) {
                     }

                     if (rank < 10) {
                        for (int slot = 9; slot > rank; slot--) {
                           highScores[slot] = highScores[slot - 1];
                           highScoreNames[slot] = highScoreNames[slot - 1];
                        }

                        highScores[rank] = playerScores[player];
                        // A player with no name is recorded under the character's default string.
                        highScoreNames[rank] = playerNames[player] == null
                              ? decodeLatin1(strings[158 + playerCharacters[player]])
                              : playerNames[player];
                     }
                  }
               }

               // Earnings are added to totalMoney once here, before achievements are counted and
               // the game is saved.
               totalMoney += earnings;
               countAchievements();
               persistGame(true);
               stateVars[1] = 0;
               stateVars[5] = 0;
               stateVars[2] = 0;
               resultChoice = 0;
               loadImage(12, false);
               state = 86;
               dirty = true;
               // falls through
            case 86:
               if (keys[14] >= 0 && !pauseRequested) {
                  if (dirty || animating & animationTick) {
                     graphics.setClip(0, 0, 240, 298);
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 240, 298);
                     drawRoad(cameraX, cameraY - 50, 1);
                     drawAnimations(true);
                  }

                  if ((gameMode & 7) == 3) {
                     if (stage == 5 && outcome == 1) {
                        if (keys[5] < 0) {
                           images[9] = null;
                           System.gc();
                           state = 57;
                           pendingState = 44;
                           break update;
                        }

                        if (stateVars[8] == 1) {
                           drawTextById(131, 1, 6, true);
                        } else {
                           drawDetail((gameMode & 0xf00) >> 8, stateVars[1]);
                        }
                     } else {
                        drawGauge(resultChoice, stateVars[1]);
                        if (keys[5] < 0) {
                           // Choice 0 restarts the run from stage 0. Choice 1 leaves through state
                           // 57, which returns to 44. Keys 1 and 2 both toggle the choice.
                           if (resultChoice == 0) {
                              currentPlayer = 0;
                              chooseValue((gameMode & 0xf00) >> 8, 0);
                              stage = 0;
                              stageStep = 0;
                              progress[0] = 0;
                              state = 64;
                              break update;
                           }

                           state = 57;
                           pendingState = 44;
                           break update;
                        }

                        if (keys[1] < 0) {
                           resultChoice = resultChoice == 0 ? 1 : 0;
                        } else if (keys[2] < 0) {
                           resultChoice = resultChoice == 0 ? 1 : 0;
                        }
                     }
                  } else if ((gameMode & 7) == 4) {
                     // A new record shows text 89 + (2 - attempts), so a first-attempt record
                     // shows 91. A win without a new record shows 88, and a loss shows 92.
                     drawTextById(outcome == 1 ? (stateVars[8] == 0 ? 89 + (2 - attempts) : 88) : 92, 1, 6, true);
                     if (keys[5] < 0) {
                        pendingState = 50;
                        state = 57;
                        break update;
                     }
                  } else if ((gameMode & 7) == 0) {
                     if (stateVars[5] != stateVars[1]) {
                        drawResultPanel(stateVars[1], true);
                        stateVars[5] = stateVars[1];
                     } else {
                        drawResultPanel(stateVars[1], false);
                     }

                     if (keys[5] < 0) {
                        // getStageThreshold returning -1 ends the results pages and leaves through
                        // state 57 to 13.
                        stateVars[1] = getStageThreshold(stateVars[1]);
                        if (stateVars[1] == -1) {
                           pendingState = 13;
                           state = 57;
                        }

                        break update;
                     }
                  } else if ((gameMode & 7) == 1) {
                     drawTextById((outcome == 1 ? 76 : 82) + playerCharacters[1], 1, playerCharacters[1], false);
                     if (outcome == 1 && stateVars[8] == 0) {
                        drawText(decodeLatin1(strings[256]) + " "
                              + formatPlaceholder(prizeMoney[playerCharacters[1] > 0 ? playerCharacters[1] - 1 : 0]), 1, 1, 7, 217, 36);
                     }

                     graphics.setColor(16654818);
                     graphics.fillRect(0, 216, 240, 13);
                     graphics.setColor(16777215);
                     graphics.drawLine(0, 229, 240, 229);
                     if (playerNames[0] != null && playerNames[0] != "UNASSIGNED") {
                        drawText(playerNames[0], 1, 0, 88, 217, 24);
                     } else {
                        drawTextBytes(strings[158 + playerCharacters[0]], 1, 0, 87, 217, 24);
                     }

                     // The char scores are cast to short so they print as numbers; concatenating a
                     // char directly would append a character.
                     drawText(" " + (short) playerScores[0], 1, 1, 89, 217, 20);
                     drawTextBytes(strings[158 + playerCharacters[1]], 1, 0, 189, 217, 24);
                     drawText(" " + (short) playerScores[1], 1, 1, 191, 217, 20);
                     if (keys[5] < 0) {
                        pendingState = 50;
                        state = 57;
                        break update;
                     }
                  } else if ((gameMode & 7) == 2) {
                     if (stateVars[2] == 0) {
                        if (betActive) {
                           drawBetSummary();
                        } else if (stateVars[7] == 1) {
                           if ((gameMode & 0x18) >> 3 == 0 && stateVars[6] == 1) {
                              drawFramedString(decodeLatin1(strings[158 + playerCharacters[stateVars[6]]]) + " "
                                    + decodeLatin1(strings[154]), 0, playerCharacters[stateVars[6]], false);
                           } else {
                              drawFramedString(playerNames[stateVars[6]] + " " + decodeLatin1(strings[154]), 0,
                                    playerCharacters[stateVars[6]], false);
                           }
                        } else if (stateVars[7] == Math.max(1, (gameMode & 0x18) >> 3) + 1) {
                           drawFramedText(strings[157], 0, 6, false);
                        } else {
                           // Partial ties pick their text by count, so 2 players maps to 155.
                           drawFramedText(strings[155 + stateVars[7] - 2], 0, 6, false);
                        }

                        if (keys[5] < 0) {
                           stateVars[2]++;
                           break update;
                        }
                     } else {
                        drawPanel(stateVars[4], 54, stateVars[3], true, false);
                        drawPanel(stateVars[4] + 1, 149, stateVars[3], false, true);
                        graphics.setColor(0);
                        graphics.fillRect(0, 148, 240, 2);
                        if (keys[5] < 0) {
                           pendingState = 13;
                           state = 57;
                           break update;
                        }

                        // stateVars[3] stays within 0-5, and stateVars[4] + 1 stays below the
                        // number of extra players.
                        if (keys[3] > 0) {
                           if (stateVars[3] > 0) {
                              stateVars[3]--;
                           }
                        } else if (keys[4] > 0) {
                           if (stateVars[3] < 5) {
                              stateVars[3]++;
                           }
                        } else if (keys[1] < 0) {
                           if (stateVars[4] > 0) {
                              stateVars[4]--;
                           }
                        } else if (keys[2] < 0 && stateVars[4] + 1 < (gameMode & 0x18) >> 3) {
                           stateVars[4]++;
                        }
                     }
                  }

                  graphics.setClip(0, 0, 240, 298);
                  drawText("MENU", 1, 0, 3, 288, 20);
                  if (keys[5] < 0) {
                     pendingState = 13;
                     state = 57;
                  }

                  if (animating & animationTick) {
                     stateVars[1]++;
                  }

                  break update;
               }

               pendingState = state;
               state = 87;
               return;
            default:
               break update;
         }

         // only states 81 and 82 reach this point
         if (keys[14] < 0 || pauseRequested) {
            pendingState = state;
            state = 87;
            return;
         }

         if (dirty) {
            drawBackground();
            startAnimation(characterSet == 0 ? 48 : 54, 42, 30, 2, 1, 2, 2);
            advanceScript();
         }

         // Computer turns run the whole animation within this frame, until object 0 reaches
         // sub-state 8 and updateSprites reports finished.
         if (autoPlay && currentPlayer == 1 && ((gameMode & 7) == 1 || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
            boolean finished;
            do {
               animating = true;
               dirty = true;
               finished = updateSprites(0, true);
            } while ((objectStates[0] >> 8 & 0xff) != 8 || !finished);

            state = 83;

            // Objects 1-10 map to targetMask bits 0-9. Any object with a nonzero state byte clears
            // its bit.
            for (int i = 10; i > 0; i--) {
               if ((objectStates[i] >> 8 & 0xff) != 0) {
                  targetMask &= ~(1 << i - 1);
               }
            }
         } else if (animating) {
            dirty = true;
            // stateVars[3] cycles 0, 1, 2 and is passed to updateSprites.
            stateVars[3]++;
            if (stateVars[3] > 2) {
               stateVars[3] = 0;
            }

            boolean finished = updateSprites(stateVars[3], false);
            // The throw ends only once object 0 is in sub-state 8, and then either at the deadline
            // or when the sprites finish.
            if ((objectStates[0] >> 8 & 0xff) == 8 && (currentTime > deadline || finished)) {
               state = 83;

               for (int i = 10; i > 0; i--) {
                  if ((objectStates[i] >> 8 & 0xff) != 0) {
                     targetMask &= ~(1 << i - 1);
                  }
               }
            }
         }

         if (dirty) {
            graphics.setClip(0, images[15].getHeight() + (30 - (images[15].getHeight() - 50 >> 1)), 240, 298);
            // clearMode 1 skips the black clear for exactly one frame.
            if (clearMode == 1) {
               clearMode = 2;
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 298);
            }

            drawRoad(cameraX, cameraY - 50, 1);
            quickSort(0, 10);
            // The frame index steps by 2 and wraps at the frame count stored at 104.
            frameIndex += 2;
            if (frameIndex >= stateVars[0]) {
               frameIndex = 0;
            }

            drawMode = 1;
            drawSprites(true, -1, -1);
            drawText("MENU", 1, 0, 3, 288, 20);
         }
      }

      // The early returns (pause and pack load failure) skip this line, so dirty stays set for the
      // next frame.
      dirty = false;
   }
}
