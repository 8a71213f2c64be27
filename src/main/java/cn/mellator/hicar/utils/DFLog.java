/*
 * Logging helper over android.util.Log: most methods are gated by the static DEBUG flag, while the
 * ignore variants log regardless. Messages pass through buildMessage, which applies printf-style
 * formatting and prefixes the thread name, thread id and the first stack frame outside this class
 * as (File:line). The tag comes either from getTAG, which reads the source file name at a fixed
 * stack depth, or from the static TAG, which setTag replaces. The json and xml helpers
 * pretty-print their input with a two-space indent before logging it.
 */
package cn.mellator.hicar.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志工具类，通过DEBUG开关控制输出，可以使用setTag修改默认标签
 */
public class DFLog {
    public static final String LOG_DISABLE = "LOG_DISABLE";
    /**
     * Compared against each stack frame's class in buildMessage so that frames inside this class
     * are skipped.
     */
    private static final String CLASS_NAME = DFLog.class.getName();
    /**
     * Shared indent width for JSON pretty-printing and for the XML indent-amount property.
     */
    private static final int JSON_INDENT = 2;
    /**
     * Fallback tag for getTAG on a shallow stack, the tag for both wtf methods, and the label
     * passed by the tag-less json and xml overloads.
     */
    public static String TAG = "DFLog";

    /**
     * When false, the only output comes from ignoreD, ignoreE and json(String, JSONArray); every
     * other method returns without logging.
     */
    public static boolean DEBUG = true;

    public static void setTag(String tag) {
        // Logged before the assignment, so this line is emitted under the old tag setting.
        d("Changing log tag to %s", tag);
        TAG = tag;
    }

    /**
     * 打印相关标记位为debug的log，可以根据需要灵活选择是否输出
     *
     * @param message      log信息
     * @param args         变量
     */
    public static void d(String message, Object... args) {
        if (DEBUG) {
            Log.d(getTAG(), buildMessage(message, args));
        }
    }

    /**
     * 忽略log开关打印信息
     *
     * @param message      log信息
     * @param args         变量
     */
    public static void ignoreD(String message, Object... args) {
        Log.d(getTAG(), buildMessage(message, args));
    }

    /**
     * Emits the whole stack trace of t as one DEBUG entry; no message formatting or caller prefix
     * is added.
     */
    public static void d(Throwable t) {
        if (DEBUG) {
            String message = Log.getStackTraceString(t);
            Log.println(Log.DEBUG, getTAG(), message);
        }
    }

    /**
     * Unlike d, the tag is given by the caller rather than derived, and Log.d appends t's stack
     * trace to the message.
     */
    public static void dThrowable(Throwable t, String tag, String message, Object... args) {
        if (DEBUG) {
            Log.d(tag, buildMessage(message, args), t);
        }
    }

    // ERROR
    public static void e(String message, Object... args) {
        if (DEBUG) {
            Log.e(getTAG(), buildMessage(message, args));
        }
    }

    /**
     * 忽略log开关打印信息
     *
     * @param message      log信息
     * @param args         变量
     */
    public static void ignoreE(String message, Object... args) {
        Log.e(getTAG(), buildMessage(message, args));
    }

    // ERROR
    public static void e(Throwable t) {
        if (DEBUG) {
            String message = Log.getStackTraceString(t);
            Log.println(Log.ERROR, getTAG(), message);
        }
    }

