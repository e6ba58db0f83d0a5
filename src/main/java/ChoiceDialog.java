/*
 * Shows an animated popup box with up to three soft-key captions, in one of several layouts: two
 * text columns, a bare message, wrapped menu text, a selectable list, a checklist of sound
 * options, or an on-screen character keyboard. Each show method stores the title, items and
 * captions, sets the mode, then calls layout and reset; mode and labels must be set first because
 * layout measures content by mode and reads labels[0] to labels[2]. runDialog hands the dialog to
 * the canvas screen loop and returns the caption of the key that closed it. On each frame, update
 * eases every slot of curPos toward targetPos and handles one key, and paint draws only from
 * curPos, so the open and exit slides come from changing targetPos alone.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceDialog extends BaseScreen {
  /**
   * Mode selects how getContentHeight, update and paint treat items; MODE_HELP is held only while
   * a show method is filling the fields.
   */
  private static final int MODE_HELP = 0;
  private static final int MODE_CHECKLIST = 1;
  private static final int MODE_CHOICES = 2;
  private static final int MODE_MENU = 3;
  private static final int MODE_TEXTENTRY = 4;
  private static final int MODE_COLUMNS = 5;
  private static final int MODE_MESSAGE = 6;

  /**
   * Motion styles that update uses to move each curPos slot toward its target.
   */
  private static final int ANIM_NONE = 1;
  private static final int ANIM_OUT = 2;
  private static final int ANIM_OVER = 3;

  private int mode = MODE_HELP;
  private int animState = ANIM_NONE;
  /**
   * The three position arrays share ten slots: 0 to 3 are box x, y, width and height; 4 is the
   * left caption x; 5 is the centre caption y; 6 is the right caption x; 7 and 8 are the icon x
   * and y; 9 is the vertical scroll offset, which is zero or negative.
   */
  private int[] startPos = new int[10];
  private int[] curPos = new int[10];
  private int[] targetPos = new int[10];
  /**
   * Pixels the content can scroll up; the scroll targets are clamped between -maxScroll and 0.
   */
  private int maxScroll = 0;
  /**
   * Counts update calls since reset or beginExit; it sets the ANIM_OUT step size and the bobbing
   * of the scroll arrows.
   */
  private int frame = 0;
  /**
   * In text entry this indexes the keyboard: below spec.length it is a character, spec.length and
   * the next value mean Delete, and the two after that mean End.
   */
  private int selected = 0;
  /**
   * Stays -1 while keys are accepted; any non-negative value blocks keys, and once frame passes it
   * update clears running.
   */
  private int timer = -1;

  private String title = null;
  /**
   * Shape depends on mode: String[][] of two columns, String[] of entries, null for the checklist,
   * or Object[] {printed lines, text buffer, keyboard characters, Delete caption, End caption} for
   * text entry.
   */
  private Object items = null;
  /**
   * Left, centre and right soft-key captions; null hides that key, and the caption pressed becomes
   * result.
   */
  private String[] labels = null;
  /**
   * Caption of the key that closed the dialog, or null when End or an exception ended it.
   */
  private String result = null;

  /**
   * Screen that is updated and painted beneath the dialog on every frame.
   */
  public BaseScreen overlay = null;
  public Sprite icon = null;
  public Sprite scrollArrow = null;
  public int padding = 5;
  public int charWidth = 15;
  public int lineHeight = 0;
  public int titleHeight = 20;
  public int textColor = 0xffffff;
  public int highlightColor = 0xffffff;
  public int backgroundColor = 0x1b849d;
  public int keyFlags = 0;
  public int openAnimation = ANIM_OVER;
  public int exitAnimation = ANIM_OUT;
  public boolean drawFrame = true;

  /**
   * Row i draws col1[i] at the left and col2[i] at the right, so col2 needs at least col1.length
   * entries.
   */
  public final void showColumns(String title, String[] col1, String[] col2, String[] keyNames, int x, int y, int w, int h) {
    mode = MODE_HELP;
    this.title = title;
    items = new String[][] { col1, col2 };
    labels = keyNames;
    mode = MODE_COLUMNS;
    layout(x, y, w, h);
    reset();
  }

  public final void showMessage(String title, String[] keyNames, int x, int y, int w, int h) {
    mode = MODE_HELP;
    this.title = title;
    labels = keyNames;
    mode = MODE_MESSAGE;
    layout(x, y, w, h);
    reset();
  }

  public final void showOptions(String title, String[] options, String[] keyNames, int x, int y, int w, int h) {
    mode = MODE_HELP;
    this.title = title;
    items = options;
    labels = keyNames;
    mode = MODE_MENU;
    layout(x, y, w, h);
    reset();
  }

  public final void showList(String title, String[] choices, String[] keyNames, int x, int y, int w, int h) {
    mode = MODE_HELP;
    this.title = title;
    items = choices;
    labels = keyNames;
    mode = MODE_CHOICES;
    layout(x, y, w, h);
    reset();
  }

  /**
   * The choices array itself becomes labels, and its centre caption is overwritten with the
   * localized "Change"; the rows drawn come from GameData.soundNames instead.
   */
  public final void showCheckList(String title, String[] choices, int x, int y, int w, int h) {
    mode = MODE_HELP;
    this.title = title;
    items = null;
    labels = choices;
    labels[1] = GameData.getInstance().localize("Change");
    mode = MODE_CHECKLIST;
    layout(x, y, w, h);
    reset();
  }

  /**
   * Here keyNames are lines printed above the keyboard rather than soft keys; the only soft key is
   * the centre "Select".
   */
  public final void showTextEntry(String title, String[] keyNames, String initialText, int x, int y, int w, int h) {
    mode = MODE_HELP;
    StringBuffer buf = new StringBuffer();
    String spec = GameData.getInstance().localize("ABC");
    String back = GameData.getInstance().localize("Del");
    String ok = GameData.getInstance().localize("End");
    this.title = title;
    items = new Object[] { keyNames, buf, spec, back, ok };
    labels = new String[3];
    labels[1] = GameData.getInstance().localize("Select");
    mode = MODE_TEXTENTRY;
    layout(x, y, w, h);
    reset();
    // This runs after reset, which zeroes selected, so initial text parks the cursor on the End
    // key at spec.length + 2.
    if (initialText != null) {
      buf.append(initialText);
      selected = spec.length() + 2;
    }
  }

  public final int getTextColor() {
    return textColor;
  }

  /**
   * Returns every slot to its start position so the open animation plays again; startPos is only
   * valid after layout has run.
   */
  public final void reset() {
    System.arraycopy(startPos, 0, curPos, 0, startPos.length);
    result = null;
    frame = 0;
    animState = openAnimation;
    selected = 0;
    timer = -1;
  }

  /**
   * Fills targetPos with final positions and startPos with off-screen ones. y is the box's bottom
   * edge, and height -1 means fit the content; for example, content 80 with padding 5 gives height
   * 90, and y 300 puts the top at 210.
   */
  private void layout(int x, int y, int width, int height) {
    GameCanvas cnv = GameCanvas.getInstance();
    targetPos[2] = width;
    targetPos[3] = (height != -1) ? height : (getContentHeight() + padding * 2);
    targetPos[0] = x;
    targetPos[1] = y - targetPos[3];
    targetPos[4] = (labels[0] != null) ? cnv.viewX + padding : 0;
    targetPos[5] = (labels[1] != null) ? cnv.viewHeight - padding : 0;
    targetPos[6] = (labels[2] != null) ? cnv.viewWidth - padding : 0;
    if (icon != null) {
      targetPos[7] = cnv.centerX - icon.getWidth() / 2;
      targetPos[8] = 3;
    } else {
      targetPos[7] = 0;
      targetPos[8] = 0;
    }
    targetPos[9] = 0;

    // The box starts just below the view at its final x and size and slides up; the left caption
    // starts past the left edge by its own width, the centre caption below the bottom, the right
    // caption past the right edge, and the icon above the top.
    startPos[0] = targetPos[0];
    startPos[1] = cnv.viewHeight;
    startPos[2] = targetPos[2];
    startPos[3] = targetPos[3];
    startPos[4] = (labels[0] != null) ? -cnv.textWidth(labels[0], 3) : 0;
    startPos[5] = (labels[1] != null) ? cnv.viewHeight + cnv.fontHeight(3) : 0;
    startPos[6] = (labels[2] != null) ? cnv.viewWidth + cnv.textWidth(labels[2], 3) : 0;
    if (icon != null) {
      startPos[7] = cnv.centerX - icon.getWidth() / 2;
      startPos[8] = -icon.getHeight();
    } else {
      startPos[7] = 0;
      startPos[8] = 0;
    }
    startPos[9] = 0;
    // For example, content 200 plus padding 10 in a 90-pixel box lets it scroll 120 pixels;
    // content that fits gives 0.
    maxScroll = (getContentHeight() + padding * 2) - targetPos[3];
    if (maxScroll < 0) maxScroll = 0;
  }

  /**
   * Uses the running and finished flags from BaseScreen: it clears running, then yields until
   * finished is set, and returns at once if the dialog is not running.
   */
  public final void waitForResult() {
    if (!running) return;
    running = false;
    while (!finished) {
      Thread.yield();
    }
  }

  /**
   * Runtime exceptions from the screen loop are dropped so the caller still receives result, which
   * may be null.
   */
  public final String runDialog() {
    GameCanvas cnv = GameCanvas.getInstance();
    try {
      cnv.runScreen(this);
    } catch (RuntimeException e) {}
    running = false;
    return result;
  }

  /**
   * Makes the start positions the new targets so the dialog slides back out. With frame reset to
   * 0, timer is 8, so update ends the screen once frame passes 8, and keys are ignored meanwhile.
   */
  private void beginExit() {
    System.arraycopy(startPos, 0, targetPos, 0, startPos.length);
    animState = exitAnimation;
    frame = 0;
    timer = frame + 8;
  }

  public final String getEnteredText() {
    if (mode != MODE_TEXTENTRY) throw new IllegalStateException();
    StringBuffer buf = (StringBuffer)(((Object[])items)[1]);
    return buf.toString();
  }

  public final int getSelectedIndex() {
    if (mode != MODE_CHOICES && mode != MODE_CHECKLIST) throw new IllegalStateException();
    return selected;
  }

  /**
   * Row top relative to the box is curPos[9] + selected * lineHeight. With lineHeight 20, padding
   * 5, height 90, offset 0 and selected 4, the top is 80, past 65, so the target becomes 90 - 20 -
   * 10 - 80 = -20, then is clamped to -maxScroll.
   */
  public final void setSelectedIndex(int n) {
    if (mode != MODE_CHOICES && mode != MODE_CHECKLIST) throw new IllegalStateException();
    selected = n;
    int top = curPos[9] + (selected * lineHeight);
    if (top < 0) {
      targetPos[9] = -(lineHeight * selected);
      if (targetPos[9] > 0) targetPos[9] = 0;
    } else if (top > (curPos[3] - lineHeight - padding)) {
      targetPos[9] = curPos[3] - lineHeight - padding * 2 - (lineHeight * selected);
      if (targetPos[9] < -maxScroll) targetPos[9] = -maxScroll;
    }
    animState = ANIM_OVER;
  }

  /**
   * Wraps at both ends: with three entries, down from 2 gives 0 and up from 0 gives 2.
   */
  private void moveSelection(boolean down, String[] list) {
    int n = selected;
    if (down) {
      n++;
      n %= list.length;
    } else {
      n--;
      if (n < 0) n = list.length - 1;
    }
    setSelectedIndex(n);
  }

  /**
   * Totals content height without the outer padding, adding titleHeight when there is a title. For
   * text entry, 26 keyboard characters and 8 columns give 29 / 8 + 1 = 4 keyboard rows, plus one
   * line for the typed text and padding gaps.
   */
  public final int getContentHeight() {
    int h = 0;
    switch (mode) {
      case MODE_COLUMNS:
        h += (((String[][])items)[0]).length * lineHeight;
        break;
      case MODE_MESSAGE:
        break;
      case MODE_MENU:
        h += ((String[])items).length * lineHeight;
        break;
      case MODE_CHOICES:
        h += ((String[])items).length * lineHeight;
        break;
      case MODE_CHECKLIST:
        h += GameData.getInstance().soundNames.length * lineHeight;
        break;
      case MODE_TEXTENTRY:
        String[] options = (String[])(((Object[])items)[0]);
        if (options != null) {
          h += options.length * lineHeight;
          h += padding;
        }
        int numCols = getColumns();
        String spec = (String)(((Object[])items)[2]);
        int numChars = spec.length() + 3;
        int numRemRows = numChars / numCols + 1;
        h += numRemRows * lineHeight;
        h += padding;
        h += lineHeight; /* entered text */
        break;
    }
    if (title != null) h += titleHeight;
    return h;
  }

  /**
   * A character key appends, then takes the character back off if the text is wider than the box
   * interior less the width of a fixed sample string. Delete removes the last character, and End
   * starts the exit without setting result.
   */
  private void editText() {
    String spec = (String)(((Object[])items)[2]);
    StringBuffer buf = (StringBuffer)(((Object[])items)[1]);
    int specLen = spec.length();
    if (selected < specLen) {
      /* Character selected */
      char c = spec.charAt(selected);
      buf.append(c);
      GameCanvas cnv = GameCanvas.getInstance();
      String testStr = "0. 0000";
      int maxWidth = targetPos[2] - padding * 2 - cnv.textWidth(testStr, 0);
      int textWidth = cnv.textWidth(buf.toString(), 0);
      if (textWidth > maxWidth) buf.deleteCharAt(buf.length() - 1);
    } else if (selected < (specLen + 2)) {
      /* Delete key */
      if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
    } else if (selected < (specLen + 4)) {
      /* End key */
      beginExit();
    }
  }

  /**
   * Each frame updates the overlay, animates the slots, handles at most one key in fixed priority
   * (0x200, 0x100, 0x400, then down 0x40, up 2, left 4, right 0x20) and checks the exit timer.
   */
  public final void update() {
    GameCanvas cnv = GameCanvas.getInstance();

    if (overlay != null) overlay.update();

    if (frame >= 0) {
      for (int i = 0; i < curPos.length; i++) {
        if (curPos[i] == targetPos[i]) continue;

        // Slots already at their target are skipped; ANIM_NONE snaps to the target at once.
        switch (animState) {
          case ANIM_NONE:
            curPos[i] = targetPos[i];
            break;
          case ANIM_OUT:
            if ((targetPos[i] - curPos[i]) < 0) {
              // Steps grow as 1, 2, 4 and so on, doubling each frame; once a step would pass the
              // target, the slot lands exactly on it.
              int step = -(1 << (frame - 1));
              if (step < (targetPos[i] - curPos[i])) {
                curPos[i] = targetPos[i];
              } else {
                curPos[i] += step;
              }
            } else {
              int step = 1 << (frame - 1);
              if (step > (targetPos[i] - curPos[i])) {
                curPos[i] = targetPos[i];
              } else {
                curPos[i] += step;
              }
            }
            break;
          case ANIM_OVER:
            // Moves a quarter of the distance, then half, then the last pixel; for example, 100
            // becomes 75, then 57, and so on down to 0. Integer division rounds toward zero, so
            // this works in both directions.
            int dist = targetPos[i] - curPos[i];
            if (dist > 3 || dist < -3) curPos[i] += dist / 4;
            else if (dist > 1 || dist < -1) curPos[i] += dist / 2;
            else curPos[i] += dist;
            break;
        }
      }
    }

    int keyPress = cnv.keysPressed;
    if (keyPress != 0 && timer < 0) {
      // Left soft key: in text entry it presses the highlighted keyboard key; otherwise it returns
      // the left caption.
      if ((keyPress & 0x200) != 0) {
        /* first label key */
        if (mode == MODE_TEXTENTRY) {
          editText();
        } else if (labels[0] != null) {
          result = labels[0];
          beginExit();
        }
      } else if ((keyPress & 0x100) != 0) {
        /* second label key */
        switch (mode) {
          case MODE_CHECKLIST:
            GameData data = GameData.getInstance();
            // Sound row i maps to option bit 1 << i, the same bit paint checks; when setOption
            // returns true, the game's music is toggled.
            int flag = 1 << selected;
            boolean on = !data.hasOption(flag);
            if (data.setOption(flag, on)) Maya.instance.toggleMusic();
            break;
          case MODE_MENU:
          case MODE_CHOICES:
          case MODE_MESSAGE:
            if (labels.length >= 1 && labels[1] != null) {
              result = labels[1];
              beginExit();
            }
            break;
          case MODE_TEXTENTRY:
            editText();
            break;
        }
      } else if ((keyPress & 0x400) != 0) {
        /* third label key */
        if (labels.length >= 2 && labels[2] != null) {
          result = labels[2];
          beginExit();
        }
      } else if ((keyPress & 0x40) != 0) {
        /* down */
        switch (mode) {
          case MODE_CHECKLIST:
            moveSelection(true, GameData.getInstance().soundNames);
            break;
          case MODE_CHOICES:
            moveSelection(true, (String[])items);
            break;
          case MODE_COLUMNS:
          case MODE_MENU:
            // Pages down by the box height less both paddings and one line; for example, 90 - 10 -
            // 20 gives 60 pixels, clamped at -maxScroll.
            if (maxScroll > 0) {
              targetPos[9] -= curPos[3] - padding * 2 - lineHeight;
              if (targetPos[9] < -maxScroll) targetPos[9] = -maxScroll;
              animState = ANIM_OVER;
            }
            break;
          case MODE_TEXTENTRY:
            String spec = (String)(((Object[])items)[2]);
            // Moves down one keyboard row, using the column count from the current animated width,
            // and stops at the last End index, spec.length + 3.
            int numCols = (curPos[2] - padding * 2) / charWidth;
            selected += numCols;
            if (selected > spec.length() + 3) selected = spec.length() + 3;
            break;
        }
      } else if ((keyPress & 2) != 0) {
        /* up */
        switch (mode) {
          case MODE_CHECKLIST:
            moveSelection(false, GameData.getInstance().soundNames);
            break;
          case MODE_CHOICES:
            moveSelection(false, (String[])items);
            break;
          case MODE_COLUMNS:
          case MODE_MENU:
            // Pages up by the same amount and stops at the top offset 0.
            targetPos[9] += curPos[3] - padding * 2 - lineHeight;
            if (targetPos[9] > 0) targetPos[9] = 0;
            animState = ANIM_OVER;
            break;
          case MODE_TEXTENTRY:
            int numCols = (curPos[2] - padding * 2) / charWidth;
            selected -= numCols;
            if (selected < 0) selected = 0;
            break;
        }
      } else if ((keyPress & 4) != 0) {
        /* left */
        switch (mode) {
          case MODE_CHECKLIST:
            // Left turns the highlighted sound option on, and right turns it off.
            if (GameData.getInstance().setOption(1 << selected, true)) {
              Maya.instance.toggleMusic();
            }
            break;
          case MODE_TEXTENTRY:
            String spec = (String)(((Object[])items)[2]);
            int specLen = spec.length();
            // With 26 characters: 0 wraps to End (28), Delete (26 or 27) goes to the last
            // character (25), End (28 or 29) goes to Delete (26), and anything else steps back
            // one.
            if (selected == 0) {
              selected = specLen + 2;
            } else if (selected >= specLen || selected <= 0) {
              if (selected < specLen + 2) {
                selected = specLen - 1;
              } else {
                selected = specLen;
              }
            } else {
              selected--;
            }
            break;
        }
      } else if ((keyPress & 0x20) != 0) {
        /* right */
        switch (mode) {
          case MODE_CHECKLIST:
            if (GameData.getInstance().setOption(1 << selected, false)) {
              Maya.instance.toggleMusic();
            }
            break;
          case MODE_TEXTENTRY:
            String spec = (String)(((Object[])items)[2]);
            int specLen = spec.length();
            // Moves forward: the last character moves onto Delete, Delete jumps to End, and End
            // wraps to the first character.
            if (selected < specLen) {
              selected++;
            } else if (selected < specLen + 2) {
              selected = specLen + 2;
            } else if (selected >= specLen + 2) {
              selected = 0;
            }
            break;
        }
      }
    }

    if (timer > 0 && frame > timer) running = false;

    frame++;
  }

  /**
   * For example, width 150, padding 5 and charWidth 15 give 140 / 15 = 9 columns; the minimum of 1
   * keeps getContentHeight from dividing by zero.
   */
  private int getColumns() {
    int numCols = (targetPos[2] - padding * 2) / charWidth;
    if (numCols <= 0) numCols = 1;
    return numCols;
  }

  /**
   * Draws the keyboard grid centred on x from y, using font 1 for the highlighted key, and returns
   * the y just below the Delete and End row.
   */
  public final int drawTextEntry(Graphics g, int x, int y) {
    GameCanvas cnv = GameCanvas.getInstance();
    String spec = (String)(((Object[])items)[2]);
    String back = (String)(((Object[])items)[3]);
    String ok = (String)(((Object[])items)[4]);
    int specLen = spec.length();
    int prevColor = g.getColor();

    cnv.selectFont(g, 0);

    int numCols = getColumns();
    // The grid's left edge is half the grid width left of the centre, nudged right by 4 pixels.
    int rowX = x - numCols * charWidth / 2;
    rowX += 4;
    x = rowX;
    int columnsLeft = numCols;
    g.setColor(prevColor);
    for (int i = 0; i < specLen; i++) {
      char c = spec.charAt(i);
      cnv.drawChar(g, (i == selected) ? 1 : 0, c, x, y, 0);
      columnsLeft--;
      if (columnsLeft == 0) {
        x = rowX;
        columnsLeft = numCols;
        y += lineHeight;
      } else {
        x += charWidth;
      }
    }
    // Delete and End share a row with the last characters only when at least three cells are left;
    // End is drawn 22 pixels right of Delete.
    if (columnsLeft < 3) {
      x = rowX;
      y += lineHeight;
    }
    /* Delete key */
    cnv.drawText(g, (selected == specLen || selected == specLen + 1) ? 1 : 0, back, x, y, 0);
    x += 22;
    /* End key */
    cnv.drawText(g, (selected == specLen + 2 || selected == specLen + 3) ? 1 : 0, ok, x, y, 0);
    y += lineHeight;
    return y;
  }

  /**
   * Paints the viewport fill, the overlay, the icon, the soft-key captions and then the box;
   * message mode draws only its title on the box's top line, with no frame.
   */
  public final void paint(Graphics g) {
    GameCanvas cnv = GameCanvas.getInstance();

    g.setColor(0x768a32);
    g.fillRect(cnv.viewport[0], cnv.viewport[1], cnv.viewport[2], cnv.viewport[3]);

    if (overlay != null) overlay.paint(g);

    if (icon != null) {
      icon.paint(g, curPos[7], curPos[8]);
    }

    g.setColor(highlightColor);
    if (labels[0] != null && labels[0].length() > 0) {
      cnv.drawLabel(g, 3, labels[0],
        curPos[4], cnv.viewHeight - padding, Graphics.LEFT | Graphics.BOTTOM, keyFlags);
    }
    if (labels[1] != null && labels[1].length() > 0) {
      cnv.drawLabel(g, 3, labels[1],
        cnv.centerX, curPos[5], Graphics.HCENTER | Graphics.BOTTOM, keyFlags);
    }
    if (labels[2] != null && labels[2].length() > 0) {
      cnv.drawLabel(g, 3, labels[2],
        curPos[6], cnv.viewHeight - padding, Graphics.RIGHT | Graphics.BOTTOM, keyFlags);
    }

    int x, y;
    g.setColor(textColor);
    x = curPos[0] + curPos[2] / 2;
    y = curPos[1];

    if (mode == MODE_MESSAGE) {
      if (title != null) {
        cnv.drawLabel(g, 3, title, x, y,
          Graphics.HCENTER | Graphics.BASELINE, keyFlags);
      }
      return;
    }

    if (drawFrame) {
      g.setColor(backgroundColor);
      g.fillRect(curPos[0], curPos[1], curPos[2], curPos[3]);

      g.setColor(textColor);
      g.drawRect(curPos[0], curPos[1], curPos[2] - 1, curPos[3] - 1);
    }

    /* Clip text in case of scrolling */
    int prevClipX = g.getClipX();
    int prevClipY = g.getClipY();
    int prevClipW = g.getClipWidth();
    int prevClipH = g.getClipHeight();
    // Clips to the box interior so scrolled rows cannot paint over the frame; the old clip is
    // restored before the scroll arrows are drawn.
    g.clipRect(curPos[0] + 1, curPos[1] + 1, curPos[2] - 2, curPos[3] - 2);

    // Content starts one padding below the box top, shifted up by the scroll offset.
    y += padding + curPos[9];

    if (title != null) {
      if (mode != MODE_MENU && mode != MODE_COLUMNS) {
        cnv.drawLabel(g, 2, title, x, y,
          Graphics.HCENTER | Graphics.TOP, keyFlags);
      } else {
        cnv.drawWrappedLabel(g, 2, title, x, y, Graphics.HCENTER | Graphics.TOP,
          titleHeight, keyFlags, curPos[1], curPos[1] + curPos[3],
          30, backgroundColor);
      }
      y += titleHeight;
    }

    switch (mode) {
    case MODE_COLUMNS:
      String[] col1 = ((String[][])items)[0];
      String[] col2 = ((String[][])items)[1];

      for (int i = 0; i < col1.length; i++) {
        cnv.drawWrappedLabel(g, 0, col1[i], curPos[0] + padding, y,
          Graphics.LEFT | Graphics.TOP, lineHeight, keyFlags,
          curPos[1], curPos[1] + curPos[3], 30, backgroundColor);
        cnv.drawWrappedLabel(g, 0, col2[i], curPos[0] + curPos[2] - padding, y,
          Graphics.RIGHT | Graphics.TOP, lineHeight, keyFlags,
          curPos[1], curPos[1] + curPos[3], 30, backgroundColor);
        y += lineHeight;
      }
      break;
    case MODE_CHECKLIST:
      GameData data = GameData.getInstance();
      int mask = data.options;
      String[] choices = data.soundNames;
      for (int i = 0; i < choices.length; i++) {
        cnv.drawLabel(g, (i == selected) ? 1 : 0,
          choices[i], curPos[0] + padding + 20, y, Graphics.LEFT | Graphics.TOP,
          keyFlags);
        g.setColor(textColor);
        g.drawRect(curPos[0] + padding, y, 12, 12);
        // A filled square means bit i is set in GameData.options.
        if ((mask & (1 << i)) != 0) {
          g.fillRect(curPos[0] + padding + 2, y + 2, 9, 9);
        }
        y += lineHeight;
      }
      break;
    case MODE_CHOICES:
      String[] list = (String[])items;
      for (int i = 0; i < list.length; i++) {
        cnv.drawLabel(g, (i == selected) ? 1 : 0,
          list[i], x, y, Graphics.HCENTER | Graphics.TOP,
          keyFlags);
        y += lineHeight;
      }
      break;
    case MODE_MENU:
      if (items != null) {
        cnv.drawWrappedList(g, 0,
            (String[])items, curPos[0] + padding, y, Graphics.LEFT | Graphics.TOP, lineHeight, keyFlags,
            curPos[1], curPos[1] + curPos[3], 30, backgroundColor);
      }
      break;
    // Drawn in the same order that getContentHeight measures: printed lines, keyboard, then the
    // typed text in quotes.
    case MODE_TEXTENTRY:
      String[] options = (String[])(((Object[])items)[0]);
      if (options != null) {
        y = cnv.drawList(g, 0, options,
          curPos[0] + padding, y, Graphics.LEFT | Graphics.TOP,
          lineHeight, keyFlags);
        y += padding;
      }
      y = drawTextEntry(g, x, y);
      y += padding;
      StringBuffer buf = (StringBuffer)(((Object[])items)[1]);
      cnv.drawLabel(g, 0, "\"" + buf + "\"", x, y, Graphics.HCENTER | Graphics.TOP,
        keyFlags);
      break;
    }

    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

    // Arrows sit at the bottom right outside the clip: the first shows when the content is
    // scrolled down, the second while more lies below, and frame / 5 makes each bob by one pixel
    // every five frames.
    if (scrollArrow != null) {
      /* More content above */
      if (curPos[9] < 0) {
        scrollArrow.frame = 0;
        scrollArrow.paint(g, curPos[0] + curPos[2] - 18, curPos[1] + curPos[3]
          + ((-(frame / 5) % 2) - 4));
      }
      /* More content below */
      if (curPos[9] > -maxScroll) {
        scrollArrow.frame = 1;
        scrollArrow.paint(g, curPos[0] + curPos[2] - 9, curPos[1] + curPos[3]
          + ((frame / 5 % 2) - 6));
      }
    }
  }
}
