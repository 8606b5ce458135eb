// Replacement for the RongCloud IM SDK (io.rong.imlib), which can't be had here: the object name that a
// message class is sent under.
package io.rong.imlib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MessageTag {
    /**
     * Only the object name; RongCloud's MessageTag also has flag().
     */
    String value();
}
