package dranoria.viewer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Wraps a PopupWindow anchored at the bottom, full width and 270 px high.
 */
public class PtzPopup 
{
	AnViewer m_viewer;
	
	View popupview;
	PopupWindow popup;
	
	public PtzPopup(Context context )
	{
		m_viewer = (AnViewer)context;
	}
	
	public PtzPopup()
	{
		
	}
	
    public void ShowPopup()
    {
		// popupview is never assigned inside this class, so it must be set before ShowPopup is
		// called. The final true makes the window focusable; the viewer's window anchors it.
		popup = new PopupWindow(popupview,
			LinearLayout.LayoutParams.FILL_PARENT, 270, true);
		popup.showAtLocation(m_viewer.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
