package com.evvetro.core.network;

import java.lang.reflect.Type;

/**
 * Describes one kind of server interaction: its path (relative to the server base path, may hold
 * String.format patterns), default method, the classes of the JSON sent and received (null for
 * none), the waiting message shown while it runs (string resource id, 0 for none) and whether it
 * needs authentication.
 */
public class RequestType {

	private final String path;
	private final NetworkRequest.Method method;
	private final Type jsonInputClass;
	private final Type jsonOutputClass;
	private final int waitingMessage;
	private final boolean needsAuth;

	public RequestType(String path, NetworkRequest.Method method, Type jsonInputClass,
			Type jsonOutputClass, int waitingMessage, boolean needsAuth) {
		this.path = path;
		this.method = method;
		this.jsonInputClass = jsonInputClass;
		this.jsonOutputClass = jsonOutputClass;
		this.waitingMessage = waitingMessage;
		this.needsAuth = needsAuth;
	}

	public String getPath() {
		return path;
	}

	public NetworkRequest.Method getMethod() {
		return method;
	}

	public Type getJSONInputClass() {
		return jsonInputClass;
	}

	public Type getJSONOutputClass() {
		return jsonOutputClass;
	}

	public int getWaitingMessage() {
		return waitingMessage;
	}

	public static class RequestHelper {
		public static boolean needsAuth(RequestType type) {
			return type.needsAuth;
		}
	}
}
