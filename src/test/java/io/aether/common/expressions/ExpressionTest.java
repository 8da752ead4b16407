/*
 * Tests the expression tree: variables, literal arrays, binary operators, Not and Invoke are
 * prepared against a Ctx, which fixes each node's result type and fills its Calculate, then
 * evaluated through calc or the typed calc forms. The checks cover numeric widening, text
 * comparison and concatenation, type errors raised while preparing, variables read again on each
 * evaluation, and calling methods from the context by index. Helpers build contexts, operators and
 * invocations so each test states its tree in a single expression.
 */
package io.aether.common.expressions;

import io.aether.net.fastMeta.AetherException;
import io.aether.utils.CTypeI;
import io.aether.utils.RU;
import org.junit.jupiter.api.Test;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class ExpressionTest {

    /**
     * A Ctx of (class, value) pairs, one variable a pair.
     */
    static Ctx ctx(Object... typesAndValues) {
        Ctx c = new Ctx();
        // An odd trailing argument is dropped, since n rounds down.
        int n = typesAndValues.length / 2;
        CTypeI<?>[] types = new CTypeI<?>[n];
        c.variables = new Object[n];
        for (int i = 0; i < n; i++) {
            types[i] = CTypeI.of((Class<?>) typesAndValues[2 * i]);
            c.variables[i] = typesAndValues[2 * i + 1];
        }
        c.variablesTypes = RU.cast(types);
        return c;
    }

    /**
     * Sets both operands and returns the operator with its own type, so trees nest inside one
     * call; Lte is built through its constructor instead.
     */
    static <T extends BinOperator> T op(T o, Expression left, Expression right) {
        o.setLeft(left);
        o.setRight(right);
        return o;
    }

    static Variable v(int position) {
        return new Variable(position);
    }

    /**
     * Called on the root only: preparing the root also makes its operands ready, as the sum(x, y)
     * < z check shows.
     */
    static Calculate prepare(Expression e, Ctx c) {
        e.prepareForContext(c);
        return e.calculate;
    }

    @Test
    void buildPrepareAndEvaluateTrees() {
        // x=3, 2, y=4, z=1, a=false, b=true
        Ctx c = ctx(int.class, 3, int.class, 2, int.class, 4, int.class, 1, boolean.class, false, boolean.class, true);
        // (3 + 2) * 4 = 20, typed int.
        Mul mul = op(new Mul(), op(new Add(), v(0), v(1)), v(2));
        assertEquals(20, prepare(mul, c).calcInt());
        assertSame(CTypeI.INT, mul.type);
        // 3 / 4 is integer division, giving 0.
        assertEquals(0, prepare(op(new Div(), v(0), v(2)), c).calcInt());
        // (3 - 4) <= 1 is true.
        assertTrue(prepare(new Lte(op(new Sub(), v(0), v(2)), v(3)), c).calcBoolean());
        assertFalse(prepare(op(new Gte(), v(3), v(0)), c).calcBoolean());
        Not not = new Not();
        not.setTarget(op(new Or(), v(4), v(5)));
        // Not(false or true) is false; calc gives it boxed as Boolean.
        assertFalse(prepare(not, c).calcBoolean());
        assertEquals(Boolean.FALSE, not.calculate.calc());
        // Variables are read on every call, so a new value needs no new preparation.
        c.set(5, false);
        assertTrue(not.calculate.calcBoolean());
        c.set(0, 8);
        // (8 + 2) * 4 = 40.
        assertEquals(40, mul.calculate.calc());
    }

    @Test
    void arithmeticWidensToTheWidestOperand() {
        Ctx c = ctx(int.class, 65536, long.class, 65536L, double.class, 2.5, float.class, 2f, short.class, (short) 7,
                byte.class, (byte) 2);
        // int with int wraps; a long operand makes the whole product long
        Mul ii = op(new Mul(), v(0), v(0));
        // 65536 * 65536 = 2^32 overflows int to 0, and calcLong widens that 0, not the true
        // product.
        assertEquals(0L, prepare(ii, c).calcLong());
        Mul il = op(new Mul(), v(0), v(1));
        // With the long operand the product stays 4294967296.
        assertEquals(4294967296L, prepare(il, c).calc());
        assertSame(CTypeI.LONG, il.type);
        // a double or float operand makes it double
        Add id = op(new Add(), v(0), v(2));
        assertEquals(65538.5, prepare(id, c).calc());
        assertSame(CTypeI.DOUBLE, id.type);
        Sub sf = op(new Sub(), v(4), v(3));
        // short 7 minus float 2 gives 5.0, typed double.
        assertEquals(5.0, prepare(sf, c).calc());
        assertSame(CTypeI.DOUBLE, sf.type);
        // short and byte count as int: integer division, result type int
        Div sb = op(new Div(), v(4), v(5));
        // 7 / 2 = 3 with the remainder dropped.
        assertEquals(3, prepare(sb, c).calc());
        assertSame(CTypeI.INT, sb.type);
        // 7 / 2.5 = 2.8 in double, compared within 1e-9.
        assertEquals(2.8, prepare(op(new Div(), v(4), v(2)), c).calcDouble(), 1e-9);
        // 65536L / 2 = 32768L.
        assertEquals(32768L, prepare(op(new Div(), v(1), v(5)), c).calc());
        // an operator's type feeds its parent: (int * long) - int stays long
        assertEquals(4294967295L, prepare(op(new Sub(), op(new Mul(), v(0), v(1)), op(new Div(), v(5), v(5))), c).calcLong());
    }

    @Test
    void comparisonsUseTheWidestOperandAndTextForStrings() {
        // At 2^53 doubles stop holding every long: big + 1 and big become the same double, so only
        // a long comparison tells them apart.
        long big = 1L << 53;
        Ctx c = ctx(long.class, 4294967296L, int.class, 1, long.class, big + 1, long.class, big, double.class, 0.5,
                String.class, "9", int.class, 10, String.class, "b");
        // compared as long, not cut to int
        assertTrue(prepare(op(new Gte(), v(0), v(1)), c).calcBoolean());
        // 4294967296 cut to int is 0, which would make Gte false and Lt true; these results show a
        // long comparison.
        assertFalse(prepare(op(new Lt(), v(0), v(1)), c).calcBoolean());
        // As doubles, big + 1 <= big would come out true; false shows long precision is kept.
        assertFalse(prepare(new Lte(v(2), v(3)), c).calcBoolean());
        // a double operand compares as double
        assertTrue(prepare(op(new Lt(), v(4), v(1)), c).calcBoolean());
        assertFalse(prepare(new Lte(v(1), v(4)), c).calcBoolean());
        // A comparison's calcInt gives 0 for false and 1 for true.
        assertEquals(0, prepare(op(new Gte(), v(4), v(1)), c).calcInt());
        // any string operand compares text: "10" < "9"
        assertTrue(prepare(op(new Lt(), v(6), v(5)), c).calcBoolean());
        assertTrue(prepare(new Lte(v(5), v(5)), c).calcBoolean());
        // "b" >= "9" as text, since 'b' follows '9'; calcInt renders the true as 1.
        assertEquals(1, prepare(op(new Gte(), v(7), v(5)), c).calcInt());
        // 10 >= 9 as numbers, but "10" >= "9" is false as text.
        assertFalse(prepare(op(new Gte(), v(6), v(5)), c).calcBoolean());
        // and Add concatenates, giving a string to its parent
        Add cat = op(new Add(), v(6), v(5));
        // int 10 plus "9" concatenates to "109", typed STRING.
        assertEquals("109", prepare(cat, c).calc());
        assertSame(CTypeI.STRING, cat.type);
        // "109" < "b" because '1' sorts before 'b'.
        assertTrue(prepare(op(new Lt(), cat, v(7)), c).calcBoolean());
    }

    @Test
    void badOperandTypesFailWhenPrepared() {
        Ctx c = ctx(int.class, 1, boolean.class, true, String.class, "s", int[].class, new int[0]);
        // Sub, Mul and Div take numbers only, so boolean, String and int[] (positions 1 to 3) all
        // fail; Add and the comparisons also take text, so only boolean and int[] fail. Each bad
        // operand is tried on both sides, and the failure comes from prepare, before any
        // evaluation.
        List<Supplier<BinOperator>> numbersOnly = List.of(Sub::new, Mul::new, Div::new);
        List<Supplier<BinOperator>> numbersOrText = List.of(Add::new, Lt::new, Lte::new, Gte::new);
        for (Supplier<BinOperator> s : numbersOnly) {
            for (int bad : new int[]{1, 2, 3}) {
                assertThrows(AetherException.class, () -> prepare(op(s.get(), v(0), v(bad)), c));
                assertThrows(AetherException.class, () -> prepare(op(s.get(), v(bad), v(0)), c));
            }
        }
        for (Supplier<BinOperator> s : numbersOrText) {
            for (int bad : new int[]{1, 3}) {
                assertThrows(AetherException.class, () -> prepare(op(s.get(), v(0), v(bad)), c));
                assertThrows(AetherException.class, () -> prepare(op(s.get(), v(bad), v(0)), c));
            }
        }
        // a comparison gives a boolean, which is no number operand
        assertThrows(AetherException.class,
                () -> prepare(op(new Add(), op(new Lt(), v(0), v(0)), v(0)), c));
    }

    @Test
    void variablesByKind() {
        // The boolean variable holds null, which reads as false below.
        Ctx c = ctx(double.class, 0.5, boolean.class, null, String.class, "", long.class, 4294967296L);
        Calculate d = prepare(v(0), c);
        assertEquals(0.5, d.calcDouble());
        assertEquals(0, d.calcInt());
        // 0.5 truncates to 0 as an int, yet counts as true because it is nonzero.
        assertTrue(d.calcBoolean());
        Calculate b = prepare(v(1), c);
        assertFalse(b.calcBoolean());
        assertEquals(0, b.calcInt());
        c.set(1, true);
        // After setting true, the numeric form gives 1.
        assertEquals(1L, b.calcLong());
        Calculate s = prepare(v(2), c);
        // A string counts as true even when empty, but has no numeric value, so calcInt and
        // calcDouble throw.
        assertTrue(s.calcBoolean());
        assertEquals("", s.calc());
        assertThrows(AetherException.class, s::calcInt);
        assertThrows(AetherException.class, s::calcDouble);
        // 2^32 is true though its low 32 bits are zero, so truth is tested on the whole long; 0L
        // is false.
        assertTrue(prepare(v(3), c).calcBoolean());
        c.set(3, 0L);
        assertFalse(prepare(v(3), c).calcBoolean());
        // Making room for a lower index keeps the variables above it.
        c.checkVariable(1);
        assertEquals("", c.variables[2]);
    }

    @Test
    void literalArraysGiveTheArrayAndItsLength() {
        // Each literal array gives itself from calc and its length from the numeric forms,
        // narrowed as a Java cast would.
        LiteralArrayBoolean bools = new LiteralArrayBoolean();
        bools.value = new boolean[200];
        LiteralArrayInt8 bytes = new LiteralArrayInt8();
        bytes.value = new byte[3];
        LiteralArrayInt16 shorts = new LiteralArrayInt16();
        shorts.value = new short[4];
        LiteralArrayInt32 ints = new LiteralArrayInt32();
        ints.value = new int[5];
        LiteralArrayInt64 longs = new LiteralArrayInt64();
        longs.value = new long[40000];
        Ctx c = new Ctx();
        assertSame(bools.value, prepare(bools, c).calc());
        assertEquals(200, bools.calculate.calcInt());
        // Length 200 as a byte wraps to 200 - 256 = -56.
        assertEquals(-56, bools.calculate.calcByte());
        assertSame(CTypeI.BOOLEAN_ARR, bools.type);
        assertSame(bytes.value, prepare(bytes, c).calc());
        assertEquals(3L, bytes.calculate.calcLong());
        assertSame(CTypeI.BYTE_ARR, bytes.type);
        assertSame(shorts.value, prepare(shorts, c).calc());
        assertEquals(4.0, shorts.calculate.calcDouble());
        assertSame(CTypeI.SHORT_ARR, shorts.type);
        assertSame(ints.value, prepare(ints, c).calc());
        assertEquals(5f, ints.calculate.calcFloat());
        assertSame(CTypeI.INT_ARR, ints.type);
        assertSame(longs.value, prepare(longs, c).calc());
        // Length 40000 as a short wraps to 40000 - 65536 = -25536.
        assertEquals(-25536, longs.calculate.calcShort());
        assertSame(CTypeI.LONG_ARR, longs.type);
        ints.value = null;
        // The array is read at evaluation time: once it is null, calcBoolean gives false while
        // taking its length throws.
        assertFalse(ints.calculate.calcBoolean());
        assertThrows(NullPointerException.class, ints.calculate::calcInt);
    }

    public static int sum(int a, int b) {
        return a + b;
    }

    public static String hello(String name) {
        return "hello " + name;
    }

    public static String number() {
        return "42";
    }

    public static boolean isEven(int a) {
        return a % 2 == 0;
    }

    /**
     * cmdId is the index into the context's methods and methodHandles arrays.
     */
    static Invoke invoke(int cmdId, Expression... args) {
        Invoke inv = new Invoke();
        inv.cmdId = (byte) cmdId;
        inv.arguments = List.of(args);
        return inv;
    }

    @Test
    void invokeCallsTheMethodAtItsCmdId() throws Exception {
        Ctx c = ctx(int.class, 3, int.class, 4, String.class, "you", int.class, 10);
        // The array order sets the cmdIds used below: 0 hello, 1 sum, 2 number, 3 isEven.
        c.methods = new Method[]{ExpressionTest.class.getMethod("hello", String.class),
                ExpressionTest.class.getMethod("sum", int.class, int.class),
                ExpressionTest.class.getMethod("number"),
                ExpressionTest.class.getMethod("isEven", int.class)};
        // Each method gets a handle at the same index.
        c.methodHandles = new java.lang.invoke.MethodHandle[c.methods.length];
        for (int i = 0; i < c.methods.length; i++) {
            c.methodHandles[i] = MethodHandles.lookup().unreflect(c.methods[i]);
        }
        // sum(3 + 4, 4) = 11.
        Calculate sum = prepare(invoke(1, op(new Add(), v(0), v(1)), v(1)), c);
        assertEquals(11, sum.calc());
        assertEquals(11L, sum.calcLong());
        // sum(x, y) < z, prepared from its root
        Calculate less = prepare(op(new Lt(), invoke(1, v(0), v(1)), v(3)), c);
        // sum(3, 4) = 7 < 10.
        assertTrue(less.calcBoolean());
        // With x = 10, sum(10 + 4, 4) = 18 and sum(10, 4) = 14, which is no longer below 10.
        c.set(0, 10);
        assertEquals(18.0, sum.calcDouble());
        assertFalse(less.calcBoolean());
        assertEquals("hello you", prepare(invoke(0, v(2)), c).calc());
        Calculate num = prepare(invoke(2), c);
        // number returns the string "42", and the numeric forms still give 42.
        assertEquals(42, num.calcInt());
        assertEquals(42.0, num.calcDouble());
        // isEven(4) is true.
        assertTrue(prepare(invoke(3, v(1)), c).calcBoolean());
        // sum needs two arguments, so a call with one fails at prepare.
        assertThrows(AetherException.class, () -> prepare(invoke(1, v(0)), c));
    }
}
