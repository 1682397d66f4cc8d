/*
 * A View that paints into its own offscreen bitmap and shows that bitmap in onDraw. The
 * constructor sizes the bitmap, sets up fill and text paints and pre-scales the battery image.
 * drawLine, drawTriangle and drawRect then paint onto the bitmap through the shared Canvas and
 * return it. None of them calls invalidate, so the view shows new content only on its next redraw,
 * and nothing clears the bitmap between calls.
 */
package com.lanratra.ibraceletplus.oracom.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.lanratra.ibraceletplus.oracom.R;

public class DrawCG extends View{
    

	private Bitmap mBitmap;
	private Paint paint=new Paint();
	private Bitmap bmp;
	private Bitmap dstbmp;
	private Canvas canv;
	private Matrix matrix;
	private Paint mTextPaint;
	private int mXCenter;
	private int mYCenter;
	private int mWidth;
	
   public DrawCG(Context context,int nwidth,int nhight)
    {
	    super(context);
	    paint.setColor(this.getResources().getColor(R.color.battery_full_color));
	    paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.FILL);	
	    
	    mBitmap=Bitmap.createBitmap(nwidth, nhight, Bitmap.Config.ARGB_8888);
	    canv=new Canvas(mBitmap);
	    
	    mXCenter = nwidth/2;
		mYCenter = nhight/2;
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setARGB(255,0, 0, 0);
		// Text size is half the bitmap height, and the centre point set above later places the
		// percentage label.
		mTextPaint.setTextSize(nhight/2);

		bmp=BitmapFactory.decodeResource(getResources(),R.drawable.battery);
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		int newWidth = 58;
		int newHight = 40;
		float scaleWidth = ((float)newWidth)/bmpWidth;
		// These scale factors map the decoded image to 58 by 40 pixels; a 116 by 80 image gets 0.5
		// on both axes.
		float scaleHeight = ((float)newHight)/bmpHeight;
		
		matrix=new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		dstbmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
   @Override
   protected void onDraw(Canvas canvas){
	   
	   canvas.drawBitmap(mBitmap, 0, 0, null);
   }
	public Bitmap drawLine () {	
	    canv.drawLine(200, 50, 600, 50, paint);
	    
		return mBitmap;	
	}
	
	public Bitmap drawTriangle () {		
		Path path = new Path(); 
	    path.moveTo(300, 600); 
	    path.lineTo(600, 200); 
	    path.lineTo(900, 600); 
	    path.lineTo(300, 600);
	    canv.drawPath(path, paint);

		return mBitmap;	
	}
	
	public Bitmap drawRect (double dProgress) {
		
		canv.drawBitmap(dstbmp, 0, 0, paint);
		// dProgress is a fraction: 0.5 gives a fill width of 19 (truncated from 19.5), spanning x
		// 6 to 25, and the label "50%".
		int nWidth = (int)(39*dProgress);
		canv.drawRect(new Rect(6, 8, 6+nWidth, 30), paint);
		int nPercent = (int)(100*dProgress);
		String txtProgress = nPercent+"%";
		float mTxtWidth = mTextPaint.measureText(txtProgress, 0, txtProgress.length());
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		int mTxtHeight=(int)Math.ceil(fm.descent-fm.ascent);
		// The baseline sits a quarter of the text height below the centre, which roughly centres
		// the digits vertically.
		canv.drawText(txtProgress, mXCenter - mTxtWidth / 2,mYCenter + mTxtHeight / 4, mTextPaint);

		return mBitmap;	
	}
}
