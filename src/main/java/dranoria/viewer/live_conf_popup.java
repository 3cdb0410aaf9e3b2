package dranoria.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Inflates live_conf_popup into itself, hidden until LivetoolConf shows it; the context must be
 * AnViewer.
 */
public class live_conf_popup extends LinearLayout
{
	AnViewer m_viewer;
	public live_conf_popup(Context context)
	{
		super(context);
		// Throws ClassCastException when the context is not AnViewer.
		m_viewer = (AnViewer)context;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		li.inflate(R.layout.live_conf_popup, this, true);
		// INVISIBLE keeps the popup's space in the layout.
		setVisibility(View.INVISIBLE);
	}
}
