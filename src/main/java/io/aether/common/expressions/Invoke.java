/*
 * Turns an expression node into a call of a method picked by index from the prepared context, with
 * the argument expressions evaluated first and passed in order. Preparation resolves the Method
 * and its MethodHandle, checks the argument count, records the return type and installs a
 * Calculate whose getters make the call. A method returning byte, short, int, long, float or
 * double is called through the getter of that same type, and the other getters convert from it.
 * Any other return type is called through calc and converted from the boxed result. Arguments must
 * be prepared before their calculate fields are read, which is why prepareForContext0 prepares
 * them first.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;
import io.aether.utils.RU;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds only the command index and the argument list as its own data; the resolved method and
 * handle are filled in by preparation.
 */
public final class Invoke extends Expression {
    /**
     * Index into both ctx.methods and ctx.methodHandles; as a signed byte, only the values 0 to
     * 127 can index those arrays.
     */
    byte cmdId;
    /**
     * Argument expressions, evaluated left to right on every call; their count must equal the
     * method's parameter count unless the method is varargs.
     */
    List<Expression> arguments;
    /**
     * Resolved from ctx during preparation; being transient, Java serialization skips it, so after
     * deserialization it is null until preparation runs again.
     */
    transient MethodHandle methodHandle;
    transient Method method;

