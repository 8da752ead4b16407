/*
 * Negates the boolean value of one target expression. setTarget stores the target and registers it
 * as a child. prepareForContext0 installs a calculator that reads target.calculate on every
 * evaluation, so the target must be set and have its own calculator before this one is evaluated.
 * Every numeric view returns 1 for true and 0 for false.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class Not extends Expression {

    private Expression target;

    /**
     * The result type is fixed as boolean here, not in prepareForContext0.
     */
    public Not() {
        type = CTypeI.BOOLEAN;
        typeRaw = boolean.class;
    }

    public Expression getTarget() {
        return target;
    }

    public void setTarget(Expression target) {
        this.target = target;
        // Each call appends to children without removing a previously set target.
        children.add(target);
    }

    @Override
    protected void prepareForContext0() {
        this.calculate = new Calculate() {
            @Override
            public Object calc() {
                return calcBoolean();
            }

            @Override
            public boolean calcBoolean() {
                // The target's own boolean view decides truth: a Mul whose product is 0 reads as
                // false, so Not gives true.
                return !target.calculate.calcBoolean();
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
