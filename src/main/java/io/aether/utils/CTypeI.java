/*
 * Models a Java type as a raw class plus the resolved types of its arguments, built from
 * reflection Types. of(Class) caches plain classes in a concurrent map, while parameterized and
 * generic-array forms are built fresh and matched by equals. typeVars walks the supertype graph
 * breadth-first and binds each type variable it meets. resolveTypeArgs, resolveReturnType and
 * getComponent use those bindings to read inherited generic signatures as this type sees them.
 * getAllMethods walks the same graph to collect methods.
 */
package io.aether.utils;

import io.aether.utils.flow.Flow;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.slots.EventConsumer;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A type with its resolved type arguments. Two CTypeI of the same type are equal, and of(Class)
 * hands out one instance a class, so the constants below can be compared with ==.
 */
public final class CTypeI<T> {
    /**
     * Must stay above the constants: static initializers run in text order, so the of calls below
     * would otherwise find this map still null.
     */
    private static final Map<Class<?>, CTypeI<?>> CLASSES = new ConcurrentHashMap<>();

    /**
     * Keyed by the primitive class objects, so of(Boolean.class) gives a different instance from
     * BOOLEAN.
     */
    public static final CTypeI<Boolean> BOOLEAN = of(boolean.class);
    public static final CTypeI<Byte> BYTE = of(byte.class);
    public static final CTypeI<Short> SHORT = of(short.class);
    public static final CTypeI<Integer> INT = of(int.class);
    public static final CTypeI<Long> LONG = of(long.class);
    public static final CTypeI<Float> FLOAT = of(float.class);
    public static final CTypeI<Double> DOUBLE = of(double.class);
    public static final CTypeI<String> STRING = of(String.class);
    public static final CTypeI<boolean[]> BOOLEAN_ARR = of(boolean[].class);
    public static final CTypeI<byte[]> BYTE_ARR = of(byte[].class);
    public static final CTypeI<short[]> SHORT_ARR = of(short[].class);
    public static final CTypeI<int[]> INT_ARR = of(int[].class);
    public static final CTypeI<long[]> LONG_ARR = of(long[].class);

    private final Class<T> raw;
    /**
     * Empty for a plain class; for an array built from a GenericArrayType it holds the resolved
     * component.
     */
    private final CTypeI<?>[] args;

    private CTypeI(Class<T> raw, CTypeI<?>[] args) {
        this.raw = raw;
        this.args = args;
    }

    @SuppressWarnings("unchecked")
    public static <T> CTypeI<T> of(Class<T> type) {
        // computeIfAbsent gives concurrent callers the same instance for a class.
        return (CTypeI<T>) CLASSES.computeIfAbsent(type, c -> new CTypeI<>(c, new CTypeI<?>[0]));
    }

    /**
     * Type variables are looked up in vars; one that is not there stands for its first bound.
     */
    private static CTypeI<?> of(Type type, Map<TypeVariable<?>, CTypeI<?>> vars) {
        if (type instanceof Class) {
            return of((Class<?>) type);
        } else if (type instanceof ParameterizedType) {
            Type[] aa = ((ParameterizedType) type).getActualTypeArguments();
            CTypeI<?>[] args = new CTypeI<?>[aa.length];
            for (int i = 0; i < aa.length; i++) args[i] = of(aa[i], vars);
            // Built anew on each call, so resolving List<String> twice gives objects that are
            // equal but not identical.
            return new CTypeI<>((Class<?>) ((ParameterizedType) type).getRawType(), args);
        } else if (type instanceof GenericArrayType) {
            CTypeI<?> c = of(((GenericArrayType) type).getGenericComponentType(), vars);
            // T[] with T bound to String yields the class String[] with String kept as its one
            // argument.
            return new CTypeI<>(c.raw.arrayType(), new CTypeI<?>[]{c});
        } else if (type instanceof TypeVariable) {
            CTypeI<?> v = vars.get(type);
            // getBounds returns Object for an undeclared bound, so an unbound E becomes Object,
            // and an E extends Number becomes Number.
            return v != null ? v : of(((TypeVariable<?>) type).getBounds()[0], vars);
        } else {
            // Only the upper bound counts: ? extends X resolves to X, and ? super X resolves to
            // Object.
            return of(((WildcardType) type).getUpperBounds()[0], vars);
        }
    }

    /**
     * The type variables of this type and of all its supertypes, bound to what this type gives
     * them.
     */
    private Map<TypeVariable<?>, CTypeI<?>> typeVars() {
        Map<TypeVariable<?>, CTypeI<?>> res = new HashMap<>();
        TypeVariable<?>[] vv = raw.getTypeParameters();
        // Stops at the shorter array, so a CTypeI made by of(Class) binds none of its own
        // variables.
        for (int i = 0; i < vv.length && i < args.length; i++) res.put(vv[i], args[i]);
        List<Type> queue = new ArrayList<>();
        queue.add(raw);
        // The queue grows while it is read, giving a breadth-first walk in which a subtype is
        // handled before its supertypes.
        for (int q = 0; q < queue.size(); q++) {
            Type t = queue.get(q);
            Class<?> c = t instanceof Class ? (Class<?>) t : (Class<?>) ((ParameterizedType) t).getRawType();
            List<Type> supers = new ArrayList<>(Arrays.asList(c.getGenericInterfaces()));
            if (c.getGenericSuperclass() != null) supers.add(c.getGenericSuperclass());
            for (Type s : supers) {
                if (s instanceof ParameterizedType) {
                    Type[] aa = ((ParameterizedType) s).getActualTypeArguments();
                    TypeVariable<?>[] sv = ((Class<?>) ((ParameterizedType) s).getRawType()).getTypeParameters();
                    // Arguments resolve against the bindings found so far. For ArrayList<String>,
                    // ArrayList's E maps to String; List<E> then binds List's E to String, and
                    // Collection's E follows the same way. putIfAbsent keeps the first binding
                    // when an interface is reached twice.
                    for (int i = 0; i < aa.length; i++) res.putIfAbsent(sv[i], of(aa[i], res));
                }
                queue.add(s);
            }
        }
        return res;
    }

