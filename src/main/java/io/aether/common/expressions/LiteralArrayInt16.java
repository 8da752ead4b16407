/*
 * Wraps a constant short array as an expression. calc returns the array itself, calcBoolean tests
 * it for null, and each numeric getter returns its length.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class LiteralArrayInt16 extends Expression {
    public short[] value;

    protected void prepareForContext0() {
        typeRaw = short[].class;
        type = CTypeI.SHORT_ARR;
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
                // The short cast wraps lengths above 32767, so 40000 elements read as -25536.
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
