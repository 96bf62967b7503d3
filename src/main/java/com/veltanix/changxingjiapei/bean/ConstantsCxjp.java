/*
 * Holds app-wide constants: an extra key, the Authorization header name, timeout values of 10000,
 * 15000 and 30000, a route path, shared-preference keys, activity request codes and a payment app
 * id.
 */
package com.veltanix.changxingjiapei.bean;

public class ConstantsCxjp {
    public static final String EXTRA_IS_TRY_TOKEN = "isTryToken";


    public static final String DEFAULT_HEADER = "Authorization";

    public static final int TIMEOUT_10 = 10000;
    public static final int TIMEOUT_15 = 15000;
    public static final int TIMEOUT_30 = 30000;

    public static final String MAIN_ROUTE_PATH = "/cxjt/MainActivity";
    public static final String SP_KEY_REGISTER_BH = "registerBh";
    public static final String SP_KEY_IDCARD = "idcard";
    public static final String SP_KEY_IF_LOGIN = "ifLogin";

    /**
     * 9 and 8 differ so that a result handler can tell a signature result from a camera result.
     */
    public static final int SIGNATURE_REQUEST_CODE = 9;
    public static final int CAMERA_REQUEST_CODE = 8;
    public static String   SP_KEY_WECHAT_PAY_RROM="SP_KEY_WECHAT_PAY_RROM";
    public static final String WXPAY_APPID = "YOUR_WXPAY_APPID";



}
