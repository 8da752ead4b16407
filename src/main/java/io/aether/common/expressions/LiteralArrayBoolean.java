/*
 * Wraps a constant boolean array as an expression. calc returns the array itself, calcBoolean
 * tests it for null, and each numeric getter returns its length.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class LiteralArrayBoolean extends Expression {
    /**
     * Read on every call rather than at preparation, so a later reassignment shows through.
     */
    public boolean[] value;

    protected void prepareForContext0() {
        typeRaw = boolean[].class;
        type = CTypeI.BOOLEAN_ARR;
        calculate = new Calculate(){
            public Object calc() {
                return value;
            }

            public boolean calcBoolean() {
                return value != null;
            }

            public byte calcByte() {
                // Lengths above 127 wrap in the byte cast, so 200 elements read as -56.
                return (byte)value.length;
            }

            public short calcShort() {
                return (short)value.length;
            }

            public int calcInt() {
                return value.length;
            }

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
