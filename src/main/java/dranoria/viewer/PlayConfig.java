/*
 * Inflates the play_popup layout into itself from either constructor and casts the context to
 * AnViewer, so it must be created from that activity. It keeps references to the viewer and a
 * PlayView and sets up no listeners of its own.
 */
package dranoria.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class PlayConfig extends LinearLayout
{  
 
	AnViewer m_viewer;
	PlayView PlayView;
	public PlayConfig(Context context) 
	{
		super(context); 
		m_viewer = (AnViewer)context;		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		// XML Layout을 Inflation 한다.

		li.inflate(R.layout.play_popup, this, true);			
	}
	
	/**
	 * This is the constructor used when the popup is declared in XML.
	 */
	public PlayConfig(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		m_viewer = (AnViewer)context;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// XML Layout을 Inflation 한다.

		li.inflate(R.layout.play_popup, this, true);	
	}
	
}
