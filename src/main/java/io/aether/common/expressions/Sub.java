/*
 * Builds the evaluator for subtracting the right child from the left. prepareForContext0 requires
 * both operand types to be in NUMBER_TYPES. It then picks the result type by widening: DOUBLE if
 * either side is float or double, else LONG if either is long, else INT. The installed Calculate
 * subtracts in that type inside its matching getter, and every other getter converts from that
 * result. This means the precision of the subtraction never depends on which getter a parent
 * calls.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;

public final class Sub extends BinOperator {

    @Override
    protected void prepareForContext0() {

        // Both children must be prepared first, because their type fields drive the checks and the
        // choice of result type.
        CTypeI<?> t1 = left.type;
        CTypeI<?> t2 = right.type;

        // Unlike the comparisons, STRING is rejected here. Any operand outside NUMBER_TYPES raises
        // AetherException.
        if (NUMBER_TYPES.contains(t1)) {
        } else throw new AetherException("Bad type argument for operation DIV");
        if (NUMBER_TYPES.contains(t2)) {
        } else throw new AetherException("Bad type argument for operation DIV");

        // A float operand also makes the result DOUBLE, so 1.5f - 1 is computed as 1.5 - 1.0 = 0.5
        // in double.
        if (t1 == CTypeI.DOUBLE || t1 == CTypeI.FLOAT || t2 == CTypeI.DOUBLE || t2 == CTypeI.FLOAT) {
            this.type = CTypeI.DOUBLE;
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return calcDouble();
                }

                @Override
                public boolean calcBoolean() {
                    // Any nonzero difference counts as true, including 0.5.
                    return calcDouble() != 0;
                }

                @Override
                public byte calcByte() {
                    // Java narrows double to int first and then to byte. For example, 300.7
                    // becomes int 300 and then byte 44.
                    return (byte) calcDouble();
                }

                @Override
                public short calcShort() {
                    return (short) calcDouble();
                }

                @Override
                public int calcInt() {
                    // The cast truncates toward zero, so 5 - 7.5 = -2.5 reads as -2.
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
                    return v1 - v2;
                }

                @Override
                public float calcFloat() {
                    // Converting the double difference to float may round it.
                    return (float) calcDouble();
                }

            };
            return;
        }

        // Long subtraction wraps on overflow, so Long.MIN_VALUE - 1 gives Long.MAX_VALUE.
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
                    // (int) keeps the low 32 bits, so a difference of 4294967297 reads as 1.
                    return (int) calcLong();
                }

                @Override
                public long calcLong() {
                    long v1 = left.calculate.calcLong();
                    long v2 = right.calculate.calcLong();
                    return v1 - v2;
                }

                @Override
                public double calcDouble() {
                    return calcLong();
                }

                @Override
                public float calcFloat() {
                    // Widening long to float can round off low-order digits for magnitudes above
                    // 2^24.
                    return calcLong();
                }

            };
            return;
        }

        // All remaining accepted types subtract in int. Integer.MIN_VALUE - 1 wraps to
        // Integer.MAX_VALUE.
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
                // (byte) keeps the low 8 bits, so a difference of 300 reads as 44.
                return (byte) calcInt();
            }

            @Override
            public short calcShort() {
                return (short) calcInt();
            }

            @Override
            public int calcInt() {
                int v1 = left.calculate.calcInt();
                int v2 = right.calculate.calcInt();
                return v1 - v2;
            }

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
