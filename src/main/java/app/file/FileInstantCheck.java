/*
 * Checks a file's last-modified time against a fixed Instant through PathUtils, reading the time
 * again on every call; mode picks isOlder or isNewer.
 */
package app.file;

import org.apache.commons.io.file.PathUtils;
import org.apache.commons.io.function.IOBooleanSupplier;

import java.io.File;
import java.io.IOException;
import java.nio.file.LinkOption;
import java.time.Instant;

public final class FileInstantCheck implements
        IOBooleanSupplier {
    final public Instant instant;
    final public File file;
    // 0 checks for older, otherwise for newer.
    public final int mode;

    @Override
    public final boolean getAsBoolean() throws IOException {
        switch (this.mode) {
            case 0: {
                // An empty LinkOption array makes symbolic links be followed, so a link is judged
                // by its target's time.
                return PathUtils.isOlder(file.toPath(), instant, new LinkOption[0]);
            }
        }
        return PathUtils.isNewer(file.toPath(), instant, new LinkOption[0]);
    }

    public FileInstantCheck(File file, Instant instant, int mode) {
        this.mode = mode;
        this.file = file;
        this.instant = instant;
    }
}
