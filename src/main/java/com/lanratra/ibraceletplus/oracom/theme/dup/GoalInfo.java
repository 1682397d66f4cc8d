/*
 * Plain holder for one goal row's display values: a type, a logo, title text, a subtitle, a
 * completion number and two bar colours, set and read through getters and setters with no checks
 * or derived values.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

/** One row of the goal list on the main screen. */
public class GoalInfo {
    private int type;
    private int logoId;
    private String title;
    private String titleData;
    private String subTitle;
    /**
     * Any int is accepted; no range is enforced here.
     */
    private int completed;
    private int barColor;
    private int barBgColor;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleData() {
        return titleData;
    }

    public void setTitleData(String titleData) {
        this.titleData = titleData;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

    public int getBarBgColor() {
        return barBgColor;
    }

    public void setBarBgColor(int barBgColor) {
        this.barBgColor = barBgColor;
    }
}
