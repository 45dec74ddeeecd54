/*
 * Base for JSON requests sent as HTTP POST. A subclass supplies the method name, writes its own
 * parameters into the body and reads the "result" object. execute writes a header with the method
 * name and optional userId, then the subclass data, then a footer. It then parses the reply and
 * passes it to onError or readData. Any "reassign" list in a result rewrites song server IDs in
 * the local database and starts a follow-up GetTagsRequest. The error code and message stay on the
 * instance for callers to read after execute.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.IOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

public abstract class AbstractHttpRequest {
	
	public static final String
		DATA_ENCODING = "UTF8";
	
	private static final String
		TAG = "AbstractHttpRequest";
	
	private static final int
		DEFAULT_READ_TIMEOUT = 120 * 1000; // milliseconds
	
	int
		_errorCode;
	
	String
		_errorMessage;
	
	protected final JavaCore
		mJavaCore;
	
	protected final DataBaseAdapter
		mDataBaseAdapter;
	
	private URL
		mUrl;
	
	/**
	 * getUrl is overridable but is called here, before the subclass constructor body runs, so
	 * overrides must not depend on subclass fields; a malformed URL is rethrown as
	 * RuntimeException.
	 */
	public AbstractHttpRequest(JavaCore javaCore) {
		mDataBaseAdapter = javaCore.getDataBaseAdapter();
		mJavaCore = javaCore;
		try {
			mUrl = new URL(getUrl());
			Log.e(TAG, mUrl.toString());
		} catch(MalformedURLException e) {
			throw new RuntimeException(e.toString(), e);
		}
	}
	
	protected abstract String getMethodName();
	
	protected abstract void writeData(Writer dataWriter) throws IOException, JSONException;
	
	protected abstract void readData(JSONObject resultObject) throws IOException, JSONException;
	
	/**
	 * Returns true both when the server sent an "error" object and when it sent a "result" object,
	 * so callers must check getErrorCode. It returns false when a required user id is missing, on
	 * I/O or JSON failure, on an empty body, or when the reply has neither key.
	 */
	public boolean execute() {
		boolean
			result = false;
		HttpURLConnection
			urlConn = null;
		OutputStream
			os = null;
		InputStream
			in = null;
		
		String
			userId = mJavaCore.getUserId();
		
		Log.i(TAG, "user id = " + userId);
		
		// With no user id the request is only sent if the subclass marks the id as optional.
		if(userId != null || !isUserIdMandatory()) {
			try {
				urlConn = (HttpURLConnection)mUrl.openConnection();
				// Only the read timeout is set here; the connect timeout keeps the connection's
				// default.
				urlConn.setReadTimeout(getConnectionTimeout());
				urlConn.setRequestMethod("POST");
				urlConn.setDoOutput(true);
				urlConn.setRequestProperty("Content-Type", "application/json");
				os = urlConn.getOutputStream();
				Writer writer = new BufferedWriter(new OutputStreamWriter(os, DATA_ENCODING));
				Log.i(TAG, ">>> json: " + getMethodName());
				
				JSONDataAdapter.writeHeaderParams(writer, getMethodName());
				
				// The comma separates userId from the header parameters; writeData implementations
				// likewise begin each parameter with their own comma.
				if(userId != null) {
					writer.write(',');
					JSONDataAdapter.writeParam(writer, "userId", userId);
				}
				
				writeData(writer);
				
				JSONDataAdapter.writeHeaderParamsFooter(writer);
				
				// Closing the buffered writer flushes the body before the response is requested;
				// without it the server could receive a truncated JSON body.
				writer.close();
				os.close();
				
				in = urlConn.getInputStream();
				String response = IOUtil.readResponseAsString(new BufferedReader(new InputStreamReader(in)));
				String logrsp = "<<< json: " + getMethodName();
				Log.e(TAG, response);
				
				if(response.length() > 0) {
					JSONObject rootObject = new JSONObject(response);
					
					JSONObject errorObject = rootObject.optJSONObject("error");
					
					if(errorObject != null) {
						logrsp += ": error";
						onError(errorObject);
						result = true;
					} else {
						JSONObject resultObject = rootObject.optJSONObject("result");
						if(resultObject != null) {
							
							logrsp += ": result";
							// Reassignment is handled before readData, so the database already
							// holds the new server IDs when the subclass reads the result.
							if(resultObject.has("reassign")) {
								onReassign(resultObject);
							}
							
							readData(resultObject);
							result = true;
						} else {
							logrsp += ": ???";
						}
					}
					
				} else {
					logrsp += ": no data";
				}
				
				Log.i(TAG, logrsp);
				
			} catch(IOException e) {
				Log.e(TAG, e);
			} catch(JSONException ee) {
				Log.e(TAG, ee);
			} finally {
				// Streams and the connection are released whether or not an exception occurred;
				// exceptions are only logged and leave result false.
				IOUtil.close(os);
				IOUtil.close(in);
				IOUtil.disconnect(urlConn);
			}
		}
		
		return result;
	}
	
	/**
	 * getInt throws when "code" is missing, which execute catches, so result stays false. An
	 * invalid user id clears the user id and the account, while an invalid account id clears only
	 * the account; overrides should call this first.
	 */
	protected void onError(JSONObject errorObject) throws JSONException {
		_errorCode = errorObject.getInt("code");
		_errorMessage = errorObject.optString("message");
		switch(_errorCode) {
			case JSONDataAdapter.INVALID_USER_ID: {
				mJavaCore.setUserId(null);
				mJavaCore.setAccount(null);
				mJavaCore.clearUserId();
				break;
			}
			case JSONDataAdapter.INVALID_ACCOUNT_ID: {
				mJavaCore.setAccount(null);
				break;
			}
		}
	}
	
	/**
	 * Each entry maps an uploadId to a newId that is written to the matching song row. A SQL
	 * failure is logged and the loop moves on to the next entry, but a missing JSON field aborts
	 * the whole reply. The tag request then runs at once on the same thread with all the new IDs.
	 */
	private void onReassign(JSONObject resultObject) throws JSONException {
		JSONArray reassignArray = resultObject.getJSONArray("reassign");
		ArrayList<String>
			newserverIds = new ArrayList<String>();
		int
			c = reassignArray.length();
		Log.i(TAG, "reassign received");
		for(int i = 0; i < c; i++) {
			JSONObject assign = reassignArray.getJSONObject(i);
			newserverIds.add(assign.getString("newId"));
			try {
				// quotes in the upload id are doubled so it stays inside the SQL literal
				mDataBaseAdapter.getSongAdapter().update(
						new String[] { "song_server_id" }, new String[] { assign.getString("newId") },
						String.format("%s = '%s'", "song_upload_id", assign.getString("uploadId").replace("'", "''")));
			} catch(SQLException e) {
				Log.e(TAG, e);
			}
		}
		
		GetTagsRequest
			request = new GetTagsRequest(mJavaCore, newserverIds);
		request.execute();
	}
	
	protected boolean isUserIdMandatory() {
		return true;
	}
	
	protected DataBaseAdapter getDatabaseAdapter() {
		return mDataBaseAdapter;
	}
	
	protected int getConnectionTimeout() {
		return DEFAULT_READ_TIMEOUT;
	}
	
	protected String getUrl() {
		return JCProperties.getServiceUrl();
	}
	
	
	public int getErrorCode() {
		return _errorCode;
	}
	
	
	public String getErrorMessage() {
		return _errorMessage;
	}
	
}
