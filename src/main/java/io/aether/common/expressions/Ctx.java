/*
 * Holds expression evaluation state: reflective method tables, a variable array that grows on
 * demand, and a parallel type array.
 */
package io.aether.common.expressions;

import io.aether.utils.CTypeI;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.Arrays;

public class Ctx {
    public Method[] methods;
    public MethodHandle[] methodHandles;
    public Object[] variables;

    public CTypeI<Object>[] variablesTypes;



    /**
     * Shorthand for writing variable slot 0.
     */
    public void set(Object v){
        this.set(0, v);
    }

    /**
     * The slot must already exist, so checkVariable must have covered this position; otherwise the
     * write throws on a null or too short array.
     */
    public void set(int position, Object v){
        this.variables[position] = v;
    }

    /**
     * Grows the array to exactly index+1 and keeps existing values: length 2 with index 4 gives
     * length 5, with slots 2 to 4 null. variablesTypes is not resized here.
     */
    public void checkVariable(int index) {
        if (this.variables==null){
            this.variables = new Object[index+1];
        } else if (this.variables.length <= index) {
            this.variables = Arrays.copyOf(this.variables, index+1);
        }
    }
}
