package it.brinotor.account;

/**
 * Receives the status code of each UGC file upload (404 when the request could not be sent).
 */
public interface UploadUgcDataCallback {

	public void getStatusCode(int statusCode);
}
