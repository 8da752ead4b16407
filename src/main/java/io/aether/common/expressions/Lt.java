/*
 * Builds the evaluator for a less-than test between two child expressions once their types are
 * known. prepareForContext0 first checks that each operand type is in NUMBER_TYPES or is STRING,
 * and sets the result type to BOOLEAN. It then installs one of four Calculate implementations,
 * chosen by operand type: string, floating, long or int comparison. Each one computes calcBoolean
 * by reading the children's calculate objects at call time. Every other getter maps that boolean
 * to 1 or 0 in the requested type.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;

public final class Lt extends BinOperator {

    @Override
    protected void prepareForContext0() {
        // The result is BOOLEAN whichever branch is picked below, even when both operands are
        // strings.
        this.type = CTypeI.BOOLEAN;
        // This reads the children's types directly, so left and right must already have their type
        // set before this method runs.
        CTypeI<?> t1 = left.type;
        CTypeI<?> t2 = right.type;

        // An operand that is neither in NUMBER_TYPES nor STRING stops preparation with an
        // AetherException, and no calculate is installed.
        if (NUMBER_TYPES.contains(t1) || t1 == CTypeI.STRING) {
        } else throw new AetherException("Bad type argument for operation DIV");
        if (NUMBER_TYPES.contains(t2) || t2 == CTypeI.STRING) {
        } else throw new AetherException("Bad type argument for operation DIV");

        // Strings take priority. If either side is STRING, both sides become text and are compared
        // lexicographically. For example, int 10 against "9" compares "10" with "9" and gives
        // true, because '1' sorts before '9'.
        if (t1 == CTypeI.STRING || t2 == CTypeI.STRING) {
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return calcBoolean();
                }

                @Override
                public boolean calcBoolean() {
                    // calc() is used instead of a typed getter so that any value can be rendered
                    // as text. String.valueOf turns a null result into "null".
                    String v1 = String.valueOf(left.calculate.calc());
                    String v2 = String.valueOf(right.calculate.calc());
                    return v1.compareTo(v2) < 0;
                }

                @Override
                public byte calcByte() {
                    // The numeric getters expose the comparison as 1 for true and 0 for false, so
                    // arithmetic parents can use it.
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
            // Returning here keeps the later numeric branches from overwriting the evaluator just
            // installed.
            return;
        }

        // With no string present, a float or double on either side makes both sides compare as
        // double. For example, int 3 against float 2.5 reads 3.0 and 2.5 and yields false. If
        // either value is NaN, < is false.
        if (t1 == CTypeI.DOUBLE || t1 == CTypeI.FLOAT || t2 == CTypeI.DOUBLE || t2 == CTypeI.FLOAT) {
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return calcBoolean();
                }

                @Override
                public boolean calcBoolean() {
                    // Integer operands are widened through their own calcDouble, so the comparison
                    // happens in one type.
                    double v1 = left.calculate.calcDouble();
                    double v2 = right.calculate.calcDouble();
                    return v1 < v2;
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
            return;
        }

        // Otherwise a long on either side widens both sides to long. An int operand is then read
        // through its calcLong, so 5 against long 7 gives true.
        if (t1 == CTypeI.LONG || t2 == CTypeI.LONG) {
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return calcBoolean();
                }

                @Override
                public boolean calcBoolean() {
                    long v1 = left.calculate.calcLong();
                    long v2 = right.calculate.calcLong();
                    return v1 < v2;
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
            return;
        }

        // Every remaining accepted type lands here and is compared as int through calcInt.
        this.calculate = new Calculate() {
            @Override
            public Object calc() {
                return calcBoolean();
            }

            @Override
            public boolean calcBoolean() {
                int v1 = left.calculate.calcInt();
                int v2 = right.calculate.calcInt();
                return v1 < v2;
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
