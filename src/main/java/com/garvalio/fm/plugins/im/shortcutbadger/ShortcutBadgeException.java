/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.garvalio.fm.plugins.im.shortcutbadger;

/**
 * Thrown by a Badger that fails to apply a badge.
 */
public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
