/*
 * Shows a channel frame and applies touch gestures to it. One Matrix holds both pan and zoom:
 * pinch steps and drag offsets are each posted onto it and then set as the image matrix. mScale
 * tracks the total zoom so that later steps can be clamped.
 */
package dranoria.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The ImageView a channel frame is shown in. With the MATRIX scale type a drag pans the picture
 * and a pinch zooms it (1x to 5x); init() resets both.
 */
public class ImgViewTouch extends ImageView
{
	Matrix mMatrix = new Matrix();
	/**
	 * The product of all accepted pinch steps, kept within 1 to 5.
	 */
	float mScale = 1.f;
	float mLastX, mLastY;
	ScaleGestureDetector mScaleDetector;

	public ImgViewTouch(Context context)
	{
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: mScale 4 and factor 1.5 give 6, clamped to 5, so the matrix is scaled
				// by 5/4 = 1.25 around the focus point.
				float scale = Math.max(1.f, Math.min(mScale * detector.getScaleFactor(), 5.f));
				mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = scale;
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void init()
	{
		mScale = 1.f;
		mMatrix.reset();
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Under any other scale type the matrix is ignored, so default touch handling applies.
		if(getScaleType() != ScaleType.MATRIX)
			return super.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// During a pinch, moves do not pan, but the last position is still updated so that the
			// picture does not jump when the pinch ends.
			if(!mScaleDetector.isInProgress())
			{
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		return true;
	}
}
