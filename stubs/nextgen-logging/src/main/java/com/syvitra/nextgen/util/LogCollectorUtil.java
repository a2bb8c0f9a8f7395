/*
 * Stand-in for the maker's com.syvitra.nextgen.util.LogCollectorUtil (outside code, not served by any registry):
 * marks the start and end of a join point in the log, timing it per thread.
 */
package com.syvitra.nextgen.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogCollectorUtil {

    private static final Logger LOG = Logger.getLogger(LogCollectorUtil.class.getName());

    private static final ThreadLocal<Deque<Long>> STARTS = new ThreadLocal<Deque<Long>>() {
        @Override
        protected Deque<Long> initialValue() {
            return new ArrayDeque<Long>();
        }
    };

    private LogCollectorUtil() {
    }

    public static void startJoinPoint(String name) {
        STARTS.get().push(System.nanoTime());
        LOG.log(Level.FINE, "start {0}", name);
    }

    public static void endJoinPoint(String name) {
        Long start = STARTS.get().poll();
        long ms = start == null ? 0 : (System.nanoTime() - start) / 1000000;
        LOG.log(Level.FINE, "end {0} ({1} ms)", new Object[] { name, ms });
    }
}
