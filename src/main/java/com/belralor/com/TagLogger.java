package com.belralor.com;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/** Wrapper for the platform log function, comes with a minimum level threshold. */
public final class TagLogger {
  /**
   * Frames from these classes are skipped when finding the caller. The prefix then names the class
   * that created the logger, not the stack machinery or the logger itself.
   */
  private static final Set<String> ignoredClasses = new HashSet<>(3);

  static {
    ignoredClasses.add("dalvik.system.VMStack");
    ignoredClasses.add("java.lang.Thread");
    ignoredClasses.add(TagLogger.class.getCanonicalName());
  }

  private final String tag;
  private final String prefix;

  // Make sure we always log errors.
  private int minLevel = 3;

  public TagLogger() {
    this("tensorflow", null);
  }

  /**
   * Creates a normalized logger with given tag and prefix. If prefix is omitted, then the logger
   * attempts to detect the containing class of the current calling scope.
   *
   * @param tag Log tag to be used during platform logging.
   * @param prefix Prefix to be prepended to output statements.
   */
  public TagLogger(final String tag, final String prefix) {
    this.tag = tag;
    String configuredPrefix = prefix;
    if (prefix == null) {
      configuredPrefix = callerClassName();
    }
    // A non-empty prefix gets ": " appended, so "Foo" becomes "Foo: ". An empty prefix stays
    // empty.
    this.prefix = configuredPrefix.length() > 0 ? configuredPrefix + ": " : configuredPrefix;
  }

  private static String callerClassName() {
    for (final StackTraceElement elem : Thread.currentThread().getStackTrace()) {
      final String className = elem.getClassName();
      if (!ignoredClasses.contains(className)) {
        final String[] classParts = className.split("\\.");
        // Keeps only the last dotted segment: "com.a.b.Foo" gives "Foo".
        return classParts[classParts.length - 1];
      }
    }

    // Returned only when every stack frame belongs to an ignored class.
    return "z0";
  }

  private String formatMessage(final String format, final Object... args) {
    // String.format runs only when args are given, so a message containing "%" with no args is
    // logged literally.
    return prefix + (args.length > 0 ? String.format(format, args) : format);
  }

  public void error(final String format, final Object... args) {
    if (isLoggable(Log.ERROR)) {
      Log.e(tag, formatMessage(format, args));
    }
  }

  public void info(final String format, final Object... args) {
    if (isLoggable(Log.INFO)) {
      Log.i(tag, formatMessage(format, args));
    }
  }

  /**
   * Verbose is below minLevel, so these messages appear only when the platform enables VERBOSE for
   * tag.
   */
  public void verbose(final String format,  Object... args) {
    if (isLoggable(Log.VERBOSE)) {
      Log.v(tag, formatMessage(format, args));
    }
  }

  public void warn(final String format, final Object... args) {
    if (isLoggable(Log.WARN)) {
      Log.w(tag, formatMessage(format, args));
    }
  }

  public boolean isLoggable(final int logLevel) {
    // Levels at or above minLevel always pass. Lower levels pass only when the platform enables
    // them for tag.
    return logLevel >= minLevel || Log.isLoggable(tag, logLevel);
  }

  public void debug(final String format, final Object... args) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(tag, formatMessage(format, args));
    }
  }

  /**
   * The throwable goes to Log.e separately, so its stack trace is appended after the formatted
   * message.
   */
  public void errorWithThrowable(final Throwable throwable, final String format, final Object... args) {
    if (isLoggable(Log.ERROR)) {
      Log.e(tag, formatMessage(format, args), throwable);
    }
  }
}
