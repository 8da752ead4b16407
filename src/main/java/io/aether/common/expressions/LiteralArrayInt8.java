/*
 * Wraps a constant byte array as an expression. calc returns the array itself, calcBoolean tests
 * it for null, and each numeric getter returns its length.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class LiteralArrayInt8 extends Expression {
    public byte[] value;

    protected void prepareForContext0() {
        typeRaw = byte[].class;
        type = CTypeI.BYTE_ARR;
        calculate = new Calculate(){
            public Object calc() {
                // Returns the same array object, so a caller that writes into it changes the
                // literal.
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
