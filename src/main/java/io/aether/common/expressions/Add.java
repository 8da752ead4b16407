/*
 * Addition node for expressions: prepareForContext0 checks the operand types, picks the result
 * type and installs a Calculate that evaluates both operands through their own calculate objects
 * on each call. Promotion runs string, then double, then long, then int: a string on either side
 * gives concatenation, a double or float gives a double sum, a long gives a long sum, and any
 * other number type gives an int sum. Operand types must already be set when this runs, while
 * operand calculators are read only at evaluation time.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;

public final class Add extends BinOperator{
    @Override
    protected void prepareForContext0() {
        CTypeI<?> t1 = this.left.type;
        CTypeI<?> t2 = this.right.type;
        // Operands must be number types or STRING; anything else throws AetherException.
        if (!NUMBER_TYPES.contains(t1) && t1!=CTypeI.STRING) throw new AetherException("Bad type argument for operation DIV");
        if (!NUMBER_TYPES.contains(t2) && t2!=CTypeI.STRING) throw new AetherException("Bad type argument for operation DIV");
        if (t1 == CTypeI.STRING || t2 == CTypeI.STRING){
            this.type = CTypeI.STRING;
            // Both operands are evaluated as objects, and the leading empty string makes +
            // concatenate them. So 1 and "a" give "1a", and a null operand appears as "null".
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    Object v1 = Add.this.left.calculate.calc();
                    Object v2 = Add.this.right.calculate.calc();
                    return ""+v1+v2;
                }

                // True only when the joined text reads true in any letter case, as with "tr" and
                // "ue".
                @Override
                public boolean calcBoolean() {
                    return Boolean.parseBoolean((String) this.calc());
                }

                // The numeric getters do not parse the text; they return 0.
                @Override
                public byte calcByte() {
                    return 0;
                }

                @Override
                public short calcShort() {
                    return 0;
                }

                @Override
                public int calcInt() {
                    return 0;
                }

                @Override
                public long calcLong() {
                    return 0;
                }

                @Override
                public double calcDouble() {
                    return 0;
                }

                @Override
                public float calcFloat() {
                    return 0;
                }
            };
        } else if (t1 == CTypeI.DOUBLE || t1 == CTypeI.FLOAT || t2 == CTypeI.DOUBLE || t2 == CTypeI.FLOAT){
            this.type = CTypeI.DOUBLE;
            // Float operands are widened to double before adding. The narrower getters cast the
            // sum, truncating toward zero, so 2.5 plus 0.4 gives calcInt 2, and calcFloat gives
            // the sum rounded to float.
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
                    double v1 = Add.this.left.calculate.calcDouble();
                    double v2 = Add.this.right.calculate.calcDouble();
                    return v1+v2;
                }

                @Override
                public float calcFloat() {
                    return (float)this.calcDouble();
                }
            };
        } else if (t1 == CTypeI.LONG || t2 ==CTypeI.LONG) {
            this.type = CTypeI.LONG;
            // Both operands are read through calcLong, so an int side is widened before the add;
            // overflow wraps as in Java long arithmetic.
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
                    long v1 = Add.this.left.calculate.calcLong();
                    long v2 = Add.this.right.calculate.calcLong();
                    return v1+v2;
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
            // The sum is taken in int and wraps on overflow: Integer.MAX_VALUE plus 1 gives
            // Integer.MIN_VALUE. calcLong then widens that wrapped value rather than returning
            // 2147483648.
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
                    int v1 = Add.this.left.calculate.calcInt();
                    int v2 = Add.this.right.calculate.calcInt();
                    return v1+v2;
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
