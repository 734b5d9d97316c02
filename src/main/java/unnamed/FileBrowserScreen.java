/*
 * Lets the user browse device storage, pick a folder or file for a parent screen, and copy,
 * rename, delete or inspect entries. Listing starts in startListing, runs listDirectory on a
 * FileWorker, and fills a form with rows whose data is an Object[] {name, path, byte[]{folder
 * flag, type flags}}. Keys and soft commands go to handleKeyEvent and onCommand, and menu ids go
 * to handleCommand. Most file actions start further FileWorkers and then relist through
 * navigateTo(""). The current path, the clipboard fields and the static lastPath are shared across
 * these paths, and the mode chosen at construction decides the menus and what picking a file does.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowserScreen extends BaseScreen
{
    /**
     * The mode is fixed in the constructor and decides the starting path, which menu is built, and
     * what openSelected and handleCommand do with a selected file.
     */
    private static final int MODE_GLOBAL = 0;
    private static final int MODE_SELECT_DIRECTORY = 1;
    private static final int MODE_SELECT_FILE = 2;

    /**
     * Menu item ids: each is passed to menu.addItem and comes back as the cmd argument of
     * handleCommand. Case 1 of handleCommand has no constant here.
     */
    private static final byte FILE_PASTE = 3;
    private static final byte FILE_DELETE = 21;
    private static final byte FILE_COPY = 23;
    private static final byte FILE_RENAME = 24;
    private static final byte FILE_ATTRIBUTE = 25;
    private static final byte OPEN_DIRECTORY = 100;
    private static final byte EXIT_BROWSER = 101;
    private static final byte FILE_OPEN = 102;
    private static final byte FILE_NEW = 103;
    private static final byte OPEN_SELECTED = 104;

    /**
     * Name of the listing form; the rename and attribute forms append "-rename" and "-attribute",
     * and onCommand recognises the rename form by that full name.
     */
    private static final String LIST_NAME = "ext:fls";

    /**
     * Created only in global mode; the rename and attribute forms install these, and onCommand
     * matches them by identity.
     */
    private Command2 renameCommand = null;
    private Command2 backCommand = null;
    /**
     * Holds the String[] from the last confirmed rename and stays set after the rename has
     * finished.
     */
    private Object renameArgs = null;

    /**
     * FILE_COPY sets both together: the full source path and its bare name. hasClipboard tests
     * only the name, and copyClipboardFile writes to the current path plus that name.
     */
    private String clipboardPath = null;
    private String clipboardName = null;

    /**
     * Static, so all screens share it: saveLastPath writes the path being left, and a new
     * global-mode screen opens there.
     */
    public static String lastPath = "/";

    private byte mode = MODE_GLOBAL;

    /** Entries shown at "/": Object[] holding a name, a path and
        a byte[] of attributes. */
    private Vector roots;

    /**
     * Global mode starts at lastPath with the full file menu. The select modes start at
     * Settings.workingDirectory with the short menu from buildMenu. Roots are read from the device
     * on every construction.
     */
    public FileBrowserScreen(Context display, ItemList owner, int mode)
    {
        super(display, owner);
        this.mode = (byte) mode;

        // The default "/" stays only when mode matches none of the three constants.
        path = "/";

        if (this.mode==MODE_GLOBAL) {
             path = lastPath;

             selectCommand = new Command2(StringTable.get(395), (short) -1);
             exitCommand = new Command2(StringTable.get(401), (short) -1);
             renameCommand = new Command2(StringTable.get(400), (short) -1);
             backCommand = new Command2(StringTable.get(396), (short) -1);

             menu = new Menu(10, -121, display);
             // The open item depends on the device, so the global menu has either six or seven
             // entries.
             if (Device.supportsOpen()) {
                  menu.addItem(StringTable.get(555), 
                               OPEN_SELECTED,
                                                       null);
             }

             menu.addItem(StringTable.get(556), 
                          FILE_DELETE,
                                                  null);
             menu.addItem(StringTable.get(557), 
                          FILE_COPY,
                                                  null);
             menu.addItem(StringTable.get(559), 
                         FILE_RENAME,
                                                 null);
             menu.addItem(StringTable.get(561), 
                        FILE_ATTRIBUTE,
                                                null);
             menu.addItem(StringTable.get(558), 
                           FILE_PASTE,
                                                   null);
             menu.addItem(StringTable.get(572), 
                              EXIT_BROWSER, null);

             // Runs before any listing, so when lastPath is "/" the select command is withheld
             // from the start.
             applyCommands(selectCommand, exitCommand);
        }
        else if (this.mode==MODE_SELECT_DIRECTORY) {
             path = Settings.workingDirectory;

             selectCommand = new Command2(StringTable.get(395), (short) -1);
             exitCommand = new Command2(StringTable.get(401), (short) -1);

             buildMenu(MODE_SELECT_DIRECTORY);
             applyCommands(selectCommand, exitCommand);
        }
        else if (this.mode==MODE_SELECT_FILE) {
             path = Settings.workingDirectory;

             selectCommand = new Command2(StringTable.get(395), (short) -1);
             exitCommand = new Command2(StringTable.get(401), (short) -1);
             buildMenu(MODE_SELECT_FILE);
             applyCommands(selectCommand, exitCommand);
        }

        // Roots come from system properties on every construction; listDirectory shows them only
        // when listing "/".
        this.roots = loadRoots();
    }

    /**
     * At "/" only c2 is installed and the left slot is set to null. listDirectory calls this again
     * after each successful listing, so the commands follow the new path.
     */
    public final void applyCommands(Command2 c1, Command2 c2) {
        if (isRoot()) {
             display.setCommands(null, c2);
        }
        else {
             display.setCommands(c1, c2);
        }
    }

    /**
     * Relists the current path into the given form, or into a new one when it is null.
     */
    public final void showCurrentDirectory(Form display) {
        startListing(display, path);
    }

    /**
     * Only the exact string "/" counts as the root.
     */
    private final boolean isRoot() {
        return "/".equals(this.path);
    }

    /** Paste is refused at "/", so its menu item needs a folder below it. */
    public final boolean canGoUp() {
        return !isRoot();
    }

    /**
     * The listing runs on the FileWorker started with this screen, the form and the path. The form
     * is shown right after start() returns.
     */
    private void startListing(Form form, String path) {
        if (form == null) {
             form = Form.create();
        }

        Object[] args = new Object[] {this, form, path};
        FileWorker t = new FileWorker(20, args);

        t.start();

        display.showForm(form);
    }

    /**
     * Works on the local path and copies it into this.path only once a listing succeeds. A failure
     * therefore leaves this.path at the folder being left, and saveLastPath stores that folder. A
     * non-root path falls back to "/" when opening or listing fails. At "/" the device roots are
     * listed after the entries from loadRoots.
     */
    public final void listDirectory(Form form, String path) {
        String[] files = null;
        FileHandle fc = null;
        try {
             try {
                  if (!"/".equals(path)) {
                       try {
                            fc = FileHandle.open(path, Connector.READ_WRITE);
                            if (fc != null) {
                                 files = fc.list();
                            }
                       }
                       catch (Exception e) {
                            // The error is reported and the path switched to "/", so the method
                            // goes on to list the roots instead of stopping.
                            Alerts.showError();
                            path = "/";
                       }

                       if (files == null) {
                            // Try go to the root again
                            path = "/";
                       }
                  }

                  // Reached both for "/" and for any path that failed above; here FileHandle.open
                  // gets a null path, and listRoots supplies the top-level entries.
                  if ("/".equals(path)) {
                       FileHandle root = FileHandle.open(null,
                                                           -1);

                       files = root != null ? root.listRoots() : null;
                  }

                  // Null means even the root listing failed. An untrusted device gets an info
                  // message built from two string table entries and a trusted one a generic error;
                  // either way saveLastPath stores the unchanged this.path and dismisses the
                  // display.
                  if (files == null) {
                       if (Device.isTrusted() == false) {
                            String message;
                            message = StringTable.get(586);
                            message = StringTable.get(96) + message;

                            Alerts.showInfo(message);
                       }
                       else {
                            Alerts.showError();
                       }
                       saveLastPath();
                       return;
                  }

                  this.path = path;

                  if (form == null) {
                       form = Form.create();
                  }

                  form.setName(LIST_NAME);

                  form.clearOption(10);
                  form.clearOption(9);
                  form.clearOption(15);
                  form.options |= 8;
                  form.setLayout(2);
                  form.beginContent();
                  form.openBody();

                  // Width left between the two side margins; for example a 240-pixel screen with a
                  // 4-pixel margin gives 240 - 8 = 232.
                  int availWidth = (Context.screenWidth
                          - (form.margin << 1));
                  int fontHeight = Util.fontHeight(Context.font);
                  // Rows are 4 pixels taller than the font, and paintItem draws the text 2 pixels
                  // below the row top.
                  int itemHeight = fontHeight + 4;

                  form.offset = 0;

                  // Below "/" the first row is the parent entry "...". Its attributes {1, 3} mark
                  // it as a folder with flag 2 set, which is how openSelected, isWritable and
                  // paintItem recognise it.
                  if (!isRoot()) {
                   Object[] args = new Object[] {"...", "...",
                        new byte[]{ 1, 3 }
                   };

                   ItemList.addItem(form, Form.FILE_ROW, availWidth,
                                     itemHeight, args);
                  }
                  else {
                       // At "/" the roots read by loadRoots come first, each with attributes {1,
                       // 1}, ahead of the names listRoots returned.
                       for (int i = 0; i < roots.size(); ++i) {
                            Object[] args = (Object[]) roots.elementAt(i);
                            ItemList.addItem(form, Form.FILE_ROW, 
                                                   availWidth, 
                                                   itemHeight, args);
                       }
                  }

                  // Two passes over the same array: pass 0 adds names ending in "/" and pass 1 the
                  // rest, so folders sit above files without any sorting.
                  for (int pass=0; pass<2; ++pass) {
                       for (int i=0; files!=null && i<files.length; ++i) {
                            int isFile;

                            String file = files[i];
                            isFile = !file.endsWith("/") ? 1 : 0;

                            // Directories first, then files
                            if (isFile==1 && pass==0 ||
                                           isFile==0 && pass==1) {
                                 continue;
                            }
                            
                            // A slash before the last character marks a nested entry. For "a/b/"
                            // the first slash is at 1 and the length is 4, so the entry is
                            // skipped; "a/" has its only slash last and is kept.
                            int slash = file.indexOf('/', 0);
                            if (slash>=0 && slash<file.length()-1) {
                                 // don't show subdirectories
                                 continue;
                            }

                            // The trailing slash is dropped both for display and for args[1];
                            // navigateTo adds it back when the folder is entered.
                            if (isFile==0) {
                             file = file.substring(0,file.length()-1);
                            }

                            // Name and path are the same bare entry name. Files get {0, 0} and
                            // folders {1, 1}, so flag 1 of attribute byte 1 is what separates
                            // folders from files in FILE_COPY and FILE_OPEN.
                            Object[] args = new Object[] { file,
                                           file,
                                           new byte[]{
                                       (byte)(isFile==1?0:1),
                                       (byte)(isFile==1?0:1) } 
                            };
                            ItemList.addItem(form, Form.FILE_ROW, 
                                                   availWidth,
                                                   itemHeight, args);
                       }
                  }

                  // Rows are laid out only after both passes have added them.
                  form.layoutItems();
                  form.endContent();

                  form.focus(true, -1);

                  // The commands are set again because the path may have moved to or away from
                  // "/".
                  applyCommands(selectCommand, exitCommand);
             }
             catch (Exception e) {

                  // Any other failure while building the list also stores the old path and
                  // dismisses the display. A security exception is recognised only by its class
                  // name appearing in toString(), ignoring case, and gets the same info message as
                  // an untrusted device.
                  saveLastPath();

                  String string = e.toString();
                  string = string.toLowerCase();

                  if (string.indexOf("securityexception")!=-1) {
                   String message;
                   message = StringTable.get(586);
                   message = StringTable.get(96) + message;

                   Alerts.showInfo(message);
                  }
                  else {
                       Alerts.showError();
                  }
             }
        } 
        finally {
             // Runs on every exit, including the early return: form.revision is bumped and the
             // display refreshed, and the list handle is closed if it was opened.
             ++form.revision;
             display.refresh();
             try {
                  if (fc != null && !fc.isClosed()) {
                       fc.close();
                  }
             }
             catch (Exception e) {
                  // do nothing
             }
        }
    }

    /**
     * Commands are matched by identity against the ones this screen created; anything else goes to
     * display.dispatchCommand. Exit walks up one level per press and closes the screen only at
     * "/".
     */
    public final void onCommand(Command2 c) {
        if (c==null) {
             return;
        }

        if (c==selectCommand) {
             // Confirm the pending query
             display.query.accept(display);
             display.refresh();
             return;
        }
        else if (c==exitCommand) {
             // If we are asking for yes/no - assume no
             boolean q;
             // State 1 is the same value handleKeyEvent treats as an open query or popup.
             q = display.query!=null && display.query.state == 1;
             if (q) {
                  display.query.cancel();
                  display.refresh();
             }
             else if (!isRoot()) {
                  // navigateTo(null) lists the parent of the current path.
                  navigateTo(null);
             }
             else {
                  saveLastPath();

                  Alerts.closeScreen();
             }
             return;
        }
        else if (c==backCommand) {
             // Puts the list commands back before returning from the rename or attribute form.
             applyCommands(selectCommand, exitCommand);
             display.goBack((byte) -1);

             return;
        }
        else if (c==renameCommand) {
             Form disp = display.currentForm();
             String[][] values = disp.model.getValues();
            
             // The checks require the first row to hold the field names "n" and "h", in the order
             // FILE_RENAME adds them, and the second row to hold both values: the edited name and
             // the hidden full path. Any mismatch returns with the rename form still shown.
             if (disp.name.equals(LIST_NAME + "-rename")) {
                  // Check data integrity
                  if (values == null) {
                       return;
                  }
                  else if (values[0][0] == null
                                || values[0][0].equals("n") == false) {
                       return;
                  }
                  else if (values[0][1] == null
                                || values[0][1].equals("h") == false) {
                       return;
                  }
                  else if (values[1][0] == null) {
                       return;
                  }
                  else if (values[1][1] == null) {
                       return;
                  }

                  // New name of the file
                  String newName = values[1][0];

                  // Full name of the file to rename
                  String fullOldName = values[1][1];

                  // finishRename reads this array as {new, old}, so it is set before the FileWorker
                  // starts.
                  renameArgs = new String[] { newName, fullOldName };

                  // Rename file in new thread
                  FileWorker t = new FileWorker(6, this);
                  t.start();
             }

             return;
        }

        if (c != null && display != null) {
             display.dispatchCommand(c);
        }
    }

    /**
     * Records the current path for the next global-mode screen and dismisses the display. The exit
     * command, the exit menu item and a confirmed selection call it before closing.
     */
    private void saveLastPath() {
        lastPath = path;
        display.dismiss();
    }

    /**
     * True when the current form has a selected group and index; unlike getSelectedEntry it does
     * not check that the index is in range.
     */
    private boolean hasSelection() {
        Form disp = display.currentForm();
        if (disp.selectedGroup != null && disp.selectedIndex != -1) {
             return true;
        }
 
        return false;
    }

    /**
     * Below the root, path ends in "/", so path "E:/Music/" with selection "a.mp3" gives
     * "E:/Music/a.mp3".
     */
    private String buildFullPath() {
        return path + getSelectedName();
    }

    private String getSelectedName() {
        Object[] args = (Object[]) getEntry(getSelectedEntry());
        return (String) args[0];
    }

    /**
     * Runs a menu action on the current selection. Delete, rename, attributes and open require a
     * selection and isWritable, which rules out the parent row. File operations are handed to
     * FileWorker threads, and dialogs are built as new forms shown over the list.
     */
    public final void handleCommand(byte cmd) {
        switch (cmd) {
             // Replays key 8 through handleKeyEvent, which opens the selected entry.
             case 1: {
                  this.handleKeyEvent(8, new int[1]);
                  break;
             }

             case FILE_PASTE: {
    
                  // Only the clipboard name is checked here; copyClipboardFile also refuses when
                  // the current path is "/".
                  if (hasClipboard() == false) {
                       Alerts.showInfo(StringTable.get(570));
             
                  }
                  else {    
                       FileWorker t = new FileWorker(5,
                                                          this);
                       t.start();
                  }

                  break;
             }

             case FILE_DELETE: {
    
                  if (hasSelection() == false) {
                       break;
                  }
                  else if (isWritable() == false) {
                       break;
                  }
    
                  // The menu action handler gets the first chance at delete. The file is deleted
                  // on a FileWorker only when it returns false. -121 is the id this menu was created
                  // with.
                  if (!display.handleMenuAction((byte) -121, cmd, null)) {
                       FileWorker t = new FileWorker(7,
                                                          this);
                       t.start();
                  }
    
                  break;
             }

    
             case FILE_COPY: {
    
                  int type = getSelectedType();
                  int copy = 0;
                  if (type == -1) {
                       copy = 0;
                  }
                  // getSelectedType returns attribute byte 1, so flag 1 clear means a file. A file
                  // is copied; a folder, a root or the parent row gets an error. Copy only records
                  // the paths, and no data moves until paste.
                  if (!Util.hasFlag(type, 1)) {
                       copy = 1;
                  }
                  if (copy != 0) {
                       clipboardPath = buildFullPath();
                       clipboardName = getSelectedName();
                       Alerts.showInfo(StringTable.get(569));
                  }
                  else {
                       Alerts.showError();
                  }
    
                  break;
             }

    
             case FILE_RENAME: {
                  if (hasSelection() == false) {
                       break;
                  }
                  else if (isWritable() == false) {
                       break;
                  }

                  // The form shows the full path as text and also keeps it in the hidden field
                  // "h", so onCommand can rename without relying on the path or the selection
                  // staying the same.
                  Form disp = Form.create();
    
                  try {
                       disp.setName(LIST_NAME + "-rename");
                       disp.beginContent();
                       disp.openBody();
    
                       // LABELS
                       disp.setTitle(StringTable.get(559));
    
                       String fullName = this.buildFullPath();
    
                       disp.addText(fullName.toCharArray());
                       disp.lineBreak();
    
                       // Create text field
                       disp.addTextField(0, "n", null, this.getSelectedName(),
                                                null, Context.font, 4, 512,
                                                -1, 2, 1, false);
    
                       disp.addHiddenField(Util.toChars("h"), null,
                                          Util.toChars(fullName), 0);
    
                       disp.focus(true, -1);
                       disp.closeElement();
                       disp.endContent();
    
                       this.display.showForm(disp);
               
                       // With renameCommand and backCommand installed, the next soft command
                       // reaches onCommand's rename or back branch.
                       this.display.setCommands(this.renameCommand, this.backCommand);
                  } catch(Exception ex) {
                       // On failure this returns instead of breaking; the finally block still
                       // refreshes the display.
                       return;
                  } finally {
                       this.display.refresh();
                  }
    
                  break;
             }

    
             // Builds a read-only form with the name, folder, size, free space and the read, write
             // and hidden flags of the selection.
             case FILE_ATTRIBUTE: {
                  if (hasSelection() == false) {
                       break;
                  }
                  else if (isWritable() == false) {
                       break;
                  }

                  Form disp = Form.create();
                  FileHandle file = null;
    
                  try {
                       disp.setName(LIST_NAME + "-attribute");
                       disp.beginContent();
                       disp.openBody();
    
                       // LABELS
                       disp.setTitle(StringTable.get(561));

                       // File name
                       disp.setStyle("background-color:#1874CD;"); 
                       disp.openSpan();
                       disp.addText(Util.format(StringTable.get(568), ":").toCharArray());
                       disp.closeElement();
                       disp.addText(this.getSelectedName().toCharArray());
                       disp.lineBreak();

                       // File path
                       disp.setStyle("background-color:#1874CD;"); 
                       disp.openSpan();
                       disp.addText(Util.format(StringTable.get(562), ":").toCharArray());
                       disp.closeElement();
                       disp.addText(this.path.toCharArray());
                       disp.lineBreak();                       

                       // The handle is opened after the name and path lines have been added; if
                       // opening fails, the catch returns and the partly built form is never
                       // shown.
                       file = FileHandle.open(this.buildFullPath(), Connector.READ_WRITE);
    
                       // Only files get a size line.
                       if (file.isDirectory() == false) {
                            // File size
                            disp.setStyle("background-color:#63B8FF;"); 
                            disp.openSpan();
                            disp.addText(Util.format(StringTable.get(563), ":").toCharArray());
                            disp.closeElement();
                            disp.addText(Util.formatSize(file.fileSize()).toCharArray());
                       }

                       // Free size
                       disp.setStyle("width:100%");
                       disp.openBlock();
                       disp.addText(Util.format(StringTable.get(564), ":").toCharArray());
                       disp.addText(Util.formatSize(-1,
                                              file.availableSize()).toCharArray());

                       // readable?
                       disp.setStyle("width:100%");
                       disp.openBlock();
                       disp.addText(Util.format(StringTable.get(565), ":").toCharArray());
                       disp.addText((file.canRead() ? StringTable.get(161) :
                                                        StringTable.get(162)).toCharArray());
                       disp.lineBreak();

                       // writeable?
                       disp.addText(Util.format(StringTable.get(566), ":").toCharArray());
                       disp.addText((file.canWrite() ? StringTable.get(161) :
                                                        StringTable.get(162)).toCharArray());
                       disp.lineBreak();

                       // hidden?
                       disp.addText(Util.format(StringTable.get(567), ":").toCharArray());
                       disp.addText((file.isHidden() ? StringTable.get(161) :
                                                        StringTable.get(162)).toCharArray());
                       disp.lineBreak();

                       disp.closeElement();
                       disp.endContent();
           
                       this.display.showForm(disp);
        
                       // Only back is offered, because nothing on this form can be changed.
                       this.display.setCommands(null, this.backCommand);
                  } 
                  catch(Exception ex) {
                       return;
                  } 
                  finally {
                       // The handle is closed on both the success and the failure path, before the
                       // refresh.
                       try {
                            if (file != null && !file.isClosed()) {
                                 file.close();
                            }
                       } catch(Exception ex) {
                       }

                       this.display.refresh();
                  }
    
                  break;
             }

             // In directory mode the current folder is the answer: it goes to the parent screen,
             // to lastPath and to Settings.workingDirectory. In the other modes the screen just
             // closes.
             case OPEN_DIRECTORY: {
                  if (mode == MODE_SELECT_DIRECTORY) {

                       // Saves current path
                       display.parent.setDirectory(path);
                       saveLastPath();

                       Settings.workingDirectory = path;
                  }
                  Alerts.closeScreen();
                  break;
             }

             case EXIT_BROWSER: {
                  this.saveLastPath();
                  Alerts.closeScreen();
                  break;
             }

             // A selected file is stored only in file-select mode. In other modes a file just
             // closes the screen, and a folder or the parent row stops at the isFile check.
             case FILE_OPEN: {
                  if (hasSelection() == false) {
                       break;
                  }
                  else if (isWritable() == false) {
                       break;
                  }

                  int type = getSelectedType();
                  boolean isFile;
                  if (type == -1) {
                       isFile = false;
                  }
                  else {
                       isFile = !Util.hasFlag(type, 1);
                  }

                  if (!isFile) {
                       break;
                  }

                  // Without a list, the choice is not stored anywhere, but the path is still
                  // saved.
                  if (mode == MODE_SELECT_FILE) {
                       if (list != null) {
                            Form target = display.parent.currentForm();
                            String extensions = target.allowedExtensions();
                            // The limits come from the parent screen's current form; a maxSize of
                            // -1 means no limit.
                            int maxSize = target.maxFileSize();
                            String fullName = buildFullPath();

                            // fileSize returns -1 when the size cannot be read, so such a file
                            // passes the limit. With maxSize 1000 and a 2048-byte file, the size
                            // alert is shown and the name is not stored.
                            if (maxSize != -1 && maxSize < fileSize(fullName)) {
                                 display.showAlert(new String[] {
                                      Util.format(StringTable.get(171),
                                                  Util.formatSize(maxSize)) });
                            }
                            else if (Util.isNotEmpty(extensions)
                                     && Util.indexOfItem(extensions,
                                            FileHandle.getExtension(fullName).substring(1)) == -1) {
                                 // Reached when the extension list is not empty and the file's
                                 // extension, with its first character removed, is not one of its
                                 // items.
                                 display.showAlert(new String[] { StringTable.get(172) });
                            }
                            else {
                                 // On success the full name goes into the target form, and the
                                 // folder becomes the next working directory.
                                 target.setValue(fullName.toCharArray());
                                 Settings.workingDirectory = path;
                                 saveLastPath();
                            }
                       }
                       else {
                            saveLastPath();
                       }
                  }
                  Alerts.closeScreen();
                  break;
             }

             // Clears the text of the list's editor, then saves the path and dismisses the
             // display; the screen itself is not closed here.
             case FILE_NEW: {
                  if (list != null) {
                       this.list.getEditor().setText("");
                  }
    
                  this.saveLastPath();
                  break;
             }

             case OPEN_SELECTED: {
                  openSelected();
                  break;
             }

             default:
                  break;
        }
    }

    /**
     * Relists the current folder whether or not the copy worked, then reports the outcome.
     */
    public final void pasteClipboard() {
        if (copyClipboardFile()) {
             navigateTo("");
             Alerts.showInfo(StringTable.get(575));
        }
        else {
             navigateTo("");
             Alerts.showError();
        }
    }

    /**
     * A clipboard exists once FILE_COPY has stored a non-empty name.
     */
    public final boolean hasClipboard() {
        if (clipboardName != null
                        && clipboardName.length() > 0) {

             return (true);
        }
        
        return (false);
    }

    /** Static method for copying data stream */
    public static final void copyStream(String source, OutputStream out, 
                                           ProgressListener progress,
                                           Form disp,
                                           int index, int len, boolean memOnly)
    {
        // Copies one source into out. The caller owns out, and this method does not close it. With
        // memOnly the bytes come from disp.photos, otherwise from a file. Every Throwable is
        // caught and dropped, so the method returns normally whether the copy completed, was
        // stopped or failed.
        FileHandle file = null;

        ByteArrayInputStream bais = null;
        InputStream stream = null;

        int total = 0;

        long lastReport = 0;
        byte[] data = null;

        try {
             int read;
             long now = 0;

             if (memOnly == true) {
                  if (disp != null && disp.photos != null) {
                       int start = "photo://".length();
                       int idx = source.indexOf(".png");

                       start += "UC_Photo_".length();
                       String number = source.substring(start, idx);

                       idx = Integer.parseInt(number);

                       data = (byte[]) disp.photos.elementAt(idx);
                  }

                  if (data != null) {
                       bais = new ByteArrayInputStream(data);
                       stream = new DataInputStream(bais);
                  }
             }
             else {
                  // A directory or a missing file leaves stream null, so nothing is written.
                  file = FileHandle.open(source, Connector.READ_WRITE);

                  if (file.isDirectory() == false && file.exists()) {
                       stream = file.openInputStream();
                  }
             }

             if (stream != null) {
                  byte[] buffer = new byte[1024*10];
    
                  StringBuffer message = new StringBuffer(StringTable.get(629));
    
                  long dataSize;
               
                  // Total size for the progress text: the array length in memory mode, the file
                  // size otherwise.
                  if (memOnly == true) {
                       dataSize = data.length;
                  }
                  else {
                       dataSize = file.fileSize();
                  }
    
                  // Reads in 10 KB chunks until the end of the stream or until the progress
                  // listener stops running. Because isRunning is checked after each read, a chunk
                  // read after the stop is dropped.
                  while ((read = stream.read(buffer))!=-1 &&
                                     progress.isRunning()) {
                       out.write(buffer, 0, read);
                       total += read;

                       now = System.currentTimeMillis();

                       // The progress text is refreshed at most once per second. lastReport starts
                       // at 0, so the first chunk always reports.
                       if ((now - lastReport) <= 1000) {
                           continue;
                       }

                       // Cutting the buffer back to the base text reuses one buffer for every
                       // report. With len 3 and index 0 the text gets " [1/3] " before the sizes;
                       // a single item shows only the sizes.
                       message.setLength(StringTable.get(629).length());
                       if (len>1) {
                            message.append(" [").append(index+1)
                                     .append('/').append(len)
                                     .append("] ");
                       }
                       message.append(Util.formatSize(total))
                                .append('/').append(Util.formatSize(dataSize));

                       String collect = message.toString();
                       if (progress.isRunning()) {
                            progress.setProgress(collect);
                       }

                       // Update the time of the last report
                       lastReport = System.currentTimeMillis();
                  }

                  // Called only when a stream was opened, once the loop has ended, whether it
                  // finished or was stopped.
                  Device.onTransferDone();
             }
        }
        catch (Throwable e) {
             // Ignore
        }
        finally {
             // In memory mode both wrappers are closed; in file mode the file handle is closed
             // last, after its input stream.
             if (stream != null) {
                  try { 
                       stream.close(); 
                  } catch (Exception e) {
                       // Ignore
                  }
             }

             if (bais != null) {
                  try { 
                       bais.close(); 
                  } catch (IOException e) {
                       // ignore
                  }
             }

             if (file != null && !file.isClosed()) {
                  try { 
                       file.close();
                  } catch (IOException e) {
                       // ignore
                  }
             }
        }
    }

    /**
     * Copies the clipboard file into the current folder under the same name, 1 KB at a time. It
     * refuses at "/" and when there is no clipboard, and returns true only if every step ran
     * without an exception.
     */
    private final boolean copyClipboardFile() {
        boolean ok = false;

        if (clipboardName == null || clipboardName.length() == 0 ||
                            isRoot()) {
             return (false);
        }

        FileHandle clipboard = null;
        FileHandle destination = null;

        OutputStream out = null;
        InputStream in = null;
        
        try {
             String name = path + clipboardName;
             destination = FileHandle.open(name, Connector.READ_WRITE);

             clipboard = FileHandle.open(clipboardPath, Connector.READ_WRITE);

             // The destination is created only when it does not exist yet.
             if (destination.exists() == false) {
                  destination.create();
             }

             in = clipboard.openInputStream();
             out = destination.openOutputStream();
             int len = 0;
             byte[] data = new byte[1024];
   
             while ((len = in.read(data, 0, data.length)) > 0) {
                  out.write(data, 0, len);
             }   

             // The streams are closed inside the try, so a close failure counts as a failed copy;
             // the finally block closes them again and ignores any errors.
             in.close();
             out.close();

             // copy ok!
             ok = true;
        }
        catch (Exception e) {
             ok = false;
        }
        finally {
             try {
                  if (in != null) {
                       in.close();
                  }
             }
             catch (Exception e) {
                  // do nothing
             }

             try {
                  if (out != null) {
                       out.close();
                  }
             }
             catch (Exception e) {
                  // do nothing
             }

             try {
                  if (clipboard != null && !clipboard.isClosed()) {
                       clipboard.close();
                  }
             }
             catch (Exception e) {
                  // do nothing
             }

             try {
                  if (destination != null && !destination.isClosed()) {
                       destination.close();
                  }
             }
             catch (Exception e) {
                  // do nothing
             }
        }

        return (ok);
    }

    /**
     * Reads the pair stored by onCommand, renames, relists the current folder and reports done or
     * error.
     */
    public final void finishRename() {
        String[] files = (String[]) this.renameArgs;

        String oldName = files[1];
        String newName = files[0];

        if (renameFile(oldName, newName)) {
             navigateTo("");
             Alerts.showDone();
        }
        else {
             navigateTo(""); 
             Alerts.showError();
        }
    }

    /**
     * Returns false without touching storage when either name is empty. A new name longer than 200
     * characters is cut to its first 200, and any exception from open or rename yields false.
     */
    public static boolean renameFile(String oldName,
                                                 String newName) {
        boolean renamed = false;

        FileHandle fc = null;

        try {
             if (Util.isNotEmpty(oldName) && Util.isNotEmpty(newName)) {
                  if (newName.length()>200) {
                       newName = newName.substring(0, 200);
                  }

                  fc = FileHandle.open(oldName, Connector.READ_WRITE);

                  fc.rename(newName);
                  renamed = true;
             }
        }
        catch (Exception e) {
             renamed = false;
        }
        finally {
             try {
                  if (fc != null && !fc.isClosed()) {
                       fc.close();
                  }
             } catch (Exception e) {
                  // ignore
             }
        }

        return (renamed);
    }

    /**
     * Deletes the selected entry, relists the folder and reports done or error.
     */
    public final void deleteCurrent() {
        if (deleteFile(buildFullPath())) {
             this.navigateTo("");
             Alerts.showDone();
        }
        else {
             this.navigateTo("");
             Alerts.showError();
        }
    }

    public static boolean deleteFile(String fileName) {
        // Starts as true and turns false only on an exception, so a delete that raises nothing
        // counts as done.
        boolean deleted = true;

        FileHandle fc = null;

        try {
             fc = FileHandle.open(fileName, Connector.READ_WRITE);

             fc.delete();
        } 
        catch (Exception e) {
             deleted = false;           
        }
        finally {
             try {
                  if (fc != null && !fc.isClosed()) {
                       fc.close();
                  }
             } 
             catch (Exception e) {
                  // ignore
             }
        }

        return (deleted);
    }

    /**
     * An open query or popup with state 1 takes every key first. Otherwise -7 and -6 run the right
     * and left commands, and -8 requests a delete and closes the screen. 53 and 8 open the
     * selection. Every other key goes to display.dispatchKey, and so do 53 and 8 on a row that is
     * not a file row.
     */
    public final void handleKeyEvent(int key, int[] mods) {
        if (display.query != null
                        && display.query.state == 1) {
             display.query.keyPressed(key);
             return;
        }
        else if (display.popup != null
                        && display.popup.state == 1) {
             display.popup.keyPressed(key);
             return;
        }

        switch (key) {
             case -7: {
                  onCommand(display.rightCommand());
                  return;
             }

             case -6: {
                 onCommand(display.leftCommand());
                 return;
             }

             case -8: {
                  this.handleCommand(FILE_DELETE);
                  Alerts.closeScreen();
                  return;
             }

             case 53:
             case 8: {
                  if (this.openSelected()) {
                       return;
                  }
           
                  break;
             }
        }


        display.dispatchKey(key, mods);
    }

    /** False when nothing is selected or the selection is the parent entry. */
    public final boolean isWritable() {
        final int type = getSelectedType();
        if (type==-1) {
            return (false);
        }

        return (!Util.hasFlag(type, 2));
    }

    /**
     * Returns attribute byte 1 of the selected row, as set in listDirectory and loadRoots: 0 for
     * files, 1 for folders and roots, 3 for the parent row.
     */
    private final int getSelectedType() {
        Object[] args = (Object[]) getEntry(getSelectedEntry());

        byte[] attrs = (byte[]) args[2];
        int type = attrs[1];

        return (type);
    }

    /**
     * Returns null when nothing is selected, the index is outside the group, or the form marks the
     * row as not selectable. A row item is either a raw byte[] or a nested ItemGroup, whose data
     * is used.
     */
    private byte[] getSelectedEntry() {
        Form disp = display.currentForm();
        ItemGroup group = disp.selectedGroup;
        int idx = disp.selectedIndex;

        if (group == null
                        || idx < 0
                        || idx >= group.count
                        || disp.isSelectable(group, idx) == false) {
             return (null);
        }

        byte[] entry = null;

        if (group != null && idx != -1) {
             if (group.items[idx] instanceof byte[]) {
                  entry = (byte[]) group.items[idx];
             }
             else {
                  entry = ((ItemGroup) group.items[idx]).data;
             }
        }

        return (entry);
    }

    /**
     * The row's bytes carry an index, read at ItemList.entryKey, into disp.entries, which holds
     * that row's Object[] {name, path, attributes}.
     */
    private Object getEntry(byte[] entry) {
        Form disp = display.currentForm();

        int off = ItemGroup.readIndex(entry, ItemList.entryKey, 0);

        Object[] args = (Object[]) disp.entries.elementAt(off);

        return (args);
    }

    /**
     * Returns true whenever it consumed the action, including when nothing is selected. It returns
     * false only for items that are not Form.FILE_ROW file entries, so the caller passes the key on.
     * Directories are entered; a file goes to OPEN_DIRECTORY or FILE_OPEN depending on mode, and
     * does nothing in global mode.
     */
    private boolean openSelected() {
        Object[] args;

        byte[] data;
        data = this.getSelectedEntry();

        if (data == null) {
             // Nothing selected
             return (true);
        }

        // Byte 0 of a row's data is its kind; only Form.FILE_ROW rows are opened here, and any
        // other kind lets the caller pass the key on.
        if (data[0] != Form.FILE_ROW) {
             return (false);
        }

        args = (Object[]) getEntry(data);
        data = (byte[]) args[2];

        // Attribute 0 is 1 for folders: the parent row goes up one level, and any other folder is
        // entered through its args[1] path.
        if (data[0] == 1) {
             if (Util.hasFlag(data[1], 2)) {
                  navigateTo(null);
             }
             else {
                  navigateTo((String) args[1]);
             }
        }
        else if (data[0] == 0) {
             // A file confirms the current folder in directory mode, or picks the file in file
             // mode.
             if (mode == MODE_SELECT_DIRECTORY) {
                  handleCommand(OPEN_DIRECTORY);
             }
             else if (mode == MODE_SELECT_FILE) {
                  handleCommand(FILE_OPEN);
             }
        }

        return (true);
    }

    /**
     * null goes to the parent, "" relists the current path unchanged, and a name is appended with
     * a trailing slash added if it lacks one. For example, path "E:/" and "Music" give
     * "E:/Music/". The listing goes into a new form.
     */
    private void navigateTo(String lastElement) {
        StringBuffer sb = new StringBuffer(30);
     
        // No element given: go up one level
        if (lastElement == null) {
             if (isRoot()) {
                  return;
             }

            String parent = parentPath(path);
            sb.append(parent);
        }
        else {
             sb.append(path).append(lastElement);
             if (!"".equals(lastElement) && !lastElement.endsWith("/")) {
                 sb.append('/');
             }
        }

        startListing(null, sb.toString());
    }

    /**
     * Keeps everything up to and including the second slash from the end. For "E:/Music/" the scan
     * finds index 8 and then index 2, giving "E:/".
     */
    private static String parentPath(String src) {
        String path = src;
        // Counts slashes from the end, then holds the index of the second one
        int found = 0;
        for (int i=src.length() - 1; i>=0; --i) {
             if (src.charAt(i) == '/') {
                  if (found == 1) {
                       found = i;
                       break;
                  }
                  
                  ++found;
             }
        }

        if (found>=0) {
             path = path.substring(0, found+1);
        }

        return (path);
    }

    /** 
     * Paints a file entry.
     */
    public static boolean paintItem(Painter g, Form disp,
                                             byte[] item, Object arg)
    {
        // Position and size are read from the item bytes at offsets 1 and 5, and y is moved down 2
        // pixels before the icon is centred.
        int x = ItemGroup.readFirst(item, 1);
        int y = ItemGroup.readSecond(item, 1) + 2;

        int width = ItemGroup.readFirst(item, 5);
        int height = ItemGroup.readSecond(item, 5);
        // Centres a 15-pixel-high icon, so a row height of 19 gives y + 2. The text starts 15
        // pixels right of x.
        int center = y + ((height - 15) >> 1);

        Object[] args = (Object[]) arg;
        String name = (String) args[0];
        byte[] rights = (byte[]) args[2];

        Image icon = null;

        // The icon follows the same attributes openSelected uses: a folder with flag 2 (the parent
        // row), any other folder, or a file; any other value draws no icon.
        if (rights[0] == 1) { // directory
             if (Util.hasFlag(rights[1], 2)) {
                  icon = Skin.getIcon(27);
             }
             else {
                  icon = Skin.getIcon(26);
             }
        }
        else if (rights[0] == 0) { // regular file
             icon = Skin.getIcon(28);
        }

        if (icon != null) {
             g.drawImage(icon, x, center, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(Skin.fonts[250]);

        // paint title
        g.setColor(disp.textColor);
        // The text is clipped to the width left after those 15 pixels and ends in "..." when it
        // does not fit.
        g.drawTextClipped(name, x + 13 + 2, y,
                       width - 13 - 2,
                       height, 1, 2,
                       "...", true, 0);

        return (true);
    }

    /**
     * Menu for the two select modes. It is created with the same id, -121, as the global menu, and
     * FILE_DELETE passes that id to handleMenuAction.
     */
    private final void buildMenu(int mode) {    
        this.menu = new Menu(10, -121,
                                                display);

        if (mode == MODE_SELECT_DIRECTORY) {
             menu.addItem(StringTable.get(571),
                          OPEN_DIRECTORY, null);
             menu.addItem(StringTable.get(572),
                        EXIT_BROWSER, null);
        }
        else if (mode == MODE_SELECT_FILE) {
             menu.addItem(StringTable.get(573),
                          FILE_OPEN, null);
             menu.addItem(StringTable.get(599),
                          FILE_NEW, null);
             menu.addItem(StringTable.get(572),
                          EXIT_BROWSER, null);
        }
    }

    /**
     * Builds up to five shortcut roots. When the device exposes the fileconn.dir properties, the
     * names and paths come from them; with NAND storage, three fixed paths are used instead. Slots
     * whose path is null are dropped, and each kept slot becomes {name, path, {1, 1}}, shown as a
     * folder at "/".
     */
    private static Vector loadRoots() {
        Vector roots = new Vector(5);

        String[] names = new String[5];
        String[] paths = new String[5];

        if (Device.hasFileConnectionDirs() == true) {
             names[0] = Util.getProperty("fileconn.dir.graphics.name");
             paths[0] = Util.getProperty("fileconn.dir.graphics");

             names[1] = Util.getProperty("fileconn.dir.music.name");
             paths[1] = Util.getProperty("fileconn.dir.music");

             names[2] = Util.getProperty("fileconn.dir.tones.name");
             paths[2] = Util.getProperty("fileconn.dir.tones");

             names[3] = Util.getProperty("fileconn.dir.photos.name");
             paths[3] = Util.getProperty("fileconn.dir.photos");

             names[4] = Util.getProperty("fileconn.dir.videos.name");
             paths[4] = Util.getProperty("fileconn.dir.videos");

             /* Remap names */
             String scheme = "file://";

             try {
                  int[] msgIds = new int[] {
                       594,
                       595,
                       596,
                       597,
                       598
                  };

                  for(int i=0; i<names.length; ++i) {
                       // A property name is reduced to its last path element. If that is missing,
                       // or its first character is at or below 0x100, the string table entry at
                       // the same index is used instead. An empty name throws here, and the catch
                       // then ends all remapping, paths included.
                       names[i] = baseName(names[i]);

                       if (names[i]==null || names[i]!=null 
                                               && names[i].charAt(0) <= 0x100) {
                            names[i] = StringTable.get(msgIds[i]);
                       }
                  }

                  // Remap paths
                  int length = scheme.length();
                  for (int i=0; i<paths.length; ++i) {
                       if (paths[i]!=null && paths[i].startsWith(scheme)) {
                            paths[i] = paths[i].substring(length+1);
                       }
                  }
             }
             catch (Exception e) {
                  // ignore
             }
        }
        else if (Device.hasNandStorage()) {
             // Only slots 0 to 2 are filled here, so slots 3 and 4 keep null paths and are skipped
             // below.
             names[0] = StringTable.get(594);
             paths[0] = "Nand/picture/";

             names[1] = StringTable.get(595);
             paths[1] = "Nand/music/";

             names[2] = StringTable.get(598);
             paths[2] = "Nand/video/";
        }

        for(int i=0; i<names.length; ++i) {
             if (paths[i] == null) {
                  continue;
             }

             Object[] root = { names[i], paths[i], new byte[] { 1, 1, } };
             roots.addElement(root);
        }

        return (roots);
    }

    /** Returns the last element of the path given, without a trailing
        slash. */
    private static String baseName(String path) {
        // null, "" and one-character paths are returned as given; "/a/b/" gives "b".
        if (path==null || path.length()<=1) {
             return (path);
        }

        String fileName = path;
        try {
             if (fileName.endsWith("/")) {
                  fileName = fileName.substring(0, fileName.length()-1);
             }

             int slash = fileName.lastIndexOf('/');
             if (slash>=0 && slash<fileName.length()) {
                  fileName = fileName.substring(slash+1);
             }
        }
        catch (Exception e) {
            // If failed return original name
        }

        return (fileName);
    }

    /** @returns Size of a file. -1 on failure. */
    private static long fileSize(String fullName) {
       // Any exception gives -1, and FILE_OPEN's size check lets -1 through.
       try {
            return (FileHandle.open(fullName, Connector.READ_WRITE).fileSize());
       }
       catch (IOException ex) {
       }
       catch (Exception ex) {
       }
       return (-1);
    }
}
