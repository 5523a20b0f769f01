/*
 * Makes a new String array of length n, for example as a Stream.toArray generator.
 */
package app.file;


import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    @Override
    public final Object apply(int n) {
        return new String[n];
    }
}
