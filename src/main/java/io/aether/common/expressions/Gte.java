/*
 * Decides whether the left operand is greater than or equal to the right and always reports a
 * boolean type. prepareForContext0 looks at the two operand types once, then stores one of four
 * Calculate objects in the calculate field: a text comparison, an int comparison, a long
 * comparison or a double comparison. Each of them reads left.calculate and right.calculate on
 * every evaluation. So left.type and right.type must be set before preparation, and the operand
 * calculators must exist before any evaluation.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;

public final class Gte extends BinOperator {
    /**
     * Runs once per context. The chosen Calculate reads the operand calculators on every
     * evaluation, so later calls do no type checks.
     */
    protected void prepareForContext0() {
        // The result type is BOOLEAN whatever the operand types are, so parents read the outcome
        // through calcBoolean or calc.
        type = CTypeI.BOOLEAN;
        CTypeI<?> t1 = left.type;
        CTypeI<?> t2 = right.type;
        // Each operand must be in NUMBER_TYPES or be STRING. Anything else is rejected before a
        // calculator is installed.
        if (!NUMBER_TYPES.contains(t1) && t1 != CTypeI.STRING) {
            throw new AetherException("Bad type argument for operation DIV");
        } else if (!NUMBER_TYPES.contains(t2) && t2 != CTypeI.STRING) {
            throw new AetherException("Bad type argument for operation DIV");
        } else if (t1 == CTypeI.STRING || t2 == CTypeI.STRING) {
            calculate = new Calculate(){
                public Object calc() {
                    // calc returns the same outcome as calcBoolean, boxed as a Boolean.
                    return calcBoolean();
                }

                public boolean calcBoolean() {
                    // String.valueOf turns a null operand result into the text "null" instead of
                    // throwing.
                    String v1 = String.valueOf(left.calculate.calc());
                    String v2 = String.valueOf(right.calculate.calc());
                    // compareTo orders by UTF-16 code units, so mixed operands compare lexically:
                    // 10 against "9" gives "10" before "9", so the result is false even though 10
                    // is greater than 9.
                    return v1.compareTo(v2) >= 0;
                }

                // The numeric views report the comparison as 1 for true and 0 for false.
                public byte calcByte() {
                    return calcBoolean() ? (byte)1 : 0;
                }

                public short calcShort() {
                    return calcBoolean() ? (short)1 : 0;
                }

                public int calcInt() {
                    return calcBoolean() ? 1 : 0;
                }

                public long calcLong() {
                    return calcBoolean() ? 1 : 0;
                }

                public double calcDouble() {
                    return calcBoolean() ? 1 : 0;
                }

                public float calcFloat() {
                    return calcBoolean() ? 1 : 0;
                }
            };
        } else if (t1 != CTypeI.DOUBLE && t1 != CTypeI.FLOAT && t2 != CTypeI.DOUBLE && t2 != CTypeI.FLOAT) {
            // With no LONG on either side, both values fit the int path. A LONG on either side
            // sends both to the long path so that large values are not truncated: 4294967296 cast
            // to int is 0, which would make 4294967296 >= 1 false.
            if (t1 != CTypeI.LONG && t2 != CTypeI.LONG) {
                calculate = new Calculate(){
                    public Object calc() {
                        return calcBoolean();
                    }

                    public boolean calcBoolean() {
                        // Each operand is read through its own calcInt view, whatever its declared
                        // integral type.
                        int v1 = left.calculate.calcInt();
                        int v2 = right.calculate.calcInt();
                        return v1 >= v2;
                    }

                    public byte calcByte() {
                        return calcBoolean() ? (byte)1 : 0;
                    }

                    public short calcShort() {
                        return calcBoolean() ? (short)1 : 0;
                    }

                    public int calcInt() {
                        return calcBoolean() ? 1 : 0;
                    }

                    public long calcLong() {
                        return calcBoolean() ? 1 : 0;
                    }

                    public double calcDouble() {
                        return calcBoolean() ? 1 : 0;
                    }

                    public float calcFloat() {
                        return calcBoolean() ? 1 : 0;
                    }
                };
            } else {
                calculate = new Calculate(){
                    public Object calc() {
                        return calcBoolean();
                    }

                    public boolean calcBoolean() {
                        // The non-LONG side, if there is one, is read through its own calcLong
                        // view, so both values are compared at 64 bits.
                        long v1 = left.calculate.calcLong();
                        long v2 = right.calculate.calcLong();
                        return v1 >= v2;
                    }

                    public byte calcByte() {
                        return calcBoolean() ? (byte)1 : 0;
                    }

                    public short calcShort() {
                        return calcBoolean() ? (short)1 : 0;
                    }

                    public int calcInt() {
                        return calcBoolean() ? 1 : 0;
                    }

                    public long calcLong() {
                        return calcBoolean() ? 1 : 0;
                    }

                    public double calcDouble() {
                        return calcBoolean() ? 1 : 0;
                    }

                    public float calcFloat() {
                        return calcBoolean() ? 1 : 0;
                    }
                };
            }
        } else {
            // At least one side is DOUBLE or FLOAT, so both are read as double. A NaN on either
            // side makes the result false and every numeric view 0.
            calculate = new Calculate(){
                public Object calc() {
                    return calcBoolean();
                }

                public boolean calcBoolean() {
                    // Converting a long to double rounds above 2^53, so 9007199254740993 and
                    // 9007199254740992 can become equal here and >= is true in both directions.
                    double v1 = left.calculate.calcDouble();
                    double v2 = right.calculate.calcDouble();
                    return v1 >= v2;
                }

                public byte calcByte() {
                    return calcBoolean() ? (byte)1 : 0;
                }

                public short calcShort() {
                    return calcBoolean() ? (short)1 : 0;
                }

                public int calcInt() {
                    return calcBoolean() ? 1 : 0;
                }

                public long calcLong() {
                    return calcBoolean() ? 1 : 0;
                }

                public double calcDouble() {
                    return calcBoolean() ? 1 : 0;
                }

                public float calcFloat() {
                    return calcBoolean() ? 1 : 0;
                }
            };
        }
    }
}
