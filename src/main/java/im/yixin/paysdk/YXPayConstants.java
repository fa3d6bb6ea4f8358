/*
 * Environment switches and SDK version numbers. DEBUG_MODE and PRE_MODE are worked out once in
 * static initialisers from WHICH_ENVIRONMENT, and with "online" both stay false.
 */
package im.yixin.paysdk;

public class YXPayConstants {

    public static String WHICH_ENVIRONMENT = "online";
    public static boolean DEBUG_MODE = false;
    static {
        if ("test".equals(WHICH_ENVIRONMENT))
            DEBUG_MODE = true;
    }
    
    public static boolean PRE_MODE = false;
    static {
        if ("pre".endsWith(WHICH_ENVIRONMENT))
            PRE_MODE = true;
    }

    /** current sdk version name */
    public static final String YX_PAY_SDK_VERSION_NAME = "1.8.0";

    /**
     * YXPayApi sends this as the pay_sdk_version gate parameter.
     */
    public static final int YX_PAY_SDK_VERSION = 4;
}
