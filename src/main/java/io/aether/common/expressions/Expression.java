package io.aether.common.expressions;

import io.aether.utils.CTypeI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A node of an expression tree. Once prepared for a Ctx it has its result type and the calculator
 * that evaluates it.
 */
public abstract class Expression {
    public static final Set<CTypeI<?>> NUMBER_TYPES = Set.of(CTypeI.BYTE, CTypeI.SHORT, CTypeI.INT, CTypeI.LONG,
            CTypeI.FLOAT, CTypeI.DOUBLE);

    public CTypeI<?> type;
    public Class<?> typeRaw;
    public Calculate calculate;
    protected Ctx ctx;
    protected final List<Expression> children = new ArrayList<>();

    /**
     * Prepares the children first, since a node reads its operands' types, then this node.
     */
    public void prepareForContext(Ctx ctx) {
        this.ctx = ctx;
        for (Expression c : children) {
            c.prepareForContext(ctx);
        }
        prepareForContext0();
    }

    /**
     * Sets the type and the calculator of this node; its children are prepared already.
     */
    protected abstract void prepareForContext0();
}
