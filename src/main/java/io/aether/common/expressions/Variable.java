/*
 * Reads one slot of the evaluation context by index. Preparation takes the slot's declared type
 * from ctx.variablesTypes[position] and installs an evaluator matched to that type's raw class.
 * Primitive numbers are read through Number conversions. Booleans are read through Boolean, with
 * null treated as false. Non-primitive types are handed out as objects whose only typed view is a
 * null test. Each evaluator reads ctx.variables[position] on every call, so values changed between
 * evaluations are seen without preparing again.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;

public final class Variable extends Expression {
    /**
     * This index points into both ctx.variablesTypes and ctx.variables. Outside either array, it
     * throws ArrayIndexOutOfBoundsException at preparation or at evaluation.
     */
    public int position;

    /**
     * Leaves position at 0, the first slot, until the public field is assigned.
     */
    public Variable() {
    }

    public Variable(int position) {
        this.position = position;
    }
    @Override
    protected void prepareForContext0() {
        // The type is fixed at preparation, so the chosen evaluator reflects the context's types
        // at that moment.
        type = ctx.variablesTypes[position];
        typeRaw = type.getRaw2();
        // Only primitive raw classes take the typed paths. A boxed class such as Integer is not
        // primitive and goes to the object path at the end.
        if(typeRaw.isPrimitive()){
            if(NUMBER_TYPES.contains(type)){
                //int, long, double, float, byte short
                this.calculate = new Calculate() {
                    @Override
                    public Object calc() {
                        // Returns the stored object unchanged, so a parent using calc sees the
                        // boxed value, such as an Integer.
                        return ctx.variables[position];
                    }

                    @Override
                    public boolean calcBoolean() {
                        // Truth goes through doubleValue, so 0.5 and a long of 4294967296 are
                        // both true; only zero is false.
                        Object v = ctx.variables[position];
                        return ((Number) v).doubleValue() != 0;
                    }

                    @Override
                    public byte calcByte() {
                        // This branch has no null check, so a null slot throws
                        // NullPointerException from any typed getter. A stored value that is not a
                        // Number throws ClassCastException.
                        Object v = ctx.variables[position];
                        // byteValue narrows like a cast, so an Integer of 300 gives 44.
                        return ((Number) v).byteValue();
                    }

                    @Override
                    public short calcShort() {
                        Object v = ctx.variables[position];
                        return ((Number) v).shortValue();
                    }

                    @Override
                    public int calcInt() {
                        Object v = ctx.variables[position];
                        // intValue keeps the low 32 bits of a Long, so 4294967297 gives 1. A
                        // Double of 2.9 gives 2.
                        return ((Number) v).intValue();
                    }

                    @Override
                    public long calcLong() {
                        Object v = ctx.variables[position];
                        return ((Number) v).longValue();
                    }

                    @Override
                    public double calcDouble() {
                        Object v = ctx.variables[position];
                        return ((Number) v).doubleValue();
                    }

                    @Override
                    public float calcFloat() {
                        Object v = ctx.variables[position];
                        return ((Number) v).floatValue();
                    }


                };
            }else if(typeRaw == boolean.class){
                this.calculate = new Calculate() {
                    @Override
                    public Object calc() {
                        return ctx.variables[position];
                    }

                    @Override
                    public boolean calcBoolean() {
                        Object v = ctx.variables[position];
                        // A null slot reads as false here and as 0 in each numeric getter below.
                        if(v == null) return false;
                        return (Boolean) v;
                    }

                    @Override
                    public byte calcByte() {
                        Object v = ctx.variables[position];
                        if(v == null) return 0;
                        // true maps to 1 and false to 0 in each numeric getter.
                        return (Boolean) v? (byte) 1 : 0;
                    }

                    @Override
                    public short calcShort() {
                        Object v = ctx.variables[position];
                        if(v == null) return 0;
                        return (Boolean) v? (short) 1 : 0;
                    }

                    @Override
                    public int calcInt() {
                        Object v = ctx.variables[position];
                        if(v == null) return 0;
                        return (Boolean) v? 1 : 0;
                    }

                    @Override
                    public long calcLong() {
                        Object v = ctx.variables[position];
                        if(v == null) return 0;
                        return (Boolean) v? 1 : 0;
                    }

                    @Override
                    public double calcDouble() {
                        Object v = ctx.variables[position];
                        if(v == null) return 0;
                        return (Boolean) v? 1d : 0d;
                    }

                    @Override
                    public float calcFloat() {
                        Object v = ctx.variables[position];
                        if(v == null) return 0;
                        return (Boolean) v? 1f : 0f;
                    }


                };
            }
        }else {
            // Non-primitive slots, such as strings, are passed through only as objects. The string
            // branches of Lt and Lte read their operands through calc, which works here.
            this.calculate = new Calculate() {
                @Override
                public Object calc() {
                    return ctx.variables[position];
                }

                @Override
                public boolean calcBoolean() {
                    // Truth means presence: any non-null object is true, even an empty string or
                    // Boolean.FALSE.
                    return ctx.variables[position] != null;
                }

                @Override
                public byte calcByte() {
                    // Numeric reads of a non-primitive slot fail with AetherException at
                    // evaluation time, not at preparation.
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public short calcShort() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public int calcInt() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public long calcLong() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public double calcDouble() {
                    throw new AetherException("Argument type is bad");
                }

                @Override
                public float calcFloat() {
                    throw new AetherException("Argument type is bad");
                }


            };
        }

    }

}
