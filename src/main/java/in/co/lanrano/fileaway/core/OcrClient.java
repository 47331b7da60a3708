/*
 * Sends an image file, a language code and an API key as a multipart POST to an OCR web service
 * and keeps the reply. Callers construct it with the key, call recognize, and on true read
 * getStatusCode and getResult. Both hold the values of the last call that got a response, and
 * getResult is null before any such call.
 */
package in.co.lanrano.fileaway.core;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class OcrClient {
	/**
	 * The endpoint comes from a JVM system property when that is set, otherwise from the built-in
	 * default address.
	 */
	public final String endpointUrl = System.getProperty("fileaway.ocr.endpoint", "https://api.ocrapiservice.com/1.0/rest/ocr");
	private final String imageParam = "image";
	private final String languageParam = "language";
	private final String apiKeyParam = "apikey";
	private String apiKey;
	private String result;
	private int statusCode;

	public OcrClient(String apiKey) {
		this.apiKey = apiKey;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	// Posts the image as a multipart request; returns false on network errors
	public final boolean recognize(String lang, String path) {
		// True means a response arrived, whatever its status; check getStatusCode() for the HTTP
		// code.
		boolean result = false;

		try {
			// A fresh client is made for each call; its connection manager is shut down after the
			// body is read.
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(endpointUrl);

			// The file at path is read when the request is sent, so a missing file surfaces as an
			// IOException from execute.
			org.apache.http.entity.mime.content.FileBody image = new org.apache.http.entity.mime.content.FileBody(new File(path));
			org.apache.http.entity.mime.content.StringBody language = new org.apache.http.entity.mime.content.StringBody(lang);
			org.apache.http.entity.mime.content.StringBody apiKey = new org.apache.http.entity.mime.content.StringBody(this.apiKey);

			org.apache.http.entity.mime.MultipartEntity entity = new org.apache.http.entity.mime.MultipartEntity();
			entity.addPart(imageParam, image);
			entity.addPart(languageParam, language);
			entity.addPart(apiKeyParam, apiKey);

			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			HttpEntity responseEntity = response.getEntity();

			ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			if (responseEntity != null) {
				InputStream instream = responseEntity.getContent();
				byte[] buffer = new byte[4096];
				int readBytes = 0;

				// Reads in 4096-byte chunks until the end of the stream; a zero-length read writes
				// nothing.
				while ((readBytes = instream.read(buffer)) != -1) {
					if (readBytes != 0)
						responseBytes.write(buffer, 0, readBytes);
				}
				instream.close();
			}
			client.getConnectionManager().shutdown();

			statusCode = response.getStatusLine().getStatusCode();
			// The local boolean shadows the field, hence this.result. An empty entity yields "". The
			// bytes are decoded once, as the UTF-8 text the service answers.
			this.result = responseBytes.toString("UTF-8");
			result = true;
		} catch (ClientProtocolException e) {
			Log.v("FILEAWAYOCR", "ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("FILEAWAYOCR", "IOException : Network Error");
			e.printStackTrace();
		}

		return result;
	}

	public final String getResult() {
		return result;
	}
}
