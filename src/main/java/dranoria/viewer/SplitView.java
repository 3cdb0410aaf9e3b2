/*
 * Lays out a grid of live or playback channel frames and sizes them. Init builds 32 ChFrame views
 * and 4 table rows once, takes the screen width from AnViewer in live mode or from the PlayView
 * activity otherwise, and picks a starting split; it must run before any other method. DoSplit
 * puts a run of split consecutive frames into a 2x2, 3x3 or 4x4 grid and calls ResizeAll when the
 * layout changed. SelectChannel moves the highlight between frames.
 */
package dranoria.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class SplitView extends TableLayout {
	AnViewer m_viewer;

	ChFrame m_ch[];
	TableRow m_row[];

	/**
	 * A value of -1 means no frame is highlighted yet, so the first SelectChannel has nothing to
	 * turn off.
	 */
	int m_CurCh = -1;
	/**
	 * These hold the split and first frame of the last DoSplit, which compares against them so
	 * frames are resized only when the layout changed.
	 */
	int prevDoSplit, prevfirstChn;

	Context m_context;
	LinearLayout m_Layout;
	int m_split_seq;

	int m_Split;
	/**
	 * This is static, so the last split chosen is shared by every SplitView.
	 */
	static int m_CurSplitMode;

	int deviceWidth, deviceHeight;

	public SplitView(Context context) {
		super(context);

		m_viewer = (AnViewer) context;

		m_context = context;
		Init();

	}

	public SplitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_viewer = (AnViewer) context;

		m_context = context;
		Init();
	}

	// Construct Channel Array
	public void Init() {
		m_ch = new ChFrame[32];
		m_row = new TableRow[4];
		m_Layout = new LinearLayout(AnViewer.viewer);

		final DisplayMetrics displayMetrics = new DisplayMetrics();

		if(AnViewer.viewer.m_DvrMode == AnViewer.MODE_LIVE)
		{	
			m_viewer.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			deviceWidth = displayMetrics.widthPixels;
			// Height follows width by war/har in integer math: a width of 1080 with war 9 and har
			// 16 gives 607.
			deviceHeight = deviceWidth * AnViewer.viewer.war / AnViewer.viewer.har;
		}
		else
		{
			AnViewer.m_PlayView.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			deviceWidth = displayMetrics.widthPixels;
			deviceHeight = deviceWidth * AnViewer.viewer.war / AnViewer.viewer.har;
		}
		
		for (int i = 0; i < 4; i++) {
			m_row[i] = new TableRow(m_context);
		}

		for (int i = 0; i < 32; i++) {
			m_ch[i] = new ChFrame(m_context);
			m_ch[i].SetChannel(i);
			m_ch[i].SetPtzFlag(0);
			
			TextView ev = (TextView)m_ch[i].findViewById(R.id.textView2);
			ev.setVisibility(View.GONE);
		}

		Clear();
		
		if(AnViewer.viewer.m_DvrMode == AnViewer.MODE_LIVE)
		{
			DoSplit(4);
			prevDoSplit = 4;
		}
		else
		{
			// Eight channels use the 3x3 layout, so 8 maps to split 9; 32 channels show 16 a page.
			DoSplit(AnViewer.viewer.m_ChNum == 8 ? 9 : Math.min(AnViewer.viewer.m_ChNum, 16));
			prevDoSplit = AnViewer.viewer.m_ChNum == 8 ? 9 : Math.min(AnViewer.viewer.m_ChNum, 16);
		}
		
		SelectChannel(0);
		
	}

	public void Clear() {
		for (int i = 0; i < 32; i++) {
			m_ch[i].ClearImage(0);
		}
	}

	public void DoSplit(int split) {
		int i, xSplit = 2, ySplit = 2;
		
		m_Split = split;
		m_CurSplitMode = m_Split;
		// This is the zero-based index of the first frame shown, and m_split_seq plus split must
		// not pass 32; for example, multi_split_seq 17 with split 16 shows frames 16 to 31.
		m_split_seq = AnViewer.multi_split_seq - 1;
		
		if(m_viewer.m_DvrMode == AnViewer.MODE_LIVE)
			m_viewer.SetSplitIconState(split);
				
		// Any split other than 8, 9 or 16 keeps the 2x2 grid, and split 8 fills eight of the nine
		// 3x3 cells.
		switch (split) {
			case 8:
			case 9:
				xSplit = ySplit = 3;
				break;
			case 16:
				xSplit = ySplit = 4;
				break;
		}

		for (i = 0; i < 4; i++) {
			m_row[i].removeAllViews();
			m_row[i].setPadding(0, 0, 0, 0);
		}
		this.removeAllViews();
		
		for (i = 0; i < split; i++) {
			// i / xSplit picks the row: with split 9, frames 0-2 go to row 0, 3-5 to row 1 and 6-8
			// to row 2.
			m_row[i / xSplit].addView(m_ch[m_split_seq + i]);
			m_ch[m_split_seq + i].findViewById(R.id.single_ch_left).setVisibility(View.INVISIBLE);
			m_ch[m_split_seq + i].findViewById(R.id.single_ch_right).setVisibility(View.INVISIBLE);
			m_ch[m_split_seq + i].setPadding(2, 2, 2, 2);
		}
		
		for (i = 0; i < ySplit; i++)
			this.addView(m_row[i]);
			
		AnViewer.m_old_split_mode = m_Split;
		
		if(split != prevDoSplit  || prevfirstChn != m_split_seq)
			ResizeAll(deviceWidth, deviceHeight);
		
		prevDoSplit = split;
		prevfirstChn = m_split_seq;
	}

	public void ResizeAll(int w, int h) {
		int i, x = 2;

		switch (m_Split) {
			case 8:
			case 9:
				x = 3;
				break;
			case 16:
				x = 4;
				break;
		}
		
		for (i = 0; i < m_Split; i++) {
			LinearLayout.LayoutParams p;
			p = (LinearLayout.LayoutParams) m_ch[m_split_seq + i].getLayoutParams();
			
			if(AnViewer.model_type.equals("anx"))
			{
				// The "anx" model keeps frames at 3:2; a space narrower than 3:2 is width-bound,
				// otherwise height-bound. With w 1200, h 600 and x 2, 2400 is not below 1800, so
				// height is 286 and width is 429.
				if(w*2 < h*3)
				{
					p.width = w/x;
					p.height = p.width * 2 / 3;
				}
				else
				{
					p.height = h / x - 14;
					p.width = p.height * 3 / 2;
				}
			}
			else
			{
				if(AnViewer.viewer.m_DvrMode == AnViewer.MODE_LIVE)
				{
					p.height = (m_viewer.deviceHeight - AnViewer.main_mg)/x;
					p.width = m_viewer.deviceWidth/x;
				}
				else
				{
					p.height = h/x;
					p.width = PlayView.deviceWidth/x;
				}
				
				// In landscape the height is replaced: the full h/x when b_fullScale is set,
				// otherwise the width share scaled by war/har.
				if(AnViewer.viewer.deviceWidth > AnViewer.viewer.deviceHeight)
				{	
					if(AnViewer.b_fullScale)
						p.height = h/x;
					else	
						p.height = (w/x) * AnViewer.viewer.war / AnViewer.viewer.har;
				}
				else
				{
					p.height = p.width * AnViewer.viewer.war / AnViewer.viewer.har;
				}
			}
			
			// The last size given is kept so that DoSplit can resize with it later.
			deviceWidth = w;
			deviceHeight = h;
			m_ch[m_split_seq + i].Resize(p.width, p.height);
		}
		
		if(AnViewer.viewer.m_DvrMode == AnViewer.MODE_LIVE)
		{	
			if(AnViewer.viewer.deviceWidth > AnViewer.viewer.deviceHeight)
				this.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
			else
				this.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.TOP);
			
		}
		else
		{
			if(PlayView.deviceWidth > PlayView.deviceHeight)
				this.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
			else
				this.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.TOP);
		}
	}

	public void draw_image(Bitmap bitmap, int ch, int rc[]) {
		m_ch[ch].draw_image(bitmap, ch, rc);
	}

	public void SelectChannel(int ch) {
		if (ch != m_CurCh) {
			if (m_CurCh != -1)
				m_ch[m_CurCh].SelectChannel(false);
			m_ch[ch].SelectChannel(true);
			m_CurCh = ch;
		}
	}

	public int GetCurCh() {
		return m_CurCh;
	}

}
