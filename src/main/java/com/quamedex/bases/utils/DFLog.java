package com.quamedex.bases.utils;

import android.text.TextUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Objects;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>A logger class that forwards messages to a replaceable {@link ILog} implementation while DEBUG is on.
 * Also provides simple methods to log XML and JSON content</p>
 * <p>The deprecated methods without a tag derive the tag from the caller's file name.
 * The default tag can be set manually: <code>DFLog.setTag("Custom tag");</code></p>
 */

public final class DFLog {
    private static final int JSON_INDENT = 2;

    /**
     * Master switch. While it is false, the level methods return before touching the
     * implementation, but callers still build their arguments.
     */
    public static boolean DEBUG = false;

    public static String TAG = DFLog.class.getSimpleName();
    /**
     * Volatile so an implementation installed by setLogImpl on one thread is seen by logging on
     * other threads.
     */
    private static volatile ILog sLogImpl = new NormalLog();

    /**
     * This call goes straight to the implementation and is not gated by DEBUG.
     */
    public static void setTag(String tag) {
        sLogImpl.d(tag, "Changing log tag to %s", tag);
        TAG = tag;
    }

    public static void setLogImpl(ILog impl) {
        // Null is rejected because every call site uses sLogImpl without a null check.
        sLogImpl = Objects.requireNonNull(impl, "logImpl can not be null.");
    }

    /**
     * =============================================================================================
     * Common log methods. These methods add supports for placeholders, in a similar way to
     * when you use {@link String#format(String, Object...)}
     * =============================================================================================
     */

    /**
     * Send a {@link android.util.Log#DEBUG} and 'simple caller info' log message.
     *
     * @param format The message you would like logged.
     * @param args   A set of arguments
     */
    @Deprecated
    public static void d(String format, Object... args) {
        if (DEBUG) {
            sLogImpl.d(getTAG(), format, args);
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.d(tag, format, args);
        }
    }

    public static void d(String tag, Throwable tr, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.d(tag, tr, format, args);
        }
    }

    public static void v(String tag, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.v(tag, format, args);
        }
    }

    public static void v(String tag, Throwable tr, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.v(tag, tr, format, args);
        }
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     *
     * @param format The message you would like logged.
     * @param args   A set of arguments
     */
    public static void i(String tag, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.i(tag, format, args);
        }
    }

    public static void i(String tag, Throwable tr, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.i(tag, tr, format, args);
        }
    }


    /**
     * Send a {@link android.util.Log#WARN} log message.
     *
     * @param format The message you would like logged.
     * @param args   A set of arguments
     */
    public static void w(String tag, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.w(tag, format, args);
        }
    }

    public static void w(String tag, Throwable tr, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.w(tag, tr, format, args);
        }
    }


    /**
     * Send a {@link android.util.Log#ERROR} log message.
     *
     * @param format The message you would like logged.
     * @param args   A set of arguments
     */
    @Deprecated
    public static void e(String format, Object... args) {
        if (DEBUG) {
            sLogImpl.e(getTAG(), format, args);
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.e(tag, format, args);
        }
    }

    public static void e(String tag, Throwable tr, String format, Object... args) {
        if (DEBUG) {
            sLogImpl.e(tag, tr, format, args);
        }
    }

    /**
     * Forwarded regardless of DEBUG.
     */
    public static void flush(boolean isShutdown) {
        sLogImpl.flush(isShutdown);
    }

    /**
     * Uses the file name of the stack element at index 4 as the tag,
     * falling back to TAG when the stack is shorter.
     */
    private static String getTAG() {
        // Index 4 assumes a fixed call depth between the real caller and this method. An extra
        // wrapper frame changes which file name is reported, and getFileName can return null.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length > 4) {
            return elements[4].getFileName();
        } else {
            return TAG;
        }
    }

    /**
     * <p>Utility methods for writing JSON contents</p>
     */

    public static void json(String jsonFormat) {
        json(TAG, jsonFormat);
    }

    public static void json(String tag, String jsonFormat) {
        if (!DEBUG) return;

        // Both null and empty content take this branch.
        if (TextUtils.isEmpty(jsonFormat)) {
            sLogImpl.d(tag, "Empty/Null json content");
            return;
        }
        try {
            // Trimmed so leading whitespace does not hide the opening brace or bracket.
            jsonFormat = jsonFormat.trim();
            if (jsonFormat.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonFormat);
                json(tag, jsonObject);
                return;
            }
            if (jsonFormat.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonFormat);
                json(tag, jsonArray);
                return;
            }
            // Content that starts with neither character is reported as invalid without parsing.
            // Parse errors below are reported the same way.
            sLogImpl.e(tag, "Invalid Json : %s", jsonFormat);
        } catch (Exception e) {
            sLogImpl.e(tag, "Invalid Json : %s", jsonFormat);
        }
    }

    public static void json(JSONObject jsonObject) {
        if (!DEBUG) return;

        json(TAG, jsonObject);
    }

    public static void json(String tag, JSONObject jsonObject) {
        if (!DEBUG) return;

        try {
            // Indents each nesting level by JSON_INDENT (2) spaces.
            String message = jsonObject.toString(JSON_INDENT);
            sLogImpl.d(tag, "%s \n%s", tag, message);
        } catch (Exception e) {
            sLogImpl.e(tag, "Invalid Json");
        }
    }

    public static void json(String tag, JSONArray jsonArray) {
        if (!DEBUG) return;

        try {
            String message = jsonArray.toString(JSON_INDENT);
            sLogImpl.d(tag, message);
        } catch (Exception e) {
            sLogImpl.e(tag, "Invalid Json");
        }
    }

    /**
     * <p>Utility methods for writing XML contents</p>
     */

    public static void xml(String xml) {
        xml(TAG, xml);
    }

    public static void xml(String tag, String xml) {
        if (!DEBUG) return;

        if (TextUtils.isEmpty(xml)) {
            sLogImpl.d(tag, "Empty/Null xml content");
            return;
        }
        try {
            Source xmlInput = new StreamSource(new StringReader(xml));
            StreamResult xmlOutput = new StreamResult(new StringWriter());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Apache transformer property that sets XML indentation to the same 2 spaces as the
            // JSON output.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(JSON_INDENT));
            transformer.transform(xmlInput, xmlOutput);
            // Inserts a line break after the first '>', which splits the XML declaration from the
            // root element.
            sLogImpl.d(tag, xmlOutput.getWriter().toString().replaceFirst(">", ">\n"));
        } catch (TransformerException e) {
            sLogImpl.e(tag, "Invalid xml");
        }
    }
}
