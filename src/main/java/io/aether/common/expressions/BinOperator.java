/*
 * Stores both operands in fields and in the children list, so Expression.prepareForContext
 * prepares them before this node.
 */
package io.aether.common.expressions;

/**
 * An operator of two operands, left and right.
 */
public abstract class BinOperator extends Expression {
    protected Expression left;
    protected Expression right;

    public BinOperator() {
    }

    public BinOperator(Expression left, Expression right) {
        setLeft(left);
        setRight(right);
    }

    /**
     * Each setter appends, so setting a side twice keeps both operands in children.
     */
    public void setLeft(Expression left) {
        this.left = left;
        children.add(left);
    }

    public void setRight(Expression right) {
        this.right = right;
        children.add(right);
    }
}
