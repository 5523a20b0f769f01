/*
 * Compares a file's last-modified time with a stored long timestamp through PathUtils, re-reading
 * the file on every getAsBoolean call.
 */
package app.file;

import org.apache.commons.io.file.PathUtils;
import org.apache.commons.io.function.IOBooleanSupplier;

import java.io.File;
import java.io.IOException;
import java.nio.file.LinkOption;

public final class FileModifiedCheck implements
        IOBooleanSupplier {
    /**
     * PathUtils treats this long as milliseconds since the epoch.
     */
    final public long timestamp;
    final public File file;
    // 0 checks for newer, otherwise for older.
    public final int mode;

    public FileModifiedCheck(File file, long timestamp, int mode) {
        this.mode = mode;
        this.file = file;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean getAsBoolean() throws IOException {
        switch (this.mode) {
            case 0: {
                // No LinkOption is given, so a symbolic link is followed to its target; an
                // unreadable file surfaces as an IOException.
                return PathUtils.isNewer(file.toPath(), timestamp, new LinkOption[0]);
            }
        }
        return PathUtils.isOlder(file.toPath(), timestamp, new LinkOption[0]);
    }
}
