/*
 * Draws a horizontal difficulty bar and lets the user drag a thumb along it to set a progress from
 * 0 to 100. initVariable prepares the paints, four thumb bitmaps and fixed padding. onDraw sizes
 * everything on its first call, then paints a grey rounded track, the one coloured quarter that
 * holds the progress, and that quarter's thumb. onTouchEvent starts a drag only on a press over
 * the thumb, updates mProgress on each move, reports it to the IProgressChanged listener and
 * invalidates to redraw.
 */
package com.lanratra.ibraceletplus.oracom.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanratra.ibraceletplus.oracom.R;

/**
 * RunningSeekbar
 * 运动中，动态设置难度的控件
 */
public class SportScheduleSeekbar extends View {
    /**
     * The View isn't being touched
     */
    private static final int TOUCH_STATE_REST = 0;
    /**
     * The View is being touched
     */
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Set on the first onDraw. All bar, button and rectangle geometry is computed once from the
     * view size at that moment and reused on every later draw.
     */
    private Boolean bInitView = false;
    //进度百分比
    private int mProgress;
    //进度条的长度
    private int mBarWidth;
    //控件中心的位置
    private int mXCenter;
    private int mYCenter;
    //触摸模式
    private int mTouchState;
    //上次触摸的位置
    private float mLastMotionX;
    //上次的百分比
    private int mLastProgress;
    //按钮的大小
    private int mButtonWidth;
    /**
     * Width and height both come from the easy bitmap and place all four thumb bitmaps and the
     * touch hit area.
     */
    private int mButtonHeight;
    //底层主色
    private Paint mBgPaint;
    //底层色彩
    private RectF bgRect;
    /**
     * Rounded caps drawn in band colour at the track ends so a coloured band keeps the rounded
     * corners. The left cap is drawn only in the first quarter, the right one only in the last.
     */
    private RectF bgLeftRect;
    private RectF bgRightRect;
    //圆角
    private int mRoundRadius;
    //外层留空
    private int mLeftPadding;
    /**
     * Insets the track 40 px on each side, so the track is getHeight() - 80 tall.
     */
    private int mTopPadding;
    //底层色彩
    private Paint mStateWeakPaint;
    private Paint mStateMiddlePaint;
    private Paint mStateHardPaint;
    private Paint mStateHellPaint;
    //进度条
    private int mCircleColor;
    private Paint mRingBmpPaint;

    //底层之上的显示
    //下边标示
    private Paint mTextPaintSmall;
    //图片
    private Bitmap running_easy_bmp;
    private Bitmap running_normal_bmp;
    private Bitmap running_hard_bmp;
    private Bitmap running_hardest_bmp;

