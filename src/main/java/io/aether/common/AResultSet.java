/*
 * Query handle over a result set whose methods each carry a command number from 3 to 8. Unless an
 * implementation overrides them, select defaults to selectAll and remove does nothing.
 */
package io.aether.common;

import io.aether.common.expressions.Expression;
import io.aether.net.fastMeta.Command;
import io.aether.utils.futures.ARFuture;

import java.util.List;

public interface AResultSet<T> {

    @Command(3)
    void limit(int count);

    @Command(4)
    default ARFuture<List<T>> select(){
        return selectAll();
    }

    @Command(5)
    ARFuture<List<T>> selectAll();

    @Command(6)
    default void remove(){
    }

    @Command(7)
    void filter(Expression e);

    @Command(8)
    void order(Expression e);

}
