/*
 * Stores crash reports as numbered files in a reports directory under the app storage directory,
 * and later posts them to an error URL. A reporter built with report text writes that text to a
 * new file when run. One built with null instead sends each pending file and deletes the files
 * that were posted successfully. createNextReport names the new file one above the highest
 * existing number. isPendingReport only tells whether the directory can be listed.
 */
package com.yahoo.util;

import android.os.Build;

import com.yahoo.player.app.ApplicationInfo;
import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.logger.Log;
import cytevel.javacore.properties.JCProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class CrashReporter implements Runnable {

  private final static String TAG = "CrashReporter";

  private final static String DATA_ENCODING = "UTF-8";
  /**
   * The trailing slash lets file names be appended directly.
   */
  private final static String FILE = CytevelApplication.getStorageDir() + "/cytevel/reports/";

  /**
   * A null report selects sending mode in run.
   */
  private final String mReport;

  public CrashReporter(String report) {
    mReport = report;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    if (mReport != null) {
      savePendingReport(mReport);
    } else {
      sendPendingReports();
    }
  }

  private void savePendingReport(String report) {
    OutputStream out = null;
    BufferedWriter writer = null;
    try {
      // Append mode has no visible effect, because createNextReport has just made an empty file.
      out = new FileOutputStream(createNextReport(), true);
      writer = new BufferedWriter(new OutputStreamWriter(new DataOutputStream(out)));
      writer.write(report);
    } catch (FileNotFoundException e) {
      Log.e(TAG, e);
    } catch (IOException e) {
      Log.e(TAG, e);
    } finally {
      try {
        if (writer != null) {
          // Closing the writer closes the whole chain down to out.
          writer.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        Log.e(TAG, e);
      }
    }
  }

  /**
   * The buffer is sized from the file length and filled in one read. The bytes are decoded with
   * the platform default charset, and null is returned on an IOException.
   */
  private static String readFileAsString(String path) {
    BufferedInputStream in = null;
    try {
      File file = new File(path);
      // Create a buffer for the contents
      byte[] buffer = new byte[(int) file.length()];
      // Read the contents in the buffer
      in = new BufferedInputStream(new FileInputStream(path));
      in.read(buffer);
      return new String(buffer);
    } catch (IOException e) {
      Log.e(TAG, e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          Log.e(TAG, e);
        }
      }
    }
    return null;
  }

  /**
   * Function retrieve all the pending reports and send them one by one.
   */
  private void sendPendingReports() {
    // Retrieve all the pending reports
    File report = new File(FILE);
    // list returns null when the directory is missing, and then nothing is sent.
    String[] files = report.list();
    if (files != null) {
      for (String file : files) {
        String data = readFileAsString(FILE + file);
        // A file that cannot be read, or whose send fails, stays for a later run.
        if (data != null && sendReport(data)) {
          // Delete the file
          File f = new File(FILE + file);
          f.delete();
        }
      }
    }
  }

  /**
   * Builds a URL-encoded form body. For example, model "M1", product "p1" and release "9" give
   * api_version=M1+p1+sdkver 9. A report counts as sent when both the write and the read of the
   * response's first line finish without an IOException.
   */
  private boolean sendReport(String bugReport) {
    StringBuilder report = new StringBuilder();
    report.append("product=");
    HttpURLConnection conn = null;
    try {
      report.append(URLEncoder.encode(getApplicationName(), DATA_ENCODING));
      report.append("&product_version=");
      report.append(ApplicationInfo.getProductVersion());
      report.append("&api_version=");
      report.append(URLEncoder.encode(Build.MODEL, DATA_ENCODING));
      report.append('+');
      report.append(URLEncoder.encode(Build.PRODUCT, DATA_ENCODING));
      report.append("+sdkver ");
      report.append(Build.VERSION.RELEASE);
      report.append("&source_code_revision=");
      report.append("14395");
      report.append("&bug_report=");
      report.append(URLEncoder.encode(bugReport, DATA_ENCODING));
      URL url = new URL(JCProperties.getErrorUrl());
      conn = (HttpURLConnection) url.openConnection();
      // setDoOutput(true) makes HttpURLConnection send a POST.
      conn.setDoOutput(true);
      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(report.toString());
      wr.close();

      // getInputStream throws IOException for an error status, so such a response returns false.
      BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      rd.readLine();
      rd.close();
    } catch (IOException e) {
      return false;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return true;
  }

  private String getApplicationName() {
    return JCProperties.CLIENT_NAME;
  }

  /**
   * An existing but empty directory still lists as an empty array, which gives true.
   */
  public static boolean isPendingReport() {
    File report = new File(FILE);
    String[] file = report.list();
    return (file != null);
  }

  private synchronized String createNextReport() {
    // Check if there is any directory available if not create it
    File report = new File(FILE);
    report.mkdirs();
    // Get the higher id for the report
    String[] files = report.list();
    int max = 0;
    if (files != null) {
      for (String file : files) {
        // Every name in the directory must be numeric, or Integer.valueOf throws
        // NumberFormatException. For example, files "1" and "3" lead to "4", and an empty
        // directory leads to "1".
        int number = Integer.valueOf(file);
        max = Math.max(max, number);
      }
    }
    // increment the value
    report = new File(FILE + String.valueOf(max + 1));
    // Create the file
    try {
      // A creation failure is only logged, and the path is returned anyway.
      report.createNewFile();
    } catch (IOException e) {
      Log.e(TAG, e);
    }
    return report.getAbsolutePath();
  }
}
