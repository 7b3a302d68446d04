/*
 * Reads streams or files into byte arrays or decoded strings, and writes byte arrays or streams to
 * files after creating their parent directories. Every string reader goes through readBytes, which
 * either makes one read of up to maxLength bytes or drains the stream in 1 KB chunks. Errors are
 * printed and reported as a null or false result instead of being thrown.
 */
package breeze.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileIoUtil
{
	/**
	 * Returns null when the file cannot be opened; readBytes treats a null stream as no data and
	 * returns null too.
	 */
	public static InputStream openInputStream( String path )
	{
		try
		{
			return new FileInputStream( path );
		}
		catch ( FileNotFoundException e )
		{
			e.printStackTrace( );
		}
		
		return null;
	}
	
	public static String readString( InputStream is, String charset )
	{
		// A maxLength of -1 selects the read-to-end path in readBytes.
		return FileIoUtil.readString( is, charset, -1 );
	}
	
	public static String readString( InputStream is, String charset, int maxLength )
	{
		String str = null;
		
		// Null data leaves str null. An unknown charset name throws UnsupportedEncodingException,
		// which is an IOException, so it is caught and also yields null.
		byte[] data = FileIoUtil.readBytes( is, maxLength );
		
		if ( data != null )
		{
			try
			{
				str = new String( data, charset );
			}
			catch ( IOException e )
			{
				e.printStackTrace( );
			}
		}
		
		return str;
	}
	
	public static String readFileString( String path, String charset )
	{
		return readFileString( path, charset, -1 );
	}
	
	public static String readFileString( String path, String charset, int maxLength )
	{
		// A missing path returns null before any stream is opened.
		if ( !FileUtils.exists( path ) )
		{
			return null;
		}
		
		return readString( openInputStream( path ), charset, maxLength );
	}
	
	public static boolean writeStream( String path, InputStream in )
	{
		// path must include a parent directory, because getParentFile returns null for a bare file
		// name.
		FileUtils.makeDirs( new File( path ).getParentFile( ).getPath( ) );
		
		boolean isSuccessful = false;
		
		try
		{
			FileOutputStream fos = new FileOutputStream( path );
			// Copies in 256 KB chunks until read returns -1. The result is true only when the
			// whole stream was written and the file was closed.
			byte[] buff = new byte[1024 * 256];
			int len = in.read( buff );
			while ( len != -1 )
			{
				fos.write( buff, 0, len );
				fos.flush( );
				len = in.read( buff );
			}
			fos.close( );
			isSuccessful = true;
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		
		return isSuccessful;
	}
	
	public static boolean writeBytes( String path, byte[] data )
	{
		FileUtils.makeDirs( new File( path ).getParentFile( ).getPath( ) );
		
		boolean isSuccessful = false;
		
		try
		{
			// FileOutputStream replaces any existing content at path.
			FileOutputStream fos = new FileOutputStream( path );
			fos.write( data );
			fos.close( );
			isSuccessful = true;
		}
		catch ( IOException e )
		{
			e.printStackTrace( );
		}
		
		return isSuccessful;
	}
	
	public static byte[] readBytes( InputStream is )
	{
		return readBytes( is, -1 );
	}
	
	public static byte[] readBytes( InputStream is, int maxLength )
	{
		byte[] res = null;
		
		int bytesReadLen = 0;
		
		if ( is != null )
		{
			try
			{
				// With a positive limit, a single read call fills at most maxLength bytes and the
				// result is trimmed to what that call returned. For example, a limit of 100 on a
				// stream that delivers 40 bytes gives a 40-byte array.
				if ( maxLength > 0 )
				{
					byte[] buff = new byte[maxLength];
					bytesReadLen = is.read( buff );
					res = new byte[bytesReadLen];
					System.arraycopy( buff, 0, res, 0, bytesReadLen );
					return res;
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream( );
				
				byte[] buff = new byte[1024];
				// bytesReadLen starts at 0, so the loop always makes at least one read and stops
				// once read returns -1.
				while ( bytesReadLen != -1 )
				{
					bytesReadLen = is.read( buff );
					
					// A full 1024-byte read is written whole. A shorter positive read is first
					// copied into its own array, so stale bytes from an earlier, longer read are
					// left out.
					if ( bytesReadLen == 1024 )
					{
						baos.write( buff );
					}
					else if ( bytesReadLen > 0 )
					{
						byte[] chunk = new byte[bytesReadLen];
						System.arraycopy( buff, 0, chunk, 0, bytesReadLen );
						baos.write( chunk );
					}
				}
				// Reached only after the stream is drained to its end.
				is.close( );
				res = baos.toByteArray( );
			}
			catch ( Exception e )
			{
				e.printStackTrace( );
			}
		}
		return res;
	}
}
