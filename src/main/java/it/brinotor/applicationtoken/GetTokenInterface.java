/*
 * Callbacks that report whether getting a token succeeded or failed.
 */
package it.brinotor.applicationtoken;

public interface GetTokenInterface {
    void onGetTokenSucceed();
    void onGetTokenError();
}
