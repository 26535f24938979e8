package com.evvetro.core.network;

/**
 * Error body sent by the server with a 4xx answer, e.g. {"error":"wrong password"}.
 */
public class RequestError {

	private String error;

	public RequestError() {
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
