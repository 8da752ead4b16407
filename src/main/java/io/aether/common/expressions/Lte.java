/*
 * Builds the evaluator for a less-than-or-equal test between two child expressions. It follows the
 * same steps as the strict comparison: it checks that each operand type is numeric or STRING, sets
 * the result type to BOOLEAN, and installs one evaluator. The evaluator compares as text if either
 * side is a string, otherwise as double, long or int, using the widest operand type. Numeric
 * getters report the outcome as 1 or 0. The class also exposes its own CTypeI through CTYPE.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;

import java.lang.invoke.MethodHandles;

public final class Lte extends BinOperator {
    /**
     * Creates the node without operands. prepareForContext0 reads left and right, so they have to
     * be set before preparation.
     */
    public Lte() {
    }

    /**
     * Passes both children to BinOperator. No type checking happens until preparation.
     */
    public Lte(Expression left, Expression right) {
        super(left, right);
    }
    /**
     * lookupClass() yields the class running this initializer, which is Lte, so CTYPE is the
     * CTypeI describing Lte itself.
     */
    public static final CTypeI<?> CTYPE = CTypeI.of((MethodHandles.lookup().lookupClass()));
    @Override
    protected void prepareForContext0() {
        // The type is fixed to BOOLEAN before any check, so even a failed check leaves it set.
        this.type = CTypeI.BOOLEAN;
        // Both children must have been prepared already, since their type fields decide the
        // branch.
        CTypeI<?> t1 = left.type;
        CTypeI<?> t2 = right.type;

        // Any operand outside NUMBER_TYPES that is not STRING raises AetherException, and no
        // evaluator is installed.
        if (NUMBER_TYPES.contains(t1) || t1 == CTypeI.STRING) {
        } else throw new AetherException("Bad type argument for operation DIV");
        if (NUMBER_TYPES.contains(t2) || t2 == CTypeI.STRING) {
        } else throw new AetherException("Bad type argument for operation DIV");

        // If either side is STRING, both sides are rendered with String.valueOf and compared as
        // text. For example, "10" <= "10" is true, and int 10 against "9" is also true because
        // "10" sorts first.
        if (t1 == CTypeI.STRING || t2 == CTypeI.STRING) {
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return calcBoolean();
                }

                @Override
                public boolean calcBoolean() {
                    String v1 = String.valueOf(left.calculate.calc());
                    String v2 = String.valueOf(right.calculate.calc());
                    // compareTo returns 0 for equal text, so <= 0 makes equal strings pass.
                    return v1.compareTo(v2) <= 0;
                }

                @Override
                public byte calcByte() {
                    // Numeric getters give 1 for true and 0 for false, whichever comparison branch
                    // produced it.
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
            // The return stops the numeric branches below from replacing this evaluator.
            return;
        }

        // A float or double on either side compares both sides as double. For example, long 5
        // against double 5.0 reads 5.0 <= 5.0 and is true. NaN on either side makes the result
        // false.
        if (t1 == CTypeI.DOUBLE || t1 == CTypeI.FLOAT || t2 == CTypeI.DOUBLE || t2 == CTypeI.FLOAT) {
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return calcBoolean();
                }

                @Override
                public boolean calcBoolean() {
                    double v1 = left.calculate.calcDouble();
                    double v2 = right.calculate.calcDouble();
                    return v1 <= v2;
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

        // Otherwise any long operand widens both sides to long, so an int 7 against long 7
        // compares 7 <= 7 and gives true.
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
                    return v1 <= v2;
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

        // Every remaining accepted type compares in int via calcInt.
        this.calculate = new Calculate() {
            @Override
            public Object calc() {
                return calcBoolean();
            }

            @Override
            public boolean calcBoolean() {
                int v1 = left.calculate.calcInt();
                int v2 = right.calculate.calcInt();
                return v1 <= v2;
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
