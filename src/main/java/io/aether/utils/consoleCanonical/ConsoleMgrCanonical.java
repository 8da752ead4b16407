/*
 * Turns command-line tokens into reflective calls on a public API object and prints what they
 * return. The first token that is not an option names a method, either by its hyphenated lowercase
 * name or by its alias. Later tokens and `--key value` options become that method's arguments
 * after string-to-type conversion. The result is written to the console and, optionally, to a file
 * in a chosen format. The token list is shared mutable state: getByKey, getFlag and positional
 * binding each remove the tokens they consume, so the order of lookups decides what later steps
 * see. Methods marked Api return nested API objects, and resolution recurses into them with the
 * remaining tokens. Help mode reuses the same walk to print listings built from the nested
 * annotations.
 */
package io.aether.utils.consoleCanonical;

import io.aether.logger.Log;
import io.aether.logger.LogFilter;
import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMeta;
import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.Mods;
import io.aether.utils.RU;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.flow.Flow;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiFunction;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.EventConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static io.aether.utils.RU.cast;

public class ConsoleMgrCanonical {

    /**
     * Cache of lowercase flag name to presence; once computed, a flag is answered from here even
     * though its token has already been removed from args.
     */
    final Map<String, Boolean> flags = new ConcurrentHashMap<>();
    /**
     * Cache of lowercase option name to value; a ConcurrentHashMap stores no null values, so an
     * absent option is not cached and each later lookup scans args again.
     */
    final Map<String, String> vals = new ConcurrentHashMap<>();

    /**
     * String-to-value functions keyed by target type; converters for enum, collection and array
     * types are built and added lazily by convert.
     */
    private final Map<CTypeI<?>, AFunction<String, Object>> converters = new ConcurrentHashMap<>();
    /**
     * Format name to result type to byte serializer; result looks up the exact type key, with no
     * fallback to supertypes.
     */
    private final Map<String, Map<CTypeI<?>, ABiFunction<ResCtx, Object, byte[]>>> resultConverters = new ConcurrentHashMap<>();
    /**
     * Extra text appended to the end of every help listing when non-null.
     */
    public String footer;
    /**
     * Working token list; option lookups, method-name matching and positional binding remove
     * entries from it as they go.
     */
    List<String> args;
    /**
     * Copy of the starting tokens, used by showHelp to rerun resolution from the beginning in help
     * mode.
     */
    List<String> argsOrigin;
    /**
     * Once true, execute prints method and parameter listings instead of invoking methods.
     */
    boolean helpMode;
    /**
     * Source read for StdIn parameters; setStd can replace it.
     */
    InputStream stdin = System.in;

    /**
     * Root API object used as a starting point for command execution and nested API resolution.
     */
    Object rootApi;

    /**
     * Reassigned at the start of each execute overload, so a nested call replaces it before the
     * outer call reads it again.
     */
    private ARFuture<Object> executionResultFuture;

    /**
     * Creates a new console manager based on raw CLI arguments.
     *
     * @param args command-line arguments
     */
    public ConsoleMgrCanonical(String... args) {
        // Copies the tokens into a mutable list; an empty command line is treated as "help".
        this.args = new ObjectArrayList<>(args);
        if (this.args.isEmpty()) {
            this.args.add("help");
        }
        // Copies the varargs parameter, not this.args, so for an empty command line this list
        // stays empty and does not contain "help".
        argsOrigin = new ObjectArrayList<>(args);
        // Default converters for common types; String needs none because convert returns it
        // unchanged.
        regConverter(CTypeI.of(UUID.class), UUID::fromString);
        regConverter(CTypeI.of(File.class), s -> new File(s));
        regConverter(CTypeI.of(int.class), s -> Integer.parseInt(s));
        regConverter(CTypeI.of(long.class), s -> Long.parseLong(s));
        regConverter(CTypeI.of(short.class), s -> Short.parseShort(s));
        regConverter(CTypeI.of(byte.class), s -> Byte.parseByte(s));
        regConverter(CTypeI.of(float.class), Float::parseFloat);
        regConverter(CTypeI.of(double.class), Double::parseDouble);
        regConverter(CTypeI.of(URI.class), URI::create);
        regConverter(CTypeI.BOOLEAN, Boolean::parseBoolean);
        // Binary form of a UUID uses the FastMeta UUID serializer; a null result yields null
        // bytes.
        regResultConverter("bin", CTypeI.of(UUID.class), v -> {
            if (v == null)
                return null;
            DataInOut out = new DataInOut();
            FastMeta.META_UUID.serialize(FastFutureContext.STUB, v, out);
            return out.toArray();
        });
        // JSON form of a UUID or String is its text wrapped in double quotes, encoded as UTF-8.
        regResultConverter("json", CTypeI.of(UUID.class), v -> {
            if (v == null)
                return null;
            return ("\"" + v + "\"").getBytes(StandardCharsets.UTF_8);
        });
        regResultConverter("json", CTypeI.STRING, v -> {
            if (v == null)
                return null;
            return ("\"" + v + "\"").getBytes(StandardCharsets.UTF_8);
        });
    }

