/*
 * Draws a circular progress gauge: a faint full background ring, a gradient arc that sweeps
 * clockwise from the top in proportion to progress out of 100, and three centred lines of text.
 * Colours and sizes are read once from styled attributes in the constructor, and the paints are
 * built from them. setProgress stores the values and posts a redraw, and onDraw turns them into
 * the arc and text around the view's centre. When progress is negative, only the background ring
 * is drawn.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.oracom.R;

public class DupSportTasksView extends View {

    private int mRingColor;
    private int mRingBgColor;
    private float mRadius;
    /**
     * Centre line of the progress stroke, placed half a stroke outside mRadius so the stroke's
     * inner edge sits on mRadius.
     */
    private float mRingRadius;
    private float mStrokeWidth;
    private int mXCenter;
    private int mYCenter;
    /**
     * Denominator for the sweep, so progress is read as a value out of 100.
     */
    private int mTotalProgress = 100;
    /**
     * Built lazily on the first draw, because the gradient needs the view's centre, which is
     * unknown until layout.
     */
    private SweepGradient mRingShader = null;

    private int mOuterRingColor;
    private float mOuterStrokeWidth;
    private float mOuterRingRadius;

    private int mProgress;
    private String mCount;
    private String mTitle;
    private String mPurposeCount;
    private String mSubTitle;
	private Paint mDataTextPaint;
	private Paint mRingPaint;
	private Paint mRingBgPaint;
    private Paint mOuterRingPaint;
    private Paint mDescTextPaint;
	private int mDataTextColor;
	private int mDescTextColor;
	/**
	 * Full line height of the large count text, used as the unit for the vertical offsets of all
	 * three text lines.
	 */
	private float mTxtHeight;
	/**
	 * Scratch width, overwritten for each text line before that line is centred.
	 */
	private float mTxtWidth;

	public DupSportTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}
	
	/**
	 * Attributes are read by index within the styleable array, with the given fallbacks as raw
	 * pixel values. With the defaults, radius 80 and stroke 5 give a ring radius of 82.5, and an
	 * outer stroke of 20 gives an outer radius of 90.
	 */
	private void initAttrs(Context context, AttributeSet attrs){
    	TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GZSportTasksView, 0, 0);
        mRadius = typeArray.getDimension(0, 80);
        mRingColor = typeArray.getColor(1, Color.WHITE);
        mRingBgColor = typeArray.getColor(7, Color.WHITE);
        mStrokeWidth = typeArray.getDimension(2, 5);

        mOuterRingColor = typeArray.getColor(3, Color.WHITE);
        mOuterStrokeWidth = typeArray.getDimension(4, 20);
        
        mDataTextColor = typeArray.getColor(5, Color.WHITE);
        mDescTextColor = typeArray.getColor(6, Color.WHITE);
        mRingRadius = mRadius + mStrokeWidth/2;
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
    }
	
	/**
	 * Must run after initAttrs, because every paint takes its colour, width or text size from the
	 * fields that initAttrs fills.
	 */
	private void initVariable(){
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(mRingBgColor);
		mRingBgPaint.setStyle(Paint.Style.STROKE);
		mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
		// Alpha 30 of 255 is applied after setColor and replaces the colour's own alpha, so the
		// background track always shows faintly.
		mRingBgPaint.setAlpha(30);
		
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

        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(mDataTextColor);
        // Text sizes scale with the radius: the default radius of 80 gives 40 for the count and 20
        // for the description lines.
        mDataTextPaint.setTextSize(mRadius/2);

        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(mDescTextColor);
        mDescTextPaint.setTextSize(mRadius/4);
        
        Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
		mTxtHeight = (int)Math.ceil(fm.descent - fm.ascent);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        // 需要中心的x，y坐标
        mXCenter = getWidth() / 2;
        // The centre is recomputed on every draw, but the shader below keeps the centre it had on
        // its first draw.
        mYCenter = getHeight() / 2;

        // ringColors是整个圆的颜色
        if (mRingShader == null) {
            // The first and last colours are equal, so the gradient has no visible seam where the
            // sweep wraps around.
            int[] ringColors = {0xFFFFFF00, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFF00};
            mRingShader = new SweepGradient(mXCenter, mYCenter, ringColors, null);
            mRingPaint.setShader(mRingShader);
        }

        //绘制外圆
        canvas.drawCircle(mXCenter, mYCenter, mOuterRingRadius,  mRingBgPaint);

        if (mProgress >= 0) {
            // 圆环的直径   确定一个圆弧的边界
            RectF oval = new RectF();
            oval.left = (mXCenter - mOuterRingRadius);
            oval.top = (mYCenter - mOuterRingRadius);
            oval.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius);
            oval.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius);
            
            // These bounds describe the progress ring's circle. The arc starts at -90 degrees (the
            // top). Progress 25 gives 360 × 25 / 100 = 90 degrees, ending at the three o'clock
            // position. The float cast keeps the integer division from rounding that fraction to
            // 0.
            oval.left = (mXCenter - mRingRadius);
            oval.top = (mYCenter - mRingRadius);
            oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
            oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
           
            //绘制内圆
            canvas.drawArc(oval, -90, 360 * ((float)mProgress / mTotalProgress), false, mRingPaint);
            
            String txtStep = mCount;
            if(txtStep != null){
            	mTxtWidth = mDataTextPaint.measureText(txtStep, 0, txtStep.length());
            	// The x position subtracts half the measured width to centre the text. Lowering
            	// the baseline by a quarter of the line height roughly centres the digits
            	// vertically.
            	canvas.drawText(txtStep, mXCenter - mTxtWidth/2, mYCenter + mTxtHeight/4, mDataTextPaint);
            }
            
            String txtStepTitle = mTitle;
            if(txtStepTitle != null){
            	mTxtWidth = mDescTextPaint.measureText(txtStepTitle, 0, txtStepTitle.length());
            	// The title's baseline is two thirds of a line above the centre, which places it
            	// above the count.
            	canvas.drawText(txtStepTitle, mXCenter - mTxtWidth/2, mYCenter - mTxtHeight * 2 /3, mDescTextPaint);
            }
            
            // String concatenation turns a null part into the text "null", so this line is drawn
            // whenever progress is non-negative.
            String txtStepProportional = mSubTitle + "  " + mPurposeCount;
            if(txtStepProportional != null){
            	mTxtWidth = mDescTextPaint.measureText(txtStepProportional, 0, txtStepProportional.length());
            	canvas.drawText(txtStepProportional, mXCenter - mTxtWidth/2, mYCenter + mTxtHeight, mDescTextPaint);
            }
        }
	}

	/**
	 * Can be called from a non-UI thread, because postInvalidate posts the redraw to the UI thread
	 * instead of drawing directly.
	 */
	public void setProgress(int progress, String count, String title, String subTitle, String purposeCount){
		mProgress = progress;
		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		mPurposeCount = purposeCount;
		postInvalidate();
	}
}
