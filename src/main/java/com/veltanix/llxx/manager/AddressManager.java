/*
 * Builds the full request URLs for the app's HTTP endpoints by joining mutable static base
 * addresses with fixed relative paths, and keeps a few other connection settings in static fields.
 * Each method reads its base when it is called, so the bases must be assigned before the first URL
 * is built, and a later assignment affects only URLs built after it. No path starts with a slash,
 * so each base is expected to end with one.
 */
package com.veltanix.llxx.manager;

public class AddressManager {
    /**
     * Base for every endpoint below except face comparison, the contract and the FAQ page.
     */
    public static String hosturl = "";
    public static String backRoutePath = "";
    /**
     * CameraManager reads this as the FileProvider authority when it builds a content URI for a
     * new photo.
     */
    public static String authority="";
    public static String hostFaceCompareUrl ="";
    /**
     * Serves both the contract publishing endpoint and the static FAQ page.
     */
    public static String hostContractUrl = "";
    public static String tcpAddress = "";
    /**
     * Unlike the string settings, the port starts with a non-empty default, which stays in place
     * if it is never reassigned.
     */
    public static int tcpPort = 40020;

    public static String getFaceCompare() {
        return hostFaceCompareUrl + "api/v1/faceCompare";
    }

    public static String contract() {
        return hostContractUrl + "publish/v1/contract";
    }

    /**
     * The uuid is appended as a path segment exactly as given, so it must already be valid inside
     * a URL path; the same holds for the token and source id arguments below.
     */
    public static String getToken(String uuid) {
        return hosturl + "api/v1/hdtmToken/" + uuid;
    }

    public static String remoteProductList(String token) {
        return hosturl + "api/v1/product/" + token;
    }

    public static String getTryToken(String tryToken) {
        return hosturl + "api/v1/tryToken/" + tryToken;
    }

    public static String submitTryOrder() {
        return hosturl + "api/v1/submitTryOrder";
    }

    public static String getStuInfo() {
        return hosturl + "api/v1/getStudentInfo";
    }

    public static String signContract() {
        return hosturl + "api/v1/saveSigncontract";
    }

    public static String uploadStuChangePic() {
        return hosturl + "api/v1/uploadStuChangePic";
    }

    public static String uploadStuApplyPic() {
        return hosturl + "api/v1/uploadStuApplyPic";
    }

    public static String courseInfo() {
        return hosturl + "api/v1/getCourseInfo";
    }

    public static String sourceInfo(String sourceId) {
        return hosturl + "api/v1/getSourceInfo/" + sourceId;
    }

    public static String syncPeriodRecord() {
        return hosturl + "api/v1/syncPeriodRecord";
    }

    public static String updateSourceStatus() {
        return hosturl + "api/v1/updateSourceStatus";
    }

    /**
     * Page size is fixed at 20 in every paged URL here, and only the page number varies: for
     * currentPage 3 the result is hosturl followed by
     * "api/v1/getDiscussList?currentPage=3&pageSize=20".
     */
    public static String discussList(int currentPage) {
        return hosturl + "api/v1/getDiscussList?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String askList(int currentPage) {
        return hosturl + "api/v1/getAskList?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String submitDiscuss() {
        return hosturl + "api/v1/submitDiscuss";
    }

    public static String submitAsk() {
        return hosturl + "api/v1/submitAsk";
    }

    public static String periodInfo(int currentPage) {
        return hosturl + "api/v1/getPeriodInfo?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String stuReplyAndParentAskList(int currentPage) {
        return hosturl + "api/v1/getStuReplyAndParentAskList?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String stuReply(int currentPage) {
        return hosturl + "api/v1/getStuReply?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String getSpecialQuestionList(int currentPage) {
        return hosturl + "api/v1/getSpecialQuestionList?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String knowledgeList() {
        return hosturl + "api/v1/getKnowledgePointList";
    }

    public static String getChapterQuestionList(int currentPage) {
        return hosturl + "api/v1/getChapterQuestionList?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String getExamList() {
        return hosturl + "api/v1/getExamList";
    }

    public static String randomExam() {
        return hosturl + "api/v1/getExaminationInfo";
    }

    public static String qzExam() {
        return hosturl + "api/v1/getQzExamInfo";
    }

    public static String submitExam() {
        return hosturl + "api/v1/submitExam";
    }

    public static String wrongList(int currentPage) {
        return hosturl + "api/v1/getStudentWrongQue?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String putWrongQue() {
        return hosturl + "api/v1/putWrongQue";
    }

    public static String submitFeedback() {
        return hosturl + "api/v1/submitFeedback";
    }

    public static String getStuApplyInfo(int currentPage) {
        return hosturl + "api/v1/getStudentApplyInfo?currentPage=" + currentPage + "&pageSize=" + 20;
    }

    public static String getBuyCourseInfo() {
        return hosturl + "api/v1/getBuyCourseInfo";
    }

    public static String putMinutePeriod() {
        return hosturl + "api/v1/putMinutePeriod";
    }

    /**
     * Uses the contract base rather than hosturl, so the FAQ page comes from the same host as
     * contract publishing.
     */
    public static String queryCommonQuestions() {
        return hostContractUrl + "static/zxjy/FAQ.html";
    }
}
