/*
 * IOConsumer that applies one cleanup action to its argument, chosen by mode: 0 schedules a File
 * for deletion when the JVM exits, 1 passes a File and false to a FileUtils helper, and 2 closes a
 * Closeable.
 */
package app.file;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.function.IOConsumer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class ResourceCleanup implements
        IOConsumer {
    // Selects the cleanup action; other values do nothing.
    public final int mode;

    private final void ignore(Object object) {
    }

    @Override
    public final void accept(Object object) throws IOException {
        switch (this.mode) {
            case 1: {
                FileUtils.d((File)object, false);
                return;
            }
            case 0: {
                FileUtils.forceDeleteOnExit((File)object);
                return;
            }
            case 2: {
                // IOUtils.close accepts null and then does nothing, so a missing resource is not
                // an error here.
                IOUtils.close((Closeable)object);
            }
        }
    }

    public ResourceCleanup(int mode) {
        this.mode = mode;
    }
}
