/*
 * Answers, on each call, whether file is newer or older than otherFile by comparing their
 * last-modified times through PathUtils.
 */
package app.file;

import org.apache.commons.io.file.PathUtils;
import org.apache.commons.io.function.IOBooleanSupplier;

import java.io.File;
import java.io.IOException;

public final class FileAgeComparison implements
        IOBooleanSupplier {
    final public File file;
    final public File otherFile;
    // 0 checks for newer, otherwise for older.
    final public int mode;

    @Override
    public final boolean getAsBoolean() throws IOException {
        // Nothing is cached: the times are read afresh each time, so repeated calls can differ if
        // either file changes, and a missing file surfaces as an IOException.
        switch (this.mode) {
            case 0: {
                return PathUtils.isNewer(file.toPath(), otherFile.toPath());
            }
        }
        return PathUtils.isOlder(file.toPath(), otherFile.toPath());
    }

    public FileAgeComparison(File file, File otherFile, int mode) {
        this.mode = mode;
        this.file = file;
        this.otherFile = otherFile;
    }
}
