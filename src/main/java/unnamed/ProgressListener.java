package unnamed;

/**
 * Receives the progress of a long transfer, such as FileBrowserScreen.copyStream, and tells it
 * whether to go on.
 */
public interface ProgressListener {

    /** False once the transfer should stop (for example, the user cancelled it). */
    boolean isRunning();

    /** Shows the current progress text, e.g. "Sending [1/3] 10 KB/40 KB". */
    void setProgress(String text);
}
