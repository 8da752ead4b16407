/*
 * Prints log records as one text line per record, built from an ordered array of Column objects.
 * The constructor registers a listener with Log for the given filter. For each node it delivers,
 * the listener starts an empty AString, lets every column append to it in turn, adds the stack
 * trace for error nodes, and writes the result to standard output. Columns share a per-row set of
 * keys already printed, so a colAll column can be told which keys earlier columns covered. Column
 * decorators wrap another column to add quoting, styling, padding or a limit while keeping its
 * key.
 */
package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.PrintWriter;
import java.util.Set;

public class LogPrinter implements AutoCloseable {
    public final LogFilter filter;
    final Column[] columns;

    /**
     * Keys of all columns, filled once in the constructor; splitter and colAll report a null key,
     * so the set can hold null when they are used.
     */
    final Set<String> keys;
    /**
     * Handle returned by Log.addListener and closed by close(); a failure while closing it is
     * passed to RU.error rather than thrown.
     */
    final AutoCloseable closeable;

    /**
     * Uses a LogFilter built with its no-argument constructor.
     */
    public LogPrinter(Column[] columns) {
        this(columns, new LogFilter());
    }

    public LogPrinter(Column[] columns, LogFilter filter) {
        this.columns = columns;
        this.filter = filter;
        this.keys = new ObjectOpenHashSet<>();
        for (Column c : columns) {
            this.keys.add(c.getKey());
        }
        // The listener is registered last, after columns and keys are set; each notification gets
        // its own fresh AString, so rows never share a buffer.
        this.closeable = Log.addListener(filter, n -> printRow(AString.of(), n));
    }

    /**
     * Renders the node into s and prints it with println, so each row ends with a line separator;
     * s is appended to, not cleared first.
     */
    public void printRow(AString s, LNode n) {
        String ss = printNode(s, n).toString();
        System.out.println(ss);
    }

    /**
     * Catching the exception here is what lets close() declare no checked exception, unlike
     * AutoCloseable.close.
     */
    @Override
    public void close() {
        try {
            closeable.close();
        } catch (Exception e) {
            RU.error(e);
        }
    }

    /**
     * Columns print in array order into one buffer. foundColumns is created anew for each node, so
     * one row's printed keys never carry into the next row. colAll receives only the keys of
     * columns placed before it.
     */
    public AString printNode(final AString s, final LNode n) {
        Set<String> foundColumns = new ObjectOpenHashSet<>();
        for (Column c : columns) {
            c.print(this, s, n, foundColumns);
        }
        // Error nodes get a line break after the columns; the exception's stack trace, if there is
        // one, is written through a PrintWriter over s, so it lands in the same buffer and the
        // same println.
        if (n.isError()) {
            s.add("\n");
            final Throwable e = n.getException();
            if (e != null) {
                final PrintWriter wr = s.toPrintWriter();
                e.printStackTrace(wr);
            }
        }
        return s;
    }

    /**
     * A column appends its part of a row to s and records its key in foundColumns when it prints a
     * field; getKey may return null for columns tied to no field.
     */
    public interface Column {
        void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns);

        String getKey();

