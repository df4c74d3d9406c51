/*
 * Runs one HTTP request on an AsyncTask worker thread and reports the result through a
 * RequestCallback. doInBackground calls sendRequest, which sets timeouts and caller headers on an
 * HttpURLConnection (and, for POST, an empty body), then reads the status, headers and body into
 * an HttpResponse. Failures are stored in the error field by recordError, and onPostExecute uses
 * the returned Boolean to pass either the response or that error to the callback. setHeaders must
 * be called before the task is executed, or no custom headers are sent.
 */
package jp.obnotia.vamp.http;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.measurement.HttpResponse;

public final class HttpRequestTask extends AsyncTask {

	/**
	 * AsyncTask delivers onPostExecute and onCancelled on the main thread, so these methods run
	 * there.
	 */
	public interface RequestCallback {
		void onSuccess(HttpResponse response);

		void onError(Exception error);

		void onCancelled();
	}

	private final int defaultConnectTimeout = 10000;
	private final int defaultReadTimeout = 10000;
	private RequestCallback callback = null;
	private HttpResponse response;
	private String requestMethod = "GET";
	private Map<String, String> requestHeaders;
	/**
	 * Holds only the most recent failure, because each recordError call replaces the previous one.
	 */
	private Exception error;
	private int connectTimeout;
	private int readTimeout;
	private URL url;

	public HttpRequestTask(URL url, String httpMethod, RequestCallback callback) {
		this.url = url;
		this.callback = callback;
		this.connectTimeout = defaultConnectTimeout;
		this.readTimeout = defaultReadTimeout;
		this.requestMethod = httpMethod;
	}

	public final void setHeaders(Map<String, String> headers) {
		this.requestHeaders = headers;
	}

	/**
	 * Returns true only after a 200 or 304 response body has been fully read; success is set as
	 * the last step of that branch.
	 */
	private Boolean sendRequest() {
		Boolean success = false;
		HttpURLConnection urlConnection = null;
		BufferedInputStream bufferedInputStream = null;
		InputStream inputStream = null;
		// No request body is ever set, so a POST sends an empty one
		String content = "";

		try {
			urlConnection = (HttpURLConnection) this.url.openConnection();

			// Disable HTTP caching
			urlConnection.setUseCaches(false);

			// Default is 10000 ms
			urlConnection.setConnectTimeout(this.connectTimeout);

			// Default is 10000 ms
			urlConnection.setReadTimeout(this.readTimeout);

			// Custom HTTP header
			if (this.requestHeaders != null) {
				Iterator<String> iterator = this.requestHeaders.keySet()
						.iterator();

				String key = "";
				while (iterator.hasNext()) {
					key = iterator.next();
					urlConnection.addRequestProperty(key,
							this.requestHeaders.get(key));
				}
			}

			// POST
			if (this.requestMethod.equals("POST")) {
				// A ProtocolException is recorded here, but the request still continues.
				try {
					urlConnection.setRequestMethod(requestMethod);
				} catch (ProtocolException e) {
					recordError(new Exception("Failed to set the request method to HttpUrlConnection."));
				}

				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				BufferedOutputStream out = null;

				try {
					out = new BufferedOutputStream(
							urlConnection.getOutputStream());

					out.write(content.getBytes());
					out.flush();
				} catch (Exception e) {
					recordError(new Exception("Failed to set the request body to HttpUrlConnection."));
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						recordError(new Exception("Failed to close HttpUrlConnection."));
					}
				}
			}// GET
			else {
				// Any method other than POST or GET is not set, so the connection keeps
				// HttpURLConnection's default of GET.
				if (this.requestMethod.equals("GET")) {
					urlConnection.setRequestMethod("GET");
				}
			}

			Logger.debug("url=" + url + " method=" + requestMethod + " headers=" + requestHeaders
					+ " body=" + content);

			urlConnection.connect();

			response = new HttpResponse();

			int responseCode = urlConnection.getResponseCode();
			String responseMessage = urlConnection.getResponseMessage();

			response.setStatusCode(responseCode);
			response.setStatusMessage(responseMessage);

			// A 304 is handled like a 200: headers, content and body are all read from the normal
			// input stream.
			if (responseCode == 200 || responseCode == 304) {
				// Success
				Map<String, List<String>> headerFields = urlConnection
						.getHeaderFields();
				response.setHeaders(headerFields);

				response.setContent(urlConnection.getContent());

				inputStream = urlConnection.getInputStream();
				bufferedInputStream = new BufferedInputStream(inputStream);
				response.setBody(HttpRequestTask.readStream(bufferedInputStream));
				success = true;
			} else {
				// Failure; a response without a body has no error stream to read
				InputStream errorStream = urlConnection.getErrorStream();
				if (errorStream != null) {
					bufferedInputStream = new BufferedInputStream(errorStream);
					response.setBody(HttpRequestTask.readStream(bufferedInputStream));
				}
				recordError(new Exception("Failed response code:"
						+ responseCode));
				Logger.debug("url:" + url);
			}
		} catch (SocketTimeoutException e) {
			recordError(new Exception("Socket timeout occurred."));
		} catch (InterruptedIOException e) {
			// AsyncTask.cancel(true) interrupts the worker thread, so interrupted I/O after
			// cancellation is only logged and not recorded as an error.
			if (this.isCancelled()) {
				Logger.debug();
			} else {
				recordError(new Exception("Network Error."));
			}
		} catch (IOException e) {
			e.getMessage();
			Logger.debug();
			recordError(new Exception("Failed to initialize HttpUrlConnection."));
		} catch (Exception e) {
			recordError(e);
		} finally {
			// Errors while closing are recorded but do not reset success, so onSuccess can still
			// run while the error field is set.
			try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			} catch (IOException e) {
				e.getMessage();
				Logger.debug();
				recordError(new Exception("Failed to close HttpURLConnection."));
			}

			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.getMessage();
				Logger.debug();
				recordError(new Exception("Failed to close HttpURLConnection."));
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return success;
	}

	/**
	 * Decodes with the platform default charset, 1024 chars at a time, until read returns -1; an
	 * empty stream gives an empty string.
	 */
	private static String readStream(InputStream is) throws IOException {
		InputStreamReader inputStreamReader = new InputStreamReader(is);
		StringBuilder sb = new StringBuilder();
		char[] b = new char[1024];
		for (int n; (n = inputStreamReader.read(b)) >= 0;) {
			sb.append(b, 0, n);
		}

		return sb.toString();
	}

	private void recordError(Exception ex) {
		Logger.error(ex.getMessage());
		this.error = ex;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return sendRequest();
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();

		if (callback != null) {
			callback.onCancelled();
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		// If callback is null, the result is dropped without notice.
		if (callback != null) {
			if (((Boolean) result).booleanValue()) {
				callback.onSuccess(response);
			} else {
				callback.onError(error);
			}
		}
	}

}
