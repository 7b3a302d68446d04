/*
 * Sends HTTP GET or POST requests through HttpURLConnection and returns a KeyValueMap holding the
 * content type, status code, Content-Length and the still-open response stream; fetchData then
 * reads that stream into a string under "data". All calls share static state: an optional
 * client-certificate socket factory, used only for HTTPS to one configured host, and a single
 * cookie kept from the last response. Downloader builds on sendRequest to stream a response into a
 * temporary file and rename it once complete, asking for a byte range when resuming.
 */
package breeze.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import breeze.app.CrashHandler;
import breeze.data.KeyValueMap;

public class HttpUtil
{
	/**
	 * Set together with sslHost by setSslConfig; sendRequest uses it only when both are non-null.
	 */
	private static SSLSocketFactory sslSocketFactory;
	/**
	 * Stored lower-cased so the comparison in sendRequest ignores case.
	 */
	private static String sslHost;
	
	/**
	 * Holds the name=value part of the last response's Set-Cookie header, and the host that sent
	 * it; it goes back only to that host, ignoring case.
	 */
	private static String cookie;
	private static String cookieHost;
	
	/**
	 * Only builds the Downloader; nothing is sent until start is called.
	 */
	public static Downloader createDownloader( String url, String body, KeyValueMap<String, String> headers, boolean isPost, String path, boolean resumable, DownloadListener listener )
	{
		return new Downloader( url, body, headers, isPost, path, resumable, listener );
	}
	
	public static void setSslConfig( SSLSocketFactory sslSocketFactory, String sslHost )
	{
		HttpUtil.sslSocketFactory = sslSocketFactory;
		// sslHost must not be null here.
		HttpUtil.sslHost = sslHost.toLowerCase();
	}
	
	/**
	 * Builds a TLS context whose key managers come from the PKCS12 client store and whose trust
	 * managers come from the BKS trust store; each stream is closed once loaded. Any failure
	 * returns null, and a null factory is skipped by sendRequest.
	 */
	public static SSLSocketFactory createSslSocketFactory( InputStream clientPkcs12Stream, String clientPkcs12Password, InputStream trustBksStream, String trustBksPassword )
	{
		SSLSocketFactory sf = null;
		
		try
		{
			KeyStore clientKs = KeyStore.getInstance( "PKCS12" );
			clientKs.load( clientPkcs12Stream, clientPkcs12Password.toCharArray() );
			clientPkcs12Stream.close( );
			KeyManagerFactory kmf = KeyManagerFactory.getInstance( "X509" );
			kmf.init( clientKs, clientPkcs12Password.toCharArray() );
			
			KeyStore trustKs = KeyStore.getInstance( "BKS" );
			trustKs.load( trustBksStream, trustBksPassword.toCharArray() );
			trustBksStream.close( );
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( "X509" );
			tmf.init( trustKs );
			
			SSLContext sc = SSLContext.getInstance( "TLS" );
			sc.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );
			
			sf = sc.getSocketFactory( );
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		
		return sf;
	}
	
	public static KeyValueMap fetchData( String url, String body, KeyValueMap<String, String> headers, boolean isPost, String charset, int maxLength, int timeout )
	{
		KeyValueMap res = sendRequest( url, body, headers, isPost, timeout );
		
		if ( res != null )
		{
			// A maxLength of zero or less reads the whole body; otherwise readBytes makes one read
			// of at most maxLength bytes. The inputStream entry stays in the map after it has been
			// read.
			res.put( "data", FileIoUtil.readString( (InputStream) res.get( "inputStream" ), charset, maxLength <= 0 ? -1 : maxLength ) );
		}
		
		return res;
	}
	
