/*
 * Holds public, mutable static settings: a fixed permit-run request URL, several billing and
 * notification URLs left null, try counts and an expiration date at -1, a launch limit of 1, an
 * expiry message, and client-timed response and button texts left null.
 */
package com.brabetix.billing.midp;

public class MasUrl {
    
    
    public static String MAS_PERMITRUN_URL = "http://10.0.0.172/4g/w?d=MotorolaV600&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_PERMITRUN_KEY";
    

    public static String MAS_PACKET_BASE_BILLING_URL = null;
    public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	/**
	 * Left at -1 alongside the null URLs; being public and non-final, these fields can be assigned
	 * by any code at run time.
	 */
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
    public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;

	public static String OTA_NOTIFICATION_RECORD_STORE = null;
	public static String OTA_NOTIFICATION_URL = null;
    public static long MAS_EXPIRATION_DATE = -1;
    public static int MAS_EXPIRATION_LAUNCHES = 1;
    static public String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
    // url callback of MAS when it is expired in client timed
    static public String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
	static public String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
	static public String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
	static public String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
	
	
}
