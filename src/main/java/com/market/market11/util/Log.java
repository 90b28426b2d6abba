package com.market.market11.util;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.EventLogTags;
import com.market.market11.model.ApiDefsMessageTypes;

import java.util.HashMap;
import java.util.Map;

public class Log {
    /** Logs the time of an event in the event log. */
    public static void logElapsed(long startTime, long endTime, String eventLabel) {
        // The difference is narrowed to int, so a span longer than about 24.8 days wraps; the
        // event log field takes an int.
        int elapsedTime = (int) (endTime - startTime);
        EventLogTags.writeMarketActionElapsed(eventLabel, elapsedTime);
    }

    /**
     * Logs the time of an event in the event log.  In addition, the event line includes a count of
     * the bytes that were processed for the event.
     */
    public static void logElapsedBytes(long startTime, long endTime, String eventLabel, int bytes) {
        // Same narrowing to int as in logElapsed; bytes is written as given.
        int elapsedTime = (int) (endTime - startTime);
        EventLogTags.writeMarketActionElapsedBytes(eventLabel, elapsedTime, bytes);
    }

    /**
     * Debug output is always on; only verbose output depends on the "vending" tag's loggable
     * level.
     */
    protected static final boolean LOGD = true;

    /**
     * Read once at class load, so changing the tag's level later has no effect until the process
     * restarts.
     */
    protected static final boolean LOGV = android.util.Log.isLoggable("vending", android.util.Log.VERBOSE);

