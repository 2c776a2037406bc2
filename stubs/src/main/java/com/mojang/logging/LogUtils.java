// Stand-in for Minecraft 1.20.1's com.mojang.logging.LogUtils (plain replacement; the real game can't be had here).
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    private LogUtils() {
    }

    /** The logger of the calling class, as Mojang's LogUtils gives it. */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
