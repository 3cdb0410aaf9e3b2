/*
 * Shows a green outlined 100x100 rectangle on a SurfaceView and lets the user move it with one
 * finger and resize it with a pinch. onTouchEvent passes every event to the ScaleGestureDetector
 * first and then handles down and move itself for dragging. ScaleListener's callbacks write to the
 * same fields: mode, mTouchX/mTouchY and mScaleFactor. Both paths end in CalculateMatrix, which
 * rebuilds mMatrix from those fields and invalidates, and onDraw draws through that matrix. onDraw
 * is only called once surfaceCreated has cleared the will-not-draw flag.
 */
package dranoria.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceTouch extends SurfaceView implements SurfaceHolder.Callback {
        static final String TAG="CanvasView";
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Surface m_Surface;
        
        private Drawable d;
  
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private static final int ZOOM = 2;
        /**
         * Shared with ScaleListener: onScaleBegin sets ZOOM, which makes the drag branch in
         * onTouchEvent ignore moves while a pinch is in progress.
         */
        private int mode = NONE;
  
        ScaleGestureDetector mScaleDetector;
  
        Matrix mMatrix = new Matrix();
        float mScaleFactor = 1.f;
  
        /**
         * mTouchX/mTouchY is the screen point that the view centre is drawn at. The backup pair
         * holds that point when a gesture starts, and the down pair holds where the finger first
         * touched.
         */
        float mTouchX, mTouchY, mTouchBackupX, mTouchBackupY, mTouchDownX, mTouchDownY;
        Rect boundingBox = new Rect();
        
        
           public SurfaceTouch(Context context) {
              super(context);
              SurfaceHolder sh = getHolder();
              sh.addCallback(this);
       
              mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    
              boundingBox.set(0, 0, 100, 100);
              paint.setColor(Color.GREEN);
              paint.setStyle(Paint.Style.STROKE);
              
              setFocusable(true);
    
              DisplayMetrics metrics = context.getResources().getDisplayMetrics();
              // The start point is the display centre in pixels. mMatrix stays the identity until
              // the first move or scale calls CalculateMatrix.
              mTouchX = (metrics.widthPixels/2);
              mTouchY = (metrics.heightPixels/2);
          }
  
  
           
         @Override
         public boolean onTouchEvent(MotionEvent ev) {
  
         // Dispatch touch event to detector
          mScaleDetector.onTouchEvent(ev);
    
          // Masking removes the pointer index bits, so multi-finger events still match the plain
          // action constants.
          switch (ev.getAction() & MotionEvent.ACTION_MASK) {
             case MotionEvent.ACTION_UP:
                 mode = NONE;
                 // falls through: an up event also resets the drag start point
              case MotionEvent.ACTION_DOWN:
                  Log.d(TAG, "Touch down event");
                  mTouchDownX = ev.getX();
                  mTouchDownY = ev.getY();
                  mTouchBackupX = mTouchX;
                  mTouchBackupY = mTouchY;
                  mode = DRAG;
                  break;
             case MotionEvent.ACTION_MOVE:
                 if (mode == DRAG) {
                     Log.d(TAG, "Touch move event");
                     float x = ev.getX();
                     float y = ev.getY();
                     float diffX = x - mTouchDownX;
                     float diffY = y - mTouchDownY;
                     // The position is the start position plus the total finger offset since down,
                     // not a sum of small steps. For example, with backup 540, down at x=100 and a
                     // move to x=150, mTouchX becomes 590.
                     mTouchX = mTouchBackupX + diffX;
                     mTouchY = mTouchBackupY + diffY;
                     CalculateMatrix(true);
                 }
                 break;
             }
         return(true);
         }
         
       public void init()
       {
             // getParent() is null until the view is attached, so this must be called after it has
             // been added to a parent.
             getParent().requestDisallowInterceptTouchEvent(true);
       }
  
      @Override
      public void onDraw(Canvas canvas) {
          // Restoring to the count taken before save() undoes the concat, so later drawing on this
          // canvas is not transformed.
          final int saveCount = canvas.getSaveCount();
          canvas.save();
         
          canvas.concat(mMatrix);
         
          canvas.drawColor(Color.TRANSPARENT);
          canvas.drawRect(boundingBox, paint);
          canvas.restoreToCount(saveCount);
      }
  
   

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		 m_Surface=holder.getSurface();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {                     
        // SurfaceView sets will-not-draw by default, so without this onDraw is never called.
        setWillNotDraw(false);
     }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { 
	}
	
	/**
	 * Moves the view centre to the origin, scales around it, then moves it to (mTouchX, mTouchY).
	 * For example, with a 1080x1920 view (px=540, py=960), scale 2 and touch (600,1000), the
	 * rectangle corner (100,100) maps to ((100-540)*2+600, (100-960)*2+1000) = (-280,-720).
	 */
	void CalculateMatrix(boolean update){
        float px = getWidth()/(2);
        float py = getHeight()/(2);
 
        mMatrix.reset();
 
        mMatrix.postTranslate(-px, -py);
 
        mMatrix.postScale(mScaleFactor, mScaleFactor);
 
        mMatrix.postTranslate(mTouchX, mTouchY);
 
        if(update)
            invalidate();
       }
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        
        float mFocusStartX;
        float mFocusStartY;
        float mZoomBackupX, mZoomBackupY;
        
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Switching to ZOOM here stops onTouchEvent's drag branch from also moving
            // mTouchX/mTouchY during the pinch.
            mode = ZOOM;
            mFocusStartX = detector.getFocusX();
            mFocusStartY = detector.getFocusY();
            mZoomBackupX = mTouchX;
            mZoomBackupY = mTouchY;
            return super.onScaleBegin(detector);
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // After a pinch, moves do nothing until a new down event puts the view back in DRAG.
            mode = NONE;
            super.onScaleEnd(detector);
        }
 
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(mode == ZOOM){
                Log.d(TAG, "Touch scale event");
                float scaleFactor = detector.getScaleFactor();
                mScaleFactor *= scaleFactor;
 
                // The accumulated scale is kept between 0.1 and 5. For example, 4.0 times a step
                // of 1.5 gives 6, which is clamped to 5.
                mScaleFactor = Math.max(0.1f,
                            Math.min(mScaleFactor, 5.0f));
                    
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                float zoomX = focusX - mFocusStartX;
                float zoomY = focusY - mFocusStartY;
    
                // The focus offset since the pinch began is multiplied by this event's step
                // factor, not by the accumulated mScaleFactor.
                zoomX *= scaleFactor;
                zoomY *= scaleFactor; 
                    
                // Like dragging, this offsets from the position saved at pinch start rather than
                // adding to the last position.
                mTouchX = mZoomBackupX + zoomX;
                mTouchY = mZoomBackupY + zoomY;
                    
               CalculateMatrix(true);
            }
    return true;
    }
            
}    
}
