/*
 * Wraps the server's reply to a NetworkRequest. The constructor reads the whole entity as trimmed
 * text and parses it with Gson once. A 2xx status parses into the request type's output class and
 * runs preProcess on it or on each list element. A 4xx status parses into RequestError. Other
 * statuses, malformed JSON or a type with no output class leave the parsed object null. A null
 * HttpResponse stands for a failed connection and reports status 0.
 */
package com.evvetro.core.network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.utilities.Dbg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * After a request is made, this represents the data returned from the server.
 */
public class NetworkResponse {
	private String text;
	private HttpResponse response;
	private Object jsonObject;
	private NetworkRequest request;
	private boolean localError = false;
	
	public NetworkResponse(NetworkRequest req, HttpResponse resp) {
		request = req;
		response = resp;		
		text = resp == null ? null : getResponseText(response);
		if( text != null )
			text = text.trim();
		int code = getResponseCode();
		if (text != null && req.getRequestType().getJSONOutputClass() != null) {
			Gson gson = new Gson();
			try {
				// Codes such as 301 or 500 fall in neither branch and leave jsonObject null.
				if (code < 200 || code >= 300) {
					if (code >= 400 && code < 500) {
						jsonObject = gson.fromJson(text, RequestError.class);
					}
				}
				else {
					jsonObject = gson.fromJson(text, req.getRequestType().getJSONOutputClass());
					if (jsonObject instanceof NetworkRequest.JSONFromServer) {
						NetworkRequest.JSONFromServer ofs = (NetworkRequest.JSONFromServer) jsonObject;
						ofs.preProcess();
					}
					else if (jsonObject instanceof List) {
						List<?> list = (List<?>) jsonObject;
						for (int index = 0; index < list.size(); index++) {
							Object obj = list.get(index);
							if (obj instanceof NetworkRequest.JSONFromServer) {
								NetworkRequest.JSONFromServer jfs = (NetworkRequest.JSONFromServer) obj;
								jfs.preProcess();
							}
						}
					} // end if-else: jsonObject instanceof
				} // end if-else: was successful response
			} catch (JsonSyntaxException ex) {
				jsonObject = null;
				Dbg.logE(this, "Error reading json data from server with response: "+text, ex);
			}
		}		
	}
	
	public HttpResponse getResponseObject() {
		return response;
	}
	
	public String getResponseText() {
		return text;
	}

	public int getResponseCode() {
		return response == null ? 0 : response.getStatusLine().getStatusCode();
	}
	
	public Object getJSONObject() {
		return jsonObject;
	}

	/**
	 * Appends "\n" after every line, including the last; the constructor's trim removes the
	 * trailing one. Any exception while reading makes it return null, and the stream is closed in
	 * every case.
	 */
	private static String getResponseText(HttpResponse res) {
		HttpEntity entity = res.getEntity();
		InputStream in = null;
		try {
			in = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in, "UTF-8"), 1024);
			String s = null;
			StringBuilder builder = new StringBuilder(in.available());
			while ((s = reader.readLine()) != null) { 
				builder.append(s).append("\n");
			}
			reader.close();
			return builder.toString();
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * When the type expects JSON, a 2xx status alone is not enough. Example: a 200 reply with
	 * malformed JSON parses to null and returns false. Without an output class, only the status
	 * range counts.
	 */
	public boolean isSuccessful() {
		boolean result = false;
		if (request.getRequestType().getJSONOutputClass() == null ||
				(getJSONObject() != null && !(getJSONObject() instanceof RequestError))) {
			int code = getResponseCode();
			result = code>=200 && code<300;
		}
		return result;
	}
	
	public boolean isUnauthorized() {
		return getResponseCode() == 401;
	}
	
	/** Returns true only when we can't connect to the server. */
	public boolean isFailed() {
		return getResponseCode() == 0;
	}

	/**
	 * Was there a local error instead of trying to download data from the server?
	 * @return boolean
	 */
	public boolean isFailedLocal() {
		return localError;
	}
	
	/**
	 * Marks whether a local error occurred.
	 */
	protected void setFailedLocal(boolean localError) {
		this.localError = localError;
	}
	
	/**
	 * Always returns a RequestError whose error string is non-null, using an empty one when the
	 * reply held no parsed error.
	 */
	public RequestError getJSONError() {
		RequestError error;
		if (jsonObject instanceof RequestError) {
			error = (RequestError) jsonObject;
		} else {
			error = new RequestError();
		}
		if (error.getError() == null) {
			error.setError("");
		}
		return error;
	}
	
	public void logWarn(CoreApplication app) {
		Dbg.logW("NetworkResponse", String.format(Locale.US,
				"%s '%s' Status <%d> | %s",
				request.getMethod().toString(),
				request.getURL(app), getResponseCode(),
				getResponseText()));
	}
	
	public void log(CoreApplication app) {
		Dbg.logI("NetworkResponse", String.format(Locale.US,
				"%s '%s' Status <%d> | %s",
				request.getMethod().toString(),
				request.getURL(app), getResponseCode(),
				getResponseText()));
	}
}
