package com.yahoo.util;

import com.yahoo.player.app.ApplicationInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Builds a text crash report and saves it through CrashReporter. It then passes the exception to
 * the wrapped handler, so the default crash handling still runs.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  private final Thread.UncaughtExceptionHandler handler;

  public CrashHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler) {
    this.handler = defaultExceptionHandler;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable t) {
    t.printStackTrace();
    StringBuilder crashReport = new StringBuilder();
    crashReport.append("===Start of bug report===\n");
    crashReport.append("Date/Time :");
    // Locale.US keeps the timestamp digits and layout the same on every device locale.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // TODO: localize
    Calendar c = Calendar.getInstance();
    String time = sdf.format(c.getTime());
    crashReport.append(time);
    crashReport.append("\n");
    crashReport.append("Version Code: ");
    crashReport.append(ApplicationInfo.getProductVersion());
    crashReport.append('\n');
    crashReport.append("Version Name: ");
    crashReport.append(ApplicationInfo.getProductVersionName());
    crashReport.append('\n');

    // Add revision number
    crashReport.append("Revision: 14395\n");

    crashReport.append("Exception: ");
    crashReport.append(t.toString());
    crashReport.append("\n");
    crashReport.append("Stack Trace : \n");
    StackTraceElement[] elements = t.getStackTrace();
    for (StackTraceElement e : elements) {
      crashReport.append(e.toString() + "\n");
    }

    // Add the direct cause
    Throwable cause = t.getCause();
    if (cause != null) {
      crashReport.append("Cause: ");
      crashReport.append(cause.toString());
      crashReport.append("\n");
      crashReport.append("Stack Trace : \n");
      elements = cause.getStackTrace();
      for (StackTraceElement e : elements) {
        crashReport.append(e.toString() + "\n");
      }
    }

    crashReport.append("===End of bug report===\n");

    // Save the crash report
    CrashReporter reporter = new CrashReporter(crashReport.toString());
    // After OutOfMemoryError the report is written on the crashing thread, so no new thread is
    // needed. Other errors are written on a new thread, which is awaited, since the wrapped
    // handler may end the process.
    if (t instanceof OutOfMemoryError) {
      reporter.run();
    } else {
      Thread reporterThread = new Thread(reporter);
      reporterThread.start();
      try {
        reporterThread.join();
      } catch (InterruptedException e) {
        // Nothing to do
      }
    }
    // The wrapped handler must be non-null. It is called last, after the save has ended.
    handler.uncaughtException(thread, t);
  }
}
