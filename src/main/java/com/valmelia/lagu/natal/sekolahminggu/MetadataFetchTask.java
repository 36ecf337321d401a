/*
 * Fetches a live stream server's status page on the AsyncTask worker and turns it into a
 * ShoutcastInfo for the callback on the main thread. doInBackground derives the page URL, reads
 * the reply as ISO-8859-1 and hands it to parse. On any failure it returns null and leaves a code
 * in errorCode. streamUrl and errorCode carry that outcome from doInBackground to onPostExecute,
 * which reports it.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast status page (/7.html) of a live stream's server and parses it into a
 * ShoutcastInfo. Run with execute( streamUrl ). When the page cannot be had, the callback gets
 * the stream's URL with a code (-1: the page could not be read, -3: the reply is no status page,
 * else the HTTP status), then ShoutcastInfo.empty().
 */
public class MetadataFetchTask extends MetadataTask<String, ShoutcastInfo> {
	//
	// PUBLIC INTERFACE *****************************************************************************
	//
	public interface TrackLoadCallback {
		void onInfoLoaded( ShoutcastInfo info );
		void onError( String url, int code );
	}
	
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private static final Pattern BODY = Pattern.compile( "<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
	private final TrackLoadCallback callback;
	private String streamUrl;
	private int errorCode;
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public MetadataFetchTask( TrackLoadCallback callback ) {
		this.callback = callback;
	}
	
	//
	// PROTECTED METHODS ****************************************************************************
	//
	@Override
	protected ShoutcastInfo doInBackground( String... params ) {
		streamUrl = params[0];
		HttpURLConnection connection = null;
		try {
			// The status page lies at the root of the stream's server, e.g. stream
			// http://host:8000/live gives http://host:8000/7.html.
			URL stream = new URL( streamUrl );
			URL page = new URL( stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html" );
			connection = (HttpURLConnection) page.openConnection();
			// The server sends its HTML pages to browsers only; other agents get the audio stream.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			// Both timeouts are 10 seconds; a timeout is an IOException and gives code -1.
			connection.setConnectTimeout( 10000 );
			connection.setReadTimeout( 10000 );
			int responseCode = connection.getResponseCode();
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				errorCode = responseCode;
				return null;
			}
			ShoutcastInfo info = parse( read( connection ) );
			// A 200 reply whose body cannot be parsed is reported as -3, not as its HTTP code.
			if ( info == null ) {
				errorCode = -3;
			}
			return info;
		} catch ( IOException e ) {
			errorCode = -1;
			return null;
		} finally {
			if ( connection != null ) {
				connection.disconnect();
			}
		}
	}
	
	@Override
	protected void onPostExecute( ShoutcastInfo info ) {
		if ( info != null ) {
			callback.onInfoLoaded( info );
		} else {
			// The dialog still opens, with the item's title alone.
			callback.onError( streamUrl, errorCode );
			callback.onInfoLoaded( ShoutcastInfo.empty() );
		}
	}
	
	//
	// PRIVATE METHODS ******************************************************************************
	//
	private static String read( HttpURLConnection connection ) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ( ( count = in.read( buffer ) ) != -1 ) {
				bytes.write( buffer, 0, count );
			}
		} finally {
			in.close();
		}
		// ISO-8859-1 maps every byte to one char, so any reply decodes without error.
		return bytes.toString( "ISO-8859-1" );
	}
	
	// The body holds "current listeners,status,peak,maximum,unique,bitrate,song title"; the title
	// may itself hold commas. Anything else gives null.
	private static ShoutcastInfo parse( String html ) {
		// The match is greedy and DOTALL, so it spans from the first <body> to the last </body>,
		// across lines.
		Matcher matcher = BODY.matcher( html );
		if ( !matcher.find() ) {
			return null;
		}
		// A limit of 7 keeps every comma after the sixth in the title, e.g. "5,1,9,100,7,128,A, B"
		// gives the title "A, B"; fewer than six commas give fewer than seven fields.
		String[] fields = matcher.group( 1 ).split( ",", 7 );
		if ( fields.length < 7 ) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for ( int i = 0; i < 6; i++ ) {
				// Each of the six numbers is trimmed before parsing; one non-integer field makes
				// the whole page null.
				numbers[i] = Integer.parseInt( fields[i].trim() );
			}
		} catch ( NumberFormatException e ) {
			return null;
		}
		// The title is HTML-decoded, so entities such as &amp; become plain characters.
		return new ShoutcastInfo( numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], Html.fromHtml( fields[6] ).toString() );
	}
}