    /**
     * Used for XML inflation. Paints, bitmaps and defaults are ready before the first draw, but
     * geometry waits for it.
     */
    public SportScheduleSeekbar(Context context,AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    IProgressChanged iProgressChanged = null;

    /**
     * The listener must be set before the user drags, because onTouchEvent calls it without a null
     * check.
     */
    public void setOnProgressChangedListener(IProgressChanged _iProgressChanged) {
        iProgressChanged = _iProgressChanged;
    }

    /**
     * 属性
     */
    private void initAttrs(Context context, AttributeSet attrs) {

    }

    /**
     * 变量
     */
    private void initVariable() {
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(getResources().getColor(R.color.grey));
        mBgPaint.setStyle(Paint.Style.FILL);
        mStateWeakPaint = new Paint();
        mStateWeakPaint.setAntiAlias(true);
        mStateWeakPaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_easy));
        mStateWeakPaint.setStyle(Paint.Style.FILL);
        mStateMiddlePaint = new Paint();
        mStateMiddlePaint.setAntiAlias(true);
        mStateMiddlePaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_middle));
        mStateMiddlePaint.setStyle(Paint.Style.FILL);
        mStateHardPaint = new Paint();
        mStateHardPaint.setAntiAlias(true);
        mStateHardPaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_hard));
        mStateHardPaint.setStyle(Paint.Style.FILL);
        mStateHellPaint = new Paint();
        mStateHellPaint.setAntiAlias(true);
        mStateHellPaint.setColor(getResources().getColor(R.color.sport_schedule_seekbar_hell));
        mStateHellPaint.setStyle(Paint.Style.FILL);

        mTextPaintSmall = new Paint();
        mTextPaintSmall.setAntiAlias(true);
        mTextPaintSmall.setStyle(Paint.Style.FILL);
        mTextPaintSmall.setARGB(255, 150, 150, 150);
        mTextPaintSmall.setTextSize(10);

        // One thumb image per difficulty quarter, decoded once here and chosen in onDraw by
        // progress.
        running_easy_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_easy);
        running_normal_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_normal);
        running_hard_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_hard);
        running_hardest_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_hardest);

        mRingBmpPaint = new Paint();
        mRingBmpPaint.setAntiAlias(true);
        mRingBmpPaint.setStyle(Paint.Style.FILL);

        //底层
        mLeftPadding = 40;
        mTopPadding = 40;
        bgRect = new RectF();
        bgLeftRect = new RectF();
        bgRightRect = new RectF();
        mRoundRadius = 5;
        mProgress = 0;
        // Stays -1 until a press on the thumb sets the drag origin. Move events read it only while
        // scrolling.
        mLastMotionX = -1;
        mTouchState = TOUCH_STATE_REST;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bInitView == false) {
            bInitView = true;
            // Bar length is the width minus both paddings. A 480 px view gives a 400 px bar, and
            // progress 0 to 100 maps linearly across it.
            mBarWidth = getWidth() - mLeftPadding * 2;
            mXCenter = getWidth() / 2;
            mYCenter = getHeight() / 2;

            //初始化按钮的大小
            mButtonHeight = running_easy_bmp.getHeight();
            mButtonWidth = running_easy_bmp.getWidth();

            //底层的色彩初始化
            bgRect.left = mLeftPadding;
            bgRect.top = mTopPadding;
            bgRect.right = getWidth() - mLeftPadding;
            bgRect.bottom = getHeight() - mTopPadding;
            //左
            bgLeftRect.left = mLeftPadding;
            bgLeftRect.top = mTopPadding;
            // The left cap spans from one padding to three paddings, 40 to 120, overlapping the
            // start of the first-quarter fill.
            bgLeftRect.right = mLeftPadding + mLeftPadding * 2;
            bgLeftRect.bottom = getHeight() - mTopPadding;
            //右
            bgRightRect.left = getWidth() - mLeftPadding - mRoundRadius * 2;
            bgRightRect.top = mTopPadding;
            bgRightRect.right = getWidth() - mLeftPadding;
            bgRightRect.bottom = getHeight() - mTopPadding;
        }

        //底层
        canvas.drawRoundRect(bgRect, mRoundRadius, mRoundRadius, mBgPaint);

        // The track is drawn first, then one quarter is coloured by progress: below 25 easy, below
        // 50 middle, below 75 hard, else hell, so exactly 100 lands in the last band.
        if (mProgress < 25) {
            canvas.drawRoundRect(bgLeftRect, mRoundRadius, mRoundRadius, mStateWeakPaint);
            // The rect starts one radius past the rounded left cap. The thumb is centred on padding +
            // bar * progress / 100, so a bar of 400 at progress 30 puts a 40 wide thumb at 140 to 180.
            canvas.drawRect(mLeftPadding + mRoundRadius, mTopPadding, getWidth() - mBarWidth * 3 / 4 - mLeftPadding, getHeight() - mTopPadding, mStateWeakPaint);
            //显示Bitmap
            canvas.drawBitmap(running_easy_bmp, mLeftPadding + mBarWidth * mProgress / 100 - mButtonWidth / 2, mYCenter - mButtonHeight / 2, mRingBmpPaint);
        } else if (mProgress < 50) {
            // Quarter k spans padding + bar*k/4 to width - padding - bar*(3-k)/4. With a 400 px
            // bar, the second quarter runs 140 to 240.
            canvas.drawRect(mLeftPadding + mBarWidth * 1 / 4, mTopPadding, getWidth() - mBarWidth * 2 / 4 - mLeftPadding, getHeight() - mTopPadding, mStateMiddlePaint);
            //显示Bitmap
            canvas.drawBitmap(running_normal_bmp, mLeftPadding + mBarWidth * mProgress / 100 - mButtonWidth / 2, mYCenter - mButtonHeight / 2, mRingBmpPaint);
        } else if (mProgress < 75) {
            canvas.drawRect(mLeftPadding + mBarWidth * 2 / 4, mTopPadding, getWidth() - mBarWidth * 1 / 4 - mLeftPadding, getHeight() - mTopPadding, mStateHardPaint);
            //显示Bitmap
            canvas.drawBitmap(running_hard_bmp, mLeftPadding + mBarWidth * mProgress / 100 - mButtonWidth / 2, mYCenter - mButtonHeight / 2, mRingBmpPaint);
        } else {
            // This fill stops one radius before the track's right end (bar*0/4 is zero), giving
            // 340 to 435 on a 480 px view.
            canvas.drawRect(mLeftPadding + mBarWidth * 3 / 4, mTopPadding, getWidth() - mBarWidth * 0 / 4 - mLeftPadding - mRoundRadius, getHeight() - mTopPadding, mStateHellPaint);
            // The right cap covers the last two radii of the track, 430 to 440, rounding the end
            // the fill leaves open.
            canvas.drawRoundRect(bgRightRect, mRoundRadius, mRoundRadius, mStateHellPaint);
            //显示Bitmap
            canvas.drawBitmap(running_hardest_bmp, mLeftPadding + mBarWidth * mProgress / 100 - mButtonWidth / 2, mYCenter - mButtonHeight / 2, mRingBmpPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each move recomputes progress from the press point, not from the previous move, so
        // truncation does not build up.
        int action = ev.getAction();
        float x = ev.getX();

        float dx = 0;

        switch (action) {
            // UP and CANCEL both end the drag. Later moves are ignored until a new press lands on
            // the thumb.
            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;
                break;

            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_DOWN:
                //判断按下的地方是否在百分比处
                int curPosX = mProgress * mBarWidth / 100 + mLeftPadding;
                // Only x is tested, strictly within half a button width of the thumb centre. At
                // progress 50 on a 400 px bar with a 40 px thumb, that is 220 < x < 260.
                if (x > curPosX - mButtonWidth / 2 && x < mButtonWidth / 2 + curPosX) {
                    mLastMotionX = x;
                    mLastProgress = mProgress;
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // Converts the pixel offset to a percentage of the bar, then the cast
                    // truncates toward zero. Dragging 50 px on a 400 px bar gives 12.5, so a start
                    // of 50 becomes 62.
                    dx = (x - mLastMotionX) * 100 / mBarWidth;
                    mProgress = mLastProgress + (int) dx;
                    // Clamped to 0..100 before the listener sees it and before the redraw.
                    if (mProgress > 100) {
                        mProgress = 100;
                    } else if (mProgress < 0) {
                        mProgress = 0;
                    }
                    iProgressChanged.onProgressChanged(mProgress);
                    invalidate();
                }
                break;
        }
        // Returning true for every action, including presses off the thumb, keeps the rest of the
        // gesture coming to this view.
        return true;
    }

    /**
     * 进度变化的回调接口
     */
    public interface IProgressChanged {
        /**
         * Receives the clamped 0 to 100 value on every move during a drag. setProgress does not
         * call it.
         */
        public void onProgressChanged(int progress);
    }

    /**
     * 设置进度条的值
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // Stored as given, with no clamping, listener call or invalidate, so it appears on the
        // next redraw. Values below 0 show in the first band and values above 100 in the last.
        mProgress = progress;
    }
}
