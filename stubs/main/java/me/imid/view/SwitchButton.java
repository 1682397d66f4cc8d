// Stands in for the SwitchButton library (me.imid.view, not on Maven Central): an on/off switch drawn as
// a sliding knob; a tap, or a drag past half way, toggles it and calls the CompoundButton listener.
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CheckBox;

public class SwitchButton extends CheckBox {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private float downX, drag = -1; // knob offset while dragged, -1 otherwise

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * d), widthSpec), resolveSize((int) (30 * d), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), travel = getWidth() - h, x = drag >= 0 ? drag : isChecked() ? travel : 0;
        track.set(0, 0, getWidth(), h);
        paint.setColor(x > travel / 2 ? 0xFF4CAF50 : 0xFFBDBDBD);
        canvas.drawRoundRect(track, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x + h / 2, h / 2, h / 2 - 2 * getResources().getDisplayMetrics().density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float travel = getWidth() - getHeight();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            drag = -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (drag >= 0 || Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                getParent().requestDisallowInterceptTouchEvent(true);
                drag = Math.max(0, Math.min(travel, (isChecked() ? travel : 0) + ev.getX() - downX));
                invalidate();
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (drag >= 0) {
                boolean on = drag > travel / 2;
                drag = -1;
                setChecked(on);
                invalidate();
                ev.setAction(MotionEvent.ACTION_CANCEL); // ends the press without a click
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            drag = -1;
            invalidate();
            break;
        }
        return super.onTouchEvent(ev);
    }
}
