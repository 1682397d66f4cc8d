/*
 * Holds one slide-menu entry as plain mutable data: an int type, icon resource id, title, int tag
 * and int state. The constructor sets all five, and each has its own getter and setter. Nothing is
 * validated or derived, so values come back exactly as stored.
 */
package com.lanratra.ibraceletplus.oracom.widget;

/**
 * 侧滑菜单列表项
 */

public class SlideMenuItem {
    //菜单的类型
    private int mType;
    //菜单的资源ID
    private int mIconRes;
    //菜单的标题
    private String mTitle;
    //菜单的Tag标记
    private int mTag;
    //菜单的状态
    private int mState;

    public SlideMenuItem(int type, int icon, String title, int tag, int state) {
        this.mType = type;
        this.mIconRes = icon;
        this.mTitle = title;
        this.mTag = tag;
        this.mState = state;
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public int getmIconRes() {
        return mIconRes;
    }

    public void setmIconRes(int mIconRes) {
        this.mIconRes = mIconRes;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public int getmTag() {
        return mTag;
    }

    public void setmTag(int mTag) {
        this.mTag = mTag;
    }

    public int getmState() {return mState;}

    public void setmState(int state) {this.mState = state;}
}
