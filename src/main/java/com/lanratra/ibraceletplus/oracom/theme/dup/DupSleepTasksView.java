/*
 * Custom view that draws sleep data as two concentric arcs with three centered lines of text. The
 * constructor reads sizes and colors from the GZSleepTasksView styleable and builds every paint
 * once from them. Callers pass data through either setProgress overload, which stores it and
 * requests a redraw through postInvalidate. onDraw then draws a faint outer arc spanning 5 degrees
 * per item and, inside it, one colored arc per SleepItem, both starting at the start angle and
 * running clockwise.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.SleepItem;

public class DupSleepTasksView extends View {

	/**
	 * 圆形颜色
	 */
	private int mCircleColor;
	/**
	 * Inner-segment colors: the deep color paints items of type 3, the empty color type 1, and
	 * mRingColor type 2.
	 */
	private int mCircleColorDeep;
	private int mCircleColorEmpty;
	private int mRingColor;
	private Paint mCirclePaint;
	private Paint mRingPaint;
	private Paint mRingDeepPaint;
	private Paint mRingEmptyPaint;

	/**
	 * 外圈的半径
	 */
	private float mOuterRingRadius;
	/**
	 * 内圈半径
	 */
	private float mRadius;

	/**
	 * 环形宽度
	 */
	private float mStrokeWidth;

	/**
	 * 描述的文字
	 */
	private int mDescTextColor;
	private Paint mDescTextPaint;

	/**
	 * 数据文字颜色
	 */
	private int mDataTextColor;
	private Paint mDataTextPaint;

	/**
	 * 文字属性
	 */
	private float mTxtHeight;
	private float mTxtWidth;

	/**
	 * 圆心位置
	 */
	private int mXCenter;
	private int mYCenter;

	/**
	 * 当前进度
	 */
	private int mProgress = -1;
	/**
	 * 环半径
	 */
	private float mRingRadius;
	/**
	 * Angle where both arcs begin; initVariable sets -90, the top of the circle in canvas angles,
	 * and the six-argument setProgress replaces it.
	 */
	private float mStartAngle;

	/**
	 * 外环颜色
	 */
	private int mOuterRingColor;
	private Paint mOuterRingPaint;
	/**
	 * 外圈宽度
	 */
	private float mOuterStrokeWidth;

	/**
	 * 文字属性
	 */
	private String mTitle;
	private String mCount;
	private String mSubTitle;
	
	/**
	 * Segments for the arcs, one slot each; set only by the six-argument setProgress, which keeps
	 * the caller's array reference rather than a copy.
	 */
	private SleepItem mSleepItem[];
	public DupSleepTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttrs(context, attrs);
		initVariable();
	}

	/**
	 * Attributes are read by their index within GZSleepTasksView, so the order of that styleable
	 * must match the indices 0 to 8 used here.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.GZSleepTasksView, 0, 0);
		mRadius = typeArray.getDimension(0, 80);
		mRingColor = typeArray.getColor(1, 0xFFFFFFFF);
		mCircleColorDeep = typeArray.getColor(2, 0xFFFFFFFF);
		mCircleColorEmpty = typeArray.getColor(3, 0xFFFFFFFF);
		mStrokeWidth = typeArray.getDimension(4, 10);
		mOuterRingColor = typeArray.getColor(5, 0xFFFFFFFF);
		mOuterStrokeWidth = typeArray.getDimension(6, 20);
		
		mDataTextColor = typeArray.getColor(7, 0xFFFFFFFF);
		mDescTextColor = typeArray.getColor(8, 0xFFFFFFFF);
		
		// With no attributes set, radius 80 and stroke 10 give 80 + 10/2 = 85, and outer stroke 20
		// gives 80 + 20/2 = 90, so the inner edge of each ring's stroke lies on mRadius.
		mRingRadius = mRadius + mStrokeWidth / 2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
	}

	private void initVariable() {
		mStartAngle = -90;
		
		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mOuterRingPaint = new Paint();
		mOuterRingPaint.setAntiAlias(true);
		mOuterRingPaint.setColor(mOuterRingColor);
		mOuterRingPaint.setStyle(Paint.Style.STROKE);
		mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);
		// An alpha of 30 out of 255 makes the outer ring a faint backdrop behind the colored
		// segments.
		mOuterRingPaint.setAlpha(30);

		mRingDeepPaint = new Paint();
		mRingDeepPaint.setAntiAlias(true);
		mRingDeepPaint.setColor(mCircleColorDeep);
		mRingDeepPaint.setStyle(Paint.Style.STROKE);
		mRingDeepPaint.setStrokeWidth(mStrokeWidth);

		mRingEmptyPaint = new Paint();
		mRingEmptyPaint.setAntiAlias(true);
		mRingEmptyPaint.setColor(mCircleColorEmpty);
		mRingEmptyPaint.setStyle(Paint.Style.STROKE);
		mRingEmptyPaint.setStrokeWidth(mStrokeWidth);
		
		/**
		 * 第一行数据文字属性
		 */
		mDataTextPaint = new Paint();
		mDataTextPaint.setAntiAlias(true);
		mDataTextPaint.setStyle(Paint.Style.FILL);
		mDataTextPaint.setColor(mDataTextColor);
		// Text sizes scale with the radius: at the default 80, the number is 40 and the
		// description lines are about 13.3.
		mDataTextPaint.setTextSize(mRadius / 2);
		
		
		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(mDescTextColor);
		mDescTextPaint.setTextSize(mRadius / 6);
		

		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
		// Height of the large number, rounded up. onDraw spaces all three lines with it: the title
		// sits three quarters of a line above center, the number a quarter below, and the subtitle
		// three quarters below.
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}



	@Override
	protected void onDraw(Canvas canvas) {
		float curAngle;
		float mRingAngle;
		
		// The center is recomputed on every draw, so the arcs follow size changes without an
		// onSizeChanged override.
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		
		// A negative progress, as before the first setProgress, draws nothing at all. mSleepItem
		// must be set, through the six-argument setProgress, before any non-negative draw, or the
		// loops below throw.
		if(mProgress < 0)
			return;
		curAngle = 0;
		
		// outer ring spans a fixed 5 degrees per sleep item
		for (int i=0; i<mSleepItem.length; i++) {
			// Example: 12 items give 60 degrees, and the outer arc then sweeps 61 degrees from
			// mStartAngle.
			curAngle += (5);
		}
		
		RectF oval = new RectF();
		{
			oval.left = (mXCenter - mOuterRingRadius);
			oval.top = (mYCenter - mOuterRingRadius);
			oval.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius);
			oval.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius);

			// 外圈
			canvas.drawArc(oval, mStartAngle, curAngle + 1, false,
					mOuterRingPaint);
		}

		{
			oval.left = (mXCenter - mRingRadius);
			oval.top = (mYCenter - mRingRadius);
			oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
			oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);

			float mStartCurAngle = mStartAngle;
			for (int i=0; i<mSleepItem.length; i++) {
				SleepItem item;
				// A null slot keeps this 5-degree default, leaving a gap of that width. Other
				// items advance by their own angle, and an item whose type is not 1, 2 or 3
				// advances without drawing.
				mRingAngle = 5f;
				
				item = mSleepItem[i];
				if (item != null) {
					mRingAngle = item.getmAngle();
					switch (item.getmType()) {
					case 3:
						// Each segment sweeps one degree past its own share, overlapping the start
						// of the next.
						canvas.drawArc(oval, mStartCurAngle, mRingAngle + 1,	false, mRingDeepPaint);
						break;
					case 2:
						canvas.drawArc(oval, mStartCurAngle, mRingAngle + 1,	false, mRingPaint);
						break;
					case 1:
						canvas.drawArc(oval, mStartCurAngle, mRingAngle + 1,	false, mRingEmptyPaint);
						break;
					default:
						break;
					}
				}
				
				mStartCurAngle += mRingAngle;
			}
		}

		String txtStep = mCount;
		
		// Before any draw with non-negative progress, mCount and mTitle must be non-null, because
		// length() is called on each of them.
		mTxtWidth = mDataTextPaint.measureText(txtStep, 0, txtStep.length());
		canvas.drawText(txtStep, mXCenter - mTxtWidth / 2,
				mYCenter + mTxtHeight / 4, mDataTextPaint);
		
		String txtStepTitle = mTitle;
		mTxtWidth = mDescTextPaint.measureText(txtStepTitle, 0, txtStepTitle.length());
		canvas.drawText(txtStepTitle, mXCenter - mTxtWidth / 2,
				mYCenter - mTxtHeight / 2 - mTxtHeight / 4, mDescTextPaint);
		
		// Example: subtitle "Quality " with progress 75 shows "Quality 75%".
		String txtStepProportional = mSubTitle + mProgress + "%";
		mTxtWidth = mDescTextPaint.measureText(txtStepProportional, 0, txtStepProportional.length());
		canvas.drawText(txtStepProportional, mXCenter - mTxtWidth / 2,
				mYCenter + mTxtHeight / 2 + mTxtHeight / 4, mDescTextPaint);
		
	}

	/**
	 * Updates only the text and progress, keeping the previous segments and start angle;
	 * postInvalidate lets it be called from any thread.
	 */
	public void setProgress(int progress, String count, String title, String subTitle) {
		mProgress = progress;
		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		postInvalidate();
	}
	
	/**
	 * Replaces all drawn data in one call; a negative progress still hides the whole view.
	 */
	public void setProgress(int progress, String count, String title, String subTitle, float startAngle, SleepItem[] sItem) {
		mProgress = progress;
		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		mSleepItem = sItem;
		mStartAngle = startAngle;
		
		postInvalidate();
	}

}