    /**
     * Registers converter for exported result to the particular format
     *
     * @param format (see format for --file-out-format and --console like)
     * @param type   type of result
     * @param f      converter to bytes which should be saved
     */
    public <T> void regResultConverter(String format, CTypeI<T> type, AFunction<T, byte[]> f) {
        // Adapts a plain value-to-bytes function to the context-aware form by ignoring the ResCtx
        // argument.
        regResultConverterCtx(format, type, (c, v) -> f.apply(cast(v)));
    }

    /**
     * Registers converter for exported result options
     */
    public <T> void regResultConverterCtx(String format, CTypeI<T> type, ABiFunction<ResCtx, T, byte[]> f) {
        // Creates the per-format map on first use; registering the same format and type again
        // replaces the earlier converter.
        resultConverters.computeIfAbsent(format, k -> new ConcurrentHashMap<>())
                .put(type, cast(f));
    }

    String getByKey(String key) {
        // Lowercasing here and on each token makes option names case-insensitive, while values
        // keep their case.
        key = key.toLowerCase();

        if (vals.containsKey(key) && vals.get(key) == null) {
            return null;
        } else {
            // Scans args for the first matching token, removes the option together with its value
            // so positional binding never sees them, and caches the value in vals.
            return vals.computeIfAbsent(key, kk -> {
                String option = "--" + kk.toLowerCase();
                String optionPrefix = "--" + kk.toLowerCase() + "=";

                Iterator<String> it = args.iterator();
                while (it.hasNext()) {
                    String orig = it.next();
                    String k = orig.toLowerCase();
                    // Separate-token form: with args [--file-out, out.txt, cmd] and key "file-out"
                    // this returns "out.txt" and leaves args as [cmd].
                    if (k.equals(option)) {
                        if (!it.hasNext()) {
                            // An option given as the last token with nothing after it is an error,
                            // not an absent value.
                            throw new UnsupportedOperationException("Value not set for key: " + option);
                        }
                        // Removal goes through the iterator so the scan stays valid: first the
                        // option token, then the value token after it.
                        it.remove();
                        String r = it.next();
                        it.remove();
                        return r;
                    } else if (k.startsWith(optionPrefix)) {
                        // Inline form: "--Console=JSON" with key "console" removes the token and
                        // returns "JSON".
                        it.remove();
                        // keep the value's original case and any '=' inside it
                        return orig.substring(optionPrefix.length());
                    }
                }
                return null;
            });
        }

    }


