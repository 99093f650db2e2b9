package com.meltelix.messageserver;

/**
 * This interface encapsulates how the SMS is sent out
 */
public interface SMSSender {

    /**
     * Constants which represents http return message code
     *
     */
    public final static String MSG_SUCCESS = "00";
    /**
     * The codes are strings and must be compared with equals. "00" and "0" are not the same value.
     */
    public final static String MSG_PROVIDER_BAD_TYPE = "5";
    public final static String MSG_OLD_RUN = "6";
    public final static String MSG_OLD_START = "7";
    public final static String MSG_WEB_DOWN = "10";
    public final static String MSG_UNKNOWN = "11";
    public final static String MSG_REJECTED = "20";
    public final static String MSG_BAD_SET_UP = "30";
    public final static String MSG_BAD_EN_MSG = "35";

    public String sendSMSRaw(EnMessage enMessage, String[] numberStatus, String intlCode,
            String phoneNumber, String fromSentByCaller, String message) throws Exception;

    public String isSMSRawOk(String httpMsg);

    /**
     * To clean up any resources when closed
     */
    public void cleanup();
}
