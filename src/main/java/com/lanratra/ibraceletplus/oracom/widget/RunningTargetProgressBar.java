/*
 * A horizontal progress bar View. onDraw paints a full-width background band, then a foreground
 * bar inset by a border and cut to the progress percentage. The colours are resource ids that
 * initVariable resolves into paints, and it also resets the padding and border. setProgress and
 * the colour setters only store values, so the bar changes on the next redraw.
 */
package com.lanratra.ibraceletplus.oracom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.oracom.R;

/**
 * 运动目标进度显示条
 */
public class RunningTargetProgressBar extends View {
	
	private Paint mBgPaint;
	private Paint mStateWeakPaint;
	private int mLeftPadding;
	private int mTopPadding;
	private int mBarBgColor = R.color.grey;
	private int mBarColor = R.color.white;
	private RectF bgRect;
	private int mProgress;
	private int mBorder;

	public RunningTargetProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
	}

	private void initAttrs(Context context, AttributeSet attrs) {
	}

	private void initVariable() {
		mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(getResources().getColor(mBarBgColor));
        mBgPaint.setStyle(Paint.Style.FILL);
        
        mStateWeakPaint = new Paint();
        mStateWeakPaint.setAntiAlias(true);
        mStateWeakPaint.setColor(getResources().getColor(mBarColor));
        mStateWeakPaint.setStyle(Paint.Style.FILL);
        
		bgRect = new RectF();
		mLeftPadding = 0; 
		mTopPadding = 15;
		mBorder = 5;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		bgRect.left = mLeftPadding;
		// With top padding 15 and border 5, a 40-pixel-high view gets a background from y 10 to 30
		// and a bar from y 15 to 25.
		bgRect.top = mTopPadding - mBorder;
		bgRect.right = (getWidth()) - mLeftPadding;
		bgRect.bottom = (getHeight()) - mTopPadding+mBorder;
        canvas.drawRect(bgRect, mBgPaint);
		bgRect.left = mLeftPadding+mBorder;
		bgRect.top = mTopPadding;
		bgRect.right = (getWidth()) - mLeftPadding-mBorder;
		bgRect.bottom = (getHeight()) - mTopPadding;
		// Progress above 100 is capped at 100, so the bar's right edge stays inside the border;
		// lower values are left unchanged.
		int localProgress = mProgress;
		if (localProgress>100){
			localProgress=100;
		}
		// The right edge is scaled, not the width: on a 200-pixel view at 50, right becomes
		// 195*50/100 = 97.5, so the bar spans x 5 to 97.5.
		bgRect.right = bgRect.right * localProgress/100;
		canvas.drawRect(bgRect, mStateWeakPaint);
	}

	/**
	 * 数据以百分比计算
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		mProgress = progress;
	}
	
	/**
	 * color must be a colour resource id, since initVariable passes it to getResources().getColor.
	 */
	public void setBarBgColor(int color) {
		mBarBgColor = color;
		initVariable();
	}
	
	public void setBarColor(int color) {
		mBarColor = color;
		initVariable();
	}
}
