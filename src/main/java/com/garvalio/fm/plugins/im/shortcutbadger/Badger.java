package com.garvalio.fm.plugins.im.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Interface that should be implemented by each Badger to add support to a specific launcher application.
 *
 */
public interface Badger {

    /**
     * Responsible of execute the logic needed to apply a badge using this badger.
     *
     * @param context                  the context necessary to run the logic.
     * @param componentNameToLaunch    the component name the badge is applied to.
     * @param badgeCount               the badge count to be applied, you are free in how to use it, is up to each badger how much of these features implements.
     * @throws ShortcutBadgeException any exception that occurs during this especific process.
     */
    void executeBadge(Context context, ComponentName componentNameToLaunch, int badgeCount) throws ShortcutBadgeException;

    /**
     * Get a list of Launcher class names that are supported by this badger.
     *
     * @return the Launcher class names that are supported by this badger.
     */
    List<String> getSupportLaunchers();
}
