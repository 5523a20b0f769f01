/*
 * Visit-failure handler that returns FileVisitResult.CONTINUE whatever path and IOException it
 * gets, so one failing entry never stops the walk.
 */
package app.file;

import org.apache.commons.io.function.IOBiFunction;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;

public final class ContinueVisitResult
implements IOBiFunction {
    @Override
    public final Object apply(Object object, Object exceptionObject) {
        Path path = (Path)object;
        IOException iOException = (IOException)exceptionObject;
        return FileVisitResult.CONTINUE;
    }
}
