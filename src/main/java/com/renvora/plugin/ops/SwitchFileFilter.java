/*
 * FileFilter that picks its test by type: 0 accepts what FileOps.isDirectoryFilter accepts, and
 * any other value accepts what FileOps.isFileFilter accepts.
 */
package com.renvora.plugin.ops;

import java.io.File;
import java.io.FileFilter;

public final class SwitchFileFilter implements FileFilter {
    public final int type;

    public SwitchFileFilter(int type) {
        this.type = type;
    }

    @Override
    public final boolean accept(File file) {
        switch (this.type) {
            case 0:
                return FileOps.isDirectoryFilter(file);
            default:
                return FileOps.isFileFilter(file);
        }
    }
}
