/*
 * Changes the account password through "account_change_password". Both the old and the new
 * password are sent only as MurmurHash values with a fixed seed, and resetPassword is sent as 0.
 * The result body is ignored, so success is judged from execute and getErrorCode.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

public class AccountChangePasswordRequest extends AbstractHttpRequest {
	
	private String
		mPasswordOld,
		mPasswordNew;
	
	public AccountChangePasswordRequest(JavaCore javaCore, String passwordOld, String passwordNew) {
		super(javaCore);
		mPasswordOld = passwordOld;
		mPasswordNew = passwordNew;
	}
	
	@Override
	protected String getMethodName() {
		return "account_change_password";
	}
	
	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		// The seed matches the one AccountRegisterRequest uses, so the hashes agree with the one
		// stored at registration; getBytes uses the platform default charset.
		JSONDataAdapter.writeParam(dataWriter, "oldPassword", MurmurHash.hash(mPasswordOld.getBytes(), 439041101));
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "newPassword", MurmurHash.hash(mPasswordNew.getBytes(), 439041101));
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "resetPassword", 0);
	}
	
	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		
	}
	
}
