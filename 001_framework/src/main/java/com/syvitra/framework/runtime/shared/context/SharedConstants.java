package com.syvitra.framework.runtime.shared.context;

/**
 * Holds only static String constants, each of whose value equals its own name, so a value seen at
 * runtime maps straight back to the constant that supplied it.
 */
public class SharedConstants {

	public static final String COB_APP_USER_ID = "COB_APP_USER_ID";
	public static final String REQUEST = "REQUEST";
	public static final String RESPONSE = "RESPONSE";
	public static final String COBRAND_NAME = "COBRAND_NAME";
	public static final String COB_SESSION = "COB_SESSION";
	public static final String SPS_SERVER_URL = "SPS_SERVER_URL";
    public static final String USER_SESSION = "USER_SESSION";
    public static final String REQUEST_COBRAND_ID = "REQUEST_COBRAND_ID";
    public static final String REQUEST_MEM_ID = "REQUEST_MEM_ID";
	public static final String CHANNEL_ID = "CHANNEL_ID";
	public static final String VERSION = "VERSION";
	public static final String DEDUPMAP = "DEDUPMAP";
	public static final String LOANPAYOFFMAP = "LOANPAYOFFMAP";
	public static final String PRIMARY_PATTERN_CHECK = "PRIMARY_PATTERN_CHECK";
	public static final String SECONDARY_PATTERN_CHECK = "SECONDARY_PATTERN_CHECK";
	public static final String MASK_CHAR = "MASK_CHAR";
	public static final String MASK_LENGTH = "MASK_LENGTH";
	public static final String PATTERN = "PATTERN";
}
