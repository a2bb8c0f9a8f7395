/*
 * Stand-in for the maker's platform logger com.syvitra.nextgen.logging.MessageController (outside code, not served
 * by any registry). Written from its callers in 001 common/log/MessageController; logs through java.util.logging.
 */
package com.syvitra.nextgen.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageController {

    private MessageController() {
    }

    /** Levels of the framework's MessageController: up to 11 debug, 12-17 detail, 18 status, 20 and up serious. */
    static Level toLevel(int level) {
        return level >= 20 ? Level.SEVERE : level >= 18 ? Level.INFO : level >= 12 ? Level.FINE : Level.FINEST;
    }

    public static void log(String fqcn, long locationId, String message, int level) {
        Logger.getLogger(fqcn == null ? "" : fqcn).log(toLevel(level), "[{0}] {1}", new Object[] { locationId, message });
    }

    public static void logWithJP(String fqcn, long locationId, String message, int level, String joinPointName) {
        log(fqcn, locationId, joinPointName + ": " + message, level);
    }
}
