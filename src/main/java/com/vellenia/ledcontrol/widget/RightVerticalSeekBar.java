/*
 * A custom vertical slider view that turns the y position of a drag into an integer progress from
 * 0 to maxProgress. It draws a triangular background, a smaller selected triangle that widens with
 * progress, a thumb bitmap, and a colored bar over the thumb. onSizeChanged sets the usable
 * height, and onTouchEvent updates progress and calls the listener at start, during and at stop.
 * onDraw recomputes the thumb's y from progress on every frame, so progress is the state that
 * persists. The thumb bitmap is recycled on detach and decoded again on attach.
 */
package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.utils.DisplayUtils;

public class RightVerticalSeekBar extends View
{
	/**
	 * Kept so the dp setters can convert to pixels with DisplayUtils.
	 */
	private Context context;

	/*最大值*/
	private int maxProgress = 100;

	/*当前值*/
	private int progress = 60;

	/*用来记录 y 为显示用*/
	private int locationY = -1;

	/**
	 * Set in onSizeChanged to the measured height minus the thumb height, so the thumb's centre
	 * stays inside the view.
	 */
	private int height;

	private int width;

	/*用来记录x为显示用*/
	private int locationX;

	protected Bitmap mThumb;

	private int mThumbResId = R.mipmap.color_seekbar_thum;

	private float downX;
	/*按下去时坐标*/
	private float downY;

	private RectF mDestRect;

	private Paint paint;

	private SlideChangeListener listener;
	/*是否是点击滑块*/
	private boolean isInnerClick;

	private int intrinsicWidth;
	private int intrinsicHeight;

	/**
	 * With 0, progress grows upward. With 1, the direction is inverted in both touch and draw, and
	 * the two fill colors swap.
	 */
	private int orientation;

	/**
	 * Pixel width used in every x offset of onDraw. It is normally derived from the dp value
	 * below, but setmInnerProgressWidthPx sets it directly.
	 */
	private int  mInnerProgressWidthPx;

	private int  mInnerProgressWidth = 4;

	private int unSelectColor = 0xffffffff;

	private int selectColor = 0xaa0980ed;

	public void setUnSelectColor(int unSelectColor)
	{
		this.unSelectColor = unSelectColor;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		invalidate();
	}

	public void setSelectColor(int selectColor) {
		this.selectColor = selectColor;
	}


	public void setmInnerProgressWidthPx(int mInnerProgressWidthPx) {
		this.mInnerProgressWidthPx = mInnerProgressWidthPx;
	}

	/**
	 * Takes dp and recomputes the pixel width. It does not redraw.
	 */
	public void setmInnerProgressWidth(int mInnerProgressWidth) {
		this.mInnerProgressWidth = mInnerProgressWidth;
		mInnerProgressWidthPx = DisplayUtils.dip2px(context,this.mInnerProgressWidth);
	}

	/**
	 * Resets the draw size to the new bitmap's own size, which replaces any size set earlier
	 * through setThumbSize.
	 */
	public void setThumb(int resId) {
		mThumbResId = resId;
		mThumb = BitmapFactory.decodeResource(getResources(), resId);
		intrinsicHeight = mThumb.getHeight();
		intrinsicWidth = mThumb.getWidth();
		mDestRect.set(0, 0, intrinsicWidth, intrinsicHeight);
		invalidate();
	}

	public void setThumbSize(int height,int width) {
		setThumbSizePx(DisplayUtils.dip2px(context, height),DisplayUtils.dip2px(context, width));
	}

	/**
	 * Only the destination rectangle changes. onDraw scales the bitmap to it.
	 */
	public void setThumbSizePx(int height,int width) {
		intrinsicHeight = height;
		intrinsicWidth = width;
		mDestRect.set(0, 0, intrinsicWidth, intrinsicHeight);
		invalidate();
	}

