/*
 * Models one request to the server: a request type supplies the path, HTTP method, waiting message
 * and failure policy, and the constructor chosen supplies the payload as a serialized JSON object,
 * a list of name/value parameters, or nothing. generateHttpReq then turns the request into an
 * Apache HttpClient request against the application's server base path, or returns null for a
 * LocalTask run in-process. The active flag, cancel flag, response listener and attached object
 * are guarded by the instance lock because other threads can read them. cancel() clears both the
 * active flag and the listener.
 */
package com.evvetro.core.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.utilities.Dbg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct instances of this class (using a RequestType object) to represent
 * an interaction with the server
 */
public class NetworkRequest {

	public interface JSONSerializable {}

	/**
	 * Work run in place of an HTTP call for LOCAL_TASK requests; its request field is filled only
	 * when it is passed to setTask.
	 */
	public static abstract class LocalTask implements Runnable {

		private NetworkRequest request;
		
		/**
		 * Default does nothing, so subclasses override it only when they need the activity.
		 */
		public void doAfter(CoreActivity activity) {
			
		}
		
		/**
		 * Should be called from within the run() method to fetch the currently
		 * executing request.
		 * @return the request this task belongs to
		 */
		public NetworkRequest getRequest() {
			return request;
		}
	}
	
	public interface JSONFromServer extends JSONSerializable {
		public Object preProcess();
	}

	public interface JSONToServer extends JSONSerializable {
		public void process();
	}

	public static enum Method {
		GET,
		POST,
		POST_JSON,
		PUT,
		DELETE,
		LOCAL_TASK;
	}
	
	private boolean active;
	private List<File> attachedFiles = new ArrayList<File>();
	private boolean canceled;
	private boolean closeActivityIfFails;
	private int dialogIndex;
	private List<NameValuePair> params;
	private String body;
	private JSONSerializable jsonBody;
	private String path;
	private RequestType reqID;
	private NetworkWorker responseListener;
	private int retries;
	private Method method;
	private int waitingMessage = 0;

	/**
	 * The object's runtime class must equal the type's JSON input class exactly, so a subclass
	 * instance is rejected with IllegalArgumentException. process() runs before Gson serializes
	 * the object, so any changes it makes appear in the body.
	 */
	public NetworkRequest(RequestType reqID, JSONToServer object) {
		this.reqID = reqID;
		params = null;
		Type targetClass = reqID.getJSONInputClass();
		if (targetClass == null) {
			throw new IllegalArgumentException("this request type does not accept JSON data");
		}
		else if (!(object.getClass().equals( targetClass ))) {
			throw new IllegalArgumentException("input object is not of the desired class");
		}
		object.process();
		jsonBody = object;
		Gson gson = new Gson();
		this.body = gson.toJson(object, targetClass);
		this.method = reqID.getMethod();
		init();
		Dbg.logI("Request "+reqID.getPath(), this.body);
	}

	public NetworkRequest(RequestType reqID, Method method) {
		this.reqID = reqID;
		this.params = null;
		this.body = null;
		this.method = method;
		init();
	}
	
	public NetworkRequest(RequestType reqID, List<NameValuePair> params) {
		this.reqID = reqID;
		this.params = params;
		this.body = null;
		this.method = reqID.getMethod();
		init();
	}
	
	public NetworkRequest(RequestType reqID) {
		this(reqID,reqID.getMethod());
	}
	
	/**
	 * Shared by all constructors, so every request starts with no retries, no dialog (-1), not
	 * canceled and not active. It fails if authentication is needed by default.
	 */
	private void init() {
		this.retries = 0;
		this.dialogIndex = -1;
		this.canceled = false;
		this.active = false;
		
		this.closeActivityIfFails = RequestType.RequestHelper.needsAuth(reqID);
		this.path = this.reqID.getPath();
		this.waitingMessage = reqID.getWaitingMessage();
	}
	
	public int getRetryCount() {
		return this.retries;
	}
	
