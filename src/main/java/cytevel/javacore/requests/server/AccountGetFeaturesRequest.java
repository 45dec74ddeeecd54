/*
 * Calls "account_get_features" with only the header parameters (method name and user id) and adds
 * no fields of its own. The reply is accepted but nothing is read from it.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

public class AccountGetFeaturesRequest extends AbstractHttpRequest {
	
	public AccountGetFeaturesRequest(JavaCore javaCore) {
		super(javaCore);
	}
	
	@Override
	protected String getMethodName() {
		return "account_get_features";
	}
	
	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		
	}
	
	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		
	}
	
}
