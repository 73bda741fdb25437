/*
 * Game-wide canvas that keeps its state in static fields shared by all its helpers. Key events
 * become slot numbers 0 to 14 whose counters record presses and releases, and a state machine
 * tracks the current, previous and return states. Drawing helpers render pre-scaled sprite frames,
 * clipped rectangles, times, numbers and word-wrapped text through the font of barSprites[0].
 * buildSpriteFrames must run for an index before drawSpriteFrame reads it, and the text helpers
 * all fill textBuffer from its last slot backwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

  private static byte[] buffer;
  static Graphics graphics = null;
  static byte[] actions;
  /**
   * Indexed by the slot returned from mapKey; 0 means idle, a positive count means held, a
   * negative count means released.
   */
  private static byte[] keyStates;
  private static byte[] packedData;
  private static boolean confirmPressedNow;
  private static long frameTimestamp;
  static int currentState;
  /**
   * setState stores the state being left here, so it holds the previous state rather than an
   * upcoming one.
   */
  private static int nextState;
  private static int returnState;
  private static byte stage;
  private static boolean needsRedraw;
  private static String statusText;
  private static boolean inGame = false;
  private static boolean loaded;
  private static byte[] config;
  static int gameMode;
  private static byte[][] codes;
  /**
   * resetGame fills every entry of this table with 1, while codes is cleared to 0.
   */
  private static byte[][] codesB;
  private static boolean hasSelection;
  private static int stageA;
  private static int bestScore;
  private static int lastScore;
  private static byte difficulty2 = 1;
  private static int timer;
  private static int[] bestTimes;
  private static byte[] lockStates;
  private static byte flagA;
  private static byte lives;
  private static byte[] actors;
  static Sprite[] layers;
  /**
   * Must hold at least width times height pixels of any frame passed to buildSpriteFrames, since
   * getRGB writes the whole frame into it.
   */
  private static int[] decodeBuffer;
  private static byte[][] anchorOffsets;
  /**
   * Per index, three images at increasing scale, paired with the byte offsets in anchorOffsets.
   */
  private static Image[][] tileImages;
  private static int effectTimer;
  private static int effectValue;
  private static int effectType;
  static Sprite[] barSprites;
  private static int scrollX;
  private static int scrollY;
  private static byte[] flagBits2;
  /**
   * Its length caps how many characters drawTimeText and drawNumber can build.
   */
  private static char[] textBuffer;
  private static int bonusScore;

  // A positive key state counts presses while held; releasing negates it.
  protected final void keyPressed(int i) {
    byte b;
    // A key already held is ignored, so auto-repeat adds nothing. Press, release, press goes 1,
    // -1, then reset to 0 and back to 1; the cap of 126 keeps the byte from overflowing.
    if (keyStates[b = mapKey(i)] > 0) {
      return;
    }
    if (keyStates[b] < 0) {
      keyStates[b] = 0;
    }
    if (keyStates[b] < 126) {
      ++keyStates[b];
    }
  }

  protected final void keyReleased(int i) {
    byte b;
    // Only held keys are negated, so releasing a key that was never pressed leaves its slot at 0.
    if (keyStates[b = mapKey(i)] > 0) {
      keyStates[b] = (byte) -keyStates[b];
    }
  }

  // Game actions are tried first, then raw key codes.
  private static byte mapKey(int i) {
    {
      try {
        // Any exception from getGameAction falls through to the raw code checks; directions use
        // the same slots as numpad 2, 4, 6 and 8, and FIRE uses the slot of 5.
        switch (((Canvas) GloftTOPG.gameCanvas).getGameAction(i)) {
          case Canvas.UP:
            return 3;
          case Canvas.LEFT:
            return 5;
          case Canvas.RIGHT:
            return 7;
          case Canvas.DOWN:
            return 9;
          case Canvas.FIRE:
            return 6;
        }
      } catch (final Exception ignored) {
      }
    }
    {
      // Raw codes 1, 2, 5 and 6 land on the same slots as up, left, right and down.
      switch (i) {
        case 1:
          return 3;
        case 2:
          return 5;
        case 5:
          return 7;
        case 6:
          return 9;
      }
    }

    switch (i) {
      case KEY_POUND:
        return 12;
      case KEY_STAR:
        return 11;
      case Canvas.KEY_NUM0:
        return 1;
      case Canvas.KEY_NUM1:
        return 2;
      case Canvas.KEY_NUM2:
        return 3;
      case Canvas.KEY_NUM3:
        return 4;
      case Canvas.KEY_NUM4:
        return 5;
      case Canvas.KEY_NUM5:
        return 6;
      case Canvas.KEY_NUM6:
        return 7;
      case Canvas.KEY_NUM7:
        return 8;
      case Canvas.KEY_NUM8:
        return 9;
      case Canvas.KEY_NUM9:
        return 10;
    }
    // soft keys
    if (i == -6) {
      return 13;
    }
    if (i == -7) {
      return 14;
    }
    if (i == -6) {
      return 13;
    }
    if (i == -7) {
      return 14;
    }
    // Unmapped keys share slot 0, which anyActionHeld skips.
    return 0;
  }

  /**
   * Both arrays need at least 15 entries.
   */
  private static void clearInputs() {
    for (int i = 0; i < 15; ++i) {
      actions[i] = keyStates[i] = 0;
    }
  }

  /**
   * Reads actions rather than keyStates and reports any slot from 1 up holding a negative value.
   */
  private static boolean anyActionHeld() {
    for (int i = 1; i < 15; ++i) {
      if (actions[i] < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every transition starts the new state at stage 0 with a redraw and zeroed scroll.
   */
  private static void setState(final int nextState) {
    Game.nextState = Game.currentState;
    Game.currentState = nextState;
    stage = 0;
    needsRedraw = true;
    confirmPressedNow = true;
    scrollX = 0;
    scrollY = 0;
  }

  static void startState(final int nextState, final int returnState) {
    // setState leaves returnState alone, so it is set only afterwards.
    setState(nextState);
    Game.returnState = returnState;
  }

  static void triggerEffect(final int effectType) {
    // The argument is stored in effectValue while effectType is always forced to 2; in mode 6 each
    // call also adds 5000 to bonusScore.
    effectTimer = 0;
    Game.effectType = 2;
    Game.effectValue = effectType;
    if (gameMode == 6) {
      bonusScore += 5000;
    }
  }

  // Renders a frame once and keeps copies scaled to 1/3, 2/3 and 3/3 of its size.
  private static void buildSpriteFrames(final int index, final int layerIndex, final int frame, final int n3, final boolean b) {
    final int[] array = new int[4];
    final Sprite sprite = layers[layerIndex];
    sprite.getBounds(array, frame, 0, 0, 0);
    final int n4 = array[2] - array[0];
    // Width and height come from the bounds as array[2]-array[0] and array[3]-array[1].
    final int n5 = array[3] - array[1];
    final Image image = Image.createImage(n4, n5);
    final Graphics graphics = image.getGraphics();
    // The frame is drawn over a 0xFF00FF background, and getDisplayColor gives that color as the
    // device stores it, so background pixels can be matched exactly after reading them back.
    final int n6 = graphics.getDisplayColor(16711935) & 0xFFFFFF;
    graphics.setColor(16711935);
    graphics.fillRect(0, 0, n4, n5);
    sprite.paint(graphics, frame, -array[0], -array[1], 0);
    image.getRGB(decodeBuffer, 0, n4, 0, 0, n4, n5);
    final int[] magArray = new int[n5 * n4];
    final byte[] array2 = new byte[6];
    final Image[] array3 = new Image[3];
    for (int i = 0; i < 3; ++i) {
      // Scales are fixed point with 4096 as 1.0: 1365, 2730 and 4096. A 30-pixel-wide frame gives
      // 30*1365>>12 = 9 pixels at the smallest scale.
      final int n7 = i + 1 << 12;
      final int n8 = n7 / 3;
      int n9 = n4 * n8 >> 12;
      int n10 = n5 * n8 >> 12;
      if (n9 < 1) {
        n9 = 1;
      }
      if (n10 < 1) {
        n10 = 1;
      }
      // The frame's top-left offset is scaled the same way and stored as a pair of bytes per
      // scale.
      array2[i << 1] = (byte)(array[0] * n8 >> 12);
      array2[(i << 1) + 1] = (byte)(array[1] * n8 >> 12);
      for (int j = 0; j < n10; ++j) {
        for (int k = 0; k < n9; ++k) {
          // Nearest-neighbour sampling: the distance from the destination centre is divided by the
          // scale, added to the source centre and clamped to the frame's edges.
          final int n11 = (k - (n9 >> 1) << 12) / n8 + (n4 >> 1);
          final int n12 = (j - (n10 >> 1) << 12) / n8 + (n5 >> 1);
          int n13 = (n11 < 0) ? 0 : ((n11 < n4) ? n11 : (n4 - 1));
          int n14 = (n12 < 0) ? 0 : ((n12 < n5) ? n12 : (n5 - 1));
          int n15 = decodeBuffer[n13 + n14 * n4];
          if ((n15 & 0xFFFFFF) == n6) {
            // With alpha processing on, 0x00FF00FF has zero alpha, so background pixels become
            // transparent.
            n15 = 16711935;
          }
          magArray[k + j * n9] = n15;
        }
      }
      // magArray is sized for full scale and reused, so the smaller scales use only its front.
      array3[i] = Image.createRGBImage(magArray, n9, n10, true);
    }
    anchorOffsets[index] = array2;
    tileImages[index] = array3;
  }

  static int drawSpriteFrame(final int n, final int n2, final int n3, final int n4, final int n5) {
    final Image[] array = tileImages[n];
    final int length = array.length;
    int n6 = n2;
    // The scale is in 1/4096 units and clamped to 4096. It picks image (3*n2-1)>>12: 1365 gives 0,
    // 1366 gives 1, and 4096 gives 2. The chosen index is returned.
    if (n6 > 4096) {
      n6 = 4096;
    }
    final int n7 = length * n6 - 1 >> 12;
    final int n8 = n7 << 1;
    final byte[] array2 = anchorOffsets[n];
    int n9 = n3 + array2[n8];
    int n10 = n4 + array2[n8 + 1];
    final Image image = array[n7];
    // The transform comes from Sprite.offsets indexed by n5.
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.offsets[n5], n9, n10, 0);
    return n7;
  }

  private static void fillClippedRect(int n, int n2, int n3, int n4) {
    final int clipX = graphics.getClipX();
    final int n5 = clipX + graphics.getClipWidth();
    final int clipY = graphics.getClipY();
    final int n6 = clipY + graphics.getClipHeight();
    // Rectangles wholly outside the clip are skipped; the rest are trimmed to it. With a clip from
    // x 0 to 176, a rectangle at x -10 of width 30 becomes x 0, width 20.
    if (n >= n5 || n + n3 < clipX) {
      return;
    }
    if (n2 >= n6 || n2 + n4 < clipY) {
      return;
    }
    if (n < clipX) {
      final int n7 = clipX - n;
      n += n7;
      n3 -= n7;
    }
    if (n + n3 >= n5) {
      n3 -= n + n3 - n5;
    }
    if (n2 < clipY) {
      final int n8 = clipY - n2;
      n2 += n8;
      n4 -= n8;
    }
    if (n2 + n4 >= n6) {
      n4 -= n2 + n4 - n6;
    }
    graphics.fillRect(n, n2, n3, n4);
  }

  static void drawTile(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    Sprite.paint(graphics, n, n2, n3, n4, n5, n6);
  }

  // Draws a time in milliseconds as MM:SS.hh, right-aligned.
  private static void drawTimeText(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6) {
    int n7 = 0;
    // Minutes are clamped to 0 to 99. For 83456 ms: minutes 1, seconds 23456/1000 = 23, hundredths
    // 456/10 = 45, giving "01:23.45".
    final int n9 = Math.min(Math.max(n / 60000, 0), 99);
    final int n11 = n % 60000 / 1000;
    final int n13 = n % 1000 / 10;
    int length = textBuffer.length - 1;
    textBuffer[length--] = (char)(48 + n13 % 10);
    textBuffer[length--] = (char)(48 + n13 / 10);
    textBuffer[length--] = '.';
    textBuffer[length--] = (char)(48 + n11 % 10);
    textBuffer[length--] = (char)(48 + n11 / 10);
    textBuffer[length--] = ':';
    textBuffer[length--] = (char)(48 + n9 % 10);
    textBuffer[length--] = (char)(48 + n9 / 10);
    Sprite.fontId = 4;
    if (b) {
      graphics.setColor(n6);
      // The 42-pixel background box ends at n3 to match anchor 24, which is Graphics.RIGHT|TOP.
      fillClippedRect(n3 - 42 + 1, n4, 42, Sprite.fontHeight);
    }
    drawString(new String(textBuffer, length + 1, textBuffer.length - length - 1), n3, n4, 24);
    Sprite.fontId = -1;
  }

  // Draws a number, optionally followed by a text from the string table; returns the drawn width.
  private static int drawNumber(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
    int n8 = 0;
    final boolean b = n < 0;
    final int abs = Math.abs(n);
    int length = textBuffer.length - 1;
    // A string from the table is copied to the end of the buffer, with a space before it and the
    // number to its left.
    if (n2 >= 0) {
      final char[] charArray = AudioResources.getString(n2).toCharArray();
      final int n9 = length - charArray.length;
      System.arraycopy(charArray, 0, textBuffer, n9 + 1, charArray.length);
      length = n9;
      textBuffer[length--] = ' ';
    }
    int n11 = abs;
    // Digits are written least significant first, moving leftwards; -120 with no suffix becomes
    // "-120".
    do {
      ++n8;
      textBuffer[length--] = (char)(48 + n11 % 10);
      n11 /= 10;
      if (0 == n8) {
        textBuffer[length--] = '.';
      }
    } while (length >= 0 && n11 > 0);
    if (b) {
      textBuffer[length--] = '-';
    }
    drawString(new String(textBuffer, length + 1, textBuffer.length - length - 1), n5, n6, n7);
    // The returned width is Sprite.lastWidth as it stands after the draw.
    return Sprite.lastWidth;
  }

  // Returns the index where the line starting at n2 should break to fit width n3.
  private static int measureWrappedText(final String s, final int n, final int n2, final int n3) {
    int n4 = n2;
    final int length = s.length();
    boolean b = true;
    int i = 0;
    int n5 = n4;
    int j = n4;
    // Words are measured whole with setText, each space adds 4 pixels, and n5 keeps the last space
    // where the line still fitted.
    while (i < n3) {
      if (n4 == length || s.charAt(n4) == '\n') {
        if (b) {
          barSprites[0].setText(s, j, n4);
          i += Sprite.lastWidth;
        }
        if (i < n3) {
          // A newline or the end of the string ends the line if it fits, and the index past the
          // newline is returned.
          return n4 + ((n4 >= length) ? 0 : 1);
        }
        return n5;
      }
      else if (b) {
        if (s.charAt(n4) == ' ') {
          barSprites[0].setText(s, j, n4);
          i += Sprite.lastWidth;
          if (i >= n3) {
            return n5;
          }
          n5 = n4;
          b = false;
        }
        else {
          ++n4;
        }
      }
      else if (s.charAt(n4) == ' ') {
        i += 4;
        ++n4;
      }
      else {
        j = n4;
        b = true;
      }
    }
    return n5;
  }

  private static String wrapLines(final String s, final int n, final int n2) {
    final int length = s.length();
    final StringBuffer sb = new StringBuffer();
    sb.append(s);
    int measureWrappedText;
    for (int i = 0; i != length; i = measureWrappedText) {
      measureWrappedText = measureWrappedText(s, 0, i, n2);
      // No progress means one word is wider than the line, so the rest is left unbroken rather
      // than looping forever.
      if (measureWrappedText == i) {
        measureWrappedText = length;
      }
      if (measureWrappedText != length && s.charAt(measureWrappedText - 1) != '\n') {
        // The returned index is the space that ended the last fitting word, and it becomes a
        // newline in the copy, so indices in s stay valid.
        sb.setCharAt(measureWrappedText, '\n');
      }
    }
    return sb.toString();
  }

  static final void drawStringById(final int n, final int n2, final int n3, final int n4) {
    drawString(AudioResources.getString(n), n2, n3, n4);
  }

  private static void drawString(final String s, final int n, final int n2, final int n3) {
    barSprites[0].drawText(graphics, s, n, n2, n3);
  }

  private static void drawStringAlt(final String s, final int n, final int n2, final int n3) {
    barSprites[0].drawTextAlt(graphics, s, n, n2, n3);
  }

  private static void resetGame() {
    inGame = false;
    statusText = null;
    hasSelection = false;
    // Progress arrays are cleared; loaded is set to true and flagA to 6.
    for (int i = 0; i < config.length; ++i) {
      config[i] = 0;
    }
    for (int j = 0; j < actors.length; ++j) {
      actors[j] = 0;
    }
    for (int k = 0; k < flagBits2.length; ++k) {
      flagBits2[k] = 0;
    }
    stageA =
        0;
    bestScore =
        0;
    lastScore =
        0;
    difficulty2 =
        1;
    loaded =
        true;
    flagA =
        (byte) 6;
    timer =
        0;
    for (int l = 0; l < codes.length; ++l) {
      for (int m = 0; m < codes[l].length; ++m) {
        codes[l][m] = 0;
      }
    }
    for (int n = 0; n < codesB.length; ++n) {
      for (int n2 = 0; n2 < codesB[n].length; n2++) {
        codesB[n][n2] = 1;
      }
    }
    lives =
        (byte) 1;
    for (int n3 = 0; n3 < bestTimes.length; ++n3) {
      bestTimes[n3] = 0;
    }
    for (int n4 = 0; n4 < lockStates.length; ++n4) {
      lockStates[n4] = 0;
    }
  }


}
