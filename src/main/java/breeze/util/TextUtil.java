/*
 * Converts between query strings, JSON, KeyValueMap and List forms, URL-encodes and decodes text,
 * and checks strings against simple patterns. The JSON converters catch errors and return an empty
 * map, list, array or object instead of throwing. Query parsing and query building both depend on
 * urlDecode and urlEncode, which return null for blank input.
 */
package breeze.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import breeze.data.KeyValueMap;

public class TextUtil
{
	public static KeyValueMap parseQueryString( String query )
	{
		KeyValueMap map = new KeyValueMap<String, String>( );
		
		int qPos = query.indexOf( "?" );
		
		if ( qPos != -1 )
		{
			// Only text after the first '?' is parsed; no '?' gives an empty map. "a?x=1&y=" gives
			// x="1" and y="". A segment with no '=' ends parsing.
			int p = query.indexOf( "=", qPos );
			
			// The first name must not contain '&', so "?a&b=1" yields an empty map.
			if ( ( p != -1 ) && !query.substring( qPos, p ).contains( "&" ) )
			{
				boolean hasMore = query.indexOf( "&", p ) != -1;
				// l is the value length, measured up to the next '&' or the end of the string. For
				// "?x=12&y=3", p is 2 and the next '&' is at 5, so l is 2 and the value is "12".
				int l = hasMore ? query.indexOf( "&", p ) - p - 1 : query.length( ) - p - 1;
				
				// A blank name decodes to null and is stored through put with a null key.
				String name = urlDecode( query.substring( qPos + 1, p ), "utf-8" );
				String value = l == 0 ? "" : urlDecode( query.substring( p + 1, p + 1 + l ), "utf-8" );
				
				map.put( name, value );
				
				while ( hasMore )
				{
					qPos = query.indexOf( "&", p );
					
					if ( qPos == -1 )
					{
						break;
					}
					
					p = query.indexOf( "=", qPos );
					
					if ( ( p == -1 ) || query.substring( qPos + 1, p ).contains( "&" ) )
					{
						break;
					}
					
					hasMore = query.indexOf( "&", p ) != -1;
					l = hasMore ? query.indexOf( "&", p ) - p - 1 : query.length( ) - p - 1;
					
					name = urlDecode( query.substring( qPos + 1, p ), "utf-8" );
					value = l == 0 ? "" : urlDecode( query.substring( p + 1, p + 1 + l ), "utf-8" );
					
					map.put( name, value );
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Copies each top-level key with its raw value, so nested objects stay JSONObject or
	 * JSONArray.
	 */
	public static KeyValueMap jsonObjectToMap( JSONObject jO )
	{
		try
		{
			KeyValueMap<String, Object> map = new KeyValueMap<String, Object>( );
			Iterator keys = jO.keys( );
			
			while ( keys.hasNext( ) )
			{
				String key = (String) keys.next( );
				map.put( key, jO.get( key ) );
			}
			
			return map;
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		
		return new KeyValueMap<String, Object>( );
	}
	
	/**
	 * Keys and values are URL-encoded as UTF-8, and blank ones become empty text. For example,
	 * a="1 2" and b="" give "a=1+2&b=". The trailing '&' is cut off.
	 */
	public static String mapToQueryString( KeyValueMap map )
	{
		StringBuilder sb = new StringBuilder( );
		
		for ( Object key : map.keySet( ) )
		{
			String name = urlEncode( (String) key, "utf-8" );
			String value = urlEncode( map.getString( (String) key, "" ), "utf-8" );
			
			sb.append( name == null ? "" : name );
			sb.append( "=" );
			sb.append( value == null ? "" : value );
			sb.append( "&" );
		}
		
		if ( sb.length( ) == 0 )
		{
			return "";
		}
		
		return sb.substring( 0, sb.length( ) - 1 );
	}
	
	public static String urlEncode( String str, String enc )
	{
		// Blank input returns null rather than an encoded empty string, so callers must handle
		// null.
		if ( isBlank( str ) )
		{
			return null;
		}
		
		try
		{
			str = URLEncoder.encode( str, enc );
		}
		catch ( UnsupportedEncodingException e )
		{
			e.printStackTrace( );
			str = null;
		}
		
		return str;
	}
	
	public static String joinStrings( List<String> list, String flag )
	{
		if ( ( list == null ) || ( list.size( ) == 0 ) )
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder( );
		
		for ( String str : list )
		{
			sb.append( str );
			sb.append( flag );
		}
		
		// Each item is followed by flag, and the last flag is then trimmed. For example, [a, b]
		// with ", " gives "a, b".
		return sb.subSequence( 0, sb.length( ) - flag.length( ) ).toString( );
	}
	
	/**
	 * Every element must be an object; one non-object element makes the whole result an empty
	 * list.
	 */
	public static List<KeyValueMap> jsonArrayToMapList( JSONArray array )
	{
		try
		{
			List<KeyValueMap> list = new ArrayList<KeyValueMap>( );
			int l = array.length( );
			
			for ( int i = 0; i < l; i++ )
			{
				JSONObject json = array.getJSONObject( i );
				list.add( jsonObjectToMap( json ) );
			}
			
			return list;
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		
		return new ArrayList<KeyValueMap>( );
	}
	
	public static List<String> arrayToList( String[] array )
	{
		if ( ( array == null ) || ( array.length == 0 ) )
		{
			return new ArrayList<String>( );
		}
		
		List<String> list = new ArrayList<String>( );
		
		// Copied into a new ArrayList so the result can grow, unlike the fixed-size list from
		// Arrays.asList.
		list.addAll( Arrays.asList( array ) );
		
		return list;
	}

	public static boolean isEmail( CharSequence str )
	{
		// matches() must cover the whole input, so the pattern needs no leading anchor.
		return matchesPattern( str, "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$" );
	}
	
	private static boolean matchesPattern( CharSequence str, String pattern )
	{
		// The pattern is compiled again on every call.
		Pattern p = Pattern.compile( pattern );
		Matcher m = p.matcher( str );
		return m.matches( );
	}
	
	public static String[] listToArray( List<String> list )
	{
		if ( ( list == null ) || ( list.size( ) == 0 ) )
		{
			return new String[0];
		}
		
		String[] array = new String[list.size( )];
		
		int i = 0;
		for ( String item : list )
		{
			array[i] = item;
			i++;
		}
		
		return array;
	}
	
	
	public static KeyValueMap jsonStringToMap( String jS )
	{
		try
		{
			// Invalid JSON returns an empty map.
			JSONObject json = new JSONObject( jS );
			return jsonObjectToMap( json );
		}
		catch ( JSONException e )
		{
			e.printStackTrace( );
		}
		
		return new KeyValueMap( );
	}
	
	public static String urlDecode( String str, String enc )
	{
		if ( isBlank( str ) )
		{
			return null;
		}
		
		try
		{
			str = URLDecoder.decode( str, enc );
		}
		catch ( UnsupportedEncodingException e )
		{
			e.printStackTrace( );
			str = null;
		}
		
		return str;
	}
	
	public static JSONArray mapListToJsonArray( List<KeyValueMap> list )
	{
		try
		{
			JSONArray array = new JSONArray( );
			
			for ( KeyValueMap map : list )
			{
				array.put( mapToJsonObject( map ) );
			}
			
			return array;
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		
		return new JSONArray( );
	}
	
	public static JSONObject mapToJsonObject( KeyValueMap map )
	{
		try
		{
			JSONObject jO = new JSONObject( );
			
			// Entries are copied by index through keyAt, and each value goes into the JSONObject
			// as it is.
			for ( int i = 0; i < map.size( ); i++ )
			{
				String key = (String) map.keyAt( i );
				jO.put( key, map.get( key ) );
			}
			
			return jO;
		}
		catch ( Exception e )
		{
			e.printStackTrace( );
		}
		
		return new JSONObject( );
	}
	
	
	public static boolean isMobileNumber( CharSequence str )
	{
		// Accepts exactly eleven digits that begin with 1.
		return matchesPattern( str, "[1]\\d{10}$" );
	}
	
	public static List<KeyValueMap> jsonStringToMapList( String jS )
	{
		try
		{
			JSONArray array = new JSONArray( jS );
			return jsonArrayToMapList( array );
		}
		catch ( JSONException e )
		{
			e.printStackTrace( );
		}
		
		return new ArrayList<KeyValueMap>( );
	}
	
	public static boolean isAlphanumericChinese( CharSequence str )
	{
		return matchesPattern( str, "^[\u0391-\uffe5A-Za-z0-9]+$" );
	}
	
	public static Spanned fromHtml( String html )
	{
		// Below API 24 the one-argument form is used; from 24 on, legacy mode is passed
		// explicitly.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
			return Html.fromHtml( html );
		
		return Html.fromHtml( html,  Html.FROM_HTML_MODE_LEGACY );
	}
	
	public static boolean isAlphanumeric( CharSequence str )
	{
		return matchesPattern( str, "^[A-Za-z0-9]+$" );
	}
		
	public static boolean isIdCard( CharSequence str )
	{
		// Checks only the length, 15 or 18 characters, and not the characters themselves.
		return ( str != null )
			&& (
					( str.length( ) == 15 )
					|| ( str.length( ) == 18 )
				);
	}
	
	private static boolean isBlank( CharSequence str )
	{
		// Whitespace-only text counts as blank.
		return ( str == null ) || ( str.toString( ).trim( ).length( ) <= 0 );
	}
}
