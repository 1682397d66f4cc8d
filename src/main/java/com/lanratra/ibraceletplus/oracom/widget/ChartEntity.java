/*
 * Carries what a chart needs: origin, row and padding sizes, two scale values, sport and sleep
 * records keyed by string, two string lists and a chart type. All fields are public and it has no
 * logic.
 */
package com.lanratra.ibraceletplus.oracom.widget;

import com.lanratra.ibraceletplus.oracom.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.oracom.utils.SportHistoryItem;

import java.util.HashMap;
import java.util.List;

public class ChartEntity {

	public int row_weight = 0;
	public int padding_weight = 0;

	public int startX = 30;// 图表绘制X坐标原点位置
	public int startY;// 图表绘制Y坐标原点位置
	public int row_height = 0;
	public int padding_height = 12;

	public int scale;//表格线坐标刻度
	public int scale2;//表格背景显示的坐标刻度
	public HashMap<String, SportHistoryItem> map;
	public HashMap<String, SleepHistoryItem> mapSleep;//睡眠的记录数据
	public List<String> hList;
	public List<String> wList;
	public int chartActivityType;
}
