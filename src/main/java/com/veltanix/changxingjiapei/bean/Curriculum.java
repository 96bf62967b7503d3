/*
 * Plain data holder for one course entry: identifier, name, picture, hour figures, price and
 * operation type, all stored as strings with unchecked getters and setters.
 */
package com.veltanix.changxingjiapei.bean;

public class Curriculum {

    private String curriculumBh;
    private String curriculumName;
    private String curriculumPic;
    /**
     * Both hour fields are strings, so callers must parse them before doing any arithmetic or
     * comparison; no numeric validation happens here.
     */
    private String effectiveHours;
    private String hasHours;
    /**
     * Price is also a string; it is neither formatted nor checked.
     */
    private String price;
    /**
     * Stored and returned as is; no values are defined or enforced here.
     */
    private String optType;

    public String getCurriculumBh() {
        return curriculumBh;
    }

    public void setCurriculumBh(String curriculumBh) {
        this.curriculumBh = curriculumBh;
    }

    public String getCurriculumName() {
        return curriculumName;
    }

    public void setCurriculumName(String curriculumName) {
        this.curriculumName = curriculumName;
    }

    public String getCurriculumPic() {
        return curriculumPic;
    }

    public void setCurriculumPic(String curriculumPic) {
        this.curriculumPic = curriculumPic;
    }

    public String getEffectiveHours() {
        return effectiveHours;
    }

    public void setEffectiveHours(String effectiveHours) {
        this.effectiveHours = effectiveHours;
    }

    public String getHasHours() {
        return hasHours;
    }

    public void setHasHours(String hasHours) {
        this.hasHours = hasHours;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
