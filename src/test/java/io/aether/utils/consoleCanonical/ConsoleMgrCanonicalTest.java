/*
 * Tests that ConsoleMgrCanonical turns command-line words into a call on an annotated API object
 * and reports the outcome. The calls are matched by kebab-case name or alias, take positional
 * values and --name options with defaults, and convert text to enums, lists and arrays or read it
 * from stdin. The tests also cover nested APIs, console and file output formats, help text, custom
 * converters, and failures that arrive through the returned future. Each test swaps System.out for
 * an in-memory buffer, and printed() reads that buffer back with colour codes removed.
 */
package io.aether.utils.consoleCanonical;

import io.aether.utils.consoleCanonical.ConsoleMgrCanonical.Alias;
import io.aether.utils.consoleCanonical.ConsoleMgrCanonical.Api;
import io.aether.utils.consoleCanonical.ConsoleMgrCanonical.Doc;
import io.aether.utils.consoleCanonical.ConsoleMgrCanonical.Optional;
import io.aether.utils.consoleCanonical.ConsoleMgrCanonical.StdIn;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ConsoleMgrCanonicalTest {
    /**
     * Returned by uidOf when no name is given, so tests can compare against a known value.
     */
    static final UUID UID = UUID.fromString("3ac93165-3d37-4970-87a6-fa4ee27744e4");

    public enum Mode {
        FAST,
        SLOW
    }

    @Doc("Test api")
    public static class TestApi {
        @Doc("Adds numbers")
        public int add(int first, int second, @Optional("10") int third, @Optional boolean negate) {
            return negate ? -(first + second + third) : first + second + third;
        }

        /**
         * The alias lets the command be typed as "id" as well as "uid-of", and the parameter alias
         * allows "--n" in place of "--name".
         */
        @Alias("id")
        public ARFuture<UUID> uidOf(@Alias("n") @Optional String name) {
            // An omitted option arrives as null and yields the fixed UID. A given name yields a
            // name-based UUID, which the bin file test expects to be 16 bytes.
            return ARFuture.of(name == null ? UID : UUID.nameUUIDFromBytes(name.getBytes()));
        }

        /**
         * text is filled from stdin when "--stdin" is passed, and the other three values show how
         * each converted argument prints.
         */
        public String show(@StdIn String text, Mode mode, List<String> parts, long[] numbers) {
            return text + "|" + mode + "|" + parts + "|" + Arrays.toString(numbers);
        }

        public AFuture fail() {
            // The future is already failed, so the test expects get to throw this same exception
            // type and message.
            return AFuture.of(new IllegalStateException("failed"));
        }

        public String boom() {
            // Thrown at call time; the test expects it to come out of the result future rather
            // than out of execute.
            throw new IllegalArgumentException("boom");
        }

        /**
         * Marks the result as a nested command set, so "inner hello bob" reaches InnerApi.hello.
         */
        @Api
        public InnerApi inner() {
            return new InnerApi();
        }
    }

    public static class InnerApi {
        public String hello(String who) {
            return "hi " + who;
        }
    }

    /**
     * Shared by all output assertions; tests call out.reset() between runs so printed() holds only
     * the latest run's text.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream oldOut;

    @BeforeEach
    void captureOut() {
        oldOut = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreOut() {
        System.setOut(oldOut);
    }

    String printed() {
        // Strips ANSI SGR sequences such as ESC[31m so assertions compare plain text.
        return out.toString(StandardCharsets.UTF_8).replaceAll("\u001b\\[[0-9;]*m", "");
    }

    Object run(String... args) {
        // A fresh manager per call, so no arguments or settings carry over, and the call blocks on
        // the result with a 5000 timeout.
        return new ConsoleMgrCanonical(args).execute(new TestApi()).get(5000);
    }

    @Test
    void commandsRunWithTheirArgumentsAndHelpListsThem() {
        assertEquals(13, run("add", "1", "2"));
        // The human format prints the value followed by a newline.
        assertEquals("13\n", printed());
        out.reset();
        assertEquals(-8, run("add", "1", "2", "--third", "5", "--negate"));
        out.reset();
        run("help");
        String help = printed();
        assertTrue(help.contains("List methods TestApi"), help);
        assertTrue(help.contains("<add> <first> <second> [--third (10)] [--negate]"), help);
        assertTrue(help.contains("Adds numbers"), help);
        // The method name uidOf is shown in kebab case joined with its alias, and the option is
        // shown joined with its alias.
        assertTrue(help.contains("<uid-of|id> [--name|--n]"), help);
        // Methods inherited from Object, such as toString, are not offered as commands.
        assertFalse(help.contains("<to-string>"), help);
        out.reset();
        run("help", "add");
        assertTrue(printed().startsWith("Method: add\nAdds numbers\n"), printed());
    }

    @Test
    void jsonQuotesUuidAndStringAndHumanPrintsThem() {
        assertEquals(UID, run("id", "--console", "json"));
        // The json format prints the UUID as a quoted string with no trailing newline.
        assertEquals("\"" + UID + "\"", printed());
        out.reset();
        run("inner", "hello", "bob", "--console", "json");
        assertEquals("\"hi bob\"", printed());
        out.reset();
        run("uid-of", "--n", "x");
        // The human format prints the same kind of value bare, with a newline.
        assertEquals(UUID.nameUUIDFromBytes("x".getBytes()) + "\n", printed());
    }

    @Test
    void fileOutWritesTheResultInTheFormatAsked(@TempDir Path dir) throws Exception {
        Path human = dir.resolve("human.txt");
        run("add", "2", "3", "--file-out", human.toString());
        // 2 + 3 + 10 = 15; the file receives no trailing newline, unlike the console.
        assertEquals("15", Files.readString(human));
        Path bin = dir.resolve("uid.bin");
        run("id", "--file-out", bin.toString(), "--file-out-format", "bin");
        // The bin format writes the UUID as its 16 raw bytes.
        assertEquals(16, Files.size(bin));
        // An unknown console format is rejected synchronously, before any result future exists.
        assertThrows(UnsupportedOperationException.class, () -> run("add", "1", "2", "--console", "xml"));
    }

    @Test
    void argumentsConvertToEnumsListsArraysAndComeFromStdin() {
        // The Java literal "a\\,b,c" is the text a\,b,c. The list splits only on the unescaped
        // comma and keeps the backslash, giving [a\,b, c], while "4,5" becomes a long array {4,
        // 5}.
        ConsoleMgrCanonical c = new ConsoleMgrCanonical("show", "SLOW", "a\\,b,c", "4,5", "--stdin");
        // The stdin source has to be set before execute so the @StdIn parameter reads "typed".
        c.setStd(new ByteArrayInputStream("typed".getBytes()));
        assertEquals("typed|SLOW|[a\\,b, c]|[4, 5]", c.execute(new TestApi()).get(5000));
        ConsoleMgrCanonical bad = new ConsoleMgrCanonical("show", "x", "NONE", "a", "1");
        // "NONE" is not a Mode constant, and the conversion failure is thrown by execute itself.
        assertThrows(IllegalArgumentException.class, () -> bad.execute(new TestApi()));
    }

    @Test
    void aRegisteredConverterReplacesTheBuiltIn() {
        ConsoleMgrCanonical c = new ConsoleMgrCanonical("add", "one", "2");
        // The int converter replaces the built-in one, so "one" becomes 1 and the sum is 1 + 2 +
        // 10 = 13.
        c.regConverter(io.aether.utils.CTypeI.of(int.class), s -> "one".equals(s) ? 1 : Integer.parseInt((String) s));
        assertEquals(13, c.execute(new TestApi()).get(5000));
    }

    @Test
    void anUnknownCommandPrintsTheHelp() {
        // An unknown command resolves to null and prints a not-found line followed by the full
        // help.
        assertNull(run("nope"));
        String s = printed();
        assertTrue(s.startsWith("Method is not found: [nope]\n"), s);
        assertTrue(s.contains("List methods TestApi"), s);
    }

    @Test
    void failuresFailTheResult() {
        ARFuture<Object> missing = new ConsoleMgrCanonical("add", "1").execute(new TestApi());
        Throwable e = assertThrows(IllegalStateException.class, () -> missing.get(5000));
        // A missing required positional fails the future with a message naming the parameter.
        assertEquals("Value is not specified for: second", e.getMessage());
        ARFuture<Object> thrown = new ConsoleMgrCanonical("boom").execute(new TestApi());
        assertThrows(IllegalArgumentException.class, () -> thrown.get(5000));
        ARFuture<Object> failed = new ConsoleMgrCanonical("fail").execute(new TestApi());
        assertEquals("failed", assertThrows(IllegalStateException.class, () -> failed.get(5000)).getMessage());
    }
}
