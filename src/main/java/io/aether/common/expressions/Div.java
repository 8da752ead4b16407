/*
 * Division node for expressions: prepareForContext0 accepts only number types, picks the result
 * type and installs a Calculate that divides the operands' values on each call. A double or float
 * on either side gives floating division, a long gives long division, and any other number type
 * gives int division. The operands' calculators are read only when evaluated.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;

public final class Div extends BinOperator {
    @Override
    protected void prepareForContext0() {
        CTypeI<?> t1 = this.left.type;
        CTypeI<?> t2 = this.right.type;
        // Unlike addition, string operands are refused here; any non-number type throws
        // AetherException.
        if (!NUMBER_TYPES.contains(t1)) throw new AetherException("Bad type argument for operation DIV");
        if (!NUMBER_TYPES.contains(t2)) throw new AetherException("Bad type argument for operation DIV");
        if (t1 == CTypeI.DOUBLE || t1 == CTypeI.FLOAT || t2 == CTypeI.DOUBLE || t2 == CTypeI.FLOAT){
            this.type = CTypeI.DOUBLE;
            // Floating division never throws: 1.0/0 gives Infinity and 0.0/0 gives NaN. The
            // narrower getters truncate the quotient toward zero.
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return this.calcDouble();
                }

                @Override
                public boolean calcBoolean() {
                    return this.calcDouble() != 0;
                }

                @Override
                public byte calcByte() {
                    return (byte) this.calcDouble();
                }

                @Override
                public short calcShort() {
                    return (short) this.calcDouble();
                }

                @Override
                public int calcInt() {
                    return (int) this.calcDouble();
                }

                @Override
                public long calcLong() {
                    return (long) this.calcDouble();
                }

                @Override
                public double calcDouble() {
                    double v1 = Div.this.left.calculate.calcDouble();
                    double v2 = Div.this.right.calculate.calcDouble();
                    return v1/v2;
                }

                @Override
                public float calcFloat() {
                    return (float)this.calcDouble();
                }
            };
        } else if (t1 == CTypeI.LONG || t2 ==CTypeI.LONG) {
            this.type = CTypeI.LONG;
            // Long division truncates toward zero, and a zero divisor throws ArithmeticException.
            // Long.MIN_VALUE divided by -1 wraps back to Long.MIN_VALUE.
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return this.calcLong();
                }

                @Override
                public boolean calcBoolean() {
                    return this.calcLong() != 0;
                }

                @Override
                public byte calcByte() {
                    return (byte) this.calcLong();
                }

                @Override
                public short calcShort() {
                    return (short) this.calcLong();
                }

                @Override
                public int calcInt() {
                    return (int) this.calcLong();
                }

                @Override
                public long calcLong() {
                    long v1 = Div.this.left.calculate.calcLong();
                    long v2 = Div.this.right.calculate.calcLong();
                    return v1/v2;
                }

                @Override
                public double calcDouble() {
                    return this.calcLong();
                }

                @Override
                public float calcFloat() {
                    return this.calcLong();
                }
            };
        } else {
            this.type = CTypeI.INT;
            // The quotient is taken in int before any widening, so 7/2 yields 3 and calcDouble
            // returns 3.0, not 3.5. -7/2 gives -3, and a zero divisor throws ArithmeticException.
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return this.calcInt();
                }

                @Override
                public boolean calcBoolean() {
                    return this.calcInt() != 0;
                }

                @Override
                public byte calcByte() {
                    return (byte) this.calcInt();
                }

                @Override
                public short calcShort() {
                    return (short) this.calcInt();
                }

                @Override
                public int calcInt() {
                    int v1 = Div.this.left.calculate.calcInt();
                    int v2 = Div.this.right.calculate.calcInt();
                    return v1/v2;
                }

                @Override
                public long calcLong() {
                    return this.calcInt();
                }

                @Override
                public double calcDouble() {
                    return this.calcInt();
                }

                @Override
                public float calcFloat() {
                    return this.calcInt();
                }
            };
        }
    }
}
