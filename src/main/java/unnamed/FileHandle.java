package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A JSR-75 FileConnection on a path such as "/c/dir/file.txt" (the URL is "file://" + path),
 * with listings as String arrays. open(null, -1) gives a handle that only lists the roots.
 */
public final class FileHandle {

    /** null for the roots handle. */
    private final FileConnection connection;

    private FileHandle(FileConnection connection) {
        this.connection = connection;
    }

    /**
     * Opens "file://" + path with a Connector mode (3 is READ_WRITE). The file need not exist.
     * A null path gives the roots handle.
     */
    public static FileHandle open(String path, int mode) throws IOException {
        if (path == null) {
             return new FileHandle(null);
        }

        return new FileHandle((FileConnection) Connector.open("file://" + path, mode));
    }

    /** The filesystem roots, e.g. "c/". */
    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    /** The entries of this folder, hidden ones included; folder names end in '/'. */
    public String[] list() throws IOException {
        return toArray(this.connection.list("*", true));
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
             v.addElement(e.nextElement());
        }

        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public boolean exists() {
        return this.connection.exists();
    }

    public void create() throws IOException {
        this.connection.create();
    }

    public void delete() throws IOException {
        this.connection.delete();
    }

    /** Renames the file or folder within its folder; newName has no path. */
    public void rename(String newName) throws IOException {
        this.connection.rename(newName);
    }

    public boolean isDirectory() {
        return this.connection.isDirectory();
    }

    public long fileSize() throws IOException {
        return this.connection.fileSize();
    }

    /** Free bytes on the file's filesystem, -1 when unknown. */
    public long availableSize() {
        return this.connection.availableSize();
    }

    public boolean canRead() {
        return this.connection.canRead();
    }

    public boolean canWrite() {
        return this.connection.canWrite();
    }

    public boolean isHidden() {
        return this.connection.isHidden();
    }

    public InputStream openInputStream() throws IOException {
        return this.connection.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return this.connection.openOutputStream();
    }

    /** True for the roots handle and once the connection is closed. */
    public boolean isClosed() {
        return this.connection == null || !this.connection.isOpen();
    }

    public void close() throws IOException {
        if (this.connection != null) {
             this.connection.close();
        }
    }

    /**
     * The extension of the last path element with its dot: ".txt" for "a.txt" or "/c/d.e/a.txt",
     * "." when there is none.
     */
    public static String getExtension(String name) {
        if (name == null) {
             return ".";
        }

        int dot = name.lastIndexOf('.');
        if (dot == -1 || dot < name.lastIndexOf('/')) {
             return ".";
        }

        return name.substring(dot);
    }
}
