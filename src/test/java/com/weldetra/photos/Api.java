package com.weldetra.photos;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/** Ana's own calls to the backend replacement (or another user's), for what the tests set up or check beside the app. */
class Api {
	/** Who the calls are made as (e-mail:password): Ana, unless a test signs up someone else for a call. */
	static String login = "ana@spots.example:ana12345";

	static byte[] call(String method, String path, String type, byte[] body) throws Exception {
		String base = System.getProperty("weldetra.api");
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("/") ? base.replace("/api/", "") + path : base + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static JSONObject get(String path) throws Exception {
		return new JSONObject(new String(call("GET", path, null, null), StandardCharsets.UTF_8));
	}

	static void post(String path, JSONObject body) throws Exception {
		call("POST", path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Uploads a photo (a few bytes stand for it) as Ana. */
	static void upload(String label) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		String head = "--x\r\nContent-Disposition: form-data; name=\"label\"\r\n\r\n" + label
				+ "\r\n--x\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
		b.write(head.getBytes(StandardCharsets.UTF_8));
		b.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
		b.write("\r\n--x--\r\n".getBytes(StandardCharsets.UTF_8));
		call("POST", "photo", "multipart/form-data; boundary=x", b.toByteArray());
	}
}
