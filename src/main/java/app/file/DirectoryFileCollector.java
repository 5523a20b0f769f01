/*
 * Sorts each File it is given into one of two lists owned by the caller: directories to visit
 * later when recursion is on, and regular files whose names pass the filter.
 */
package app.file;

import org.apache.commons.io.filefilter.IOFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class DirectoryFileCollector implements
        Consumer {
    final public boolean recursive;
    final public ArrayList directories;
    final public IOFileFilter filter;
    final public File directory;
    final public ArrayList files;

    public DirectoryFileCollector(boolean recursive, ArrayList directories, IOFileFilter filter, File directory, ArrayList files) {
        this.recursive = recursive;
        this.directories = directories;
        this.filter = filter;
        this.directory = directory;
        this.files = files;
    }

    @Override
    public final void accept(Object object) {
        File file = (File)object;
        // With recursive false a directory fails both tests, because isFile is false for it, and
        // is dropped.
        if (this.recursive && file.isDirectory()) {
            this.directories.add(file);
        } else if (file.isFile()) {
            // The filter always gets the stored directory field as the parent, not the file's own
            // parent.
            if (this.filter.accept(this.directory, file.getName())) {
                this.files.add(file);
            }
        }
    }
}