    boolean getFlag(String flag) {
        // Matches only the bare "--name" token, case-insensitively, removes its first occurrence
        // and caches the answer; with [--with-types, foo] the result is true and args becomes
        // [foo].
        return flags.computeIfAbsent(flag.toLowerCase(), key -> {
            String option = "--" + key.toLowerCase();
            Iterator<String> it = args.iterator();
            while (it.hasNext()) {
                String k = it.next().toLowerCase();
                if (k.equals(option)) {
                    it.remove();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Registers custom converter from CLI string to argument value type.
     *
     * @param type target parameter type
     * @param f    conversion function
     */
    public void regConverter(CTypeI<?> type, AFunction<String, Object> f) {
        // Replaces any converter already registered for the same type key.
        converters.put(type, f);
    }


    public Object convert(CTypeI<?> type, String s) {
        // String targets skip the converter table and receive the raw token.
        if (type.instanceOf(String.class)) {
            return s;
        }
        AFunction<String, Object> f = converters.get(type);
        if (f == null) {
            if (type.isEnum()) {
                // Enum values are looked up by exact constant name; an unknown name makes
                // Enum.valueOf throw IllegalArgumentException.
                f = v -> Enum.valueOf((Class) cast(type.getRaw()), v);
                converters.put(type, f);
                return f.apply(s);
            } else if (type.instanceOf(Collection.class)) {
                // Element type of the collection; each element is converted recursively, so the
                // element type follows the same rules.
                CTypeI<Object> c = type.getComponent();
                f = v -> {
                    // Splits on commas not preceded by a backslash, and the backslash stays in the
                    // element: "a,b\,c" becomes ["a", "b\,c"].
                    String vv[] = v.split("(?<=[^\\\\]),");
                    Object o;
                    // List targets get an ObjectArrayList and Set targets an ObjectOpenHashSet;
                    // any other collection type throws when the converter runs.
                    if (type.instanceOf(List.class)) {
                        o = new ObjectArrayList();
                    } else if (type.instanceOf(Set.class)) {
                        o = new ObjectOpenHashSet<>();
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    for (String e : vv) {
                        ((Collection) o).add(cast(convert(c, e)));
                    }
                    return cast(o);
                };
                // The built converter is cached, so later values of the same type skip this
                // branch.
                converters.put(type, f);
                return f.apply(s);
            } else if (type.isArray()) {
                CTypeI<Object> c = type.getComponent();
                f = v -> {
                    // Arrays split on every comma; "1,2,3" for an int array gives three elements,
                    // each converted by the component converter.
                    String vv[] = v.split(",");
                    Object res = Array.newInstance(c.getRaw2(), vv.length);
                    int i = 0;
                    for (String e : vv) {
                        Array.set(res, i++, convert(c, e));
                    }
                    return cast(res);
                };
                converters.put(type, f);
                return f.apply(s);
            }
            // Reached when no converter is registered and the type is not an enum, collection or
            // array.
            throw new IllegalStateException("converter not found for " + type);
        }
        return f.apply(s);
    }

    /**
     * Converts a camelCase name to hyphenated lowercase. An uppercase letter or digit that follows
     * a lowercase run starts a new hyphenated segment. "fileOutFormat" becomes "file-out-format",
     * and "getURL" becomes "get-url" because the consecutive capitals stay in one segment.
     */
    String convertMethodName(String s) {
        StringBuilder sb = new StringBuilder();
        boolean flag = true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (flag) {
                if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
                    sb.append(Character.toLowerCase(ch));
                } else {
                    flag = false;
                    sb.append(ch);
                }
            } else {
                if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
                    sb.append("-").append(Character.toLowerCase(ch));
                    flag = true;
                } else {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Builds the detailed help for one method. It starts with the alias and hyphenated name, then
     * the Doc text and the examples. One block per parameter follows: "#" marks StdIn, "<name>"
     * marks a required parameter, and a dim "[--alias|--name (default)]" marks an optional one.
     */
    String buildHelpForMethod(CTypeI<?> owner,Method m) {
        AString s = AString.of();

        s.add("Method: ");
        if (m.isAnnotationPresent(Alias.class)) {
            s.add(m.getAnnotation(Alias.class).value()).add(", ");
        }
        s.add(convertMethodName(m.getName())).add("\n");
        Doc d = m.getAnnotation(Doc.class);
        if (d != null) {
            s.add(d.value()).add("\n");
        }
        Example[] examples = m.getAnnotationsByType(Example.class);
        for (Example ex : examples) {
            s.styleForeground(AString.Style.BRIGHT, 150, 255, 150)
                    .add(buildExampleString(ex.value())).styleClear();
        }

        Parameter[] parameters = m.getParameters();
        // Parameter types resolved against the owner's generic arguments, indexed in step with
        // parameters.
        CTypeI<?>[] pt = owner.resolveTypeArgs(m);

        s.add("\n");
        // Reading the flag also removes "--with-types" from args.
        boolean withTypes = getFlag("with-types");
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];

            // Start offset of this parameter's label; the label width measured from here is used
            // to align the doc column.
            int len = s.length();
            s.addSpace(4);
            Optional option = p.getAnnotation(Optional.class);
            if (p.isAnnotationPresent(StdIn.class)) {
                s.add("#");
            }
            if (option != null) {
                s.style(AString.Style.DIM).add("[");
            } else {
                s.add("<");
            }

            Alias alias = p.getAnnotation(Alias.class);

            if (alias != null) {
                if (option != null) {
                    s.add("--");
                }
                s.add(alias.value());
                if (option != null) {
                    s.add("|");
                }
            }

            if (option != null) {
                s.add("--");
            }

            // Optional parameters always show their name; required ones show it only when they
            // have no alias, since the alias replaces it.
            if (option != null || alias == null) {
                s.add(convertMethodName(p.getName()));
            }

            if (withTypes) {
                s.style(AString.Style.DIM);
                s.add(":").add(pt[i]);
                s.styleClear();
            }

            if (option != null) {
                if (!option.value().isEmpty()) {
                    s.color(AString.Color.GREEN).add(" (").add(option.value()).add(")").styleClear();
                }
                s.add("]").styleClear();
            } else {
                s.add(">");
            }
            int lenD = s.calcVisibleSymbols(len);
            Doc paramDoc = p.getAnnotation(Doc.class);
            if (paramDoc != null) {
                s.addWithAlign(70, lenD, 30, paramDoc.value());
            }
            Example[] paramExamples = p.getAnnotationsByType(Example.class);
            if (paramExamples.length > 0) {
                for (Example example : paramExamples) {
                    s.styleForeground(AString.Style.BRIGHT, 150, 255, 150)
                            .addWithAlign(70, paramDoc == null ? lenD : 0, 30, buildExampleString(example.value()))
                            .styleClear();
                }
            }
            // With neither doc nor examples, the label line is ended explicitly.
            if (paramDoc == null && paramExamples.length == 0) {
                s.add("\n");
            }

            // Enum parameters also list their constants, which are the accepted values.
            if (pt[i].isEnum()) {
                s.style(AString.Style.ITALIC)
                        .addSpace(4)
                        .add("Possible values: ")
                        .add(Flow.flow(pt[i].getEnumValues())
                                .map(v -> AString.of().style(AString.Style.BRIGHT)
                                        .style(AString.Style.ITALIC)
                                        .add((Enum) v)
                                        .styleClear()
                                ).join(", "))
                        .styleClear()
                        .add("\n")
                ;
            }
            if (p.isAnnotationPresent(StdIn.class)) {
                s.style(AString.Style.ITALIC)
                        .addSpace(4)
                        .add("The argument can accept data from standard input\n")
                        .styleClear()
                ;
            }

            s.add("\n");
        }
        // Every method help ends with the text about common output options.
        addRequiredHelp(s);

        return s.toString();
    }

    /**
     * Executes specific API method with CLI-parsed parameters.
     *
     * @param type current API object type used for argument type resolution
     * @param api  target API instance
     * @param m    method to execute
     * @return future with the invocation callback or result
     */
    public ARFuture<Object> execute(CTypeI<?> type, Object api, Method m) {
        // Invokes one method: binds arguments from args, converts them, calls the method
        // reflectively, then routes the result by its type.
        executionResultFuture = ARFuture.make();
        // Declared return type resolved against the owner's generics; it may be narrowed later to
        // the runtime class of the result.
        CTypeI<?> rt = type.resolveReturnType(m);
        // Output options are read before binding so their tokens are removed from args wherever
        // they appear and never taken as positional values.
        String fileOutFormat = getByKey("file-out-format");
        String fileOut = getByKey("file-out");
        String consoleFormat = getByKey("console");
        String fileAppend = getByKey("file-out-append");
        // In help mode an Api method is not invoked; help continues on its return type with a null
        // instance, while other methods print their own detailed help.
        if (helpMode) {
            if (m.isAnnotationPresent(Api.class)) {
                return execute(rt, null);
            }

            result(CTypeI.STRING, buildHelpForMethod(type, m), fileOut, fileOutFormat, consoleFormat,fileAppend);

            executionResultFuture.tryDone(null);
            return executionResultFuture;
        }
        // Slots for optional parameters that resolve to no value are left null.
        Object[] argValues = new Object[m.getParameterCount()];
        CTypeI<?>[] pt = type.resolveTypeArgs(m);

        // Skips leading option tokens to find the first positional one: a "--name=value" token
        // counts as one, any other "--" token as two. For [--x, 1, --y=2, foo], argIndex ends at
        // 3.
        int argIndex = 0;
        while (argIndex < args.size()) {
            String a = args.get(argIndex);
            if (!a.startsWith("--")) {
                break;
            } else if (a.matches("--\\w+=.*")) {
                argIndex++;
                continue;
            }
            argIndex += 2;
        }
        for (int i = 0; i < argValues.length; i++) {
            Parameter p = m.getParameters()[i];
            Alias alias = p.getAnnotation(Alias.class);
            String paramName = convertMethodName(p.getName());
            String aliasName = alias == null ? null : alias.value();
            Optional optional = p.getAnnotation(Optional.class);
            if (optional == null) {
                String val;

                // Checking the flag first consumes "--stdin" even when this parameter is not
                // StdIn; with the flag, a StdIn parameter reads all of standard input, decoded
                // with the platform default charset.
                if (getFlag("stdin") && p.isAnnotationPresent(StdIn.class)) {
                    try {
                        val = new String(stdin.readAllBytes());
                    } catch (IOException e) {
                        RU.error(e);
                        executionResultFuture.error(e);
                        return executionResultFuture;
                    }
                } else {
                    // Each required parameter takes the first positional token at argIndex and
                    // removes it, so required parameters bind to positional values in declaration
                    // order.
                    val = argIndex < args.size() ? args.remove(argIndex) : null;
                }

                // A missing required value fails the future instead of throwing.
                if (val == null) {
                    IllegalStateException ex = new IllegalStateException("Value is not specified for: "
                            + convertMethodName(p.getName()));
                    executionResultFuture.error(ex);
                    return executionResultFuture;
                }
                // Conversion failures, such as a NumberFormatException, are thrown to the caller
                // and not put into the future.
                argValues[i] = convert(pt[i], val);
            } else {
                String val;

                // Boolean optional parameters are bare flags: present gives "true", absent gives
                // "false".
                if (pt[i].getRaw2() == boolean.class || pt[i].getRaw2() == Boolean.class) {
                    val = String.valueOf(getFlag(paramName));
                } else {
                    // Because getByKey caches, a parameter named like an output option gets the
                    // value read before binding, even though its tokens are already gone.
                    val = getByKey(paramName);
                }
                if (val == null && aliasName != null) {
                    if (pt[i].getRaw2() == boolean.class || pt[i].getRaw2() == Boolean.class) {
                        val = AString.of().add(getFlag(aliasName)).toString();
                    } else {
                        val = getByKey(aliasName);
                    }
                }

                // An empty Optional value means there is no default, so val stays null.
                if(val == null && !optional.value().isEmpty()){
                    val = optional.value();
                }

                // Optional StdIn parameters fall back to standard input without needing "--stdin".
                if (val == null && p.isAnnotationPresent(StdIn.class)) {
                    try {
                        val = new String(stdin.readAllBytes());
                    } catch (IOException e) {
                        RU.error(e);
                        executionResultFuture.error(e);
                        return executionResultFuture;
                    }
                }
                // A method parameter named file-out, file-out-format, console or file-out-append
                // also overrides the matching output setting for this call.
                if (Objects.equals(paramName, "file-out") || Objects.equals(aliasName, "file-out")) {
                    fileOut = val;
                }
                if (Objects.equals(paramName, "file-out-format") || Objects.equals(aliasName, "file-out-format")) {
                    fileOutFormat = val;
                }

                if (Objects.equals(paramName, "console") || Objects.equals(aliasName, "console")) {
                    consoleFormat = val;
                }
                if (Objects.equals(paramName, "file-out-append") || Objects.equals(aliasName, "file-out-append")) {
                    fileAppend = val;
                }

                if (val != null) {
                    argValues[i] = convert(pt[i], val);
                }
            }
        }


        // Effectively final copies for the result callbacks below.
        final String fileOut1 = fileOut;
        final String fileOutFormat1 = fileOutFormat;
        String fileAppend1 = fileAppend;
        final String consoleFormat1 = consoleFormat;

        Object res;
        try {
            // Any exception thrown by the method arrives wrapped in InvocationTargetException; it
            // is unwrapped so the future carries the method's own exception.
            res = m.invoke(api, argValues);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            executionResultFuture.error(e.getCause());
            return executionResultFuture;
        } catch (Exception e) {
            executionResultFuture.error(e);
            return executionResultFuture;
        }
        // Narrows the type to the runtime class when that class is a subtype, so a method declared
        // to return Object that returns a UUID uses the UUID converters.
        if (res != null) {
            CTypeI<?> resType = CTypeI.of(res.getClass());
            if (resType.instanceOf(rt)) {
                rt = resType;
            }
        }
        if (rt.instanceOf(Void.TYPE)) {
            executionResultFuture.tryDone(null);
        } else if (rt.instanceOf(AFuture.class)) {
            AFuture future = cast(res);
            future.to(() -> executionResultFuture.tryDone(null))
                    .onError(executionResultFuture::error);
        } else if (rt.instanceOf(EventConsumer.class)) {
            EventConsumer eventConsumer = cast(res);

            final CTypeI<?> finalRt = rt;
            eventConsumer.add(v -> {
                CTypeI<Object> c = finalRt.getComponent();
                if (c == null) {
                    c = CTypeI.of(Object.class);
                }
                if (v != null) {
                    CTypeI<?> valueType = CTypeI.of(v.getClass());
                    if (valueType.instanceOf(c)) {
                        c = cast(valueType);
                    }
                }
                // For an Api method, each event is treated as a nested API object and resolution
                // continues on it.
                if (m.isAnnotationPresent(Api.class)) {
                    execute(c, v).to(executionResultFuture);
                } else {
                    result(c, v, fileOut1, fileOutFormat1, consoleFormat1, fileAppend1);
                    executionResultFuture.tryDone(v);
                }
            });
        } else if (rt.instanceOf(ARFuture.class)) {
            ARFuture future = cast(res);

            final CTypeI<?> finalRt = rt;
            future.to((AConsumer) v -> {
                CTypeI<Object> c = finalRt.getComponent();
                if (c == null) {
                    c = CTypeI.of(Object.class);
                }
                if (v != null) {
                    CTypeI<?> valueType = CTypeI.of(v.getClass());
                    if (valueType.instanceOf(c)) {
                        c = cast(valueType);
                    }
                }
                if (m.isAnnotationPresent(Api.class)) {
                    execute(c, v).to(executionResultFuture);
                } else {
                    result(c, v, fileOut1, fileOutFormat1, consoleFormat1, fileAppend1);
                    executionResultFuture.tryDone(v);
                }
            }).onError((AConsumer<Throwable>) executionResultFuture::error);
        } else {
            // A plain return value is either descended into as a nested API object (Api methods)
            // or printed.
            if (m.isAnnotationPresent(Api.class)) {
                execute(rt, res).to(executionResultFuture);
            } else {
                result(rt, res, fileOut, fileOutFormat, consoleFormat, fileAppend);
                executionResultFuture.tryDone(res);
            }
        }

        return executionResultFuture;
    }


    /**
     * Writes a result to an optional file and always to the console. Each output looks up a
     * registered converter for its format and exact type, falls back to AString text for "human",
     * and otherwise throws.
     */
    public void result(CTypeI<?> type, Object val, String fileOutStr, String fileOutFormatStr, String consoleFormatStr,String fileAppend) {
        if (fileOutFormatStr == null) {
            // The file format defaults to "human" and is lowercased; the console format below is
            // used as given, so its case must match a registered name.
            fileOutFormatStr = "human";
        } else {
            fileOutFormatStr = fileOutFormatStr.toLowerCase();
        }


        // Context handed to converters; a converter may set fileName to change where the file
        // goes.
        ResCtx ctx = new ResCtx();

        if(fileAppend != null){
            // Boolean.parseBoolean yields true only for "true", in any case.
            ctx.append = Boolean.parseBoolean(fileAppend);
        }
        if (fileOutStr != null) {
            File f = new File(fileOutStr);
            Map<CTypeI<?>, ABiFunction<ResCtx, Object, byte[]>> formatMap = resultConverters.get(fileOutFormatStr);
            byte[] data;
            if (formatMap != null && formatMap.get(type) != null) {
                var ff = formatMap.get(type);
                data = ff.apply(ctx, val);
                // The converter's name is appended to the given path: "out" with fileName "a.bin"
                // writes to "out-a.bin".
                if(ctx.fileName != null){
                    f = new File(fileOutStr + "-" + ctx.fileName);
                }
            } else if (fileOutFormatStr.equals("human")) {
                // Any type can be written in human form through its AString text.
                data = AString.of().add(val).getBytes();
            } else {
                throw new UnsupportedOperationException("unsupported format [" + fileOutFormatStr + "] for: " + val);
            }
            try {
                // An existing file is appended to when "--file-out-append" is present and
                // truncated otherwise; a missing file is created. Write errors are reported
                // through RU.error and not thrown.
                Files.write(Paths.get(f.toURI()),
                        data,
                        f.exists() ? (getFlag("file-out-append") ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING) : StandardOpenOption.CREATE
                );
            } catch (Exception e) {
                RU.error(e);
            }
        }

        if (consoleFormatStr == null) {
            consoleFormatStr = "human";
        }
        Map<CTypeI<?>, ABiFunction<ResCtx, Object, byte[]>> formatMap = resultConverters.get(consoleFormatStr);
        // Registered converters write raw bytes to stdout; for example, "--console json" with an
        // int result has no converter and throws UnsupportedOperationException.
        if (formatMap != null && formatMap.get(type) != null) {
            byte[] data = formatMap.get(type).apply(ctx, val);
            try {
                System.out.write(data);
                System.out.flush();
            } catch (IOException e) {
                RU.error(e);
            }
        } else if (consoleFormatStr.equals("human")) {
            System.out.println(AString.of().add(val));
        } else {
            throw new UnsupportedOperationException("unsupported format [" + consoleFormatStr + "] for: " + val);
        }
    }


    /**
     * @return application name
     */
    public String getAppName() {
        // Used in help hints and for the exCmd placeholder in examples; being public and
        // non-final, a subclass can return another name.
        return "app";
    }


    /**
     * Executes bound api.
     *
     * @param api api object
     * @return future with the execution result
     */
    public ARFuture<Object> execute(Object api) {
        // Matching is case-insensitive, so "--loggerConsole" is found, and its token is consumed.
        if (getFlag("loggerConsole")) {
            Log.printConsoleColored(new LogFilter());
        }
        // Only the first call records the root, so showHelp always restarts from the outermost
        // API.
        if (rootApi == null) {
            rootApi = api;
        }
        return execute(CTypeI.of(api.getClass()), api);
    }

    /**
     * Public methods of the type, including inherited ones, minus those declared by Object; these
     * are the commands the type offers.
     */
    private Flow<Method> getMethods(CTypeI<?> type) {
        return type.getAllMethods()
                .filter(m -> Mods.isPublic(m))
                .filter(m -> m.getDeclaringClass() != Object.class);
    }

    /**
     * Lists every command of a type on one line each: "<name|alias>", then required parameters,
     * then optional ones. Doc and examples are aligned to a column, nested Api methods get a
     * pointer to their own help, and each entry ends with a separator. The whole listing goes
     * through result, so output options apply to it.
     */
    private void printHelpApi(CTypeI<?> type) {
        AString s = AString.of();

        s.style(AString.Style.BRIGHT, AString.Color.ORANGE);
        s.add("List methods ").add(type.getRawSimpleName()).add("\n");
        Doc d = type.getAnnotation(Doc.class);
        if (d != null) {
            s.add(d.value()).add("\n\n");
        }
        s.styleClear();
        boolean withTypes = getFlag("with-types");

        // Required parameters are collected in requiredParams and optional ones in
        // optionalParams, so required ones are always listed first.
        for (Method m : getMethods(type)) {

            // Start offset of this entry, used to measure the label width for alignment.
            int len = s.length();
            s.add("<");
            String cmdName = convertMethodName(m.getName());
            s.add(cmdName);
            Alias alias = m.getAnnotation(Alias.class);
            if (alias != null) {
                s.add("|").add(alias.value());
            }
            s.add(">");
            AString requiredParams = AString.of();
            AString optionalParams = AString.of();
            Parameter parameters[] = m.getParameters();
            CTypeI<?>[] pt = type.resolveTypeArgs(m);
            for (int i = 0; i < parameters.length; i++) {
                Parameter p = parameters[i];
                Optional option = p.getAnnotation(Optional.class);
                AString ss;
                if (option == null) {
                    ss = requiredParams;
                } else {
                    ss = optionalParams;
                }

                ss.add(" ");
                Alias aliasParam = p.getAnnotation(Alias.class);
                if (option == null) {
                    ss.add("<");
                    if (aliasParam == null) {
                        ss.add(convertMethodName(p.getName()));
                    } else {
                        ss.add(aliasParam.value());
                    }
                    if (withTypes) {
                        ss.style(AString.Style.DIM);
                        ss.add(":");
                        pt[i].getRawSimpleNameWithParameters(ss);
                        ss.styleClear();
                    }
                    ss.add(">");
                } else {
                    ss.style(AString.Style.DIM);
                    ss.add("[");
                    ss.add("--");
                    ss.add(convertMethodName(p.getName()));
                    if (aliasParam != null) {
                        ss.add("|--");
                        ss.add(aliasParam.value());
                    }
                    if (!option.value().isBlank()) {
                        ss.color(AString.Color.GREEN).add(" (").add(option.value()).add(")").styleClear().style(AString.Style.DIM);
                    }
                    if (withTypes) {
                        ss.add(":");
                        pt[i].getRawSimpleNameWithParameters(ss);
                    }
                    ss.add("]");
                    ss.style(AString.Style.CLEAR);
                }
            }
            s.add(requiredParams).add(optionalParams);

            Doc doc = m.getAnnotation(Doc.class);
            int lend = s.calcVisibleSymbols(len);


            if (doc != null) {
                s.styleForeground(AString.Style.ITALIC, 250, 250, 250)
                        .addWithAlign(70, lend, 60, doc.value())
                        .styleClear();
                // After the first aligned text the label width is reset to 0, so further lines
                // start at the left edge.
                lend = 0;
            }
            Example[] examples = m.getAnnotationsByType(Example.class);
            for (Example example : examples) {
                s.styleForeground(AString.Style.BRIGHT, 150, 255, 150)
                        .addWithAlign(70, lend, 60, buildExampleString(example.value())).styleClear();
                lend = 0;
            }
            if (m.isAnnotationPresent(Api.class)) {
                // Hint command built from the non-option tokens still in args plus the method
                // name; with args [net] and method "peers" it reads "app help net peers".
                s.addWithAlign(70, lend, 60,
                        AString.of().add("To view details, see ").style(AString.Style.BRIGHT).add(getAppName()).add(" help " + Flow.flow(args).filterNot(a -> a.startsWith("--")).join(" ") + " " + cmdName).styleClear().toString()
                );
            } else {
                if(doc == null && examples.length == 0) {
                    s.add("\n");
                }
            }
            s.repeat(150, "⎼").add("\n");

        }

        addRequiredHelp(s);
        result(CTypeI.STRING, s.toString(), getByKey("file-out"), getByKey("file-out-format"), getByKey("console"),getByKey("file-out-append"));
    }

    /**
     * Resolves command argument and executes API call.
     *
     * @param type API object type
     * @param api  concrete API object
     * @return future with the command execution result
     */
    public ARFuture<Object> execute(CTypeI<?> type, Object api) {
        // Resolves the next command name against the methods of type and dispatches to it, or
        // falls into help when nothing is named or nothing matches.
        executionResultFuture = ARFuture.make();
        // Same leading-option skip as in the method overload; argIndex ends at the first
        // positional token.
        int argIndex = 0;
        while (argIndex < args.size()) {
            String a = args.get(argIndex);
            if (!a.startsWith("--")) {
                break;
            } else if (a.matches("--\\w+=.*")) {
                argIndex++;
                continue;
            }
            argIndex += 2;
        }

        // No positional token left: help mode lists this type's methods; otherwise the missing
        // method is reported and full help is shown.
        if (argIndex >= args.size()) {
            if (helpMode) {
                printHelpApi(type);
                executionResultFuture.tryDone(null);
            } else {
                System.err.println("Method is not specified: " + AString.of().add(args));
                showHelp();
                executionResultFuture.tryDone(null);
            }
            return executionResultFuture;
        }
        String a = args.get(argIndex).toLowerCase();
        // "help" switches on help mode, is removed, and resolution restarts on the same object
        // with the remaining tokens.
        if (a.equals("help")) {
            helpMode = true;
            args.remove(a);
            execute(type, api).to(executionResultFuture);
        } else {
            // The first method whose hyphenated name or alias equals the token wins; the token is
            // removed before its arguments are bound.
            for (Method m : getMethods(type)) {
                Alias aliasAnnotation = m.getAnnotation(Alias.class);
                String alias = aliasAnnotation == null ? null : aliasAnnotation.value();
                if (convertMethodName(m.getName()).equals(a) || (alias != null && alias.equals(a))) {
                    args.remove(a);
                    execute(type, api, m).to(executionResultFuture);
                    return executionResultFuture;
                }
            }
            // In help mode an unmatched token just lists the current type's methods.
            if (helpMode) {
                printHelpApi(type);
                executionResultFuture.tryDone(null);
            } else {
                System.out.println("Method is not found: " + AString.of().add(args));

                // Drops the unknown token from the saved tokens so the help rerun does not try to
                // resolve it again.
                argsOrigin.remove(a);
                showHelp();
                executionResultFuture.tryDone(null);
            }
        }
        return executionResultFuture;
    }

    /**
     * Reruns resolution from rootApi in help mode with the original tokens, so help describes the
     * path typed up to the failing point.
     */
    private void showHelp() {
        helpMode = true;
        args = new ObjectArrayList<>(argsOrigin);

        execute(rootApi);
    }


    /**
     * Appends the text on the options every command accepts, followed by the optional footer.
     */
    private void addRequiredHelp(AString s) {
        s.add("\n");
        s.add("The options are available for all commands and allow you to specify the output format for the command execution.\n");
        s.style(AString.Style.BRIGHT);
        s.add("--console <format>\n");
        s.add("--file-out <file-name>\n");
        s.add("--file-out-append <true|false>\n");
        s.add("--file-out-format <format>\n\n");
        s.add("--loggerConsole\n\n");
        s.styleClear();
        s.add("Possible values for the format: ").style(AString.Style.BRIGHT).add("human").styleClear()
                .add(", ").style(AString.Style.BRIGHT).add("json").styleClear()
                .add(", ").style(AString.Style.BRIGHT).add("bin").styleClear().add("\n");
        s.add("if the command supports an additional output format, this will be indicated in the help information.\n\n");

        s.add("If the argument is marked with the ").style(AString.Style.BRIGHT).add("#").styleClear().add(" symbol in the help information, you can use the ").style(AString.Style.BRIGHT).add("--stdin").styleClear().add(" option to specify the need to read the argument value from the standard input.\n");
        s.add("Use the ").style(AString.Style.BRIGHT).add("--with-types").styleClear().add(" option to display the background information with the types of arguments.");
        s.add("\n");
        if (footer != null) {
            s.add(footer);
        }


    }

    /**
     * Prefixes "Example: " and expands placeholders in the text; only "exCmd" is known and becomes
     * the app name, and any other name becomes "???".
     */
    private String buildExampleString(String s) {
        AString ss = AString.of();
        ss.add("Example: ").addVars(s, name -> {
            switch (name.toString()) {
                case "exCmd":
                    return getAppName();
                default:
                    return "???";
            }
        });
        return ss.toString();
    }

    /**
     * Per-call context passed to result converters; a converter can read whether appending was
     * requested and set a file-name suffix.
     */
    public class ResCtx{
        String fileName;
        StandardOpenOption fileMode;
        boolean toFile;
        boolean append;
        
        /**
         * true selects APPEND, false selects TRUNCATE_EXISTING.
         */
        public void setFileModeAppend(boolean f){
            fileMode = f ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;
        }
        public boolean isAppend() {
            return append;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String name) {
            this.fileName = name;
        }

        public boolean isToFile() {
            return toFile;
        }
    }

    /**
     * Replaces the standard input source read by StdIn parameters, for example with in-memory
     * bytes.
     */
    public void setStd(ByteArrayInputStream stdin) {
        this.stdin = stdin;
    }

    /**
     * Description shown in help for a type, method or parameter.
     */
    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface Doc {
        String value();
    }

    /**
     * Repeatable; the text may contain placeholders that buildExampleString expands.
     */
    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @Repeatable(Examples.class)
    public @interface Example {
        String value();
    }


    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE, ElementType.FIELD})
    public @interface Examples {
        Example[] value();
    }

    /**
     * Alternate name: for a method it is matched as a command, and for a parameter it labels the
     * positional value or is tried as an option name.
     */
    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface Alias {
        String value();
    }

    /**
     * Marks a parameter bound by "--name" instead of by position; a non-empty value is the default
     * string, converted like a command-line value.
     */
    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface Optional {
        String value() default "";
    }

    /**
     * The parameter can take its value from standard input.
     */
    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface StdIn {
    }

    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface ResultFormats {
        String[] value() default {};
    }

    /**
     * The method returns a nested API object; command resolution and help continue on that object.
     */
    @Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Api {
    }
}
