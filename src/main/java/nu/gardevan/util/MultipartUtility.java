/*
 * Builds and sends one multipart/form-data POST, authenticated with the email and password held by
 * SwitchApplication. The constructor opens the connection and its output stream at once;
 * addFormField and addFilePart then write each part straight to that stream in call order. finish
 * must come last: it writes the closing boundary, sends the body and returns the reply, after
 * which the instance is spent.
 */
package nu.gardevan.util;

import android.util.Base64;

import com.weldetra.SwitchApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a multipart/form-data POST with the user's Basic credentials. Parts are written as they
 * are added; finish() ends the body and reads the reply.
 */
public class MultipartUtility {
	private static final String LINE_FEED = "\r\n";
	private final String boundary;
	private final String charset;
	private final HttpURLConnection httpConn;
	private final OutputStream outputStream;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// The current time in milliseconds between "===" markers; each part opens with two dashes
		// plus this string.
		boundary = "===" + System.currentTimeMillis() + "===";

		String credentials = SwitchApplication.getUserEmail() + ":" + SwitchApplication.getUserPassword();

		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// NO_WRAP keeps the Base64 text on one line, as a header value may not break; the same
		// charset encodes the credentials and every text part.
		httpConn.setRequestProperty("Authorization",
				"Basic " + Base64.encodeToString(credentials.getBytes(charset), Base64.NO_WRAP));
		// Getting the output stream connects, so every request setting above has to come before
		// it.
		outputStream = httpConn.getOutputStream();
	}

	public void addFormField(String name, String value) throws IOException {
		write("--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
				+ "Content-Type: text/plain; charset=" + charset + LINE_FEED
				+ LINE_FEED
				+ value + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		write("--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
				+ "Content-Type: application/octet-stream" + LINE_FEED
				+ LINE_FEED);

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} finally {
			inputStream.close();
		}
		// Ends the file bytes with CRLF so the next boundary starts on its own line.
		write(LINE_FEED);
	}

	/**
	 * Returns the reply's lines; throws if the status is not 2xx.
	 */
	public List<String> finish() throws IOException {
		write("--" + boundary + "--" + LINE_FEED);
		// Closing the stream completes the body before the response code is asked for.
		outputStream.close();

		try {
			int status = httpConn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("Server returned status " + status);
			}

			List<String> response = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					response.add(line);
				}
			} finally {
				reader.close();
			}
			return response;
		} finally {
			// Runs on the status exception too, so the connection is dropped either way.
			httpConn.disconnect();
		}
	}

	private void write(String text) throws IOException {
		outputStream.write(text.getBytes(charset));
	}
}
