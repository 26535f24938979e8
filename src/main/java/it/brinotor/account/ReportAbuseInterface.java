/*
 * Callback contract for an abuse report's outcome, given as a success flag and as an integer
 * status code.
 */
package it.brinotor.account;

public interface ReportAbuseInterface {
	
	public void onReportAbuseCallback(boolean success);

	public void onReportAbuseStatusCode(int statusCode);
}
