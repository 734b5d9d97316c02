/*
 * Shows a language picker and, around it, a waiting screen with a five-step progress animation,
 * steered by a small state byte. The constructor either exits the owner at once, when a language
 * is already set to the default locale, or sets up and starts its own thread. That thread repaints
 * every 300 ms, sleeps on lock while the list is shown, and once the state becomes 4, 5, 6 or 7
 * releases resources and exits the owner. Keys, taps and commands call finish or cancel, which go
 * through setState to update commands, the game's shared state and the waiting thread. buildRows
 * must fill rows and rowPositions before the list is drawn or navigated.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LanguageMenu extends BaseCanvas implements Runnable, CommandListener {

   /**
    * 0 first wait, 1 language list, 2 after a choice, 4 done, 5 cancelled, 6 cancelled after a
    * choice, 7 final message; states 4 to 7 end the thread.
    */
   private byte state = 0;
   /**
    * Horizontal extents of the drawn soft-key labels, and the top of the soft-key bar. drawSoftKey
    * records them and pointerPressed uses them as tap targets; until a key is drawn they are zero
    * and match no tap.
    */
   private short leftCmdLeft = 0;
   private short leftCmdRight = 0;
   private short rightCmdLeft = 0;
   private short rightCmdRight = 0;
   private int softKeyTop = 0;
   /**
    * Set when the menu draws its own soft keys instead of using Commands.
    */
   private boolean inlineSoftKeys = false;
   private Command leftCommand;
   private Command rightCommand;
   private dzebb.Game owner;
   private Image logoImage = null;
   private Image footerImage = null;
   private int width;
   private int height;
   /**
    * Forces the full waiting-screen background, images and layout to be redrawn on the next paint.
    */
   private boolean needsRedraw = false;
   private Font font;
   private int rowHeight;
   private Display display = null;
   public int selectedIndex;
   private Image[] markImages = null;
   /**
    * Layout from the last full waiting-screen draw: the message starts at textTop, the marks go at
    * textBottom, and textHeight is the band cleared on every frame.
    */
   private int textTop = 0;
   private int textBottom = 0;
   private int textHeight = 0;
   private int animFrame = 0;
   /**
    * Monitor the thread waits on while the list is shown.
    */
   private Object lock;
   private Vector rows;
   /**
    * For each language, the y of each of its wrapped lines; parallel to rows.
    */
   private int[][] rowPositions;
   private boolean autoSelected = false;

   public LanguageMenu(dzebb.Game owner) {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.lock = new Object();
      this.autoSelected = Util.isNotEmpty(Context.languageSet);
      // A language already set that matches the default locale needs no menu: the owner is marked
      // finished and exited, and no other field is set.
      if (this.autoSelected && Platform.locale.equals(Context.defaultLocale)) {
         owner.finished = true;
         owner.exit();
      } else {
         this.owner = owner;
         this.display = this.owner.display;

         try {
            // Failures from the device check or the full-screen switch are ignored, which leaves
            // Commands in use.
            if (!Device.supportsFullScreen()) {
               this.setFullScreenMode(true);
               this.inlineSoftKeys = true;
            }
         } catch (Throwable e) {
         }

         if (!this.inlineSoftKeys) {
            this.leftCommand = new Command(StringTable.get(499), Command.OK, 1);
            this.rightCommand = new Command(StringTable.get(500), Command.CANCEL, 2);
            // Only the right command is added here; setState adds the left one when the list state
            // is entered.
            this.addCommand(this.rightCommand);
            this.setCommandListener(this);
         }

         this.rowHeight = this.font.getHeight() + 4;
         this.width = this.getWidth();
         this.height = this.getHeight();
         if (!this.autoSelected) {
            dzebb.Game.instance.state = 3;
         } else if (!Platform.locale.equals(Context.defaultLocale)) {
            this.state = 2;
            dzebb.Game.instance.state = 2;
         }

         Context.refresh();
         this.display.setCurrent(this);
         (new Thread(this)).start();
      }
   }

   protected final void drawScreen(Painter painter) {
      if (this.state == 4) {
         // nothing is drawn once the menu is done
      } else {
         painter.setFont(this.font);
         switch(this.state) {
         case 1:
            // List state: rows are rebuilt from the game's pending language vector when the canvas
            // size has changed.
            if (this.width != this.getWidth() || this.height != this.getHeight()) {
               this.width = this.getWidth();
               this.height = this.getHeight();
               this.buildRows(dzebb.Game.instance.pendingState);
            }

            painter.setColor(16777215);
            painter.fillRect(0, 0, this.width, this.height);
            painter.setColor(4290981);
            painter.fillRect(0, 0, this.width, this.rowHeight);
            String title = "Select language";
            painter.setColor(16777215);
            painter.drawString(title, (this.width - this.font.stringWidth(title)) / 2, 2, Graphics.TOP | Graphics.LEFT);
            int count = this.rows.size();
            // Rows start below the header bar. Each wrapped line takes one rowHeight, and all
            // lines of one language share its highlight or stripe colour.
            int rowY = this.rowHeight;

            for(int i = 0; i < count; ++i) {
               char[][] lines = (char[][])this.rows.elementAt(i);

               for(int line = 0; line < lines.length; ++line) {
                  if (this.selectedIndex == i) {
                     painter.setColor(8307440);
                  } else if (i % 2 == 0) {
                     painter.setColor(16777215);
                  } else {
                     painter.setColor(15000804);
                  }

                  painter.fillRect(0, rowY, this.width, this.rowHeight);
                  painter.setColor(20660);
                  painter.drawChars(lines[line], 0, lines[line].length, 4, rowY + 2);
                  rowY += this.rowHeight;
               }
            }

            if (this.inlineSoftKeys) {
               this.drawSoftKey(painter, StringTable.get(499), 16777215, 4290981, (byte)0);
               this.drawSoftKey(painter, StringTable.get(500), 16777215, -1, (byte)1);
            }
            break;
         default:
            String message;
            switch(this.state) {
            case 0:
               message = StringTable.get(501);
               break;
            case 6:
            case 7:
               message = StringTable.get(503);
               break;
            default:
               message = StringTable.get(502);
            }

            char[][] messageLines = Util.wrapText(message, this.width, this.font, -1);
            // The full background, images and layout are redrawn only when the size changed,
            // needsRedraw is set or the device is not ready. Other frames repaint just the text
            // band and the marks over it.
            if (this.width != this.getWidth() || this.height != this.getHeight() || this.needsRedraw || !Device.isReady()) {
               this.width = this.getWidth();
               this.height = this.getHeight();
               painter.setColor(345994);
               painter.fillRect(0, 0, this.width, this.height);
               boolean showLogo = this.height >= 220;
               if (this.logoImage == null) {
                  this.logoImage = Util.loadImage("30");
               }

               if (this.footerImage == null) {
                  this.footerImage = Util.loadImage("29");
               }

               int logoHeight = showLogo ? this.logoImage.getHeight() : 0;
               int footerHeight = this.footerImage.getHeight();
               int contentHeight = logoHeight + footerHeight + this.rowHeight * messageLines.length + 10;
               // Spreads spare height into gaps: with height 320, logo 60, footer 40, rowHeight 16
               // and two lines, content is 142, the gap is (320-142-16)/6 = 27, and the first
               // image sits at 27 + 40 = 67.
               int gap = (this.height - contentHeight - this.rowHeight) / 6;
               int imageY = (gap > 10 ? gap : 2) + gap * 3 / 2;
               if (showLogo) {
                  painter.drawImage(this.logoImage, this.width - this.logoImage.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
               }

               imageY += logoHeight + (gap >> 1);
               painter.drawImage(this.footerImage, this.width - this.footerImage.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
               this.textTop = imageY + footerHeight + gap;
               this.textHeight = this.rowHeight * messageLines.length + gap;
               this.textBottom = this.textTop + this.textHeight;
               // The cleared band reaches 10 pixels past textBottom, into the row of marks.
               this.textHeight += 10;
               if (this.inlineSoftKeys) {
                  this.drawSoftKey(painter, StringTable.get(500), 6004946, -1, (byte)1);
               }

               // Images are dropped once the device is ready; a later full redraw loads them
               // again.
               if (Device.isReady()) {
                  this.logoImage = null;
                  this.footerImage = null;
               }

               this.needsRedraw = false;
            }

            painter.setColor(345994);
            painter.fillRect(0, this.textTop, this.width, this.textHeight);
            painter.setColor(6004946);
            int lineY = this.textTop;

            for(int i = 0; i < messageLines.length; ++i) {
               painter.drawChars(messageLines[i], 0, messageLines[i].length, this.width - this.font.charsWidth(messageLines[i], 0, messageLines[i].length) >> 1, lineY);
               lineY += this.rowHeight;
            }

            if (this.markImages == null) {
               this.markImages = new Image[2];
               this.markImages[0] = Util.loadImage("31");
               this.markImages[1] = Util.loadImage("32");
            }

            // Five marks 15 pixels apart, with the strip centred as 70 pixels wide. animFrame
            // picks the highlighted mark and advances each frame, wrapping from 4 to 0.
            int markX = this.width - 70 >> 1;
            int markY = this.textBottom;

            // progress indicator: one of five marks is highlighted per frame
            for(int i = 0; i < 5; ++i) {
               if (i == this.animFrame) {
                  painter.drawImage(this.markImages[1], markX + i * 15, markY, Graphics.TOP | Graphics.LEFT);
               } else {
                  painter.drawImage(this.markImages[0], markX + i * 15, markY, Graphics.TOP | Graphics.LEFT);
               }
            }

            ++this.animFrame;
            this.animFrame %= 5;
         }

      }
   }

   protected final void showNotify() {
      // Showing the canvas again forces a full redraw.
      this.needsRedraw = true;
   }

   public final void sizeChanged(int w, int h) {
      this.needsRedraw = true;
   }

   private void drawSoftKey(Painter painter, String label, int textColor, int backgroundColor, byte side) {
      short x;
      // Side 1 right-aligns the label 2 pixels from the right edge; any other side puts it at x 2.
      // The label's span is stored as the tap target, and a backgroundColor of -1 draws no bar.
      if (side == 1) {
         int labelWidth = this.font.stringWidth(label);
         this.rightCmdLeft = x = (short)(this.width - labelWidth - 2);
         this.rightCmdRight = (short)(this.rightCmdLeft + labelWidth);
      } else {
         this.leftCmdLeft = x = 2;
         this.leftCmdRight = (short)(this.leftCmdLeft + this.font.stringWidth(label));
      }

      this.softKeyTop = this.height - this.rowHeight;
      if (backgroundColor != -1) {
         painter.setColor(backgroundColor);
         painter.fillRect(0, this.softKeyTop, this.width, this.rowHeight);
      }

      painter.setFont(this.font);
      painter.setColor(textColor);
      painter.drawString(label, x, this.softKeyTop + 1, Graphics.TOP | Graphics.LEFT);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.leftCommand) {
         this.finish();
      } else if (command == this.rightCommand) {
         this.cancel();
      }

   }

   protected final void onKey(int keyCode) {
      // Finish (-6, fire, '5') and cancel (-7) work in any state. Navigation only works in the list
      // state.
      if (keyCode != -6 && keyCode != FIRE && keyCode != KEY_NUM5) {
         if (keyCode == -7) {
            this.cancel();
         } else {
            if (this.state == 1) {
               // Positive key codes are matched as they are, so '2' and '8' reach their cases;
               // negative codes are mapped to game actions.
               int action = keyCode;
               if (keyCode <= 0) {
                  action = this.getGameAction(keyCode);
               }

               switch(action) {
               case UP:
               case KEY_NUM2:
                  // Moving up from the first language wraps to the last one, and moving down from
                  // the last wraps to the first.
                  this.selectedIndex = --this.selectedIndex < 0 ? this.rowPositions.length - 1 : this.selectedIndex;
                  this.requestRedraw();
                  break;
               case DOWN:
               case KEY_NUM8:
                  this.selectedIndex = ++this.selectedIndex % this.rowPositions.length;
                  this.requestRedraw();
               }
            }

         }
      } else {
         this.finish();
      }
   }

   protected final void pointerPressed(int x, int y) {
      // Soft-key taps use strict bounds on x and count only below the top of the soft-key bar.
      if (this.leftCmdLeft < x && x < this.leftCmdRight && y > this.softKeyTop) {
         this.finish();
      } else if (this.rightCmdLeft < x && x < this.rightCmdRight && y > this.softKeyTop) {
         this.cancel();
      } else {
         int hit = -1;
         if (this.rowPositions != null) {
            for(int i = 0; i < this.rowPositions.length; ++i) {
               int top = this.rowPositions[i][0];
               int span = this.rowPositions[i].length * this.rowHeight;
               // A language is hit anywhere in the span of all its wrapped lines. Bounds are
               // inclusive, so a y on the boundary between two languages selects the upper one.
               if (y >= top && y <= top + span) {
                  hit = i;
                  break;
               }
            }
         }

         if (hit != -1) {
            this.selectedIndex = hit;
            this.requestRedraw();
         }
      }

   }

   /**
    * Moves to state 2 and hands control back to the game menu; the thread keeps animating until a
    * terminal state is set.
    */
   private void finish() {
      this.setState((byte)2);
      dzebb.Game.instance.state = 1;
      dzebb.Game.instance.returnToMenu();
   }

   private void cancel() {
      // Cancelling after a choice gives state 6, which shows a final message before exit;
      // otherwise state 5 exits straight away.
      this.setState(this.state == 2 ? (byte)6 : (byte)5);
   }

   public final boolean isClosing() {
      return this.state == 5 || this.state == 6;
   }

   public final boolean isCancelled() {
      return this.state == 5;
   }

   public final void run() {
      try {
         // Repaints every 300 ms to advance the animation. In the list state it waits on lock
         // after each repaint, so the list is not repainted by this thread until setState leaves
         // that state.
         while(this.state != 4 && this.state != 7 && this.state != 5 && this.state != 6) {
            Thread.sleep(300L);
            this.requestRedraw();
            synchronized(this.lock) {
               if (this.state == 1) {
                  this.lock.wait();
               }
            }
         }

         // States 6 and 7 keep their final message up for one second before exit.
         if (this.state == 6 || this.state == 7) {
            this.requestRedraw();
            Thread.sleep(1000L);
         }
      } catch (Throwable e) {
      } finally {
         // Every exit path, including an interrupted sleep, marks the owner finished, releases
         // resources and exits.
         this.owner.finished = true;
         this.release();
         this.owner.exit();
      }

   }

   public final void setState(byte newState) {
      // Leaving the list wakes the waiting thread and forces a full repaint. The thread is woken
      // once the new state is set, so that it does not wait again.
      boolean leavingList = this.state == 1 && newState != 1;

      // The left command is shown only in the list state.
      if (newState != 1) {
         if (!this.inlineSoftKeys) {
            this.removeCommand(this.leftCommand);
         }
      } else if (!this.inlineSoftKeys) {
         this.addCommand(this.leftCommand);
      }

      this.state = newState;
      if (leavingList) {
         this.needsRedraw = true;
         synchronized(this.lock) {
            this.lock.notifyAll();
         }
      }
      // Terminal states reset the game's shared state to 0.
      if (newState == 5 || newState == 6 || newState == 7 || newState == 4) {
         dzebb.Game.instance.state = 0;
      }

   }

   // each element is a String[] whose second entry is the language name shown
   public final synchronized void buildRows(Vector languages) {
      // Line positions start at rowHeight, below the header, and run on across all languages: with
      // rowHeight 16 and languages of 1 and 2 lines, the positions are {16} and {32, 48}.
      int count = languages.size();
      this.rows = new Vector(count);
      this.rowPositions = new int[count][];
      int y = this.rowHeight;

      for(int i = 0; i < count; ++i) {
         char[][] lines = Util.wrapText(((String[])languages.elementAt(i))[1], this.width, this.font, -1);
         this.rows.addElement(lines);
         int[] positions = new int[lines.length];
         this.rowPositions[i] = positions;

         for(int line = 0; line < lines.length; ++line) {
            positions[line] = y;
            y += this.rowHeight;
         }
      }

   }

   private void release() {
      // Drops every held image, command and font and the lock, and clears shared cached data, so
      // the menu cannot be drawn again afterwards.
      this.font = null;
      this.rightCommand = null;
      this.leftCommand = null;
      this.markImages = null;
      this.logoImage = null;
      this.footerImage = null;
      this.lock = null;
      dzebb.Game.instance.state = 0;
      Assets.cachedData = null;
   }
}
