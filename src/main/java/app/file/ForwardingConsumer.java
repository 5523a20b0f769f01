/*
 * Consumer that hands each argument to one stored target in the way mode selects: recording
 * exceptions as suppressed, adding to a collection, appending to a StringBuilder, passing file
 * filters to addFileFilter, or calling a static helper with target and argument. Modes outside 0
 * to 9 swap roles: the argument is cast to a CopyStreamListener and told about the target as its
 * event.
 */
package app.file;

import b3.e_2;
import b3.l_2;

import c3.B_2;
import c3.b0_2;

import io.github.yindz.random.entity.DataField;
import io.github.yindz.random.entity.IdPrefix;
import io.github.yindz.random.source.InternetSource;
import io.github.yindz.random.source.PersonInfoSource;
import io.github.yindz.random.util.DataUtils;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

public final class ForwardingConsumer
implements Consumer {
    public final Object target;

    // Selects how the argument is handed to the target.
    public final int mode;

    @Override
    public final void accept(Object object) {
        switch (this.mode) {
            case 1: {
                // Modes 0 and 1 do the same thing; mode 1 only requires the target to be an
                // IOException, so other exceptions fail its cast.
                Exception exception = (Exception)object;
                ((IOException)this.target).addSuppressed(exception);
                return;
            }
            case 0: {
                Exception exception = (Exception)object;
                ((Exception)this.target).addSuppressed(exception);
                return;
            }
            // Collection.add may leave the target unchanged, for example when a Set already holds
            // the value.
            case 2: {
                ((Collection)this.target).add(object);
                return;
            }
            case 3: {
                ((e_2)this.target).addFileFilter((IOFileFilter)object);
                return;
            }
            case 4: {
                ((l_2)this.target).addFileFilter((IOFileFilter)object);
                return;
            }
            case 5: {
                // A null Integer throws NullPointerException when unboxed for the helper.
                Integer integer = (Integer)object;
                B_2 consumer = (B_2)this.target;
                b0_2.accept(consumer, integer.intValue());
                return;
            }
            case 6: {
                InternetSource.a((InternetSource)this.target, (String)object);
                return;
            }
            case 7: {
                PersonInfoSource.d((HashSet)this.target, (IdPrefix)object);
                return;
            }
            case 8: {
                DataUtils.c((LinkedHashMap)this.target, (DataField)object);
                return;
            }
            case 9: {
                ((StringBuilder)this.target).append((String)object);
                return;
            }
        }
        // Here the argument is the receiver and the target is only the event passed to it.
        CopyStreamListener listener = (CopyStreamListener)object;
        listener.bytesTransferred((CopyStreamEvent)this.target);
    }

    public ForwardingConsumer(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
