/*
 * One practice question: its number, title, picture, options and correct choices (both kept as
 * comma-separated strings), an explanation, and a settable Page.
 */
package com.veltanix.llxx.bean;

/**
 * 练习题
 */
public class Question {
    private String questionBh;
    private String questionTitle;
    private String questionPic;
    private String answerInfo;      //选项，逗号分隔
    private String answerPick;      //正确选项序号，逗号分隔
    private String answerDescribe;
    private Page page;

    public String getQuestionBh() {
        return questionBh;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public String getQuestionPic() {
        return questionPic;
    }

    public String getAnswerInfo() {
        return answerInfo;
    }

    public String getAnswerPick() {
        return answerPick;
    }

    public String getAnswerDescribe() {
        return answerDescribe;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
