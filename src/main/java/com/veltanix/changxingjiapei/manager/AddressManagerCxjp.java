/*
 * Builds every server URL the app calls from two groups of bases. Static methods derive the remote
 * host's URLs from baseRemoteUrlcxjp with fixed ports: 40010 for the host and token, 40015 for
 * contracts, 40012 for face comparison, and the same host without its scheme for TCP. Instance
 * methods append REST paths to baseUrl, or to payUrl for payment. getInstance hands out one lazily
 * created instance that keeps only the application context. The Context arguments on the static
 * helpers are accepted but do not affect the result.
 */
package com.veltanix.changxingjiapei.manager;

import android.content.Context;

public class    AddressManagerCxjp {

    private static AddressManagerCxjp mInstance;

    /**
     * Static, so it is shared by every instance; each construction overwrites it.
     */
    private static Context mContext;

    private static String baseRemoteUrlcxjp = "http://remote.example";

    public static int remote_tcpPort_cxjp = 40020;


    public static String baseUrl = "http://service.example:8090/cyryedu";
    public static String payUrl = "http://service.example:8090/hdpay";// 支付

    /**
     * Passed to FileProvider.getUriForFile by CameraManagerCxjp, so it must equal the provider
     * authority declared for the app.
     */
    public static String authority_cxjp = "holdtime.changxingjiapei.fileprovider";

    public AddressManagerCxjp(Context context) {
        // The application context, so the singleton holds no Activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances. Only the first
     * caller's context is kept; later contexts are ignored.
     */
    public static AddressManagerCxjp getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AddressManagerCxjp.class) {
                if (mInstance == null) {
                    mInstance = new AddressManagerCxjp(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Every remote-host URL starts from this one value; the context parameter is not read.
     */
    private static String remoteUrl_cxjp(Context context) {
        return baseRemoteUrlcxjp;
    }

    public static String remoteHostUrl_cxjp(Context context) {
        return remoteUrl_cxjp(context) + ":40010/";
    }

    public static String remoteTcpUrl_cxjp(Context context) {
        if (remoteUrl_cxjp(context).contains("https://")) {
            return remoteUrl_cxjp(context).replace("https://", "");
        } else if (remoteUrl_cxjp(context).contains("http://")) {
            return remoteUrl_cxjp(context).replace("http://", "");
        } else {
            return remoteUrl_cxjp(context).replace("http://", "");// tcp 如果没有就是这个
        }
    }

    public static String remoteHostContractUrl_cxjp(Context context) {
        return remoteUrl_cxjp(context) + ":40015/";
    }

    public static String remoteHostFaceCompareUrl_cxjp(Context context) {
        return remoteUrl_cxjp(context) + ":40012/";
    }


    /**
     * The phone value is concatenated into the path as given, with no URL encoding.
     */
    public String sendPhoneVaildCode(String phone) {//发送验证码
        return baseUrl + "/mobile/sendPhoneVaildCode/" + phone;
    }


    public String uploadPicInfo() {

        return baseUrl + "/mobile/uploadPicInfo";
    }

    public String saveRegisterInfo() {

        return baseUrl + "/mobile/saveRegisterInfo";
    }

    public String verifyFaceInfo() {

        return baseUrl + "/mobile/verifyFaceInfo";
    }

    public String mobileLoginIn() {

        return baseUrl + "/mobile/mobileLoginIn";
    }

    public String initUploadPage(String registerBh) {

        return baseUrl + "/mobile/initUploadPage/" + registerBh;
    }

    public String hasFinishRegister(String registerBh) {

        return baseUrl + "/mobile/hasFinishRegister/" + registerBh;
    }

    public String showCyryCurriculum(String registerBh) {

        return baseUrl + "/mobile/showCyryCurriculum/" + registerBh;
    }

    public String getToken(String tokenId, Context context) {
        return remoteHostUrl_cxjp(context) + "api/v1/hdtmToken/" + tokenId;
    }

    public String finishOrder(String userNo, String curriculumNo) {
        return baseUrl + "/mobile/finishOrder/" + userNo + "/" + curriculumNo;
    }

    public String saveOrder() {
        return baseUrl + "/mobile/saveOrder";
    }

    public String hdpay() {
        // The only endpoint built on payUrl instead of baseUrl.
        return payUrl + "/api/v1/order/payApp";
    }

    public String showPurchaseHistory(String registerBh) {

        return baseUrl + "/mobile/showPurchaseHistory/" + registerBh;
    }

    public String detectionVersionUpdate() {

        // The app code CXJT_APP is fixed in the path; UpdateManagerCxjp fetches this URL with a
        // GET.
        return baseUrl + "/mobile/detectionVersionUpdate/CXJT_APP";
    }

    public String queryRegInfo(String userNo) {
        return baseUrl + "/mobile/queryRegInfo/" + userNo;
    }

    public String outOfService() {
        return baseUrl + "/mobile/isOutOfService";
    }

    public String saveCyrySignature(String fileId) {
        return baseUrl + "/mobile/saveCyrySignature/" + fileId;
    }
}
