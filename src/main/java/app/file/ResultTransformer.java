/*
 * Function whose mode picks one finishing step: giving a string a leading dot, calling build or
 * buildOrThrow on a builder, copying a collection or map through copyOf, reading a reflected
 * field's name, or wrapping the argument with just. Any mode outside 0 to 20 casts its argument to
 * String, ignores it, and returns a new empty HashSet.
 */
package app.file;

import Z.C2_2;
import Z.D2_2;
import Z.E2_2;
import Z.G2_2;
import Z.H1_2;
import Z.K2_2;
import Z.L2_2;
import Z.M2_2;
import Z.N1_2;
import Z.O1_2;
import Z.P1_2;
import Z.U1_2;
import Z.V1_2;
import Z.Y1_2;
import Z.e0_2;
import Z.e2_2;
import Z.f0_2;
import Z.q7;
import Z.r6;
import Z.u3_2;
import Z.v2_2;
import Z.z2_2;


import q1.D_2;
import q1.m_2;
import q1.t_2;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.function.Function;

public final class ResultTransformer implements Function {
    // Selects the transformation applied to the argument.
    public final int mode;

    public ResultTransformer(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.mode) {
            case 0: {
                // For "txt" the result is ".txt" and ".txt" is returned unchanged; an empty string
                // throws StringIndexOutOfBoundsException at charAt(0).
                String string = (String) object;
                // Prefix with a dot unless one is already present.
                return string.charAt(0) != '.' ? ".".concat(string) : string;
            }
            case 1: {
                return ((z2_2) object).build();
            }
            case 2: {
                return ((P1_2) object).build();
            }
            case 3: {
                return ((C2_2) object).build();
            }
            case 4: {
                return V1_2.copyOf((u3_2) object);
            }
            case 5: {
                return v2_2.f(((r6) object).entrySet());
            }
            case 6: {
                return G2_2.copyOf((q7) object);
            }
            case 7: {
                EnumMap enumMap = ((e0_2) object).b;
                // A null map is never passed to N1_2.i; e2_2.of() is returned instead.
                return enumMap == null ? e2_2.of() : N1_2.i(enumMap);
            }
            case 8: {
                return ((H1_2) object).buildOrThrow();
            }
            case 9: {
                return ((Y1_2) object).buildOrThrow();
            }
            case 10: {
                return ((M2_2) object).build();
            }
            case 11: {
                return ((U1_2) object).build();
            }
            case 12: {
                return ((E2_2) object).build();
            }
            case 13: {
                return e2_2.copyOf((LinkedHashMap) object);
            }
            case 14: {
                return ((K2_2) object).buildOrThrow();
            }
            case 15: {
                return L2_2.copyOfSorted((TreeMap) object);
            }
            case 16: {
                D2_2 result;
                f0_2 accumulator = (f0_2) object;
                EnumSet enumSet = accumulator.a;
                if (enumSet == null) {
                    result = D2_2.of();
                } else {
                    result = O1_2.i(enumSet);
                    // Clearing the set after use means a second call on the same accumulator
                    // returns D2_2.of() instead of reusing the set.
                    accumulator.a = null;
                }
                return result;
            }
            case 17: {
                return ((Field) object).getName();
            }
            case 18: {
                // Modes 18 to 20 wrap the same argument with just, differing only in the wrapper
                // type returned.
                return m_2.just(object);
            }
            case 19: {
                return t_2.just(object);
            }
            case 20: {
                return D_2.just(object);
            }
        }
        // The cast still runs, so a non-String argument throws ClassCastException although its
        // value is unused.
        String string = (String) object;
        return new HashSet();
    }
}