    public VarHandle getFieldVarHandle(String name) {
        try {
            // privateLookupIn grants access to private fields where the module opens the package;
            // only fields declared in raw itself are found.
            return MethodHandles.privateLookupIn(raw, MethodHandles.lookup())
                    .findVarHandle(raw, name, raw.getDeclaredField(name).getType());
        } catch (ReflectiveOperationException e) {
            return RU.error(e);
        }
    }

    public boolean isInstance(Object o) {
        return raw.isInstance(o);
    }

    public T cast(Object o) {
        return raw.cast(o);
    }

    public Class<T> getRaw() {
        return raw;
    }

    public Class<?> getRaw2() {
        return raw;
    }

    public String getRawSimpleName() {
        return raw.getSimpleName();
    }

    /**
     * Writes the simple name with the type arguments, such as List&lt;String&gt;.
     */
    public void getRawSimpleNameWithParameters(AString s) {
        s.add(raw.getSimpleName());
        // Arrays stop here, since their simple name such as String[] already shows the component.
        if (args.length == 0 || raw.isArray()) return;
        s.add('<');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) s.add(", ");
            args[i].getRawSimpleNameWithParameters(s);
        }
        s.add('>');
    }

    public boolean isEnum() {
        return raw.isEnum();
    }

    public T[] getEnumValues() {
        return RU.cast(raw.getEnumConstants());
    }

    public boolean isArray() {
        return raw.isArray();
    }

    public boolean instanceOf(Class<?> type) {
        return type.isAssignableFrom(raw);
    }

    public boolean instanceOf(CTypeI<?> type) {
        return instanceOf(type.raw);
    }

    /**
     * The element of an array, or the type argument of a Collection, ARFuture or EventConsumer;
     * null for any other type.
     */
    public <E> CTypeI<E> getComponent() {
        // Uses the resolved argument when there is one, else the component class.
        if (raw.isArray()) return RU.cast(args.length > 0 ? args[0] : of(raw.getComponentType()));
        for (Class<?> c : List.of(Collection.class, ARFuture.class, EventConsumer.class)) {
            // The first of the three that matches wins. For raw List the element resolves to
            // Object; for Collection itself made by of(Class), E has no binding and the result is
            // null.
            if (c.isAssignableFrom(raw)) return RU.cast(typeVars().get(c.getTypeParameters()[0]));
        }
        return null;
    }

    public <A extends Annotation> A getAnnotation(Class<A> type) {
        return raw.getAnnotation(type);
    }

    /**
     * The parameter types of a method of this type, as this type sees them.
     */
    public CTypeI<?>[] resolveTypeArgs(Method m) {
        // Variables of the declaring supertype are found in the map; the method's own type
        // variables are not, so they fall back to their bounds.
        Map<TypeVariable<?>, CTypeI<?>> vars = typeVars();
        Type[] pp = m.getGenericParameterTypes();
        CTypeI<?>[] res = new CTypeI<?>[pp.length];
        for (int i = 0; i < pp.length; i++) res[i] = of(pp[i], vars);
        return res;
    }

    public CTypeI<?> resolveReturnType(Method m) {
        return of(m.getGenericReturnType(), typeVars());
    }

    /**
     * The methods of this type and its supertypes, an overridden one once. Each is made
     * accessible where the module allows, so that a public method of a private class can be
     * invoked.
     */
    public Flow<Method> getAllMethods() {
        // Keeps insertion order, so methods of this class come before those of its supertypes.
        Map<String, Method> res = new java.util.LinkedHashMap<>();
        List<Class<?>> queue = new ArrayList<>();
        queue.add(raw);
        for (int q = 0; q < queue.size(); q++) {
            Class<?> c = queue.get(q);
            for (Method m : c.getDeclaredMethods()) {
                if (m.isBridge() || m.isSynthetic()) continue;
                // The key is the name plus the parameter classes; putIfAbsent keeps the subtype's
                // override. trySetAccessible returns false instead of throwing where access is
                // refused.
                if (res.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()), m) == null) m.trySetAccessible();
            }
            // The superclass is queued before the interfaces, and an interface reached twice adds
            // nothing new.
            if (c.getSuperclass() != null) queue.add(c.getSuperclass());
            queue.addAll(Arrays.asList(c.getInterfaces()));
        }
        return Flow.flow(res.values());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CTypeI)) return false;
        CTypeI<?> that = (CTypeI<?>) o;
        // Class objects are compared by identity; args are compared element by element with
        // equals, which recurses.
        return raw == that.raw && Arrays.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(raw, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        AString s = AString.of();
        getRawSimpleNameWithParameters(s);
        return s.toString();
    }
}