    /**
     * The frame index is fixed, so the name returned belongs to whichever frame sits four levels
     * deep; this shifts with how many methods of this class lie between the call site and here,
     * and a stack of four or fewer frames yields TAG.
     */
    private static String getTAG() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        return stackTraces.length > 4 ? stackTraces[4].getFileName() : TAG;
    }

    // ERROR WITH TAG
    public static void e(String tag, Throwable t) {
        // A call such as e("text", someThrowable) resolves to this overload rather than the
        // varargs one, so the string becomes the tag.
        if (DEBUG) {
            String message = Log.getStackTraceString(t);
            Log.println(Log.ERROR, tag, message);
        }
    }

    // WTF
    public static void wtf(String message, Object... args) {
        if (DEBUG) {
            // Uses TAG directly instead of the file name that getTAG derives.
            Log.wtf(TAG, buildMessage(message, args));
        }
    }

    // WTF
    public static void wtf(Throwable t, String message, Object... args) {
        if (DEBUG) {
            Log.wtf(TAG, buildMessage(message, args), t);
        }
    }

    // JSON
    public static void json(String json) {
        json(TAG, json);
    }

    public static void json(String tag, String json) {
        if (!DEBUG) {
            return;
        }

        // Null or empty input is only reported through d and nothing is parsed.
        if (TextUtils.isEmpty(json)) {
            d("%s Empty/Null json content", tag);
            return;
        }

        try {
            json = json.trim();
        } catch (Exception e) {
            e("%s Invalid Json : %s", tag, json);
            return;
        }

        try {
            // Dispatch on the first character after trimming: '{' parses as an object, '[' as an
            // array, anything else is reported as invalid; a parse failure lands in the catch with
            // the same report.
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                json(tag, jsonObject);
                return;
            }
            if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                json(tag, jsonArray);
                return;
            }
            e("%s Invalid Json : %s", tag, json);
        } catch (Exception e) {
            e("%s Invalid Json : %s", tag, json);
        }
    }

    public static void json(JSONObject json) {
        if (DEBUG) {
            json(TAG, json);
        }
    }

    public static void json(String tag, JSONObject json) {
        if (DEBUG) {
            try {
                // toString(2) can throw JSONException, which is reported as invalid JSON rather
                // than thrown.
                String message = json.toString(JSON_INDENT);
                // Logged under the tag derived by getTAG, with the passed tag as the first line of
                // the message.
                Log.d(getTAG(), buildMessage("%s \n%s", tag, message));
            } catch (Exception e) {
                e("%s Invalid Json", tag);
            }
        }
    }

    public static void json(String tag, JSONArray json) {
        try {
            // Logged under the passed tag, without the buildMessage prefix and without checking
            // DEBUG.
            Log.d(tag, json.toString(JSON_INDENT));
        } catch (Exception e) {
            e("%s Invalid Json", tag);
        }
    }

    // XML
    public static void xml(String xml) {
        xml(TAG, xml);
    }

    public static void xml(String tag, String xml) {
        if (TextUtils.isEmpty(xml)) {
            d("%s Empty/Null xml content", tag);
            return;
        }
        try {
            StreamSource xmlInput = new StreamSource(new StringReader(xml));
            StreamResult xmlOutput = new StreamResult(new StringWriter());
            // The default transformer copies its input unchanged to the output, so only the
            // indentation properties alter the text.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Processor-specific property that sets the indent width, here JSON_INDENT spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                    String.valueOf(JSON_INDENT));
            transformer.transform(xmlInput, xmlOutput);
            // Inserts a newline after the first '>' in the output, for example after a leading
            // declaration, so the next element starts on its own line.
            xml = xmlOutput.getWriter().toString().replaceFirst(">", ">\n");
            d("%s \n%s", tag, xml);
        } catch (TransformerException e) {
            e("%s Invalid xml", tag);
        }
    }

    private static String buildMessage(String message, Object... args) {

        try {
            // A call with no varargs passes an empty array, not null, so the text still goes
            // through String.format; a literal % as in "50%" then throws and the catch returns the
            // raw message with an error suffix.
            String msg = (args == null) ? message : String.format(Locale.US, message, args);
            StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();

            String caller = "<unknown>";
            // Walk up the stack looking for the first caller outside of DFLog.
            // It will be at least two frames up, so start there.
            for (int i = 2; i < trace.length; i++) {
                StackTraceElement element = trace[i];
                if (!element.getClassName().equals(CLASS_NAME)) {
                    caller = "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
                    break;
                }
            }
            // Produces text such as "thread[main, 1] (Foo.java:42): message".
            return String.format(Locale.US, "thread[%s, %d] %s: %s", Thread.currentThread().getName(),
                    Thread.currentThread().getId(), caller, msg);
        } catch (Exception ignored) {
            //防止crash
            return message + " print log occur error!";
        }
    }

}
