/*
 * Tests LogPrinter output: plain and colored console rows with time, level, component and message
 * columns, an error's stack trace after its row, and a custom column layout rendered through
 * printNode. Each console test captures standard output, frees the shared console printer slot and
 * logs under a marker component, so the filter prints only this test's events.
 */
package io.aether.logger;

import io.aether.utils.AString;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Printing log events as columns on standard output (job 5).
 */
class LogPrinterTest {
    private static final String MARK = "printerTest";
    /**
     * The time column: five two-digit fields and four decimal digits, joined by colons and a dot.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d:\\d\\d:\\d\\d\\.\\d{4}";

    private static LogFilter marked() {
        LogFilter f = new LogFilter();
        // Passes only events whose component is MARK, so events logged elsewhere during the test
        // are not printed.
        f.filter(n -> MARK.equals(n.get(Log.SYSTEM_COMPONENT)));
        return f;
    }

    /**
     * Runs log with standard output captured and the single console printer slot free, then closes
     * the printer and gives the slot back as it was, since other test classes may have filled it.
     */
    private static String print(Supplier<LogPrinter> make, Runnable log) {
        LogPrinter[] saved = Log.consolePrinter.getAndSet(null);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        LNode ctx = LNode.of(Log.SYSTEM_COMPONENT, MARK);
        try (LogPrinter p = make.get()) {
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            // The pushed node supplies the component of every event logged inside, and is popped
            // even if log throws.
            Log.push(ctx);
            try {
                log.run();
            } finally {
                Log.pop(ctx);
            }
        } finally {
            System.setOut(out);
            Log.consolePrinter.set(saved);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void plainRowsFillPlaceholdersAndListTheOtherFieldsOnce() {
        String out = print(() -> Log.printPlainConsole(marked()),
                () -> Log.info("user $user logged in", "user", "bob", "n", 5, "s", "x"));
        String msg = "user bob logged in";
        // Plain rows pad the message to 100 characters and then list the fields not used as
        // placeholders, with strings quoted; user filled $user and is not listed again.
        assertTrue(out.matches(TIME + " INFO │" + MARK + "│" + msg + " ".repeat(100 - msg.length())
                + "\\{n=5, s=\"x\"}\n"), out);
    }

    @Test
    void coloredRowsAreStyledByLevelAndErrorsShowTheirTrace() {
        String out = print(() -> {
            LogPrinter p = Log.printConsoleColored(marked());
            // With a printer already in the slot, both console factories return that same printer
            // and do not make another.
            assertSame(p, Log.printPlainConsole(new LogFilter()));
            assertSame(p, Log.printConsoleColored());
            return p;
        }, () -> {
            Log.info("hello $who", "who", "you");
            Log.error("failed", new IllegalStateException("bad"));
        });
        String[] lines = out.split("\n");
        String msg = "hello you";
        // Colored rows are wrapped in the level's color code and a reset, pad the message to 60
        // characters plus two spaces, and show an empty field list when every field was a
        // placeholder.
        assertTrue(lines[0].matches("\u001b\\[38;2;100;100;255m" + TIME + " INFO │" + MARK + "│" + msg
                + " ".repeat(60 - msg.length()) + "  \\{}\u001b\\[0m"), lines[0]);
        assertTrue(lines[1].startsWith("\u001b[38;2;255;0;0m"), lines[1]);
        assertTrue(lines[1].contains(" ERROR│" + MARK + "│failed"), lines[1]);
        // The trace follows on lines of its own inside the color, which is reset only at the end.
        assertEquals("java.lang.IllegalStateException: bad", lines[2]);
        assertTrue(lines[3].startsWith("\tat "), lines[3]);
        assertTrue(out.endsWith("\u001b[0m\n"));
    }

    @Test
    void columnsPadLimitAndSkipPrintedKeys() {
        try (LogPrinter p = new LogPrinter(new LogPrinter.Column[]{
                LogPrinter.col("a").minAuto(),
                LogPrinter.splitter("|"),
                LogPrinter.col("b").max(3).min(4),
                LogPrinter.splitter("|"),
                LogPrinter.col("c", (Integer v) -> v * 2),
                LogPrinter.colAll()
        }, marked())) {
            // "abcdef" is cut to 3 characters and padded to 4, c = 2 prints as 4, and d and e go
            // to the final column.
            assertEquals("long|abc |4{d=\"x\", e=1}",
                    p.printNode(AString.of(), LNode.of("a", "long", "b", "abcdef", "c", 2, "d", "x", "e", 1)).toString());
            // a keeps the width of "long" from the row before, so "s" is padded to 4; c = 3 prints
            // as 6.
            assertEquals("s   |b   |6{}", p.printNode(AString.of(), LNode.of("a", "s", "b", "b", "c", 3)).toString());
        }
    }
}
