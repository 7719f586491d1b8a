/*
 * Runs one Request off the main thread and hands its text body to a RequestingActivity.
 * doInBackground gives the request a freshly built client for http on port 80 and https on port
 * 443, calls getResponse and reads the body. The request and status code are kept in fields for
 * onPostExecute, which forwards them to receiveResponse. Without setResponseActivity the result is
 * dropped.
 */
package sk.zenrolia.android_application.communication;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import sk.zenrolia.android_application.communication.requests.Request;

public class RequestTask extends AsyncTask<Request, Void, String> {

	private final boolean DEBUG = false;
	private RequestingActivity activity;
	private Request request;
	/**
	 * Stays -1 unless a response arrived, so a throwing or null getResponse reaches the listener
	 * as a null body with status -1.
	 */
	private int statusCode = -1;

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(Request... request) {

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		HttpResponse response = null;

		try {
			final HttpParams params = new BasicHttpParams();

			final ClientConnectionManager mgr = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			final HttpClient httpClient = new DefaultHttpClient(mgr, params);

			// get response
			this.request = request[0];
			// Only the first varargs element is used, and the client must be set before
			// getResponse, which executes through it.
			this.request.setHttpClient(httpClient);
			response = this.request.getResponse();

			String body = null;

			if (response != null) {

				final StringBuilder sb = new StringBuilder();

				// Status is read before the body, so if reading the body then fails the listener
				// still gets the real status with a null body.
				statusCode = response.getStatusLine().getStatusCode();

				// read body of the response
				final HttpEntity entity = response.getEntity();
				final BufferedReader br = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				String in = null;

				while ((in = br.readLine()) != null) {
					// Each line gets "\n" appended, so a non-empty body always ends with a newline
					// even when the server's did not.
					sb.append(in + "\n");
				}
				br.close();

				body = sb.toString();

				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			}

			return body;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String response) {

		if (activity != null) {
			activity.receiveResponse(response, request, statusCode);
		}
	}

	public void setResponseActivity(RequestingActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
