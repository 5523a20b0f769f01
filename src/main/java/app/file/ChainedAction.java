/*
 * Joins two stored objects into one commons-io functional interface, running them in sequence or
 * checking a file's age against a date-time. Which method the caller invokes decides how first and
 * second are cast, so an instance only works through the method whose types match its constructor
 * arguments; any other call throws ClassCastException.
 */
package app.file;

import org.apache.commons.io.file.PathUtils;
import org.apache.commons.io.function.IOBiConsumer;
import org.apache.commons.io.function.IOBooleanSupplier;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.function.IOTriConsumer;
import org.apache.commons.io.function.IOTriFunction;

import java.io.File;
import java.io.IOException;
import java.nio.file.LinkOption;
import java.time.chrono.ChronoZonedDateTime;
import java.util.function.Supplier;

public final class ChainedAction
implements
IOTriFunction,
IOTriConsumer,
IOBiConsumer,
IOSupplier,
IOBooleanSupplier {
    public final Object second;
    // 2 chains an IOSupplier into a function, other values a Supplier.
    public final int mode;
    public final Object first;

    @Override
    public Object apply(Object object, Object object2, Object object3) throws IOException {
        // The three arguments go only to first; second sees only first's result, so this is plain
        // function composition.
        Object intermediate = ((IOTriFunction)this.first).apply(object, object2, object3);
        return ((IOFunction)this.second).apply(intermediate);
    }

    /**
     * Both consumers get the same arguments, first before second; if first throws, second never
     * runs.
     */
    @Override
    public void accept(Object object, Object object2) throws IOException {
        ((IOBiConsumer)this.first).accept(object, object2);
        ((IOBiConsumer)this.second).accept(object, object2);
    }

    @Override
    public void accept(Object object, Object object2, Object object3) throws IOException {
        ((IOTriConsumer)this.first).accept(object, object2, object3);
        ((IOTriConsumer)this.second).accept(object, object2, object3);
    }

    @Override
    public boolean getAsBoolean() throws IOException {
        ChronoZonedDateTime chronoZonedDateTime = (ChronoZonedDateTime)this.second;
        // The empty LinkOption array means symbolic links are followed, so a link is judged by its
        // target's last-modified time.
        return PathUtils.isNewer(((File)this.first).toPath(), chronoZonedDateTime, new LinkOption[0]);
    }

    @Override
    public Object get() throws IOException {
        switch (this.mode) {
            case 2: {
                IOFunction function = (IOFunction)this.first;
                // Here second must be an IOSupplier, whose IOException propagates; the fallback
                // below uses a plain Supplier instead.
                return function.apply(((IOSupplier)this.second).get());
            }
        }
        IOFunction function = (IOFunction)this.first;
        return function.apply(((Supplier)this.second).get());
    }

    public ChainedAction(Object first, int mode, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }
}
