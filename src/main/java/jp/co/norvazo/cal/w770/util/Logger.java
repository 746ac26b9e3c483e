/*
 * Static logging facade. Each public level method passes its message and the fixed tag to a
 * private overload of the same level, and enter and leave send fixed words at info level. A
 * separate helper can build a caller prefix from the thread's stack.
 */
package jp.co.norvazo.cal.w770.util;

import java.util.Locale;

/**
 * ロガー.
 */
public class Logger {
    private Logger() {}

    /** TAG. */
    private static final String TAG = "WatchApp";

    /**
     * バーボースレベルでログを出力する.
     *
     * @param message メッセージ
     */
    public static void v(String message) {
        v(TAG, message);
    }

    /**
     * デバッグレベルでログを出力する.
     *
     * @param message メッセージ
     */
    public static void d(String message) {
        d(TAG, message);
    }

    /**
     * インフォレベルでログを出力する.
     *
     * @param message メッセージ
     */
    public static void i(String message) {
        i(TAG, message);
    }

    /**
     * ワーニングレベルでログを出力する.
     *
     * @param message メッセージ
     */
    public static void w(String message) {
        w(TAG, message);
    }

    /**
     * エラーレベルでログを出力する.
     *
     * @param message メッセージ
     */
    public static void e(String message) {
        e(TAG, message);
    }

    /**
     * メソッドの開始時に出力する.
     */
    public static void enter() {
        i(TAG, "enter");
    }

    /**
     * メソッドの終了時に出力する.
     */
    public static void leave() {
        i(TAG, "leave");
    }

    /**
     * Reads the frame at fixed index 5 of the current stack, so the number of calls between the
     * logging caller and this method decides which frame is described; adding or removing a
     * wrapper shifts it. Locale.US keeps the line number in ASCII digits.
     */
    private static String getPrefix() {
        final StackTraceElement stackTrace = Thread.currentThread().getStackTrace()[5];
        return String.format(Locale.US, "[%s#%s] %s(%d) - [" + "W770" + "] ",
                getSimpleClassName(stackTrace),
                stackTrace.getMethodName(),
                stackTrace.getFileName(),
                stackTrace.getLineNumber());
    }

    private static String getSimpleClassName(StackTraceElement stackTrace) {
        final String fullClassName = stackTrace.getClassName();
        // When the name has no dot, lastIndexOf gives -1 and the whole name is kept; a nested
        // class keeps its Outer$Inner form.
        return fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
    }

    private static void v(String TAG, String s) {
    }

    private static void d(String TAG, String s) {
    }

    private static void i(String TAG, String s) {
    }

    private static void w(String TAG, String s) {
    }

    private static void e(String TAG, String s) {
    }

    public static void printStackTrace(Exception e) {
    }
}