	/**
	 * Returns null for an empty url or for any exception. On success the caller receives the open
	 * response stream and must read it.
	 */
	private static KeyValueMap sendRequest( String url, String body, KeyValueMap<String, String> headers, boolean isPost, int timeout )
	{
		if ( ( url == null ) || ( url.length( ) == 0 ) )
		{
			return null;
		}
		
		KeyValueMap res = null;
		
		try
		{
			URL urlObj = new URL( url );
			
			HttpURLConnection conn;
			
			// The custom factory applies only when the host equals sslHost and the url begins with
			// "https" in any letter case.
			if ( ( sslSocketFactory != null ) && ( sslHost != null ) && urlObj.getHost( ).toLowerCase( ).equals( sslHost ) && ( url.toLowerCase( ).indexOf( "https" ) == 0 ) )
			{
				HttpsURLConnection httpsConn = (HttpsURLConnection) urlObj.openConnection( );
				httpsConn.setSSLSocketFactory( sslSocketFactory );
				conn = httpsConn;
			}
			else
			{
				conn = (HttpURLConnection) urlObj.openConnection( );
			}
			
			// The connect timeout is fixed at 3 seconds. The read timeout is 7 seconds unless a
			// positive timeout in milliseconds is given.
			conn.setConnectTimeout( 3 * 1000 );
			if ( timeout <= 0 )
			{
				conn.setReadTimeout( 7 * 1000 );
			}
			else
			{
				conn.setReadTimeout( timeout );
			}
			
			// Set before the caller's headers, so a Content-Type entry in headers replaces it.
			conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			
			if ( ( cookie != null ) && urlObj.getHost( ).equalsIgnoreCase( cookieHost ) )
			{
				conn.setRequestProperty( "Cookie", cookie );
			}
			
			if ( headers != null )
			{
				for ( String key : headers.keySet( ) )
				{
					conn.setRequestProperty( key, headers.get( key ) );
				}
			}
			
			if ( isPost )
			{
				conn.setRequestMethod( "POST" );
				conn.setDoInput( true );
				conn.setDoOutput( true );
				conn.setUseCaches( false );
				conn.setInstanceFollowRedirects( true );
			}
			
			conn.connect( );
			
			// The body is written only for POST, and getBytes() encodes it with the platform
			// default charset.
			if ( isPost )
			{
				if ( body != null )
				{
					OutputStream os = conn.getOutputStream( );
					os.write( body.getBytes( ) );
					os.flush( );
					os.close( );
				}
			}
			
			// Only the first name=value pair of the header is kept. A response without Set-Cookie
			// clears the stored cookie, so the cookie is sent back only until a response arrives
			// without one.
			if ( conn.getHeaderFields( ).containsKey( "Set-Cookie" ) )
			{
				cookie = conn.getHeaderField( "Set-Cookie" ).split( ";" )[0];
				cookieHost = conn.getURL( ).getHost( );
			}
			else
			{
				cookie = null;
			}
			
			res = new KeyValueMap( 5 );
			res.put( "type", conn.getContentType( ) );
			res.put( "code", conn.getResponseCode( ) );
			res.put( "length", conn.getHeaderField( "Content-Length" ) );
			// getInputStream throws for error status codes, which sends control to the catch and
			// makes the whole call return null.
			res.put( "inputStream", conn.getInputStream( ) );
			
			return res;
		}
		catch ( Exception e )
		{
			// logEnabled only controls whether the trace is printed; the result is null either
			// way.
			if ( CrashHandler.logEnabled )
				e.printStackTrace( );
		}
		
		return null;
	}
	
	/**
	 * Downloads one url into path plus ".download" and renames that file to path when the byte
	 * count checks out. start runs the whole transfer on the calling thread; stop clears running,
	 * which ends the copy loop on its next pass.
	 */
	public static class Downloader
	{
		/**
		 * Expected full size: the response length alone, or, on a 206 reply, the bytes already on
		 * disk plus the remaining length.
		 */
		private long totalLength;
		private long downloadedLength;
		/**
		 * Makes a second call to start return at once while a transfer is in progress.
		 */
		private boolean running = false;
		private boolean resumable = false;
		
		private String url;
		private String body;
		private KeyValueMap<String, String> headers;
		private boolean isPost;
		
		private String path;
		private String tempPath;
		
		private DownloadListener listener;
		
		Downloader( String url, String body, KeyValueMap<String, String> headers, boolean isPost, String path, boolean resumable, DownloadListener listener )
		{
			this.url = url;
			this.body = body;
			this.headers = headers;
			this.isPost = isPost;
			this.path = path;
			// Partial data stays under this name beside the target until the transfer is checked
			// complete.
			this.tempPath = path.concat( ".download" );
			this.resumable = resumable;
			this.listener = listener;
		}
		
