/*
 * Sends "send_email" with service "email" and the given address as emailId. It posts to a fixed
 * URL instead of the configured service URL, and the reply is ignored.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

public class EMailRequest extends AbstractHttpRequest {
	
	public static final String
		EMAIL_ID = "cytevel.android.registration";
	
	private String
		mEmail;
	
	public EMailRequest(JavaCore javaCore, String email) {
		super(javaCore);
		mEmail = email;
	}
	
	@Override
	protected String getMethodName() {
		return "send_email";
	}
	
	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "service", "email");
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "emailId", mEmail);
	}
	
	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
	}
	
	/**
	 * Because the base constructor calls getUrl, only a constant return works here; returning an
	 * instance field would still be null at that point.
	 */
	@Override
	public String getUrl() {
		return "http://api.musicapp.example/service.php";
	}
	
}
