/*
 * Callbacks from APIOperation: success with the request, a server error code with its message, or
 * a transport failure.
 */
package ua.renlalix.mercurypay.model;

public interface HttpHandler {
	public void onResponceSuccess(ApiRequest request);
	public void onResponceError(String errorCode, String errorMessage);
	public void onRequestFail();	
}
