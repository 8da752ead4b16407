/*
 * Wraps a constant long array as an expression. calc returns the array itself, calcBoolean tests
 * it for null, and each numeric getter returns its length.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class LiteralArrayInt64 extends Expression {
    public long[] value;

    protected void prepareForContext0() {
        typeRaw = long[].class;
        type = CTypeI.LONG_ARR;
        calculate = new Calculate(){
            public Object calc() {
                return value;
            }

            public boolean calcBoolean() {
                return value != null;
            }

            public byte calcByte() {
                return (byte)value.length;
            }

            public short calcShort() {
                return (short)value.length;
            }

            public int calcInt() {
                return value.length;
            }

            // The length is an int, so calcLong never exceeds Integer.MAX_VALUE even though the
            // elements are long.
            public long calcLong() {
                return value.length;
            }

            public double calcDouble() {
                return value.length;
            }

            public float calcFloat() {
                return value.length;
            }
        };
    }
}
