/*
 * Logs in through a two-step challenge exchange, and both steps use the "login" method. The first
 * request asks for trusted status and reads a challenge and a user id from the reply. readData
 * then runs the nested request at once, which answers with a MurmurHash of the challenge and
 * stores the user id returned by the server on the core.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;

public class UserIdRequest extends AbstractHttpRequest {

	public UserIdRequest(JavaCore javaCore) {
		super(javaCore);
	}

	@Override
	public void writeData(Writer writer) throws IOException {
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "requestTrustedStatus", 1);
	}

	@Override
	protected String getMethodName() {
		return "login";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		String challngeString = resultObject.getString("challenge");
		String userId = resultObject.getString("userId");

		new RespondeToChallengeRequest(userId, challngeString, mJavaCore).execute();

	}

	/**
	 * Neither step requires a user id up front, because the id only becomes known through this
	 * exchange.
	 */
	@Override
	protected boolean isUserIdMandatory() {
		return false;
	}

	private class RespondeToChallengeRequest extends AbstractHttpRequest {

		private final String mChallenge;

		private final String mUserId;

		public RespondeToChallengeRequest(String userId, String challenge, JavaCore javaCore) {
			super(javaCore);
			mChallenge = challenge;
			mUserId = userId;
		}

		@Override
		public void readData(JSONObject resultObject) throws IOException, JSONException {
			String userId = resultObject.getString("userId");
			mJavaCore.setUserId(userId);
		}

		@Override
		public void writeData(Writer writer) throws IOException {
			writer.write(",");
			// getBytes() uses the platform default charset, so the hash of a non-ASCII challenge
			// depends on that charset.
			final int murmurHash = MurmurHash.hash(mChallenge.getBytes(), MurmurHash.DEFAULT_SEED);
			JSONDataAdapter.writeParam(writer, "userId", mUserId);
			writer.write(",");
			JSONDataAdapter.writeParam(writer, "response", murmurHash);
			// A "debug":1 member is appended only when JCProperties.DEBUG is set.
			if (JCProperties.DEBUG) {
				writer.write(',');
				JSONDataAdapter.writeParam(writer, "debug", 1);
			}
		}

		@Override
		protected String getMethodName() {
			return "login";
		}

		@Override
		protected boolean isUserIdMandatory() {
			return false;
		}
	}
}
