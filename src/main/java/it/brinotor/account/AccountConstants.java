/*
 * Holds the signed-in account's state in static fields shared by the whole process, and builds the
 * store URLs for sign-up, login, password reset, account update and abuse reports. The builders
 * read the device id from ApplicationCommonCostants and form-encode user-supplied values through
 * encode before putting them into the query. QUIT through UPDATE_ACCOUNT are the message types
 * that RequestsThread's handler dispatches on. Setting a non-null token also forwards it to
 * InAppProductsManager once that manager exists and is configured.
 */
package it.brinotor.account;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.navinapp.InAppProductsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class AccountConstants {

    public static final String USER = "user";
    public static final String TOKEN = "token";
    public static final String NICKNAME = "nickname";
    public static final String TOKENEXPIRESAT = "token_expires_at";
    public static final String ID = "id";
    public static final String EMAILCONFIRMED = "email_confirmed";

    /**
     * QUIT is 0, which is why RequestsThread's handler skips creating an HTTP client for it.
     * REPORT_ABUSE and UPLOAD_UGC_DATA have no case in that handler and fall to its default
     * branch.
     */
    public static final int QUIT = 0;
    public static final int LOGIN = 1;
    public static final int FORGOT_PASSWORD = 2;
    public static final int UPDATE_ACCOUNT = 3;
    public static final int REPORT_ABUSE = 4;
    public static final int UPLOAD_UGC_DATA = 5;

    public static final int CLIENT_PROTOCOL_EXCEPTION = -5;
    public static final int IO_EXCEPTION = -6;
    public static final int ILLEGAL_ARGUMENT_EXCEPTION = -7;

    public static final int FORBIDDEN = 7;

    private static String username;
    private static String password;
    private static String userToken;
    private static String tokenExpiresAt;
    private static String nickname;
    private static boolean emailConfirmed;

	private static int id;

	public static final Object sem = new Object();

    public static String getNewAccountUrl() {
        String getUrl = "";
        String result = String.format("https://store.example/sign_up?device_id=%s&language=%s&client_type=mobile",
                ApplicationCommonCostants.getDeviceId(), Locale.getDefault().getLanguage());
        // The version parameter is appended after formatting, so the URL ends with
        // "&client_type=mobile&api_version=2".
        getUrl = result + "&api_version=2";
        return getUrl;
    }

    public static String getLoginUrl(String username, String password) {
        String result = String.format("https://store.example/devices/create?id=%s&email=%s&password=%s",
                ApplicationCommonCostants.getDeviceId(),encode(username),encode(password));
        return result;
    }

    public static String getForgotPasswordUrl(String mail) {
        String result = String.format("https://store.example/passwords/create?password[email]=%s&client_type=mobile",encode(mail));
        return result;
    }

    public static String getUpdateAccountUrl(int id, String nickname) {
        // Locale.ENGLISH keeps %d in ASCII digits, so id 42 is written as "42" whatever the
        // device's default locale.
        String result = String.format(Locale.ENGLISH, "https://store.example/users/%d?client_type=mobile&user[nickname]=%s",id,encode(nickname));
        return result;
    }

    /**
     * Form-encodes with UTF-8, which turns spaces into '+' and reserved characters into %XX, so "a
     * b@c" becomes "a+b%40c". If the charset is rejected, the raw value is returned unencoded.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String getReportAbuseUrl(String api_token) {
        String result = String.format("https://store.example/ugc/suggest_spam?token=%s",api_token);
        return result;
    }

    public static void setUsername(String user) {
        AccountConstants.username = user;
    }

    public static void setPassword(String pass) {
        AccountConstants.password = pass;
    }

    /**
     * The token is stored first. Only a non-null token is then pushed to InAppProductsManager, and
     * only when an instance exists and reports itself configured, so clearing the token with null
     * is not forwarded.
     */
    public static void setUserToken(String token) {
		AccountConstants.userToken = token;
        if (userToken != null) {
            if (InAppProductsManager.getInstance() != null) {
                if (InAppProductsManager.isConfigured()) {
                    InAppProductsManager.getInstance().SetUserToken(userToken);
                }
            }
        }
	}

    public static void setTokenExpiresAt(String expires) {
        AccountConstants.tokenExpiresAt = expires;
    }

    public static void setNickname(String nick) {
        AccountConstants.nickname = nick;
    }

	public static void setId(int i) {
		AccountConstants.id = i;
	}

    public static void setEmailConfirmed(boolean confirmed) {
        AccountConstants.emailConfirmed = confirmed;
    }

    public static String getUsername() {
        return AccountConstants.username;
    }

    public static String getPassword() {
        return AccountConstants.password;
    }

    public static String getUserToken() {
        return AccountConstants.userToken;
    }

    public static String getTokenExpiresAt() {
        return AccountConstants.tokenExpiresAt;
    }

    /**
     * Never returns null: an unset nickname reads as the empty string, unlike the other getters,
     * which return null until their setter runs.
     */
    public static String getNickname() {
        return (AccountConstants.nickname == null) ? "" : AccountConstants.nickname;
    }

    /**
     * Returns 0 until setId has been called.
     */
    public static int getId() {
        return AccountConstants.id;
	}

    public static boolean getEmailConfirmed() {
        return emailConfirmed;
    }
}
