/*
 * Sends one upload to the upload URL from JCProperties as a multipart HTTP request and logs the
 * server's reply line by line. The base fields are set first: user, fp and the upload file's
 * stream as the "data" part. The upload file then adds its own fields, and only after that is the
 * request posted.
 */
package cytevel.javacore.uploads;

import cytevel.javacore.http.ClientHttpRequest;
import cytevel.javacore.logger.Log;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader {

	private static final String TAG = FileUploader.class.getSimpleName();
	
	private final IUploadFile mUploadFile;
	private final String mUserId;

	public FileUploader(IUploadFile file, String userId) {
		this.mUploadFile = file;
		this.mUserId = userId;
	}

	public void startUpload() throws IOException {
		InputStream is = null;
		BufferedReader reader = null;
		// A null user id skips the upload entirely, with no request and no exception.
		if (mUserId != null) {
			try {
				URL url = new URL(JCProperties.getUploadUrl());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				ClientHttpRequest request = new ClientHttpRequest(conn);
				InputStream inputStream = mUploadFile.getInputStream();
				request.setParameter("user", mUserId);
				request.setParameter("fp", "no");
				request.setParameter("data", "filename", inputStream);

				mUploadFile.setAdditionalParams(request);

				is = request.post();
				reader = new BufferedReader(new InputStreamReader(is));
				// Each reply line is logged as it is, and the reply is never parsed, so the
				// success message is logged whatever the server answered.
				for (String resp = reader.readLine(); resp != null; resp = reader.readLine())
					Log.i(TAG, resp);
				Log.i(toString(), "success: " + mUploadFile.toString());
			} finally {
				// Only the reply reader and stream are closed here, and mUploadFile is not closed.
				IOUtil.close(reader);
				IOUtil.close(is);
			}
		}
	}
}
