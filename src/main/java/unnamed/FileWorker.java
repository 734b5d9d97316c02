package unnamed;

/**
 * Worker thread that runs one slow file job of a FileBrowserScreen off the event thread:
 * 20 lists a folder (arg is {screen, form, path}), 5 pastes the clipboard, 6 finishes a rename and
 * 7 deletes the selected entry (arg is the screen).
 */
public class FileWorker extends Thread {

    private final int job;
    private final Object arg;

    public FileWorker(int job, Object arg) {
        this.job = job;
        this.arg = arg;
    }

    public void run() {
        switch (this.job) {
             case 20: {
                  Object[] args = (Object[]) this.arg;
                  ((FileBrowserScreen) args[0]).listDirectory((Form) args[1], (String) args[2]);
                  break;
             }

             case 5: {
                  ((FileBrowserScreen) this.arg).pasteClipboard();
                  break;
             }

             case 6: {
                  ((FileBrowserScreen) this.arg).finishRename();
                  break;
             }

             case 7: {
                  ((FileBrowserScreen) this.arg).deleteCurrent();
                  break;
             }

             default:
                  break;
        }
    }
}
