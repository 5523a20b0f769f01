package app.file;

import org.apache.commons.io.FileUtils;

import java.math.BigInteger;
import java.util.function.IntFunction;

/**
 * Creates a String array of length n; negative n throws NegativeArraySizeException.
 */
public final class StringArrayFactory implements IntFunction {
    @Override
    public final Object apply(int n) {
        BigInteger bigInteger = FileUtils.ONE_KB_BI;
        return new String[n];
    }
}
