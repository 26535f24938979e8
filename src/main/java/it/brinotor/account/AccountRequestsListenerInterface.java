package it.brinotor.account;

/**
 * Callbacks of RequestsThread, called on that thread.
 */
public interface AccountRequestsListenerInterface {

	void doQuitCallback();

	/** The request is over: any progress dialog can go. */
	void onDismissDialogCallBack();

	/** Login refused or failed with the given HTTP status. */
	void doLoginCallback(String msg, int httpStatus);

	/** Login answered: json is the server's answer, transparent 1 for a login the user did not ask for. */
	void doLoginCallback(String msg, String json, int transparent);

	void doForgotPasswordCallback(String msg, int httpStatus);

	void doUpdateAccountCallback(String msg, int httpStatus);

	void onClientProtocolException(String msg);

	void onIoException(String msg);

	void onIllegalArgumentException(String msg);
}
