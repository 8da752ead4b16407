package io.aether.common.expressions;

import io.aether.utils.CTypeI;

public final class Not extends Expression {

    private Expression target;

    /**
     * The result type is fixed as boolean here, not in prepareForContext0.
     */
    public Not() {
        type = CTypeI.BOOLEAN;
        typeRaw = boolean.class;
    }

    public Expression getTarget() {
        return target;
    }

    public void setTarget(Expression target) {
        this.target = target;
        children.add(target);
    }

    @Override
    protected void prepareForContext0() {
    }
}
