/*
 * Defines three boxed Integer flags, 1 to 3, for step, distance and calorie sport values.
 */
package com.lanratra.ibraceletplus.oracom.widget;

public class SportAttr {
    /**
     * 运动模式标志参数
     */
    //运动步数
    public static final Integer SPORT_FLAG_STEP = 0x01;
    //运动距离
    public static final Integer SPORT_FLAG_DISTANCE = 0x02;
    //运动卡路里
    public static final Integer SPORT_FLAG_CALORIE = 0x03;
}
