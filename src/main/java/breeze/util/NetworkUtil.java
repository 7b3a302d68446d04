/*
 * Reports whether the device has an active network that is also available, using the
 * ConnectivityManager obtained from the given context.
 */
package breeze.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtil
{
	public static boolean isNetworkAvailable( Context context )
	{
		ConnectivityManager connectManager = getConnectivityManager( context );

		return ( connectManager.getActiveNetworkInfo( ) != null ) && ( connectManager.getActiveNetworkInfo( ).isAvailable( ) );
	}
	
	private static ConnectivityManager getConnectivityManager( Context context )
	{
		return (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
	}
}
