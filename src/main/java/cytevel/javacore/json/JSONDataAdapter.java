/*
 * Streams JSON-RPC 2.0 request text straight into a Writer, piece by piece, without building an
 * object tree. writeHeaderParams opens the request object and its params object and writes the
 * product, version and API fields. The caller then appends its own params, each preceded by a
 * comma, and must finish with writeHeaderParamsFooter to close both braces. For example, method
 * "m" yields
 * {"jsonrpc":"2.0","id":1,"method":"m","params":{"product":…,"productVersion":…,"APIVersion":1
 * followed by the caller's fields and then }}.
 */
package cytevel.javacore.json;

import cytevel.javacore.managers.ApplicationInfo;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;

public final class JSONDataAdapter 
{

	public final static String USERID_KEY_NAME = "userId";
	public final static String SONGS_KEY_NAME = "songs";
	
	public final static int INVALID_ACCOUNT_ID = 3002;
	public final static int INVALID_USER_ID = 1001;
	
	public static void writeValue(Writer out, String value) throws IOException 
	{
		// The string is written between double quotes exactly as given.
		out.write('"');
		out.write(value);
		out.write('"');
	}

	public static void writeValue(Writer out, int value) throws IOException 
	{
		out.write(String.valueOf(value));
	}

	public static void writeValue(Writer out, long value) throws IOException 
	{
		out.write(String.valueOf(value));
	}

	public static void writeValue(Writer out, double value) throws IOException 
	{
		out.write(String.valueOf(value));
	}

	/**
	 * param must be non-null, since booleanValue is called on it; the value is written as bare
	 * true or false.
	 */
	public static void writeParam(Writer out, String paramName, final Boolean param) throws IOException 
	{
		JSONDataAdapter.writeValue(out, paramName);
		
		out.write(':');
		
		out.write(String.valueOf((param.booleanValue()) ? "true" : "false"));
	}
	
	/**
	 * Writes "name":"value", so the value is quoted, unlike the numeric overloads.
	 */
	public static void writeParam(Writer out, String paramName, final String param) throws IOException 
	{
		JSONDataAdapter.writeValue(out, paramName);
		
		out.write(':');
		
		JSONDataAdapter.writeValue(out, param);
	}

	public static void writeParam(Writer out, String paramName, long param) throws IOException 
	{
		JSONDataAdapter.writeValue(out, paramName);
		
		out.write(':');
		
		JSONDataAdapter.writeValue(out, param);
	}
	
	public static void writeParam(Writer out, String paramName, int param) throws IOException 
	{
		JSONDataAdapter.writeValue(out, paramName);
		
		out.write(':');
		
		JSONDataAdapter.writeValue(out, param);
	}
	
	public static void writeParam(Writer out, String paramName, double param) throws IOException 
	{
		JSONDataAdapter.writeValue(out, paramName);
		
		out.write(':');
		
		JSONDataAdapter.writeValue(out, param);
	}
	
	public static void writeHeaderParams(Writer out, String method) throws IOException 
	{
		out.write('{');
		
		JSONDataAdapter.writeParam(out, "jsonrpc", "2.0");
		
		out.write(',');
		// The request id written here is always 1.
		JSONDataAdapter.writeParam(out, "id", 1);
		
		out.write(',');
		JSONDataAdapter.writeParam(out, "method", method);
		
		out.write(',');
		JSONDataAdapter.writeValue(out, "params");
		// Opens the params object and leaves it open for the caller's own fields.
		out.write(":{");
	
		JSONDataAdapter.writeParam(out, "product", JCProperties.CLIENT_NAME);
		out.write(',');
		JSONDataAdapter.writeParam(out, "productVersion", ApplicationInfo.getProductVersion());
		out.write(',');
		// The last header field is written without a trailing comma, so the caller must write ','
		// before adding its first param.
		JSONDataAdapter.writeParam(out, "APIVersion", 1);
	}

	public static void writeHeaderParamsFooter(Writer out) throws IOException 
	{
		// Closes the params object and then the outer request object opened by writeHeaderParams.
		out.write("}}");
	}
	
	private JSONDataAdapter() 
    {
		// prevents instantiation
	}
}
