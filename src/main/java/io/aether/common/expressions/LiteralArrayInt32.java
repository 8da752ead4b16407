/*
 * Wraps a constant int array as an expression. calc returns the array itself, calcBoolean tests it
 * for null, and each numeric getter returns its length rather than any element.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class LiteralArrayInt32 extends Expression {
    public int[] value;

    protected void prepareForContext0() {
        typeRaw = int[].class;
        type = CTypeI.INT_ARR;
        calculate = new Calculate(){
                public Object calc() {
                    return value;
                }

                public boolean calcBoolean() {
                    // An empty array still counts as true; only null is false.
                    return value != null;
                }

                public byte calcByte() {
                    // Lengths above 127 wrap in the byte cast, so 130 elements read as -126.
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
