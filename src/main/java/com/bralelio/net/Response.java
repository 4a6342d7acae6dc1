package com.bralelio.net;

/**
 * The status of a reply of the back end, and its body when it failed.
 */
public class Response {

	private final int statusCode;
	private final String statusText;
	private final String errorText;

	/**
	 * errorText holds the reply body only for non-2xx replies; it is null on success.
	 */
	public Response(int statusCode, String statusText, String errorText) {
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.errorText = errorText;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getErrorText() {
		return errorText;
	}
}