    private void init(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
		paint = new Paint();
		// The default thumb is decoded here, and its pixel size becomes the initial draw size.
		mThumb = BitmapFactory.decodeResource(getResources(), mThumbResId);

		intrinsicHeight = mThumb.getHeight();
		intrinsicWidth = mThumb.getWidth();
		mDestRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
		mInnerProgressWidthPx = DisplayUtils.dip2px(context,mInnerProgressWidth);
	}

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) 
    {
    	super.onSizeChanged(xNew, yNew, xOld, yOld);
    	this.height = this.getMeasuredHeight() - intrinsicHeight;
    	this.width = this.getMeasuredWidth();
    	// locationY is -1 only before the first size change, so a later resize keeps the earlier
    	// location values.
    	if (locationY == -1) {
			locationX = width/2;
			this.locationY = height/2;
			Log.i("tulip",locationY+":"+height);
		}
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Returning true for every action keeps the MOVE and UP events of the gesture coming to
		// this view.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// The hit result is stored, but MOVE updates progress whether or not the press
				// landed on the thumb.
				isInnerClick = isInnerMthum(event);
				if (listener != null) listener.onStart(this, progress);
				downX = event.getX();
				downY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				this.locationY = (int) event.getY();

				fixLocationY();//修正位置，只要是划入 小球 放开

				// Example: with height 400 and thumb height 40, y is clamped to 20..380. y of 200
				// gives 100-(180/360)*100 = 50, and y of 380 gives 0.
				this.progress = (int) (maxProgress - (locationY - intrinsicHeight * 0.5) / (height - intrinsicHeight) * maxProgress);
				if(orientation == 1){
					progress = maxProgress-progress;
				}
				downX = event.getX();
				downY = event.getY();

				if (listener != null) listener.onProgress(this, progress);

				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				if (listener != null) listener.onStop(this, progress);
				break;
		}
		return true;
	}

	/**
	 * 修正位置，只要是划入 小球 放开，防止越界
	 */
	private void fixLocationY() {
		// Keeps the thumb centre within half a thumb of each end. With height 400 and thumb height
		// 40, the range is 20..380.
		if (locationY <= intrinsicHeight/2) {
			locationY = intrinsicHeight/2;
		}else if (locationY>= height-intrinsicHeight/2) {
			locationY = height-intrinsicHeight/2;
		}
	}
	
    private boolean isInnerMthum(MotionEvent event)
    {
		// The hit box is one thumb size, centred on the view's horizontal middle and on the
		// current locationY.
		return (event.getX() >= width /2 - intrinsicWidth/2)
				&& (event.getX() <= width /2 + intrinsicWidth/2)
				&& (event.getY() >= locationY - intrinsicHeight/2)
				&& (event.getY() <= locationY + intrinsicHeight/2);
	}
    
        
    @Override
    protected void onDraw(Canvas canvas)
    {
		if(orientation==0) {
			// Example: max 100, progress 50, height 400, thumb 40 gives 20 + 50*360/100 = 200. The
			// product is computed in int before it is added to the float.
			locationY = (int) (intrinsicHeight * 0.5f + (maxProgress - progress) * (height - intrinsicHeight) / maxProgress);
		}else
		{
			locationY = (int) (intrinsicHeight * 0.5f + (progress) * (height - intrinsicHeight) / maxProgress);
		}


		paint.setColor(orientation==0?unSelectColor:selectColor);
		Path path = new Path();
		// The left corner sits at half of (width/2 + track/2). With width 200 and a 4 px track,
		// this is 51, and the right edge is 102+51 = 153.
		path.moveTo((width /2+mInnerProgressWidthPx/2)/2, 0+intrinsicHeight/2);
		path.lineTo(width /2+mInnerProgressWidthPx/2+(width /2+mInnerProgressWidthPx/2)/2, 0+intrinsicHeight/2);
		path.lineTo(width /2+mInnerProgressWidthPx/2+(width /2+mInnerProgressWidthPx/2)/2, height+intrinsicHeight/2);
		path.close();
		canvas.drawPath(path, paint);

		paint.setColor(orientation==0?selectColor:unSelectColor);
		Path pathSelect = new Path();
		// This is the same right edge as the background triangle, so the selected triangle shares
		// that vertical side and starts at the bottom.
		float x = width /2+mInnerProgressWidthPx/2+(width /2+mInnerProgressWidthPx/2)/2;
		pathSelect.moveTo(x, height+intrinsicHeight/2);
		pathSelect.lineTo(x, locationY-mDestRect.height()/2+intrinsicHeight/2);
		// The width of the selected wedge grows with progress, scaled from 0..maxProgress to a
		// 0..100 percent. Example: with width 200 and inner width 4 px, at 50 percent xAdd is 51,
		// then 51+51*0.5/4.2 gives 57.
		int percent = progress*100/maxProgress;
		int xAdd = (int)((width /2.0+mInnerProgressWidthPx/2.0)*(percent/100.0));
		xAdd = xAdd + (int)(xAdd*(1-percent/100.0)/4.2);
		// yAdd peaks near the middle of the range. At 50 percent it is 5, and at 100 it is 0.
		int yAdd = percent<=50?(int)((percent)*0.1):(int)((50-(percent-50))*0.12);
		// The apex at the thumb's height moves left by xAdd-yAdd, which gives the wedge its width
		// for the current percent.
		pathSelect.lineTo(x-(xAdd-yAdd), locationY-mDestRect.height()/2+intrinsicHeight/2);
		pathSelect.close();
		canvas.drawPath(pathSelect, paint);

		canvas.save();
		// Translates so the thumb rectangle is drawn relative to locationY, centred at width/2.
		// mNewRect then moves it right by the same quarter offset that the triangles use. Its
		// vertical terms cancel out.
		canvas.translate(width / 2-mDestRect.width() / 2,locationY-mDestRect.height()/2);
		RectF mNewRect = new RectF(
				mDestRect.left+(width /2+mInnerProgressWidthPx/2)/2,
				mDestRect.top-intrinsicHeight/2+intrinsicHeight/2,
				mDestRect.right+(width /2+mInnerProgressWidthPx/2)/2,
				mDestRect.bottom-intrinsicHeight/2+intrinsicHeight/2);
		canvas.drawBitmap(mThumb, null, mNewRect, new Paint());

		paint.setColor(Color.rgb(3,119,160));
		// The bar is inset 10 px at the top, bottom and right. Its left edge follows the wedge
		// apex through xAdd-yAdd.
		float left = mNewRect.left-(xAdd-yAdd)+(intrinsicHeight-10);
		float right = mNewRect.right -10;
		RectF mNewRect1 = new RectF(
				left,
				mNewRect.top +10,
				right,
				mNewRect.bottom-10
		);

		canvas.drawRect(mNewRect1, paint);
		canvas.restore();
        super.onDraw(canvas);
    }
    
    /**
     * 设置当前值
     * @param progress
     */
    public void setProgress(int progress)
	{
		// Before layout, height is still 0, so the raw measured height is used as a fallback until
		// onSizeChanged sets the usable height.
		if (height == 0) {
			this.height = this.getMeasuredHeight();
		}
    	this.progress = progress;
        invalidate();
	}
    
    public int getProgress()
    {
		return progress;
	}
    
    /**
     * 设置滑动监听
     */
    public interface SlideChangeListener
    {
		/**
		 * 开始滑动的时候调用
		 * @param v
		 * @param progress
		 */
		public void onStart(RightVerticalSeekBar v, int progress);

		/**
		 * 正在滑动的时候调用
		 * @param v
		 * @param progress
		 */
		public void onProgress(RightVerticalSeekBar v, int progress);

		/**
		 * 停止滑动的时候调用
		 * @param v
		 * @param progress
		 */
		public void onStop(RightVerticalSeekBar v, int progress);
	}

    @Override
    protected void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    	// A bitmap recycled at an earlier detach is decoded again before the view draws.
    	if(mThumb.isRecycled()){
    		mThumb = BitmapFactory.decodeResource(getResources(), mThumbResId);
    	}
    }

    @Override
    protected void onDetachedFromWindow()
    {
    	if(mThumb != null){
    		// The bitmap is recycled on detach; onAttachedToWindow decodes it again.
    		mThumb.recycle();
    	}
    	super.onDetachedFromWindow();
    }

    public RightVerticalSeekBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RightVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RightVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    /**
     * The value is not clamped and there is no redraw. The next touch or onDraw divides by the new
     * maximum.
     */
    public void setMaxProgress(int max){
    	this.maxProgress = max;
    }

    public int getMaxProgress(){
    	return maxProgress;
    }
    
    /**
     * Only one listener is held, and a new one replaces the old. Passing null stops the callbacks,
     * because each call is null-checked.
     */
    public void setOnSlideChangeListener(SlideChangeListener l)
    {
		this.listener = l;
	}
}
