/*
 * Lists six access rights; their ordinals follow declaration order, from SEND_MESSAGE at 0 to
 * HAVE_CHILDREN at 5.
 */
package io.aether.common;

public enum Access {
    SEND_MESSAGE,
    UPDATE_KEY,
    CREATE_CLIENT,
    SET_BENEFICIARY,
    SET_OWNER,
    HAVE_CHILDREN
}
