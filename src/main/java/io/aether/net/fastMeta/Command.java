package io.aether.net.fastMeta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The command id an API method is called by.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    int value();
}
