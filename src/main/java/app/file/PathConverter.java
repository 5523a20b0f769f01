/*
 * Turns a Path into another form chosen by mode: 0 gives a java.io.File, 1 the path string, and
 * any other mode passes the file system's separator and that string to a helper.
 */
package app.file;

import java.nio.file.Path;
import java.util.function.Function;

public final class PathConverter implements Function {
    // Selects the conversion applied to the path.
    public final int mode;

    public PathConverter(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object object) {
        Path path = (Path) object;
        switch (this.mode) {
            case 0: {
                return path.toFile();
            }
            case 1: {
                return path.toString();
            }
        }
        return G2.B_2.s(path.getFileSystem().getSeparator(), path.toString());
    }
}
