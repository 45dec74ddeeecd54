/*
 * Registers an account through "account_register", sending the account name, the hashed password,
 * a fixed device label, the e-mail address and the login flag. On a result reply it records the
 * account name in JavaCore. Because isUserIdMandatory is not overridden, registration is only sent
 * once a user id exists.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;

import java.io.IOException;
import java.io.Writer;

public class AccountRegisterRequest extends AbstractHttpRequest {
	
	private String
		mAccount,
		mPassword,
		mEmail;
	private Boolean
		mLogin;
	
	public AccountRegisterRequest(JavaCore javaCore, String account, String password, String email, boolean login) {
		super(javaCore);
		mAccount = account;
		mPassword = password;
		mEmail = email;
		// Boxed so it can be passed to writeParam as an object, in the same way as the other
		// parameters.
		mLogin = Boolean.valueOf(login);
	}
	
	@Override
	protected String getMethodName() {
		return "account_register";
	}
	
	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "account", mAccount);
		dataWriter.write(',');
		// Uses the same seed as the change-password request so both requests produce the same hash
		// for the same password.
		JSONDataAdapter.writeParam(dataWriter, "password", MurmurHash.hash(mPassword.getBytes(), 439041101));
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "deviceId", "android device");
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "e-mail", mEmail);
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "login", mLogin);
	}
	
	/**
	 * Runs only when the reply has a "result" object, so the account is set only on success; error
	 * replies go to onError instead.
	 */
	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		mJavaCore.setAccount(mAccount);
		Log.e("AccountRegisterRequest", "account is set");
	}
	
}
