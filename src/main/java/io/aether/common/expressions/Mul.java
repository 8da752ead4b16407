/*
 * Multiplies two number-typed operands. prepareForContext0 reads left.type and right.type, rejects
 * any non-number type, then sets this.type and installs one Calculate for the widest kind, double,
 * long or int. In each calculator a single primary view does the multiplication through the
 * operands' own calculators on every call, and every other view converts that result. So an
 * operand's calculate is only read at evaluation time, not during preparation.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;

/**
 * Product of two numbers. The result type follows the widest operand: double if either is double
 * or float, else long if either is long, else int.
 */
public final class Mul extends BinOperator {

    @Override
    protected void prepareForContext0() {
        CTypeI<?> t1 = left.type;
        CTypeI<?> t2 = right.type;

        // Both operands must be number types. Strings are not accepted here.
        if (NUMBER_TYPES.contains(t1)) {
        } else throw new AetherException("Bad type argument for operation DIV");
        if (NUMBER_TYPES.contains(t2)) {
        } else throw new AetherException("Bad type argument for operation DIV");

        // The product is computed once in double and every other view narrows it: (int) of 3.9
        // gives 3, and NaN narrows to 0.
        if (t1 == CTypeI.DOUBLE || t1 == CTypeI.FLOAT || t2 == CTypeI.DOUBLE || t2 == CTypeI.FLOAT) {
            // The result type is set inside the branch so it matches the calculator installed: an
            // INT times a FLOAT yields DOUBLE.
            this.type = CTypeI.DOUBLE;
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    // Boxes the primary view. This branch returns a Double, the long branch a Long
                    // and the int branch an Integer.
                    return calcDouble();
                }

                @Override
                public boolean calcBoolean() {
                    // Nonzero counts as true, so a product of 0.0 or -0.0 is false.
                    return calcDouble() != 0;
                }

                @Override
                public byte calcByte() {
                    // A double-to-byte cast goes through int first, so a product of 300.0 gives
                    // (int) 300, then (byte) 44.
                    return (byte) calcDouble();
                }

                @Override
                public short calcShort() {
                    return (short) calcDouble();
                }

                @Override
                public int calcInt() {
                    // Out-of-range doubles saturate instead of wrapping: a product of 1e10 gives
                    // Integer.MAX_VALUE.
                    return (int) calcDouble();
                }

                @Override
                public long calcLong() {
                    return (long) calcDouble();
                }

                @Override
                public double calcDouble() {
                    double v1 = left.calculate.calcDouble();
                    double v2 = right.calculate.calcDouble();
                    return v1 * v2;
                }

                @Override
                public float calcFloat() {
                    return (float) calcDouble();
                }

            };
            return;
        }

        // Reached only when neither side is double or float. A LONG times an INT multiplies as
        // long, so 65536L * 65536 gives 4294967296 rather than wrapping to 0.
        if (t1 == CTypeI.LONG || t2 == CTypeI.LONG) {
            this.type = CTypeI.LONG;
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return calcLong();
                }

                @Override
                public boolean calcBoolean() {
                    return calcLong() != 0;
                }

                @Override
                public byte calcByte() {
                    return (byte) calcLong();
                }

                @Override
                public short calcShort() {
                    return (short) calcLong();
                }

                @Override
                public int calcInt() {
                    // Keeps the low 32 bits of the long product: 4294967296 narrows to 0.
                    return (int) calcLong();
                }

                @Override
                public long calcLong() {
                    // Long multiplication wraps on overflow without an error.
                    long v1 = left.calculate.calcLong();
                    long v2 = right.calculate.calcLong();
                    return v1 * v2;
                }

                @Override
                public double calcDouble() {
                    return calcLong();
                }

                @Override
                public float calcFloat() {
                    // Large longs can round when widened to float: 2^24 + 1 becomes 2^24.
                    return calcLong();
                }

            };
            return;
        }

        // Fallback for every remaining number type, byte and short included. They are multiplied
        // as int, so byte 100 * byte 100 gives 10000 with type INT rather than overflowing a byte.
        this.type = CTypeI.INT;
        this.calculate = new Calculate() {
            @Override
            public Object calc() {
                return calcInt();
            }

            @Override
            public boolean calcBoolean() {
                return calcInt() != 0;
            }

            @Override
            public byte calcByte() {
                return (byte) calcInt();
            }

            @Override
            public short calcShort() {
                return (short) calcInt();
            }

            @Override
            public int calcInt() {
                // Int multiplication wraps: 65536 * 65536 gives 0.
                int v1 = left.calculate.calcInt();
                int v2 = right.calculate.calcInt();
                return v1 * v2;
            }

            // Widens the already wrapped int, so calcLong on 65536 * 65536 is still 0, not
            // 4294967296.
            @Override
            public long calcLong() {
                return calcInt();
            }

            @Override
            public double calcDouble() {
                return calcInt();
            }

            @Override
            public float calcFloat() {
                return calcInt();
            }

        };

    }
}
