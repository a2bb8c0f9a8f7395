/*
 * Sends each log call to two optional outputs chosen by the public static flags: standard output,
 * and a file logger in another package that has the same simple name. The two checks are
 * independent, so a message may go to both outputs, to one, or to neither. The overloads without a
 * level pass STATUS to the file logger. The Inline variants and logWithJP print to the console
 * without a line break. Join-point start and end markers go only to the file side's collector.
 */
package com.syvitra.framework.common.log;

public final class MessageController {
    /**
     * Mutable global switches read on every call, so changing one affects all callers at once.
     */
    public static boolean IS_CONSOLE_LOG = false;
    public static boolean IS_FILE_LOG = true;

    /**
     * Level codes are passed unchanged to the file logger; console output ignores the level.
     */
    public static final int DEBUG = 10;
    public static final int LOW = 11;
    public static final int MEDIUM = 12;
    public static final int HIGH = 13;
    public static final int BUSINESS_LOGIC = 15;
    public static final int REPORTING = 16;
    public static final int STATUS = 18;
    public static final int SERIOUS = 20;
    public static final int FATAL = 22;

    static public void log(String callerFQCN, long locationID, String logMessage) {
        // Write to console
        if (IS_CONSOLE_LOG) {
            System.out.println(logMessage);
        }

        // Write to file logger
        if (IS_FILE_LOG) {
            com.syvitra.nextgen.logging.MessageController.log(callerFQCN, locationID, logMessage, STATUS);
        }
    }

    static public void logInline(String callerFQCN, long locationID, String logMessage) {
        // Write to console
        if (IS_CONSOLE_LOG) {
            System.out.print(logMessage);
        }

        // Write to file logger
        if (IS_FILE_LOG) {
            com.syvitra.nextgen.logging.MessageController.log(callerFQCN, locationID, logMessage, STATUS);
        }
    }

    static public void log(String callerFQCN, long locationID, String logMessage, int level) {
        // Write to console
        if (IS_CONSOLE_LOG) {
            System.out.println(logMessage);
        }

        // Write to file logger
        if (IS_FILE_LOG) {
            com.syvitra.nextgen.logging.MessageController.log(callerFQCN, locationID, logMessage, level);
        }
    }

    static public void logInline(String callerFQCN, long locationID, String logMessage, int level) {
        // Write to console
        if (IS_CONSOLE_LOG) {
            System.out.print(logMessage);
        }

        // Write to file logger
        if (IS_FILE_LOG) {
            com.syvitra.nextgen.logging.MessageController.log(callerFQCN, locationID, logMessage, level);
        }
    }

    /**
     * The join point name reaches only the file logger; the console prints just the message, with
     * no newline.
     */
    static public void logWithJP(String callerFQCN, long locationID, String logMessage, int level,
            String joinPointName) {
        // Write to console
        if (IS_CONSOLE_LOG) {
            System.out.print(logMessage);
        }

        // Write to file logger
        if (IS_FILE_LOG) {
            com.syvitra.nextgen.logging.MessageController.logWithJP(callerFQCN, locationID, logMessage, level,
                    joinPointName);
        }
    }

    /**
     * Nothing is printed on the console for join-point markers, even when console logging is on.
     */
    static public void startJoinPoint(String logMessage) {
        // Write to file logger
        if (IS_FILE_LOG) {
            com.syvitra.nextgen.util.LogCollectorUtil.startJoinPoint(logMessage);
        }
    }

    static public void endJoinPoint(String logMessage) {
        // Write to file logger
        if (IS_FILE_LOG) {
            com.syvitra.nextgen.util.LogCollectorUtil.endJoinPoint(logMessage);
        }
    }
}
