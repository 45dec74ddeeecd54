/*
 * Asks the server for the account's online peers and returns their connection details along with a
 * p2p session id. The request carries no fields beyond the method name. readData builds one
 * P2PPeerInfo for each entry in "peers". Both getters return null until readData has run.
 */
package cytevel.javacore.requests.server;

import com.cytevel.p2p.P2PPeerInfo;

import cytevel.javacore.JavaCore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

public class GetOnlinePeersRequest extends AbstractHttpRequest {

	P2PPeerInfo[] _peers;
	String _sessionId;

	public GetOnlinePeersRequest(JavaCore javaCore) {
		super(javaCore);
	}

	@Override
	protected String getMethodName() {
		return "get_account_online_peers";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException,
			JSONException {
		// The session id is read before the peers, so a reply missing it throws before any peer is
		// built.
		_sessionId = resultObject.getString("p2pSessionId");
		JSONArray peers = resultObject.getJSONArray("peers");
		int c = peers.length();
		_peers = new P2PPeerInfo[c];
		for (int i = 0; i < c; i++) {
			JSONObject peer = peers.getJSONObject(i);
			_peers[i] = new P2PPeerInfo();
			_peers[i]._userId = peer.getString("userId");
			// Ports are narrowed to short, so a value above 32767 such as 50000 is stored as 50000
			// − 65536 = −15536; the unsigned value comes back with & 0xFFFF.
			_peers[i]._publicPort = (short) peer.getInt("publicPort");
			_peers[i]._privatePort = (short) peer.getInt("privatePort");
			// Addresses arrive as JSON integers and are kept as int, not as dotted strings.
			_peers[i]._publicAddress = peer.getInt("publicAddress");
			JSONArray privateAddreses = peer.getJSONArray("privateAddresses");
			_peers[i]._privateAddresses = new int[privateAddreses.length()];
			int l = privateAddreses.length();
			_peers[i]._privateAddresses = new int[l];
			for (int j = 0; j < l; j++) {
				_peers[i]._privateAddresses[j] = privateAddreses.getInt(j);
			}
		}
	}

	/**
	 * No request fields: the method name alone identifies the call.
	 */
	@Override
	protected void writeData(Writer dataWriter) throws IOException,
			JSONException {
	}

	public P2PPeerInfo[] getPeers() {
		return _peers;
	}

	public String getSessionId() {
		return _sessionId;
	}
}
