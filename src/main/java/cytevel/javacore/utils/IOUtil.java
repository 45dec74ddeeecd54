/*
 * Static helpers for I/O: closing without throwing, disconnecting, reading a Reader or a text file
 * into a String, and hex-encoding bytes.
 */
package cytevel.javacore.utils;

import cytevel.javacore.logger.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;

public final class IOUtil {
    
    private IOUtil() { }
    
    /**
     * Ignores null and prints any IOException from close instead of throwing it, so it can be used
     * in finally blocks.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }
	/**
	 * Reads in 1024-char chunks and appends each one until read returns 0 or less.
	 */
	public static String readResponseAsString(Reader reader) throws IOException {
	    char[] cbuf = new char[1024];
	    StringBuilder builder = new StringBuilder();
	    for (int c; (c = reader.read(cbuf,0, cbuf.length)) > 0;) {
	        builder.append(cbuf, 0, c);
        }
	    return builder.toString();
	}
    /**
     * Joins the lines with the platform line separator and adds one after the last line as well.
     * On an IOException it logs the error and returns null rather than throwing.
     */
    public static String readFile( String aFilePath ) throws IOException 
    {
      BufferedReader reader = null;
      try 
      {
        reader = new BufferedReader( new FileReader(aFilePath) );
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");
        String line = null;
        while( (line = reader.readLine()) != null ) {
          stringBuilder.append( line );
          stringBuilder.append( ls        );
        }
        return stringBuilder.toString();
      } catch (IOException e) {
          Log.e("readFile", e);
          return null;
      } finally {
        close(reader);
      }
    }
    public static String toHex(byte[] input) {
        // BigInteger drops leading zero bytes and nibbles, so zeros are added back up to two digits
        // per byte. For example, the bytes 0x00 0x0a give "a", which becomes "000a".
        String hashtext = new BigInteger(1, input).toString(16);
        while (hashtext.length() < input.length * 2) {
            hashtext = "0"+hashtext;
        }
        return hashtext;
    }
}
