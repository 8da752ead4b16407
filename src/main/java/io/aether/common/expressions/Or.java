/*
 * Builds a boolean OR over two child expressions. Preparation sets the result type to BOOLEAN and
 * installs one evaluator that asks both children for calcBoolean and combines them. The numeric
 * getters return 1 or 0.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class Or extends BinOperator {

    @Override
    protected void prepareForContext0() {
        // No operand types are checked here, so each child decides how it yields a boolean. For
        // example, a non-primitive Variable gives true for any non-null value.
        this.type = CTypeI.BOOLEAN;
        this.calculate = new Calculate() {
            @Override
            public Object calc() {
                return calcBoolean();
            }

            @Override
            public boolean calcBoolean() {
                // Both children are read into locals before ||. The right child is therefore
                // evaluated even when the left is already true, and any exception it throws still
                // surfaces.
                boolean v1 = left.calculate.calcBoolean();
                boolean v2 = right.calculate.calcBoolean();
                return v1 || v2;
            }

            @Override
            public byte calcByte() {
                return calcBoolean() ? (byte) 1 : 0;
            }

            @Override
            public short calcShort() {
                return calcBoolean() ? (short) 1 : 0;
            }

            @Override
            public int calcInt() {
                return calcBoolean() ? 1 : 0;
            }

            @Override
            public long calcLong() {
                return calcBoolean() ? 1 : 0;
            }

            @Override
            public double calcDouble() {
                return calcBoolean() ? 1d : 0;
            }

            @Override
            public float calcFloat() {
                return calcBoolean() ? 1f : 0;
            }

        };
    }
}