	public void incrementRetryCount() {
		this.retries++;
	}
	
	/**
	 * Generate the HttpRequest object for a server request. For GET and DELETE
	 * requests the parameters are appended to the URI as a query string.
	 * 
	 * @param app	The CoreApplication in which the request is handled
	 * @return HttpRequest, or null for local tasks
	 */
	public HttpRequestBase generateHttpReq( CoreApplication app) {
		// Each branch must assign req before the break; LOCAL_TASK returns early because no HTTP
		// object exists.
		HttpRequestBase req = null;
		String URI, extra = null;
		URI = getURL(app);
		switch (this.method) {
			case GET:
				if (params != null && params.size() > 0) {
					String paramStr = URLEncodedUtils.format(params, "utf-8");
					extra = paramStr;
				}
				req = new HttpGet(URI + (extra != null? (URI.contains("?") ? "&" : "?") + extra : ""));
				break;
			case POST:
				HttpPost post = new HttpPost(URI);
				req = post;
				try {
					// With no parameters the POST is sent without an entity.
					if (params != null) post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Dbg.logE(this, "Error creating "+method.name()+" HttpRequest object", e);
				}
				break;
			case PUT:
				HttpPut put = new HttpPut(URI);
				req = put;
				try {
					if (params != null) put.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Dbg.logE(this, "Error creating "+method.name()+" HttpRequest object", e);
				}
				break;
			case DELETE:
				if (params != null && params.size() > 0) {
					String paramStr = URLEncodedUtils.format(params, "utf-8");
					extra = paramStr;
				}
				HttpDelete delete = new HttpDelete(URI + (extra != null ? (URI.contains("?") ? "&" : "?") + extra : ""));
				req = delete;
				break;
			// Sends the string built by the JSON constructor and labels both the request and the
			// expected reply as JSON.
			case POST_JSON:
				post = new HttpPost(URI);
				req = post;
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-Type", "application/json");
				try {
					post.setEntity(new StringEntity(body, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Dbg.logE(this, "Error creating "+method.name()+" HttpRequest object", e);
				}
				break;
			case LOCAL_TASK:
				return null;
		}
		return req;
	}

	public String getURL(CoreApplication app) {
		String base = app.getServerBasePath();
		if (!base.endsWith("/")) base += "/";
		return path.contains("://") ? path : (base + path);
	}

	/**
	 * @param name key to search for the value of
	 * @return The value corresponding to that key, or an empty string
	 */
	public String getParam(String name) {
		int i;
		for (i = 0; i < params.size(); i++) {
			if (params.get(i).getName().equals(name)) return params.get(i).getValue();
		}
		return "";
	}
	
	/**
	 * Replaces the first entry with the same name by removing it and appending the new pair, so
	 * the updated pair moves to the end of the list.
	 */
	public void addParam(String name, String value) {
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}
		for (int i = 0; i < params.size(); i++) {
			if (params.get(i).getName().equals(name)) {
				params.remove(i);
				break;
			}
		}
		params.add(new BasicNameValuePair(name, value));
	}
	
	public int getParamInt(String name) {
		int i;
		// Returns 0 when the name is absent. A value that is not a decimal integer makes parseInt
		// throw NumberFormatException.
		for (i = 0; i < params.size(); i++) if (params.get(i).getName().equals(name)) return Integer.parseInt(params.get(i).getValue());
		return 0;
	}

	/**
	 * Returns the unique identifier of the request
	 * 
	 * @return RequestType identifier
	 */
	public RequestType getRequestType() {
		return this.reqID;
	}
	
	/**
	 * Returns the object that was serialized into the JSON body of the request.
	 * @return Object
	 */
	public JSONSerializable getJSONBody() {
		return jsonBody;
	}
	
	/**
	 * Return the raw string containing the body of the request (the JSON notation)
	 * @return String
	 */
	public String getBody() {
		return body;
	}
	
	public synchronized void updateResponseListener(NetworkWorker networkWorker) {
		responseListener = networkWorker;
	}
	
	public synchronized void unlinkResponseListener() {
		responseListener = null;
	}
	
	public synchronized NetworkWorker getResponseListener() {
		return responseListener;
	}
	
	public void setDialogIndex(int dialogIndex) {
		this.dialogIndex = dialogIndex;
	}
	
	public int getDialogIndex() {
		return dialogIndex;
	}
	
	/**
	 * Clears the listener so a response arriving later has nobody to notify.
	 */
	public synchronized void cancel() {
		canceled = true;
		setActive(false);
		unlinkResponseListener();
	}
	
	public synchronized boolean isCanceled() {
		return canceled;
	}
	
	public void attachFile(String filename) {
		File file = new File(filename);
		attachedFiles.add( file );
	}
	
	public synchronized boolean isActive() {
		return active;
	}
	
	public synchronized void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean getClosesActivityIfFailed() {
		return closeActivityIfFails;
	}
	
	public void setClosesActivityIfFailed(boolean closeActivityIfFails) {
		this.closeActivityIfFails = closeActivityIfFails;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Replaces the path with the formatted result, so a second call formats the already formatted
	 * string. Example: "users/%d" with 5 becomes "users/5". Locale.US keeps digits ASCII whatever
	 * the device locale.
	 */
	public void formatPath(Object... objects){
		int len = objects.length;
		// a single array argument is used as the full argument list
		if(len == 1 && objects[0] instanceof Object[])
			objects = (Object[])objects[0];
		path = String.format(Locale.US,path,objects);
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * Uses the type's default method with no body or parameters, then fills the path placeholders.
	 */
	public static NetworkRequest from(RequestType reqType,Object... objects){
		NetworkRequest req = new NetworkRequest(reqType);
		req.formatPath(objects);
		return req;
	}
	
	private int tag = 0;
	private LocalTask task = null;
	private Object object = null;
	
	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
	
	public LocalTask getTask() {
		return task;
	}

	/**
	 * Back-links the task so LocalTask.getRequest() can return this request from inside run().
	 */
	public void setTask(LocalTask task) {
		this.task = task;
		this.task.request = this;
	}
	
	public synchronized Object getObject(){
		return object;
	}
	
	public synchronized void setObject(Object object){
		this.object = object;
	}
	
	/**
	 * Each top-level JSON member becomes one parameter through addParam, so duplicates replace
	 * earlier ones. Gson omits null fields by default, so they add nothing. A nested object member
	 * makes getAsString throw.
	 */
	public void addParams(JSONSerializable obj){
		Gson gson = new Gson();
		JsonObject json = gson.toJsonTree(obj).getAsJsonObject();
		Set<Map.Entry<String, JsonElement>> set = json.entrySet();
		for(Map.Entry<String, JsonElement> e : set){
			addParam(e.getKey(),e.getValue().getAsString());
		}
	}
	
	/**
	 * Logs the JSON body when there is one, otherwise the parameters rendered as a JSON object.
	 */
	public void log(CoreApplication app) {
		Dbg.logI("NetworkRequest", String.format(Locale.US,
				"%s '%s' | %s",
				getMethod().toString(), getURL(app),
				body != null ? body : paramsToString(params)));
	}
	
	private String paramsToString(List<NameValuePair> pairs){
		if(pairs == null) return "";
		JSONObject json = new JSONObject();
		// When names repeat, put overwrites, so the last value wins in the logged text.
		for(NameValuePair p : pairs){
			try {
				json.put(p.getName(), p.getValue());
			} catch (JSONException e) {
			}
		}
		return json.toString();
	}

	/**
	 * Set the waiting message (without having to edit the RequestType class)
	 * @param msg 	The id of the string resource to use
	 */
	public void setWaitingMessage(int msg) {
		this.waitingMessage = msg;
	}

	/**
	 * Get the waiting message that is set
	 * @return int		The id of the string resource
	 */
	public int getWaitingMessage() {
		return this.waitingMessage;
	}
	
}
