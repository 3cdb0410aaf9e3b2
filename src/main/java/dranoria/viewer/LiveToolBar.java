/*
 * Inflates the live_toolbar layout into itself and adds no behaviour of its own. Both constructors
 * do the same work and cast the context to AnViewer, so the toolbar must be created from that
 * activity.
 */
package dranoria.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class LiveToolBar extends LinearLayout
{  	
	AnViewer m_viewer;
	public LiveToolBar(Context context) 
	{
		super(context); 
		m_viewer = (AnViewer)context;		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		// XML Layout을 Inflation 한다.

		li.inflate(R.layout.live_toolbar, this, true);			
	}
	
	/**
	 * This is the constructor used when the toolbar is declared in XML.
	 */
	public LiveToolBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		m_viewer = (AnViewer)context;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// XML Layout을 Inflation 한다.

		li.inflate(R.layout.live_toolbar, this, true);	
	}
}
