/*
 * Resolves image locations through the MediaStore, and finds or creates app and public storage
 * directories. getImageUriByPath turns a file path into a content Uri, and listImages turns each
 * indexed image that still exists into a map of names and paths. Every directory getter passes
 * through toDirectoryPath, which creates a missing directory and returns null if that fails.
 */
package breeze.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import breeze.data.KeyValueMap;

public class MediaPathUtil
{
	public static Uri getImageUriByPath( Context context, String path )
	{
		Uri contentUri = null;
		
		// Matches the MediaStore row whose DATA column equals path exactly; only the first row's
		// id is used. A path with no row gives null.
		Cursor cursor = context.getContentResolver( ).query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { path }, null );
		
		if ( cursor != null )
		{
			if ( cursor.moveToFirst( ) )
			{
				// The row id is appended to the images content Uri, giving that image's own Uri.
				int imageID = cursor.getInt( cursor.getColumnIndex( MediaStore.MediaColumns._ID ) );
				
				contentUri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( imageID ) );
			}
			
			cursor.close( );
		}
		
		return contentUri;
	}
	
	public static String getPicturesDirectory( )
	{
		return toDirectoryPath( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ) );
	}
	
	public static String getCacheDirectory( Context context )
	{
		return toDirectoryPath( context.getCacheDir( ) );
	}
	
	/**
	 * Returns the absolute path of an existing or newly created directory. It returns null when
	 * file is null or mkdirs fails.
	 */
	private static String toDirectoryPath( File file )
	{
		String path = null;
		
		if ( file != null )
		{
			if ( file.exists( ) )
			{
				path = file.getAbsolutePath( );
			}
			else if ( file.mkdirs( ) )
			{
				path = file.getAbsolutePath( );
			}
		}
		
		return path;
	}
	
	public static List<KeyValueMap> listImages( Context context, boolean newestFirst )
	{
		// Only the DATA column is read. newestFirst sorts by DATE_ADDED descending; otherwise the
		// provider's default order is used.
		Cursor imgCursor = context.getContentResolver( ).query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA }, null, null, newestFirst ? MediaStore.Images.Media.DATE_ADDED + " DESC" : null );
		
		if ( imgCursor == null )
		{
			return null;
		}
		
		List<KeyValueMap> list = new ArrayList( );
		
		for ( imgCursor.moveToFirst( ); !imgCursor.isAfterLast( ); imgCursor.moveToNext( ) )
		{
			String path = imgCursor.getString( imgCursor.getColumnIndex( MediaStore.Images.Media.DATA ) );
			
			String directoryPath = new File( path ).getParent( );
			
			// Rows whose file FileUtils.isFile rejects are skipped, so stale index entries do not
			// appear.
			if ( !FileUtils.isFile( path ) )
			{
				continue;
			}
			
			KeyValueMap item = new KeyValueMap( );
			
			// For example, /sdcard/DCIM/a.jpg gives Image_Name "a.jpg", Image_DirectoryName
			// "DCIM", and both full paths.
			item.put( "Image_Name", new File( path ).getName( ) );
			item.put( "Image_DirectoryName", new File( directoryPath ).getName( ) );
			item.put( "Image_Path", path );
			item.put( "Image_DirectoryPath", directoryPath );
			
			list.add( item );
		}
		
		imgCursor.close( );
		
		return list;
	}
	
	public static String getCacheParentDirectory( Context context )
	{
		// The parent of the internal cache directory, created if it is missing.
		return toDirectoryPath( context.getCacheDir( ).getParentFile( ) );
	}
	
	public static String getExternalCacheDirectory( Context context )
	{
		// Falls back to the internal cache directory when getExternalCacheDir returns null.
		return context.getExternalCacheDir( ) == null ? getCacheDirectory( context ) : toDirectoryPath( context.getExternalCacheDir( ) );
	}
	
	public static String getExternalCacheParentDirectory( Context context )
	{
		// Uses the same fallback as above, then returns the parent of whichever directory was
		// chosen.
		File dir = context.getExternalCacheDir( );
		
		if ( dir == null )
		{
			dir = context.getCacheDir( );
		}
		
		return toDirectoryPath( dir.getParentFile( ) );
	}
}