    public static void v(String format, Object... args) {
        if (LOGV) {
            android.util.Log.v("vending", buildMessage(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (LOGD) {
            android.util.Log.d("vending", buildMessage(format, args));
        }
    }

    /**
     * Log an "info" level message.
     */
    public static void i(String msg) {
        i("vending", msg);
    }

    /**
     * Log an "info" level message.
     */
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, buildMessage(msg));
    }

    public static void w(String msg) {
        android.util.Log.w("vending", buildMessage(msg));
    }

    /**
     * Log a "what a terrible failure" message, written at error level.
     */
    public static void wtf(String msg) {
        wtf("vending", msg);
    }

    /**
     * Log a "what a terrible failure" message, written at error level.
     */
    public static void wtf(String tag, String msg) {
        android.util.Log.e(tag, buildMessage(msg));
    }

    public static void e(String msg) {
        e("vending", msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, buildMessage(msg));
    }

    public static void start(String format, Object... args) {
        // Checking LOGV here skips String.format entirely when verbose logging is off.
        if (LOGV) v("START %s", String.format(format, args));
    }

    public static void end(String format, Object... args) {
        if (LOGV) v("END %s", String.format(format, args));
    }

    /**
     * Use this variant of end when the event needs to be associated with a number of bytes
     * transferred (or other uses of 'bytes' as a proxy for the amount of work required for the
     * event).
     *
     * @param bytes A non-negative integer value that indicates a unit of work (currently
     *              almost always some number of bytes).
     */
    public static void endBytes(int bytes, String format, Object... args) {
        // The byte count comes before the message so it sits at a fixed position after "END
        // bytes".
        if (LOGV) v("END bytes %d %s", bytes, String.format(format, args));
    }

    public static void event(String format, Object... args) {
        if (LOGV) v("EVENT %s", String.format(format, args));
    }

    /**
     * Formats the caller's provided message and builds a string describing the context in which
     * the message was logged.  The context consists of the thread ID, that of the class and method
     * that called the log function, and a log message.
     *
     * @param format The message you would like logged, optionally a format string.
     * @return String describing the context of a log call.
     */
    protected static String buildMessage(String format, Object... args) {
        if (format == null) {
            format = "null";
        }
        // A null or empty args array means the format is used verbatim, so a message containing
        // '%' is not parsed; i, w, e and wtf rely on this by passing no args.
        String msg = (args == null || args.length == 0) ? format : String.format(format, args);
        // trace[0] is this method and trace[1] is the Log method that called it, so the real
        // caller is at index 2 for direct calls.
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        // Find the first caller outside of this class.
        // It will be at least two frames up, so start there.
        StackTraceElement stackTraceElement = trace[2];
        String className = stackTraceElement.getClassName();
        // Calls that pass through a second Log method, such as i(msg) to i(tag, msg) or start to
        // v, put the caller one frame further up.
        if ("com.market.market11.util.Log".equals(className)) {
            stackTraceElement = trace[3];
            className = stackTraceElement.getClassName();
        }
        // Get the simple name of the class, including inner classes.
        className = className.substring(className.lastIndexOf('.') + 1);
        // Strips the package, then any outer class, so "a.b.Outer$Inner" becomes "Inner"; an
        // anonymous class shows as its number.
        className = className.substring(className.lastIndexOf('$') + 1);
        return String.format("[%d] %s.%s(): %s",
                Thread.currentThread().getId(),
                className,
                stackTraceElement.getMethodName(),
                msg);
    }

    /**
     * Return a compact but human-readable label for the request(s) in the specified
     * protobuf.
     */
    public static String getRequestLabel(ProtoBuf request) {
        // A wrong type is only logged; the method still reads field 2 and builds a label.
        if (request.getType() != ApiDefsMessageTypes.REQUEST_PROTO) {
            e("unexpected protobuf type");
        }
        // Keep a map of the types so we can aggregate.
        Map<String,Integer> requestTypes = new HashMap<String,Integer>();
        int requestCount = request.getCount(2);
        for (int i = 0; i < requestCount; ++i) {
            ProtoBuf r = request.getProtoBuf(2, i);
            // Find the label of the request type
            String type;
            // The order of checks decides the letter when a request has several fields set; the
            // first match wins.
            if (r.has(34)) {
                type = "J";
            } else if (r.has(4)) {
                type = "A";
            } else if (r.has(26)) {
                type = "B";
            } else if (r.has(33)) {
                type = "H";
            } else if (r.has(18)) {
                type = "L";
            } else if (r.has(5)) {
                type = "C";
            } else if (r.has(9)) {
                type = "s";
            } else if (r.has(10)) {
                type = "G";
            } else if (r.has(22)) {
                type = "i";
            } else if (r.has(21)) {
                type = "c";
            } else if (r.has(11)) {
                type = "I";
            } else if (r.has(19)) {
                type = "M";
            } else if (r.has(32)) {
                type = "E";
            } else if (r.has(31)) {
                type = "F";
            } else if (r.has(6)) {
                type = "m";
            } else if (r.has(13)) {
                type = "h";
            } else if (r.has(8)) {
                type = "O";
            } else if (r.has(7)) {
                type = "P";
            } else if (r.has(35)) {
                type = "K";
            } else if (r.has(25)) {
                type = "Q";
            } else if (r.has(17)) {
                type = "r";
            } else if (r.has(12)) {
                type = "R";
            } else if (r.has(36)) {
                type = "N";
            } else if (r.has(23)) {
                type = "e";
            } else if (r.has(3)) {
                type = "t";
            } else if (r.has(24)) {
                type = "n";
            } else if (r.has(14)) {
                type = "S";
            } else if (r.has(16)) {
                type = "U";
            } else {
                // "u" marks a request with none of the listed fields, so unknown kinds still get
                // counted.
                type = "u";  // Unknown
            }
            // Increment the number of instances of this request, or remember it,
            // the first time we see it.
            Integer typeCount = requestTypes.get(type);
            if (typeCount == null) {
                typeCount = 0;  // Start counting
            }
            requestTypes.put(type, typeCount + 1);
        }

        // Walk through the request types we found, to build the label.
        String label = "";
        // HashMap order is unspecified, so the letters can appear in any order; two requests of
        // type A and one of C give "A2C" or "CA2".
        for (Map.Entry<String,Integer> entry : requestTypes.entrySet()) {
            label += entry.getKey();
            int count = entry.getValue();
            // A count of 1 is left out to keep the label short.
            if (count > 1) {
                label += count;
            }
        }
        return label;
    }
}
