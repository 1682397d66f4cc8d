/*
 * Draws a bar chart of per-column sport or sleep history taken from a ChartEntity: each key in
 * wList looks up one sport record and one sleep record, and chartActivityType picks which value is
 * charted. onDraw calls drawAxis first, which finds the largest raw value across the columns,
 * draws eleven labelled horizontal gridlines scaled to it plus the column labels and vertical
 * lines, and returns that maximum. drawChart then draws one bar per column from a 0–100 percentage
 * and uses the maximum only to scale total sleep. The constructor converts the entity's dip
 * geometry to pixels, the view's height is fixed to row_height, and the bars fill the upper half,
 * resting on an axis at startY plus half that height.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.oracom.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.oracom.widget.ChartEntity;
import com.lanratra.ibraceletplus.oracom.widget.DeviceInfo;

import java.math.BigDecimal;

public class DupChartView extends View {
	private ChartEntity entity;
	private float zWith = 0f;
	private float zHeight;
	private float startX = 0;
	private float startY = 0;
	/**
	 * Stays 0 because nothing in this class assigns it, so drawChart's bar area is exactly half of
	 * totalHeight.
	 */
	private float zPadding = 0;
	/**
	 * Full view height in pixels; onMeasure reports it as the height, and the x axis sits at
	 * startY plus half of it, leaving the lower half for column labels.
	 */
	private float totalHeight = 0f;
	private float lineHeight = 0f;
	/**
	 * Column count; every column loop runs to this bound, so 0 draws no columns or bars.
	 */
	private int wSize = 0;
	private int hSize = 0;
	private Paint paint;
	private Paint paint2;
	private Paint xLinePaint;
	private Paint axisTextPaint;
	private Paint xPointPaint;
	private Paint xPointInnerPaint;
	private Paint chartRunningStepsPaint;
	private Paint chartRunningCaloriesPaint;
	private Paint chartSleepDeepPaint;
	private Paint chartSleepLightPaint;
	private Paint chartSleepAwakePaint;
	private Paint mPointPaint;

	public DupChartView(Context context, ChartEntity entity) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(
				R.color.sport_second_axis_x_data_chart_bg_light));
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

		paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setColor(getResources().getColor(
				R.color.sport_second_axis_x_data_chart_bg_dark));
		paint2.setStrokeWidth(2);
		paint2.setStyle(Paint.Style.FILL);
		paint2.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

		xLinePaint = new Paint();
		xLinePaint.setAntiAlias(true);
		xLinePaint.setColor(getResources().getColor(
				R.color.sport_second_axis_x_data_chart_goal_line));
		xLinePaint.setStrokeWidth(2);
		xLinePaint.setStyle(Paint.Style.FILL);
		axisTextPaint = new Paint();
		axisTextPaint.setAntiAlias(true);
		axisTextPaint.setColor(getResources().getColor(
				R.color.sport_second_axis_x_data_chart_goal_line));
		axisTextPaint.setStrokeWidth(2);
		axisTextPaint.setStyle(Paint.Style.FILL);
		axisTextPaint.setTextSize(DeviceInfo.DipToPixels(getContext(), 14));

		xPointPaint = new Paint();
		xPointPaint.setAntiAlias(true);
		xPointPaint.setColor(context.getResources().getColor(
				R.color.sport_second_axis_x_data_chart_point_green));
		xPointPaint.setStyle(Paint.Style.FILL);
		xPointInnerPaint = new Paint();
		xPointInnerPaint.setAntiAlias(true);
		xPointInnerPaint.setColor(context.getResources().getColor(
				R.color.sport_second_axis_x_data_chart_point_white));
		xPointInnerPaint.setStyle(Paint.Style.FILL);
		chartRunningStepsPaint = new Paint();
		chartRunningStepsPaint.setAntiAlias(true);
		chartRunningStepsPaint.setColor(context.getResources().getColor(
				R.color.sport_second_axis_x_data_chart_running_activity));
		chartRunningStepsPaint.setStyle(Paint.Style.FILL);
		chartRunningCaloriesPaint = new Paint();
		chartRunningCaloriesPaint.setAntiAlias(true);
		chartRunningCaloriesPaint.setColor(context.getResources().getColor(
				R.color.sport_second_axis_x_data_chart_running_calories));
		chartRunningCaloriesPaint.setStyle(Paint.Style.FILL);

		chartSleepDeepPaint = new Paint();
		chartSleepDeepPaint.setAntiAlias(true);
		chartSleepDeepPaint.setColor(context.getResources().getColor(
				R.color.sport_second_axis_x_data_chart_sleep_deep));
		chartSleepDeepPaint.setStyle(Paint.Style.FILL);
		chartSleepLightPaint = new Paint();
		chartSleepLightPaint.setAntiAlias(true);
		chartSleepLightPaint.setColor(context.getResources().getColor(
				R.color.sport_second_axis_x_data_chart_sleep_light));
		chartSleepLightPaint.setStyle(Paint.Style.FILL);
		chartSleepAwakePaint = new Paint();
		chartSleepAwakePaint.setAntiAlias(true);
		chartSleepAwakePaint.setColor(context.getResources().getColor(
				R.color.sport_second_axis_x_data_chart_sleep_awake));
		chartSleepAwakePaint.setStyle(Paint.Style.FILL);

		mPointPaint = new Paint();
		mPointPaint.setAntiAlias(true);
		mPointPaint.setColor(context.getResources().getColor(
				R.color.sport_chart_line_gz));
		mPointPaint.setStyle(Paint.Style.FILL);

		this.entity = entity;
		this.zWith = DeviceInfo.DipToPixels(this.getContext(), entity.row_weight);

		// startX is the left margin, where the y labels end; the right margin is startX / 2
		// throughout.
		this.startX = DeviceInfo.DipToPixels(getContext(), entity.startX);
		this.startY = DeviceInfo.DipToPixels(getContext(), entity.startY);
		this.zHeight = DeviceInfo.DipToPixels(this.getContext(), entity.row_height);
		this.totalHeight = DeviceInfo.DipToPixels(this.getContext(), entity.row_height);

		this.lineHeight = DeviceInfo.DipToPixels(this.getContext(), entity.row_height
				* (entity.hList.size() - 1 ) + entity.row_weight);
		// A null or empty wList gives 0 rather than failing here.
		wSize = (entity != null && entity.wList != null  && entity.wList.size() > 0) ? entity.wList.size(): 0;
		hSize =  (entity != null && entity.hList != null && entity.hList.size() > 0) ? entity.hList.size(): 0;
	}
	
	/**
	 * Adds up each character's width rounded up, e.g. two glyphs of 7.2 px give 8 + 8 = 16; null
	 * or empty strings give 0.
	 */
	public static int getTextWidth(Paint text_paint, String aString) {  
        int iRet = 0;  
        if ( (null != aString) && ( aString.length() > 0) ) {  
            final int len = aString.length();  
            float[] widths = new float[len];  
            text_paint.getTextWidths(aString, widths);  
            for (int j = 0; j < len; j++) {  
                iRet += (int) Math.ceil(widths[j]);  
            }  
        }  
        return iRet;  
    }  

	// 画X y轴
	public int drawAxis(Canvas canvas) {
		// First pass: finds the largest raw value of the selected type over all columns, and it
		// becomes the top gridline's label.
		int nMaxValue = 0;
		if (entity != null && entity.wList.size() > 0) 
		{
			for (int i = 0; i < wSize; ++i) 
			{
				String strKey = entity.wList.get(i);
				SportHistoryItem sportHistoryItem = entity.map.get(strKey);
				SleepHistoryItem sleepHistoryItem = entity.mapSleep.get(strKey);
				int nData = 0;
				switch (entity.chartActivityType) {
					// Activity contributes 0 in either branch, so for this type nMaxValue stays 0
					// and the y labels remain plain percentages.
					case CommonAttributes.E_CHART_ACTIVIT_ACTIVITY:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = 0;
						break;
					}
					case CommonAttributes.E_CHART_ACTIVIT_STEPS:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = sportHistoryItem.getStep();
						break;
					}
					case CommonAttributes.E_CHART_ACTIVIT_CALORIES:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = sportHistoryItem.getCalorie();
						break;
					}
					case CommonAttributes.E_CHART_ACTIVIT_DISTANCE:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = sportHistoryItem.getDistance();
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_TOTAL:
					{
						nData = 0;
						if (null != sleepHistoryItem) {
							// Total sleep is the sum of the awake, light and deep values of the
							// same record.
							nData =  sleepHistoryItem.getmAwake() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep();
						}
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_DEEP:
					{
						nData = 0;
						if (null != sleepHistoryItem)
							nData = sleepHistoryItem.getmDeep();
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_LIGHT:
					{
						nData = 0;
						if (null != sleepHistoryItem)
							nData = sleepHistoryItem.getmLight();
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_AWAKE:
					{
						nData = 0;
						if (null != sleepHistoryItem)
							nData = sleepHistoryItem.getmAwake();
						break;
					}
				}
				
				if (nMaxValue < nData)
					nMaxValue = nData;
			}
		}
		
		float fStartY = startY;
		// Gridlines span only the upper half of totalHeight, from startY down to the x axis.
		float fLineHeight = totalHeight / 2 ;
		// Horizontal step between columns: the width minus startX on the left and startX/2 on the
		// right, split into wSize-1 gaps, and at least one, so a single column gets the whole width.
		float fWidth = (canvas.getWidth() - 3 * startX / 2) / Math.max(wSize - 1, 1);
		// X轴
		canvas.drawLine(startX, startY + fLineHeight, canvas.getWidth() - startX / 2, startY + fLineHeight, paint);
		Rect rect = new Rect();
		paint.getTextBounds("a", 0, 1, rect);
		// Height of a lowercase letter, used to centre y labels on their gridlines and to drop x
		// labels below the axis.
		int fFontHeight = rect.height();

		// Eleven gridlines, i = 0 at the top labelled 100 down to i = 10 on the axis labelled 0,
		// each fLineHeight / 10 apart.
		for (int i = 0; i <= 10; ++i) {
			float y = fLineHeight / 10;
			fStartY = startY + i*y;
			String strVal = String.valueOf(100 - i * 10);
			int nVal = 100 - i * 10;
			// With no positive maximum the labels stay at 100, 90, … 0; otherwise each becomes
			// that percentage of nMaxValue. The product nVal * nMaxValue is int arithmetic and
			// fits only while nMaxValue is below about 21 million.
			if (nMaxValue > 0) {
				switch (entity.chartActivityType)
				{
					case CommonAttributes.E_CHART_ACTIVIT_ACTIVITY:
					case CommonAttributes.E_CHART_ACTIVIT_STEPS:
					case CommonAttributes.E_CHART_ACTIVIT_CALORIES:
					case CommonAttributes.E_CHART_ACTIVIT_DISTANCE:
					{
						if (nMaxValue >= 1000)
						{
							// The percentage is taken in integer arithmetic before dividing by
							// 1000.0, e.g. nMaxValue 8500 at nVal 80 gives 6800, then 6.8 and the
							// label "6.8K".
							BigDecimal bit = new BigDecimal(nVal * nMaxValue / 100 / 1000.0);
							strVal = String.valueOf(bit.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue()) + "K";
						}
						else
						{
							// E.g. nMaxValue 750 at nVal 50 gives 375.
							strVal = String.valueOf(nVal * nMaxValue / 100);
						}
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_TOTAL:
					case CommonAttributes.E_CHART_SLEEP_DEEP:
					case CommonAttributes.E_CHART_SLEEP_LIGHT:
					case CommonAttributes.E_CHART_SLEEP_AWAKE:
					{
						
						// Sleep values are treated as seconds; a maximum of a day or more is
						// labelled as two-digit days and hours joined by a dot.
						if (nMaxValue >= 24 * 3600)
						{
							nVal = nVal * nMaxValue / 100;
							int day = (nVal / (24 * 3600));
							nVal = (nVal % (24 * 3600));
							int hour = nVal / 3600;
							int min = (nVal % 3600 / 60);
							strVal = String.format("%1$02d.%2$02d", day, hour);
						}
						else
						{
							// E.g. nMaxValue 28800 at nVal 50 gives 14400 seconds, so hour 4, min
							// 0 and the label "04:00".
							nVal = nVal * nMaxValue / 100;
							int hour = nVal / 3600;
							int min = (nVal % 3600 / 60);
							strVal = String.format("%1$02d:%2$02d", hour, min);
						}
						break;
					}
				}
			}
			
			// Y刻度
			int nFontWidth = getTextWidth(paint, "0");
			
			// Each gridline starts half a digit width left of startX so it just reaches the label
			// area.
			canvas.drawLine(startX - nFontWidth/2, fStartY,canvas.getWidth() - startX / 2, fStartY, paint);
			// Places the label so it ends about one digit width before startX, estimating its
			// width as character count times the width of "0".
			float fStartText = startX - (strVal.length() + 1) * nFontWidth;
			// Adding half the letter height to the baseline centres the label vertically on its
			// gridline.
			float fStartTextY = fStartY + fFontHeight/2;
			canvas.drawText(strVal, fStartText, fStartTextY, axisTextPaint);
		}
		
		if (entity != null && entity.wList.size() > 0) 
		{
			for (int i = 0; i < wSize; ++i) 
			{
				// Column i sits at startX plus i column steps, the same x that drawChart uses for
				// the left edge of bar i.
				float x = startX + fWidth * i;
				float y = fLineHeight;
				fLineHeight = totalHeight/2;
				
				if (entity != null && entity.hList != null) 
				{
						// hList must hold at least wSize entries; only the text before the first
						// comma is shown.
						String xStr = entity.hList.get(i);
						String[] xa = xStr.split(",");
						// Only every scale-th column gets a label and a vertical line, so scale
						// must be nonzero.
						if (i % entity.scale == 0) 
						{
							if (i == 0) 
							{
								// Width is measured with paint but drawn with axisTextPaint; both
								// use 14 dip text, so the label is centred on x.
								float fStartTextX = x - getTextWidth(paint, xa[0]) / 2;
								float fStartTextY = startY + y + fFontHeight * 2;
								canvas.drawText(xa[0], fStartTextX , fStartTextY, axisTextPaint);
								
								// Vertical line runs from the view's top edge down to the x axis.
								canvas.drawLine(x, 0, x, startY + y, paint);
							} else 
							{
								float fStartTextX = x - getTextWidth(paint, xa[0]) / 2;
								float fStartTextY = startY + y + fFontHeight * 2;
								canvas.drawText(xa[0], fStartTextX , fStartTextY, axisTextPaint);
								canvas.drawLine(x, 0, x, startY + y, paint);
							}
						}
				}
			}
			// The maximum is handed to drawChart by onDraw for total-sleep scaling.
			return nMaxValue;
		}
		return nMaxValue;
	}

	// 画图
	public void drawChart(Canvas canvas, int nMaxValue) 
	{
		// Bars grow upward from startY + fHalfChartHeight, the x axis drawn by drawAxis.
		float fHalfChartHeight = totalHeight/2 - zPadding;
		float fLineHeight = totalHeight/2 + zPadding;
		
		// Same column step as drawAxis, so bars line up with the vertical lines.
		float fWidth =  (canvas.getWidth() - 3 * startX / 2) / Math.max(wSize - 1, 1);
		
		if (entity != null && entity.wList.size() > 0) 
		{
			for (int i = 0; i < wSize; ++i) {
				// 上半部
				String strKey = entity.wList.get(i);
				SportHistoryItem sportHistoryItem = entity.map.get(strKey);
				SleepHistoryItem sleepHistoryItem = entity.mapSleep.get(strKey);
				RectF oval3 = new RectF();
				
				int nData = 0;
				switch (entity.chartActivityType) {
					case CommonAttributes.E_CHART_ACTIVIT_ACTIVITY:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = (sportHistoryItem.getStepGoalRate() + sportHistoryItem.getDistanceGoalRate() + sportHistoryItem.getCalorieGoalRate()) / 3;
						break;
					}
					case CommonAttributes.E_CHART_ACTIVIT_STEPS:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = sportHistoryItem.getStepRate();
						break;
					}
					case CommonAttributes.E_CHART_ACTIVIT_CALORIES:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = sportHistoryItem.getCalorieRate();
						break;
					}
					case CommonAttributes.E_CHART_ACTIVIT_DISTANCE:
					{
						nData = 0;
						if (null != sportHistoryItem)
							nData = sportHistoryItem.getDistanceRate();
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_TOTAL:
					{
						nData = 0;
						if (null != sleepHistoryItem)
						{
							if (nMaxValue > 0)
								nData =  (sleepHistoryItem.getmAwake() + sleepHistoryItem.getmLight() + sleepHistoryItem.getmDeep()) * 100 / nMaxValue;
						}
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_DEEP:
					{
						if (null != sleepHistoryItem)
							nData = sleepHistoryItem.getmDeepRate();
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_LIGHT:
					{
						if (null != sleepHistoryItem)
							nData = sleepHistoryItem.getmLightRate();
						break;
					}
					case CommonAttributes.E_CHART_SLEEP_AWAKE:
					{
						if (null != sleepHistoryItem)
							nData = sleepHistoryItem.getmAwakeRate();
						break;
					}
				}
				
				float init = startX +  fWidth * i;
				// Distance from the top gridline to the bar top: with a half height of 100 px and
				// nData 87 the bar starts 13 px below startY; values above 100 rise above the top
				// gridline.
				float fTop = (float)(fHalfChartHeight - (nData * fHalfChartHeight /100.0));
				
				// The bar spans from one pixel right of its column line to the next column's x,
				// one full column step wide.
				oval3.left = init + 1;
				oval3.top = startY + fTop;
				oval3.right = oval3.left + fWidth - 1;
				oval3.bottom = startY + fHalfChartHeight;
				
				// Every chart type fills its bars with the same paint.
				canvas.drawRect(oval3, chartRunningStepsPaint);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = 0;

		// Measure Width
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// getSize on the raw pixel count returns that count, so the height is always totalHeight
		// whatever the parent's height spec asks for.
		int heightSize = MeasureSpec.getSize((int) totalHeight);

		w = widthSize;

		// MUST CALL THIS
		setMeasuredDimension(w, heightSize);
	}

	public void onDraw(Canvas canvas) 
	{
		// Axis and gridlines are drawn first so bars paint over them, and the returned maximum
		// feeds the total-sleep percentages.
		int nMaxValue = drawAxis(canvas);
		drawChart(canvas, nMaxValue);
	}
}