        /**
         * The key stays that of the wrapped column, as in every decorator below, so wrapping does
         * not change what foundColumns records.
         */
        default Column quote(final AConsumer<AString> begin, final AConsumer<AString> end) {
            final Column self = this;
            return new Column() {
                @Override
                public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                    begin.accept(s);
                    self.print(printer, s, n, foundColumns);
                    end.accept(s);
                }

                @Override
                public String getKey() {
                    return self.getKey();
                }
            };
        }


        /**
         * The wrapped column writes into s.limit(i) instead of s, so how the cap of i is applied
         * depends on AString.limit.
         */
        default Column max(final int i) {
            final Column self = this;
            return new Column() {
                @Override
                public String getKey() {
                    return self.getKey();
                }

                @Override
                public void print(LogPrinter printer, AString s,
                                  LNode n, Set<String> foundColumns) {
                    self.print(printer, s.limit(i), n, foundColumns);
                }
            };
        }

        /**
         * Sets the RGB foreground with a null first argument, prints the wrapped column, then
         * calls styleClear before the next column runs.
         */
        default Column foregroundColorRGB(final int r, final int g, final int b) {
            final Column self = this;
            return new Column() {
                @Override
                public String getKey() {
                    return self.getKey();
                }

                @Override
                public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                    s.styleForeground(null, r, g, b);
                    self.print(printer, s, n, foundColumns);
                    s.styleClear();
                }
            };
        }

        /**
         * Same sequence as foregroundColorRGB, using styleBackground.
         */
        default Column backgroundColorRGB(final int r, final int g, final int b) {
            final Column self = this;
            return new Column() {
                @Override
                public String getKey() {
                    return self.getKey();
                }

                @Override
                public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                    s.styleBackground(null, r, g, b);
                    self.print(printer, s, n, foundColumns);
                    s.styleClear();
                }
            };
        }

        /**
         * Same sequence with a named style and color.
         */
        default Column style(final AString.Style style, final AString.Color color) {
            final Column self = this;
            return new Column() {
                @Override
                public String getKey() {
                    return self.getKey();
                }

                @Override
                public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                    s.style(style, color);
                    self.print(printer, s, n, foundColumns);
                    s.styleClear();
                }
            };
        }

        /**
         * Pads the column to the widest output it has produced so far, measured as the growth of
         * s.length() across the wrapped print. The width belongs to this wrapper instance, so it
         * persists across rows and only grows. Example: outputs of 5, 3 and 7 chars give width 5,
         * then 3 chars plus 2 spaces, then width 7 with no padding.
         */
        default Column minAuto() {
            final Column self = this;
            return new Column() {
                // widest output seen so far; shorter outputs are padded up to it
                int min = 0;

                @Override
                public String getKey() {
                    return self.getKey();
                }

                @Override
                public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                    int l = s.length();
                    self.print(printer, s, n, foundColumns);
                    int l2 = s.length();
                    int d = (l2 - l);
                    // Equal or wider output only raises the recorded width; the first row is never
                    // padded, since the width starts at 0.
                    if (min <= d) {
                        min = d;
                    } else {
                        for (int i = 0; i < min - d; i++) s.add(' ');
                    }
                }
            };
        }

        /**
         * Pads with spaces up to i characters of this column's output and never truncates; with i
         * = 8, output of 5 gets 3 spaces, and output of 10 stays at 10.
         */
        default Column min(final int i) {
            final Column self = this;
            return new Column() {
                @Override
                public String getKey() {
                    return self.getKey();
                }

                @Override
                public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                    int l = s.length();
                    self.print(printer, s, n, foundColumns);
                    int l2 = s.length();
                    int d = (l2 - l);
                    if (d < i) {
                        for (int ii = 0; ii < i - d; ii++) s.add(" ");
                    }
                }
            };
        }

        /**
         * The raw value from n.get(key) goes through RU.cast to the mapper's input type and the
         * mapper's result is appended; the key is marked printed only after s.add returns, so a
         * throwing mapper leaves it unmarked.
         */
        static <T> Column of(String key, AFunction<T, Object> mapper) {
            return new Column() {
                @Override
                public void print(LogPrinter printer, AString s,
                                  LNode n, Set<String> foundColumns) {
                    s.add(mapper.apply(RU.cast(n.get(key))));
                    foundColumns.add(key);
                }

                @Override
                public String getKey() {
                    return key;
                }
            };
        }

        static Column of(String key) {
            return new Column() {
                @Override
                public void print(LogPrinter printer, AString s,
                                  LNode n, Set<String> foundColumns) {
                    Object v = n.get(key);

                    // A null value prints nothing, yet the key is still added to foundColumns, so
                    // a later colAll treats it as printed.
                    if (v != null) s.add(v);
                    foundColumns.add(key);
                }

                @Override
                public String getKey() {
                    return key;
                }
            };
        }
    }

    /**
     * Lets a custom column read foundColumns; col adds the key after the printer returns.
     */
    public interface ColumnPrinter {
        void print(AString s, LNode n, Set<String> foundColumns);
    }

    /**
     * Same as ColumnPrinter, without access to foundColumns.
     */
    public interface ColumnPrinter2 {
        void print(AString s, LNode n);
    }

    /**
     * The key is recorded after the printer returns, even if the printer wrote nothing.
     */
    public static Column col(final String key, final ColumnPrinter printer) {
        return new Column() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void print(LogPrinter l, AString s, LNode n, Set<String> foundColumns) {
                printer.print(s, n, foundColumns);
                foundColumns.add(key);
            }
        };
    }

    public static Column col(final String key, final ColumnPrinter2 printer) {
        return new Column() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void print(LogPrinter l, AString s, LNode n, Set<String> foundColumns) {
                printer.print(s, n);
                foundColumns.add(key);
            }
        };
    }

    public static Column col(final String key) {
        return Column.of(key);
    }

    /**
     * Appends fixed text on every row and records no key, so it never changes foundColumns.
     */
    public static Column splitter(final String text) {
        return new Column() {


            @Override
            public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                s.add(text);
            }

            @Override
            public String getKey() {
                return null;
            }
        };
    }

    public static <T> Column col(final String key, AFunction<T, Object> mapper) {
        return Column.of(key, mapper);
    }

    /**
     * Prints the node's fields as {k=v, ...}, passing the keys printed so far to n.foreach; string
     * values are quoted and others appended as objects, e.g. {a=1, b="x"}. With no entries the
     * output is {}.
     */
    public static Column colAll() {
        return new Column() {
            @Override
            public void print(LogPrinter printer, AString s, LNode n, Set<String> foundColumns) {
                s.add('{');
                n.foreach(foundColumns, new ABiConsumer<String, Object>() {
                    // A new consumer is created on each print, so the comma flag restarts for
                    // every row.
                    boolean first = true;

                    @Override
                    public void accept2(String k, Object v) throws Throwable {
                        if (first) first = false;
                        else s.add(", ");
                        s.add(k);
                        s.add('=');
                        if (v instanceof String)
                            s.add('"').add((String) v).add('"');
                        else
                            s.add(v);
                    }
                });
                s.add('}');
            }

            @Override
            public String getKey() {
                return null;
            }
        };
    }

}
