/*
 * Holds a FrameLayout and a view so the view can be added to and removed from that layout
 * repeatedly. The container is either given directly or found as the content frame of an
 * Activity's window. One of the attach methods must run before show.
 */
package breeze.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ViewAttacher
{
	public FrameLayout container;
	
	public View view;
	
	
	private void attachInternal( Context context, FrameLayout container, View view )
	{
		if ( container == null )
		{
			// context must be an Activity; android.R.id.content is the frame that holds the
			// activity's layout.
			this.container = (FrameLayout) ( (Activity) context ).getWindow( ).getDecorView( ).findViewById( android.R.id.content );
		}
		else
		{
			this.container = container;
		}
		
		this.view = view;
	}
	
	public void attachToActivity( Context context, View view )
	{
		attachInternal( context, null, view );
	}
	
	public void attachToLayout( FrameLayout container, View view )
	{
		attachInternal( null, container, view );
	}
	
	public boolean isAttached( )
	{
		boolean isAdded = false;
		
		if ( container != null )
		{
			// Scans the children from the end toward index 0, comparing each with view by
			// identity.
			int i = container.getChildCount( );
			
			while ( true )
			{
				if ( i < 0 )
				{
					break;
				}
				
				if ( container.getChildAt( i ) == view )
				{
					isAdded = true;
					break;
				}
				
				i--;
			}
		}
		
		return isAdded;
	}
	
	public void show( )
	{
		// Removing the view first means it is never added twice, and it ends up as the last child,
		// drawn on top.
		hide( );
		
		container.addView( view );
	}
	
	public void hide( )
	{
		if ( isAttached( ) )
		{
			container.removeView( view );
		}
	}
	
}