    /**
     * Must run after ctx is set, since every step below reads it; running it again replaces
     * calculate with a fresh object.
     */
    protected void prepareForContext0() {
        // The arguments are not among the children, so they are prepared here.
        for (Expression a : arguments) {
            a.prepareForContext(ctx);
        }
        // Both arrays are read with the same id, so the Method used for the checks and the handle
        // used for the calls must describe the same target.
        method = ctx.methods[cmdId];
        methodHandle = ctx.methodHandles[cmdId];
        // A mismatch is rejected at preparation rather than at call time: a two-parameter method
        // given three arguments throws here. Varargs methods skip this check.
        if (!method.isVarArgs() && arguments.size() != method.getParameterCount())
            throw new AetherException("Different argument count");
        // type and typeRaw come from the declared return type, not from any result the call later
        // produces.
        Class<?> t = method.getReturnType();
        type = CTypeI.of(t);
        typeRaw = t;
        // For a primitive number return type, one getter makes the call in the method's own type.
        // The other getters widen or narrow from that getter's result.
        if (NUMBER_TYPES.contains(type)) {
            // Only these six primitive classes get a dedicated Calculate; the branches differ in
            // which getter holds the call and how the others convert from it.
            if (t == byte.class) {
                calculate = new Calculate(){
                    public Object calc() {
                        return calcByte();
                    }
                    // Any nonzero result is true, so -1 reads as true.
                    public boolean calcBoolean() {
                        return calcByte() != 0;
                    }
                    // Each argument is evaluated boxed through its calc, then the handle is
                    // called; every getter call repeats the whole evaluation, and nothing is
                    // cached.
                    public byte calcByte() {
                        Object[] args = new Object[arguments.size()];
                        for(int i = 0; i<args.length; i++){
                            args[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            // The cast unboxes the Object result to byte; a thrown failure is
                            // passed to RU.error, and its result is returned in place of a value.
                            return (byte)methodHandle.invokeWithArguments(args);
                        } catch (Throwable e) {
                            return RU.error(e);
                        }
                    }
                    // Widening from byte keeps the value exactly, so -5 stays -5 in every wider
                    // getter.
                    public short calcShort() {
                        return calcByte();
                    }
                    public int calcInt() {
                        return calcByte();
                    }
                    public long calcLong() {
                        return calcByte();
                    }
                    public double calcDouble() {
                        return calcByte();
                    }
                    public float calcFloat() {
                        return calcByte();
                    }
                };
            }else if (t == short.class) {
                calculate = new Calculate(){
                    public Object calc() {
                        return calcShort();
                    }
                    public boolean calcBoolean() {
                        return calcShort() != 0;
                    }
                    // Narrowing keeps the low 8 bits, so a result of 300 reads as 44 here.
                    public byte calcByte() {
                        return (byte)calcShort();
                    }
                    public short calcShort() {
                        Object[] args = new Object[arguments.size()];
                        for(int i = 0; i<args.length; i++){
                            args[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (short)methodHandle.invokeWithArguments(args);
                        } catch (Throwable e) {
                            return RU.error(e);
                        }
                    }
                    public int calcInt() {
                        return calcShort();
                    }
                    public long calcLong() {
                        return calcShort();
                    }
                    public double calcDouble() {
                        return calcShort();
                    }
                    public float calcFloat() {
                        return calcShort();
                    }
                };
            } else if (t == int.class) {
                calculate = new Calculate(){
                    public Object calc() {
                        return calcInt();
                    }
                    public boolean calcBoolean() {
                        return calcInt() != 0;
                    }
                    // The (byte) cast keeps the low 8 bits and the (short) cast the low 16, so a
                    // result of 70000 reads as 4464 through calcShort.
                    public byte calcByte() {
                        return (byte)calcInt();
                    }
                    public short calcShort() {
                        return (short)calcInt();
                    }
                    public int calcInt() {
                        Object[] args = new Object[arguments.size()];
                        for(int i = 0; i<args.length; i++){
                            args[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (int)methodHandle.invokeWithArguments(args);
                        } catch (Throwable e) {
                            return RU.error(e);
                        }
                    }
                    public long calcLong() {
                        return calcInt();
                    }
                    public double calcDouble() {
                        return calcInt();
                    }
                    // int to float can round values above 2^24: 16777217 becomes 16777216.0, while
                    // calcDouble stays exact.
                    public float calcFloat() {
                        return calcInt();
                    }
                };
            } else if (t == long.class) {
                calculate = new Calculate(){
                    public Object calc() {
                        return calcLong();
                    }
                    public boolean calcBoolean() {
                        return calcLong() != 0;
                    }
                    // The narrowing getters keep only low bits, so 4294967297L reads as 1 through
                    // calcInt.
                    public byte calcByte() {
                        return (byte)calcLong();
                    }
                    public short calcShort() {
                        return (short)calcLong();
                    }
                    public int calcInt() {
                        return (int)calcLong();
                    }
                    public long calcLong() {
                        Object[] args = new Object[arguments.size()];
                        for(int i = 0; i<args.length; i++){
                            args[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (long)methodHandle.invokeWithArguments(args);
                        } catch (Throwable e) {
                            return RU.error(e);
                        }
                    }
                    // long to double or float can round large values, since a double holds 53 bits
                    // of precision and a float 24.
                    public double calcDouble() {
                        return calcLong();
                    }
                    public float calcFloat() {
                        return calcLong();
                    }
                };
            } else if (t == float.class) {
                calculate = new Calculate(){
                    public Object calc() {
                  return calcFloat();
                    }
                    // NaN compares unequal to 0, so a NaN result counts as true.
                    public boolean calcBoolean() {
                        return calcFloat() != 0;
                    }
                    // Casts from float to integer drop the fraction toward zero, so -2.7f gives
                    // -2; NaN gives 0, and calcInt and calcLong clamp values beyond their range to
                    // its ends.
                    public byte calcByte() {
                        return (byte)calcFloat();
                    }
                    public short calcShort() {
                        return (short)calcFloat();
                    }
                    public int calcInt() {
                        return (int)calcFloat();
                    }
                    public long calcLong() {
                        return (long)calcFloat();
                    }
                    // Widening float to double is exact.
                    public double calcDouble() {
                        return calcFloat();
                    }
                    public float calcFloat() {
                        Object[] args = new Object[arguments.size()];
                        for(int i = 0; i<args.length; i++){
                            args[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (float)methodHandle.invokeWithArguments(args);
                        } catch (Throwable e) {
                            return RU.error(e);
                        }
                    }
                };
            } else if (t == double.class) {
                calculate = new Calculate(){
                    public Object calc() {
                  return calcDouble();
                    }
                    public boolean calcBoolean() {
                        return calcDouble() != 0;
                    }
                    // The (byte) and (short) casts go through int first, so 300.9 becomes 300 and
                    // then 44 through calcByte.
                    public byte calcByte() {
                        return (byte)calcDouble();
                    }
                    public short calcShort() {
                        return (short)calcDouble();
                    }
                    public int calcInt() {
                        return (int)calcDouble();
                    }
                    public long calcLong() {
                        return (long)calcDouble();
                    }
                    public double calcDouble() {
                        Object[] args = new Object[arguments.size()];
                        for(int i = 0; i<args.length; i++){
                            args[i] = arguments.get(i).calculate.calc();
                        }
                        try {
                            return (double)methodHandle.invokeWithArguments(args);
                        } catch (Throwable e) {
                            return RU.error(e);
                        }
                    }
                    // Narrowing to float rounds to the nearest float; magnitudes beyond its range
                    // become infinity.
                    public float calcFloat() {
                        return (float)calcDouble();
                    }
                };
            }
        } else {
            // For any other return type (a reference, boolean, char or void), calc returns the
            // method result, boxed or null. Each typed getter coerces that result and calls the
            // method again.
            calculate = new Calculate(){
                // The handle's result comes back boxed; a method with a void return gives null.
                public Object calc() {
                    Object[] args = new Object[arguments.size()];
                    for(int i = 0; i<args.length; i++){
                        args[i] = arguments.get(i).calculate.calc();
                    }
                    try {
                        return methodHandle.invokeWithArguments(args);
                    } catch (Throwable e) {
                        return RU.error(e);
                    }
                }
                // A Number is true unless it is zero, so 0.5 counts as true. Text is true only for
                // "true" in any case. Any other non-null object is true, and null is false.
                public boolean calcBoolean() {
                    Object o = calc();
                    if (o instanceof Boolean)
                        return (Boolean)o;
                    else if (o instanceof Number)
                        return ((Number)o).doubleValue() != 0;
                    else if (o instanceof String)
                        return Boolean.parseBoolean((String) o);
                    else
                        return o != null;
                }
                // Numbers are narrowed by byteValue; text is parsed as decimal and throws
                // NumberFormatException when malformed or out of range, such as "200"; anything
                // else, null included, gives 0.
                public byte calcByte() {
                    Object o = calc();
                    if (o instanceof Number)
                        return ((Number)o).byteValue();
                    else if (o instanceof String)
                        return Byte.parseByte((String) o);
                    else
                        return 0;
                }
                public short calcShort() {
                    Object o = calc();
                    if (o instanceof Number)
                        return ((Number)o).shortValue();
                    else if (o instanceof String)
                        return Short.parseShort((String) o);
                    else
                        return 0;
                }
                // A Double 2.7 gives 2 and the text "42" gives 42, while a Boolean or null gives
                // 0.
                public int calcInt() {
                    Object o = calc();
                    if (o instanceof Number)
                        return ((Number)o).intValue();
                    else if (o instanceof String)
                        return Integer.parseInt((String) o);
                    else
                        return 0;
                }
                public long calcLong() {
                    Object o = calc();
                    if (o instanceof Number)
                        return ((Number)o).longValue();
                    else if (o instanceof String)
                        return Long.parseLong((String) o);
                    else
                        return 0;
                }
                // Double.parseDouble also accepts forms such as "1e3", giving 1000.0.
                public double calcDouble() {
                    Object o = calc();
                    if (o instanceof Number)
                        return ((Number)o).doubleValue();
                    else if (o instanceof String)
                        return Double.parseDouble((String) o);
                    else
                        return 0;
                }
                public float calcFloat() {
                    Object o = calc();
                    if (o instanceof Number)
                        return ((Number)o).floatValue();
                    else if (o instanceof String)
                        return Float.parseFloat((String) o);
                    else
                        return 0;
                }
            };
        }
    }
}
