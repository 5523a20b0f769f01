/*
 * Consumer with two jobs fixed by its constructor. Mode 0 passes each File, the shared results
 * list, the flag true and the stored file filter to a FileUtils helper; mode 1 passes the stored
 * IdPrefix, the list and each incoming IdPrefix to a PersonInfoSource helper.
 */
package app.file;

import io.github.yindz.random.entity.IdPrefix;
import io.github.yindz.random.source.PersonInfoSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class FileCollectorConsumer
implements Consumer {
    /**
     * Holds the IOFileFilter in mode 0 and the IdPrefix in mode 1; accept casts it to match.
     */
    public final Object context;
    /**
     * The caller's list is stored by reference, so every accept call adds to the same list the
     * caller reads.
     */
    public final ArrayList results;
    // 0 collects files from a directory, otherwise handles an id prefix.
    public final int mode;

    @Override
    public final void accept(Object object) {
        switch (this.mode) {
            case 0: {
                File file = (File)object;
                FileUtils.f(file, this.results, true, (IOFileFilter)this.context);
                return;
            }
        }
        IdPrefix idPrefix = (IdPrefix) object;
        PersonInfoSource.c((IdPrefix) this.context, this.results, idPrefix);
    }

    /**
     * Only these two constructors set mode, so it is always 0 or 1.
     */
    public FileCollectorConsumer(ArrayList results, IOFileFilter filter) {
        this.mode = 0;
        this.results = results;
        this.context = filter;
    }

    public FileCollectorConsumer(IdPrefix prefix, ArrayList results) {
        this.mode = 1;
        this.context = prefix;
        this.results = results;
    }
}
