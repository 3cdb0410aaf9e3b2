/*
 * Pans and pinch-zooms a TextureView's content by building a Matrix and handing it to
 * setTransform, and turns a single tap into a page switch on AnViewer.
 * ZoomOnTouchListeners.onTouch forwards each event to the tap detector and saves the matrix when
 * the first and second fingers go down. On each move it rebuilds the matrix from that saved copy,
 * clamping the translation so the scaled content keeps covering the view. matrixTuning caps the
 * scale at 10 by restoring savedMatrix2, snaps scales below 1 back to 1 and recentres, then writes
 * debug text to AnViewer.m_SingleView. initView runs in every constructor and again on the first
 * layout.
 */
package dranoria.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ZoomableTextureView extends TextureView {
    private static final String TAG = "SurfaceViewChild";
    private static final boolean D = false;
    private static final String SUPERSTATE_KEY = "superState";
    private static final String MAX_SCALE_KEY = "maxScale";
    private static final String MIN_SCALE_KEY = "minScale";

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    
    // Detects single taps on the view
    final GestureDetector mGesDetect;

    /**
     * matrix is the transform actually applied. savedMatrix is the copy taken when a finger goes
     * down, which every move rebuilds from. savedMatrix2 is the last matrix accepted by
     * matrixTuning and is restored when the scale goes past 10.
     */
    public Matrix matrix;
    private Matrix savedMatrix;
    private Matrix savedMatrix2;

    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * The finger spacing when the second finger lands; each zoom move divides the current spacing
     * by it.
     */
    private float oldDist = 1f;

    private boolean isInit = false;
    private boolean isZooming = false;
    
    Rect boundingBox = new Rect();
    
    private View.OnClickListener mOnViewClick;

    private Context context;
    
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mode = NONE;
    
    /**
     * Img_width and Img_height hold 720x480 converted to density-independent units; they and the
     * Rev pair only appear in the debug text.
     */
    int Img_width,Img_height,Rev_width, Rev_height; // for debug

    int s_pos_x = 0;
    int s_pos_y = 0;
    int mv_pos_x = 0;
    int mv_pos_y = 0;

    public ZoomableTextureView(Context context) {
        super(context);
        this.context = context;
        
        mGesDetect = new GestureDetector(new SingleTapGestureDetector());
        initView();
    }
	
    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        mGesDetect = new GestureDetector(new SingleTapGestureDetector());
        initView();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        
        mGesDetect = new GestureDetector(new SingleTapGestureDetector());
        initView();
    }

    /**
     * Returns the current minutes and seconds, which are used only to timestamp the debug text.
     */
    public String g_dt() {
    	
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("mm:ss");
		String formattedDate = df.format(c.getTime());
		
		return formattedDate;
		
	}
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        // The constructors run initView while the width and height are still 0, so it runs once
        // more here, when the size is known.
        if (!isInit) {
            initView();
            isInit = true;
        }
    }
    
    // Single tap switches to the single view page unless a landscape overlay panel is shown
    class SingleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	@Override
    	public boolean onSingleTapUp(MotionEvent event)
    	{    		
    		// In landscape, a tap is ignored while the PTZ or network panel is shown. Otherwise it
    		// sets AnViewer's flags and switches to page 1.
    		if (AnViewer.viewer.deviceWidth > AnViewer.viewer.deviceHeight
    				&& (AnViewer.PtzCtrl.isShown() || AnViewer.NetConfig.isShown()))
    	           Log.d("가로보기", "터치입력 패스");
    		else
    		{
    			Log.d("TAG", "Single Tap Detected ...");
    			Log.d("HW", "Single Tap >> ");
    			AnViewer.b_hw_single_init = true;
    			AnViewer.viewer.SetPage(1);	
    			AnViewer.multi_split_seq = 1;
    		}
    		return true;
        }
    } 

    public void initView() {
        setOnTouchListener(new ZoomOnTouchListeners());
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();		
		// Pixels are divided by densityDpi/160; for example, at 320 dpi the factor is 2, so the
		// result is 360x240.
		Img_width = (int) ((float) 720 / ((float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
		Img_height = (int) ((float) 480 / ((float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    	
        matrix = new Matrix();
        savedMatrix = new Matrix();
        savedMatrix2 = new Matrix();

        // Run on the identity matrix: the scale stays 1, matrixTuning records it in savedMatrix2,
        // and the matrix is applied before centring.
        matrixTuning(matrix);

        setTransform(matrix);
        invalidate();
        
        initImgPos();
    }

    /**
     * Centres the content at its current scale: each translation is half the view size minus half
     * the scaled size. For example, a 1000-wide view at scale 2 gives real_width 2000 and MTRANS_X
     * -500, and scale 1 gives 0.
     */
    public void initImgPos() {
        isZooming = false;

        float[] values = new float[9];

        matrix.getValues(values);

        int view_width = getWidth();
        int view_height = getHeight();

        int src_width = getWidth();
        int src_height = getHeight();

        int real_width = (int) (src_width * values[Matrix.MSCALE_X]);
        int real_height = (int) (src_height * values[Matrix.MSCALE_Y]);

        if (src_width > view_width || src_height > view_height) {
            float mx = (float)view_width / src_width;
            float my = (float)view_height / src_height;
            
            values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = Math.max(mx, my);
            values[Matrix.MSCALE_X] = mx;
            values[Matrix.MSCALE_Y] = my;
        }

        real_width = (int) (src_width * values[Matrix.MSCALE_X]);
        real_height = (int) (src_height * values[Matrix.MSCALE_Y]);

        values[Matrix.MTRANS_X] = 0;
        values[Matrix.MTRANS_Y] = 0;

        // Let the parent views intercept touches again
        try {
            // getParent() is null when the view is not attached, and the catch swallows the
            // resulting exception.
            getParent().requestDisallowInterceptTouchEvent(false);
        } catch (Exception e) {
        }

        values[Matrix.MTRANS_X] = (view_width / (float) 2) - (real_width / (float) 2);
        values[Matrix.MTRANS_Y] = (view_height / (float) 2) - (real_height / (float) 2);

        matrix.setValues(values);

        // The recentred matrix goes back through matrixTuning, so the scale cap and savedMatrix2
        // stay in step with it.
        matrixTuning(matrix);

        setTransform(matrix);
        invalidate();
    }

	private float width = 0;
    private float height = 0;

    /**
     * Takes height first and width second, unlike the field order.
     */
    public void updateVideoDimens(int mHeight, int mWidth) {
        this.height = mHeight;
        this.width = mWidth;
    }

    /**
     * 두 터치의 거리를 반환 한다.
     * */
    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1, so it needs at least two fingers down. For example, a (3,4)
        // offset gives 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** 두 터치의 중심점을 계산 한다. */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float[] matrixValues = new float[9];
    private float matrixX, matrixY;

    private float dx, dy;

    /**
     * If either scale is above 10, the scale and translation fall back to those in savedMatrix2,
     * so the zoom stops at the last accepted step rather than at exactly 10.
     */
    private void matrixTuning(Matrix _matrix) {
        Matrix matrix_ = _matrix;
        float[] values = new float[9];
        matrix_.getValues(values);
        
        float[] save_matrixValues = new float[9];
        
        savedMatrix2.getValues(save_matrixValues);

        //zoom을 10배 이상 할 수 없도록 제한한다.
        if (values[Matrix.MSCALE_X] > 10 || values[Matrix.MSCALE_Y] > 10) {
            values[Matrix.MSCALE_X] = save_matrixValues[Matrix.MSCALE_X];
            values[Matrix.MSCALE_Y] = save_matrixValues[Matrix.MSCALE_Y];
            values[Matrix.MTRANS_X] = save_matrixValues[Matrix.MTRANS_X];
            values[Matrix.MTRANS_Y] = save_matrixValues[Matrix.MTRANS_Y];
        }

        int this_x = getWidth();
        int this_y = getHeight();

        int scale_x = getWidth();
        int scale_y = getHeight();

        scale_x = (int) (scale_x * values[Matrix.MSCALE_X]);
        scale_y = (int) (scale_y * values[Matrix.MSCALE_Y]);
                
        int Width_x=0,Hight_y=0;
        Width_x = getWidth();
        Hight_y = getHeight();

        //현재 사이즈가 Normal 사이즈 보다 작다면
        if (scale_x < this_x || scale_y < this_y) {
            scale_x = (int) (Width_x * values[Matrix.MSCALE_X]);
            scale_y = (int) (Hight_y * values[Matrix.MSCALE_Y]);

            //Normal 크기로 되돌린다.
            if (values[Matrix.MSCALE_X] < 1f || values[Matrix.MSCALE_Y] < 1f) {
                values[Matrix.MSCALE_X] = 1f;
                values[Matrix.MSCALE_Y] = 1f;
            }

            //image를 좌측 및 상단에 고정 시킨다.
            values[Matrix.MTRANS_X] = 0;
            values[Matrix.MTRANS_Y] = 0;
            isZooming = false;
        } else //현재 사이즈가 Normal 사이즈보다 크다면
        {
        	isZooming = true;
        } 

		// When not zooming, initImgPos recentres and calls matrixTuning again; that inner pass
		// sees scale 1 and does not recurse further. savedMatrix2 is copied from the result
		// afterwards.
		if (!isZooming) {
			matrix_.setValues(values);
			initImgPos();
			savedMatrix2.set(matrix_);
		    } 
		    else
		    {
		    	isZooming = true;
		    	matrix_.setValues(values);
				savedMatrix2.set(matrix_);
		    }
	    
	    // Any exception from building or showing the debug text is swallowed, so it does not stop
	    // the touch handling.
	    try {

	        savedMatrix2.getValues(save_matrixValues);
	        // Debug output
        MainViewText(this_x, this_y, Width_x, Hight_y, scale_x, scale_y, values, save_matrixValues);
        	} catch(Exception ex) {
        	}
	    }

		private void MainViewText(int this_x, int this_y, int Width_x, int Hight_y, int scale_x, int scale_y,
				float[] values, float[] save_matrixValues) {
        AnViewer.m_SingleView.single_text("Zoom Tuning >> " + 
	    			g_dt() + 
	    			" Zoom: " +isZooming +
	    			"\nthis_x: " +
	    			this_x +
	    			" this_y: " +
	    			this_y +
	    			"\nWidth_x: " +
	    			Width_x +
	    			" Hight_y: " +
	    			Hight_y +
	    			"\nscale_x: " +
	    			scale_x +
	    			" Scale_y: " +
	    			scale_y +
	    			"\nImg_width_x: " +
	    			Img_width +
	    			" Img_width_y: " +
	    			Img_height +
	    			"\nRev_x: " +
	    			Rev_width +
	    			" Rev_y: " +
	    			Rev_height +
	    			"\nmatrix_x1 :" +
	    			values[Matrix.MSCALE_X] +
	    			" matrix_y1: " +
	    			values[Matrix.MSCALE_Y] +
	    			"\nmatrix_x2 :" +
	    			values[Matrix.MTRANS_X] +
	    			" matrix_y2: " +
	    			values[Matrix.MTRANS_Y] +
	                "\nsave_matrix_x1 :" +
	    			save_matrixValues[Matrix.MSCALE_X] +
	    			" save_matrix_y1: " +
		    			save_matrixValues[Matrix.MSCALE_Y] +
		    			"\nsave_matrix_x2 :" +
		    			save_matrixValues[Matrix.MTRANS_X] +
		    			" save_matrix_y2: " +
		    			save_matrixValues[Matrix.MTRANS_Y] +
		    			"\nmid_x :" +
		    			mid.x +
		    			" mid_y: " +
		    			mid.y +
		    			"\n");
		}

		private class ZoomOnTouchListeners implements OnTouchListener {
			public ZoomOnTouchListeners() {
			}

			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				// Forward the event to the single tap detector
				mGesDetect.onTouchEvent(event);

				// ANDing with the masked action gives the masked action, so pointer index bits do
				// not affect the case matching.
				switch (event.getAction() & event.getActionMasked()) {
	            // View의 시작점
	                case MotionEvent.ACTION_DOWN:
	                    // The down position and this matrix are the base that every drag move is
	                    // measured from.
	                    savedMatrix.set(matrix);
	                    
	                    start.set(event.getX(), event.getY());
	                    mode = DRAG;
	                    isZooming = false;
	                    //부모에 view의 Touch를 방지하는 코드
	                    try {
	                        // Stops scrolling parents from taking the gesture; initImgPos allows
	                        // them again.
	                        getParent().requestDisallowInterceptTouchEvent(true);
	                    } catch (Exception e) {
	                    }
	                    break;
	                
	                case MotionEvent.ACTION_UP:
	                // Lifting any finger ends the gesture; a finger still down does not drag again
	                // until a new down event arrives.
	                case MotionEvent.ACTION_POINTER_UP:
	                    mode = NONE;
	                    
	                    break;
	                    
	                // View의 이동
	                case MotionEvent.ACTION_MOVE:
	                    //이동 모드일 때 
	                    if (mode == DRAG) {
	                        // Each edge is clamped so the content cannot show a gap. For example,
	                        // with scale 2 in a 1000 view (width 2000), matrixX -200 and dx +300,
	                        // the left edge would reach 100, so dx becomes 200. At scale 1 both
	                        // clamps force dx to 0, so the content cannot be panned.
	                        matrix.set(savedMatrix);
	                        matrix.getValues(matrixValues);
	                        matrixX = matrixValues[Matrix.MTRANS_X];
	                        matrixY = matrixValues[Matrix.MTRANS_Y];
	                        width = matrixValues[Matrix.MSCALE_X] * v.getWidth();
	                        height = matrixValues[Matrix.MSCALE_Y] * v.getHeight();

	                    	dx = event.getX() - start.x;
	                        dy = event.getY() - start.y;

	                        // dx 값을 원래 사이즈로 조정 한다.(좌)
	                        if (matrixX + dx > 0) {
	                            dx = -matrixX;
	                        }
	                        //dx 값을 원래 사이즈로 조정 한다.(우)
	                        if (matrixX + dx + width < v.getWidth()) {
	                            dx = v.getWidth() - matrixX - width;
	                        }
	                        // dy 값을 원래 사이즈로 조정 한다.(상)
	                        if (matrixY + dy > 0) {
	                            dy = -matrixY;
	                        }
	                        // dy 값을 원래 사이즈로 조정 한다.(하)
	                        if (matrixY + dy + height < v.getHeight()) {
	                            dy = v.getHeight() - matrixY - height;
	                        }

	                        matrix.postTranslate(dx, dy);

	                    } else if (mode == ZOOM) {
	                        float newDist = spacing(event);

	                        matrix.set(savedMatrix);
	                        // 터치된 두 고정 점 사이의 거리 비율값을 구함.
	                        float scale = newDist / oldDist;
	                        // 두 손가락의 중심점을 기준으로 확대 축소 비율만큼 확대 축소를 한다.
	                        matrix.postScale(scale, scale, mid.x, mid.y);

	                        matrix.getValues(matrixValues);
	                        matrixX = matrixValues[Matrix.MTRANS_X];
	                        matrixY = matrixValues[Matrix.MTRANS_Y];

	                        width = matrixValues[Matrix.MSCALE_X] * v.getWidth();
	                        height = matrixValues[Matrix.MSCALE_Y] * v.getHeight();


	                        // In zoom mode no finger offset is added, and a translation is applied
	                        // only when a bound was hit. This pulls the edges back to cover the view.
	                        dx = 0;
	                        dy = 0;
	                        boolean is_change = false;
	                        if (matrixX + dx > 0) {
	                            dx = -matrixX;
	                            is_change = true;
	                        }

	                        if (matrixX + dx + width < v.getWidth()) {
	                            dx = v.getWidth() - matrixX - width;
	                            is_change = true;
	                        }

	                        if (matrixY + dy > 0) {
	                            dy = -matrixY;
	                            is_change = true;
	                        }

	                        if (matrixY + dy + height < v.getHeight()) {
	                            dy = v.getHeight() - matrixY - height;
	                            is_change = true;
	                        }

	                        if (is_change)
	                            matrix.postTranslate(dx, dy);
	                    }

	                    // Down clears isZooming, so plain drags skip matrixTuning. After a second
	                    // finger lands, tuning runs on every move, capping the zoom and snapping
	                    // back below 1.
	                    if (isZooming)
	                        matrixTuning(matrix);

	                    break;

	                
	                // 손가락이 1개 더 눌림
	                case MotionEvent.ACTION_POINTER_DOWN:
	                    // Saves the spacing, the matrix and the midpoint that the zoom moves are
	                    // measured from.
	                    oldDist = spacing(event);
	                    savedMatrix.set(matrix);
	                    midPoint(mid, event);
	                    mode = ZOOM;
	                    isZooming = true;
	                    break;
	            }

	            // The matrix is applied after every event, including down and up, which leaves it
	            // unchanged.
	            setTransform(matrix);
	            invalidate();
	            return true;
	        }
	    }
}