		public void start( )
		{
			if ( running )
			{
				return;
			}
			
			running = true;
			
			// The size of any leftover temporary file decides whether a range is requested.
			downloadedLength = FileUtils.sizeOf( tempPath );
			
			if ( ( downloadedLength > 0 ) && ( resumable ) )
			{
				if ( headers == null )
				{
					headers = new KeyValueMap( );
				}
				// For example, 5000 bytes on disk gives "Range: bytes=5000-". The entry goes into
				// the same headers map that was passed to the constructor.
				headers.put( "Range", "bytes=".concat( String.valueOf( downloadedLength ) ).concat( "-" ) );
			}
			
			KeyValueMap response = HttpUtil.sendRequest( url, body, headers, isPost, 0 );
			if ( response == null )
			{
				running = false;
				// running is reset first, so start can be called again after a failed request.
				listener.onFinished( false );
				return;
			}
			
			// Only a 206 reply counts as a resume. With 5000 bytes on disk, a 206 with length 3000
			// gives a total of 8000, while a 200 with length 8000 resets downloaded to 0 and sets
			// the total to 8000.
			if ( response.getInt( "code", 0 ) == HttpURLConnection.HTTP_PARTIAL )
			{
				this.totalLength = ( this.downloadedLength + response.getLong( "length", 0 ) );
			}
			else
			{
				this.downloadedLength = 0;
				this.totalLength = response.getLong( "length", 0 );
			}
			
			InputStream bis = (InputStream) response.get( "inputStream" );
			
			// The listener sees the starting progress, as downloaded over total in whole percent,
			// and can cancel before any byte is written.
			if ( ( listener != null ) && ( !listener.shouldContinue( url, path, (int) ( ( downloadedLength / (float) totalLength ) * 100 ), downloadedLength, totalLength ) ) )
			{
				running = false;
				listener.onFinished( false );
				return;
			}
			
			try
			{
				RandomAccessFile fos = new RandomAccessFile( tempPath, "rw" );
				// Seeking to downloadedLength appends on resume. After a restart it is 0, so the old
				// bytes are cut off and the file is written from the start.
				fos.setLength( downloadedLength );
				fos.seek( downloadedLength );
				
				// Reads up to 1 MB per call.
				byte[] buff = new byte[1024 * 1024];
				
				while ( running )
				{
					int readLength = bis.read( buff, 0, buff.length );
					
					if ( readLength == -1 )
					{
						fos.close( );
						
						running = false;
						
						// At end of stream, the transfer ends without a rename if the byte count
						// differs from a non-zero total or the temp file is missing; success is
						// then reported only if path already exists. A total of 0 skips the count
						// check.
						if ( ( downloadedLength != totalLength ) && ( totalLength != 0 ) || ( !FileUtils.exists( tempPath ) ) )
						{
							listener.onFinished( FileUtils.exists( path ) );
							return;
						}
						
						// Otherwise the temp file becomes path, and the result of the rename is
						// the reported outcome.
						listener.onFinished( FileUtils.rename( tempPath, path ) );
						return;
					}
					
					downloadedLength += readLength;
					
					if ( listener != null )
					{
						listener.onProgress( (int) ( ( downloadedLength / (float) totalLength ) * 100 ), downloadedLength, totalLength );
					}
					
					// The lock is on the Downloader class, so writes from all downloaders in the
					// process happen one at a time.
					synchronized ( Downloader.class )
					{
						fos.write( buff, 0, readLength );
					}
				}
				
				// Reached when stop cleared running. The temp file is kept, so a later resumable
				// start can continue from it.
				listener.onFinished( false );
				
				return;
			}
			catch ( Exception e )
			{
				// After any error the method waits one second, then reports success only if path
				// exists.
				e.printStackTrace( );
				
				try
				{
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException e1 )
				{
					e1.printStackTrace( );
				}
				
				running = false;
				listener.onFinished( FileUtils.exists( path ) );
			}
		}
		
		public void stop( )
		{
			running = false;
		}
		
	}

	/**
	 * Every callback runs on the thread that called start.
	 */
	public static interface DownloadListener
	{
		public boolean shouldContinue( String url, String path, int progress, long now, long total );
		
		public void onProgress( int progress, long now, long total );
		
		public void onFinished( boolean isSuccessful );
	}
}
