/*
 * Lets the user rebind keys to actions on a scrollable list, and turns raw key presses into action
 * codes using those bindings. The static items table is shared by every instance and by the static
 * lookups. actionForKey maps a pressed key, optionally after '#', to an action code. codeToChars
 * goes from an external code through keyCodeMap to an action and then to the characters bound to
 * it. The canvas caches a line count per row in rowHeights; offsetOf, rowAt, scrolling and
 * painting all read it, and paint corrects it when real wrapping differs from the estimate.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class KeyMapCanvas extends Canvas implements CommandListener {

   private Display display;
   private Context host;
   private int selectedIndex = 0;
   /**
    * Vertical scroll offset in pixels; a row's offset minus this gives its screen y.
    */
   private int scrollY = 0;
   private int fontSize = 0;
   private int lineHeight = 0;
   /**
    * Wrapped line count per row, indexed like items; a row's pixel height is its count times
    * lineHeight.
    */
   private byte[] rowHeights;

   /**
    * Set after a lone '#', so that the next non-navigation key counts as '#'-prefixed;
    * hashPressTime records when it was armed.
    */
   private boolean hashPending = false;
   private long hashPressTime;

   // each entry: { label, short[] { action key code, assigned key } }
   public static Object[] items = null;
   private boolean dragging = false;
   private int pointerStartY = 0;
   private Painter painter;
   /**
    * Pairs of {action code, external code}: keyToCode reads them left to right, codeToChars right
    * to left, and the first match wins.
    */
   private static short[][] keyCodeMap;

   static {
      StringTable.get(59);
      items = null;
      keyCodeMap = new short[][]{{48, 1}, {49, 102}, {51, 21}, {55, 12}, {57, 11}, {42, 14}, {-1001, 2}, {-1002, 28}, {-1003, 4}, {-1004, 22}, {-1005, 13}, {-1006, 5}, {-1007, 24}, {-1008, 44}, {-1009, 89}, {-1010, 122}, {-1011, 123}, {-1012, 124}, {-1013, -100}, {-1015, 33}, {-1016, 34}, {-1017, 45}, {-1018, 53}, {-1020, 61}, {-1021, 62}, {-1022, 31}};
   }

   public KeyMapCanvas(Display display, Context host) {
      this.display = display;
      this.host = host;
      // The table is static, so only the first canvas builds it and loads Resources; later
      // canvases keep any bindings the user already changed.
      if (items == null) {
         initItems();
         Resources.load();
      }

      this.fontSize = this.host.fontIndex;
      // The extra pixel separates rows; every row height is a whole multiple of this.
      this.lineHeight = Util.fontHeight(this.fontSize) + 1;
      this.setFullScreenMode(false);
      // HELP restores the default bindings; CANCEL leaves the screen.
      this.addCommand(new Command(StringTable.get(647), Command.HELP, 1));
      this.addCommand(new Command(StringTable.get(401), Command.CANCEL, 2));
      this.setCommandListener(this);
      // Needs items filled, so it must come after initItems.
      this.rebuildRowHeights();
   }

   /**
    * Builds a fresh table of default bindings. Digits and '*' bind to themselves; actions -1001 to
    * -1012 bind to '#' plus a character (for example -1048 is '#0'); the rest start unassigned as
    * -1111. Assigning a new array discards user changes held in the old one.
    */
   public static void initItems() {
      Vector vector = new Vector();
      vector.addElement(new Object[]{StringTable.get(415), new short[]{48, 48}});
      vector.addElement(new Object[]{StringTable.get(416), new short[]{49, 49}});
      vector.addElement(new Object[]{StringTable.get(417), new short[]{50, 50}});
      vector.addElement(new Object[]{StringTable.get(418), new short[]{51, 51}});
      vector.addElement(new Object[]{StringTable.get(419), new short[]{52, 52}});
      vector.addElement(new Object[]{StringTable.get(420), new short[]{53, 53}});
      vector.addElement(new Object[]{StringTable.get(421), new short[]{54, 54}});
      vector.addElement(new Object[]{StringTable.get(422), new short[]{55, 55}});
      vector.addElement(new Object[]{StringTable.get(423), new short[]{56, 56}});
      vector.addElement(new Object[]{StringTable.get(424), new short[]{57, 57}});
      vector.addElement(new Object[]{StringTable.get(425), new short[]{42, 42}});
      vector.addElement(new Object[]{StringTable.get(426), new short[]{-1001, -1048}});
      vector.addElement(new Object[]{StringTable.get(427), new short[]{-1002, -1049}});
      vector.addElement(new Object[]{StringTable.get(519), new short[]{-1003, -1050}});
      vector.addElement(new Object[]{StringTable.get(428), new short[]{-1004, -1051}});
      vector.addElement(new Object[]{StringTable.get(520), new short[]{-1005, -1052}});
      vector.addElement(new Object[]{StringTable.get(429), new short[]{-1006, -1053}});
      vector.addElement(new Object[]{StringTable.get(430), new short[]{-1007, -1054}});
      vector.addElement(new Object[]{StringTable.get(521), new short[]{-1008, -1055}});
      vector.addElement(new Object[]{StringTable.get(431), new short[]{-1009, -1056}});
      vector.addElement(new Object[]{StringTable.get(432), new short[]{-1010, -1057}});
      vector.addElement(new Object[]{StringTable.get(433), new short[]{-1011, -1042}});
      vector.addElement(new Object[]{StringTable.get(434), new short[]{-1012, -1035}});
      vector.addElement(new Object[]{StringTable.get(523), new short[]{-1013, -1111}});
      vector.addElement(new Object[]{StringTable.get(524), new short[]{-1014, -1111}});
      vector.addElement(new Object[]{StringTable.get(436), new short[]{-1015, -1111}});
      vector.addElement(new Object[]{StringTable.get(437), new short[]{-1016, -1111}});
      vector.addElement(new Object[]{StringTable.get(438), new short[]{-1017, -1111}});
      vector.addElement(new Object[]{StringTable.get(439), new short[]{-1018, -1111}});
      vector.addElement(new Object[]{StringTable.get(441), new short[]{-1020, -1111}});
      vector.addElement(new Object[]{StringTable.get(442), new short[]{-1021, -1111}});
      items = new Object[vector.size()];
      vector.copyInto(items);
      vector.removeAllElements();
   }

   /**
    * Runs only when a table exists, and drops loaded resources and the game cache.
    */
   private static void releaseResources() {
      if (items != null && items.length > 0) {
         Resources.unload();
         dzebb.Game.cache.clear();
      }

   }

   public static void reset() {
      initItems();
      releaseResources();
   }

   /**
    * Returns a row's bound key. A missing table or an out-of-range index gives -1111, the
    * unassigned marker, so callers treat both like an empty binding.
    */
   private static short getValue(int index) {
      if (items != null && items.length > 0) {
         return index >= 0 && index <= items.length - 1 ? ((short[])((Object[])items[index])[1])[1] : -1111;
      } else {
         return -1111;
      }
   }

   /**
    * Writes outside the table are ignored silently.
    */
   private static void setValue(short value, int index) {
      if (items != null && items.length > 0) {
         if (index >= 0 && index <= items.length - 1) {
            ((short[])((Object[])items[index])[1])[1] = value;
         }

      }
   }

   // positive keys are plain characters, negative ones encode '#' followed by a character
   private static char[] toChars(short key) {
      if (key == -1111) {
         return null;
      } else {
         // For example -1048 gives -(-1048+1000) = 48, so '#','0'. -1111 is tested first, so it
         // never turns into a '#' pair.
         return key > 0 ? new char[]{(char)key} : new char[]{'#', (char)(-(key + 1000))};
      }
   }

   /**
    * Linear scan: with duplicate bindings the first row wins, and no match or no table gives null.
    */
   public static String labelFor(short key) {
      if (items != null && items.length > 0) {
         boolean found = false;

         int index;
         for(index = 0; index < items.length; ++index) {
            if (key == ((short[])((Object[])items[index])[1])[1]) {
               found = true;
               break;
            }
         }

         return found ? (String)((Object[])items[index])[0] : null;
      } else {
         return null;
      }
   }

   /**
    * Encodes the key the way stored bindings are encoded, so '5' (53) after '#' becomes -53-1000 =
    * -1053. Returns the action code of the first row bound to it, or -9999 when none is.
    */
   public static short actionForKey(int key, boolean hashPrefixed) {
      short value = hashPrefixed ? (short)(-key - 1000) : (short)key;
      int index = 0;

      boolean found;
      for(found = false; items != null && index < items.length; ++index) {
         if (getValue(index) == value) {
            found = true;
            break;
         }
      }

      return found ? getCode(index) : -9999;
   }

   private static short getCode(int index) {
      if (items != null && items.length > 0) {
         return index >= 0 && index <= items.length - 1 ? ((short[])((Object[])items[index])[1])[0] : -9999;
      } else {
         return -9999;
      }
   }

   /**
    * Returns -8888 when keyCode is not a left-hand entry; for example -1003 gives 4.
    */
   public static short keyToCode(int keyCode) {
      short code = -8888;

      for(int i = 0; i < keyCodeMap.length; ++i) {
         if (keyCode == keyCodeMap[i][0]) {
            code = keyCodeMap[i][1];
            break;
         }
      }

      return code;
   }

   /**
    * Works in two lookups. value finds a keyCodeMap pair, which gives its action code; that
    * action's row then gives its bound key as characters. For example, value 2 gives action -1001,
    * whose default binding -1048 yields '#','0'. Returns null when the code is not in keyCodeMap,
    * no row has that action, or the row is unassigned.
    */
   public static char[] codeToChars(short value) {
      boolean found = false;
      short keyCode = 0;

      int index;
      for(index = 0; index < keyCodeMap.length; ++index) {
         if (value == keyCodeMap[index][1]) {
            found = true;
            keyCode = keyCodeMap[index][0];
            break;
         }
      }

      if (!found) {
         return null;
      } else {
         value = keyCode;
         index = 0;
         boolean matched = false;

         for(; index < items.length; ++index) {
            if (getCode(index) == value) {
               matched = true;
               break;
            }
         }

         char[] chars;
         if (matched && (chars = toChars(getValue(index))) != null) {
            return chars;
         }
         return null;
      }
   }

   protected final void paint(Graphics g) {
      if (items != null) {
         if (this.painter == null) {
            // The Painter is created on the first paint and reused by every later one.
            this.painter = new Painter(g);
         }

         Painter painter = this.painter;
         painter.setColor(15660280);
         painter.fillRect(0, 0, this.getWidth(), this.getHeight());

         for(int row = 0; row < items.length; ++row) {
            int y;
            // Rows whose top lies below the bottom of the view are skipped; rows above it are
            // still drawn, at negative y.
            if ((y = this.offsetOf(row, Graphics.TOP)) <= this.scrollY + this.getHeight()) {
               int top = y - this.scrollY;
               if (row == this.selectedIndex) {
                  painter.setColor(3105752);
                  painter.fillRect(0, top - 1, this.getWidth(), this.rowHeight(row) + 2);
               }

               int x = 2;
               char[] keyChars = toChars(getValue(row));
               String label = (String)((Object[])items[row])[0];
               ++top;
               int cellWidth = this.cellWidth();
               // An unassigned row still gets one blank box.
               int charCount = keyChars != null ? keyChars.length : 1;

               for(int c = 0; c < charCount; ++c) {
                  painter.setColor(2764863);
                  int boxWidth;
                  // The cell is three character widths wide. One character fills it; two split it.
                  // With a 6-pixel character the cell is 18, a single box is 15, and each of two
                  // boxes is (18-2)/2-1 = 7.
                  if (charCount < 2) {
                     boxWidth = cellWidth - 3;
                  } else {
                     boxWidth = (cellWidth - 2) / 2 - 1;
                  }

                  painter.fillRect(x, top + 1, boxWidth, this.lineHeight - 4);
                  painter.fillRect(x + 1, top, boxWidth - 2, this.lineHeight - 2);
                  painter.setColor(16777215);
                  painter.setFont(Util.getFont(this.fontSize));
                  if (keyChars == null) {
                     painter.drawString(" ", x + boxWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
                  } else {
                     painter.drawString(new String(keyChars, c, 1), x + boxWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
                  }

                  x += boxWidth + 1;
               }

               // Labels start just right of the key cell, matching contentWidth's cellWidth + 5.
               x = cellWidth + 5;
               if (row == this.selectedIndex) {
                  painter.setColor(16777215);
               } else {
                  painter.setColor(2764863);
               }

               int wrappedLines = painter.drawWrapped(label.toCharArray(), x, top, this.contentWidth(), this.rowHeight(row));
               // drawWrapped reports how many lines the label really took. If that differs from
               // the rebuildRowHeights estimate, the cache is corrected and another paint is
               // queued, so offsets and the highlight match; this settles once all counts agree.
               if (this.rowHeights[row] != wrappedLines) {
                  this.rowHeights[row] = (byte)wrappedLines;
                  this.repaint();
               }
            }
         }

      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == Command.HELP) {
         // Restores the default bindings for every row.
         initItems();
         releaseResources();
         this.repaint();
      } else if (command.getCommandType() == Command.CANCEL) {
         releaseResources();
         this.display.setCurrent(this.host);
         // The screen is left before the message is shown over the host.
         this.host.showMessage(StringTable.get(650), this.host);
      }

   }

   protected final void keyPressed(int keyCode) {
      // The flag is read before it can be cleared, so the key after '#' still sees it. A '#' left
      // pending for more than 50 000 ms expires.
      boolean hashPrefixed = this.hashPending;
      if (System.currentTimeMillis() - this.hashPressTime > 50000L) {
         this.hashPending = false;
         hashPrefixed = false;
      }

      // '#' arms a prefix for the next key
      if (!this.hashPending && keyCode == KEY_POUND) {
         // A second '#' while one is pending falls through and is taken as a prefixed '#', stored
         // as -35-1000 = -1035.
         this.hashPending = true;
         this.hashPressTime = System.currentTimeMillis();
         return;
      } else {
         this.hashPending = false;
         int action;
         // Positive key codes are compared with the game-action constants as they are; only
         // negative codes go through getGameAction.
         if ((action = keyCode) <= 0) {
            action = this.getGameAction(keyCode);
         }

         if (action == DOWN) {
            this.moveSelection(1);
         } else if (action == UP) {
            this.moveSelection(-1);
         } else if (action == LEFT) {
            this.pageScroll(-1);
         } else if (action == RIGHT) {
            this.pageScroll(1);
         } else if (keyCode > 0) {
            if (hashPrefixed) {
               keyCode = -keyCode - 1000;
            }

            int index = 0;

            boolean found;
            for(found = false; index < items.length; ++index) {
               if (getValue(index) == keyCode) {
                  found = true;
                  break;
               }
            }

            // swap the key with the entry that already uses it
            if (found && index != this.selectedIndex) {
               // A swap never creates a duplicate binding: the selected row takes the pressed key
               // and the other row takes the selected row's former key. A key that no row holds,
               // or that the selected row already holds, changes nothing.
               int current = this.selectedIndex;
               int target = index;
               if (index >= 0 && target <= items.length - 1 && current >= 0 && current <= items.length - 1 && target != current) {
                  short swapped = getValue(target);
                  setValue(getValue(current), target);
                  setValue(swapped, current);
               }
            }
         }
      }

      this.keepSelectionVisible();
      this.repaint();
   }

   /**
    * If any part of the selected row lies outside the view, scrolls so that the row starts at the
    * top.
    */
   private void keepSelectionVisible() {
      int top = this.offsetOf(this.selectedIndex, Graphics.TOP);
      int bottom = this.offsetOf(this.selectedIndex, Graphics.BOTTOM);
      if (top < this.scrollY || bottom > this.getHeight() + this.scrollY) {
         this.scrollY = top;
      }

   }

   protected final void pointerPressed(int x, int y) {
      this.pointerStartY = y;
   }

   protected final void pointerDragged(int x, int y) {
      this.dragging = true;
   }

   protected final void pointerReleased(int x, int y) {
      // A drag of more than 15 pixels pages instead of selecting. A finger moving down calls
      // pageScroll(1), which shows the earlier page; otherwise the tap is mapped to a row through
      // the scroll offset.
      if (this.dragging && Math.abs(y - this.pointerStartY) > 15) {
         this.pageScroll(y - this.pointerStartY > 1 ? 1 : -1);
      } else {
         int row;
         // rowAt returns items.length for a tap under the last row, and such a tap is ignored.
         if ((row = this.rowAt(y + this.scrollY)) > items.length - 1) {
            return;
         }

         if (row < 0) {
            row = items.length - 1;
         }

         this.selectedIndex = row;
         this.keepSelectionVisible();
         this.repaint();
      }

      this.dragging = false;
   }

   /**
    * Wraps at both ends: up from row 0 goes to the last row, down from the last goes to row 0.
    */
   private void moveSelection(int direction) {
      if (direction == -1) {
         if (--this.selectedIndex < 0) {
            this.selectedIndex = items.length - 1;
         }
      } else if (direction == 1 && ++this.selectedIndex > items.length - 1) {
         this.selectedIndex = 0;
      }

   }

   /**
    * Direction -1 moves the view a page down and 1 moves it a page up; the row at the new offset
    * becomes the selection. Paging past the end wraps to row 0, and paging above the top from row
    * 0 wraps to the last page.
    */
   private void pageScroll(int direction) {
      if (direction == -1 || direction == 1) {
         int target = this.scrollY;
         int forward;
         if (direction == -1) {
            forward = 1;
         } else {
            forward = 0;
         }

         if (forward != 0) {
            target += this.getHeight();
         } else {
            target -= this.getHeight();
         }

         int row = this.rowAt(target);
         if (row < this.rowHeights.length) {
            if (row < 0) {
               if (this.selectedIndex == 0) {
                  // The last page starts at the content height rounded down to a whole screen:
                  // with a height of 100 and rows ending at 350 it starts at 300, and the row
                  // containing y 300 is chosen.
                  row = this.offsetOf(this.rowHeights.length - 1, Graphics.BOTTOM);
                  row = (row /= this.getHeight()) * this.getHeight();
                  row = this.rowAt(row);
               } else {
                  row = 0;
               }
            }
         } else {
            row = 0;
         }

         this.selectedIndex = row;
         this.keepSelectionVisible();
         this.repaint();
      }
   }

   /**
    * Estimates each row's line count as the label width divided by the content width, rounded up,
    * so a 250-pixel label in 100 pixels gives (250+99)/100 = 3. paint later replaces these
    * estimates with real counts.
    */
   private void rebuildRowHeights() {
      if (items != null && items.length != 0) {
         this.rowHeights = new byte[items.length];
         int width = this.contentWidth();

         for(int i = 0; i < items.length; ++i) {
            String label = (String)((Object[])items[i])[0];
            byte lines = (byte)((Util.stringWidth(this.fontSize, label) + width - 1) / width);
            this.rowHeights[i] = lines;
         }

      } else {
         this.rowHeights = new byte[0];
      }
   }

   private int cellWidth() {
      return Util.charWidth(this.fontSize) * 3;
   }

   private int contentWidth() {
      return this.getWidth() - this.cellWidth() - 5;
   }

   private int rowHeight(int row) {
      return this.rowHeights[row] * this.lineHeight;
   }

   // anchor Graphics.TOP gives the row's top, Graphics.BOTTOM its bottom
   private int offsetOf(int row, int anchor) {
      if (anchor == Graphics.BOTTOM) {
         ++row;
      }

      // Sums the heights of the rows before row; rows past the end add nothing.
      int offset = 0;

      for(int i = 0; i < this.rowHeights.length && i < row; ++i) {
         offset += this.rowHeight(i);
      }

      return offset;
   }

   /**
    * Returns the row whose span contains y, with a shared boundary belonging to the upper row.
    * With two rows of 20, y 0 and 20 give 0, 21 gives 1, and 50 gives 2, one past the end;
    * negative y gives -1.
    */
   private int rowAt(int y) {
      int row = y < 0 ? -1 : 0;
      int index = 0;
      int total = 0;

      while(index < this.rowHeights.length) {
         total += this.rowHeight(index);
         if (y <= total) {
            break;
         }

         ++index;
         ++row;
      }

      return row;
   }
}
