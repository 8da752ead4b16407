/*
 * Evaluates an expression node, returning its value boxed through calc or converted to one of
 * seven primitive types by the other getters.
 */
package io.aether.common.expressions;

public interface Calculate {
    Object calc();

    boolean calcBoolean();

    byte calcByte();

    short calcShort();

    int calcInt();

    long calcLong();

    double calcDouble();

    float calcFloat();

}
