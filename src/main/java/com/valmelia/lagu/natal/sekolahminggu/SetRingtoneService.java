/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the kind of sound, calls setSound and broadcasts the result.
 * setSound picks the public directory for that kind and opens the track from the assets or from
 * its URL. On Android 10 and later it stores the track through a pending media store row; on
 * earlier versions it writes a file and replaces that file's media store row. copy moves the bytes
 * and closes the target, and setSound closes the source.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Background service that makes a track the default ringtone, notification sound or alarm sound.
 * It copies the track's file to shared storage, registers it with the media store as that kind
 * of sound and sets it as the default. The outcome goes out as a local broadcast, RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

	// Intent extras read and broadcast actions sent by this service
	private static final String PREFIX = "com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
	/**
	 * Receivers register for these actions through LocalBroadcastManager, which delivers them only
	 * inside the app's process.
	 */
	private static final String BROADCAST_ACTION_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
	private static final String BROADCAST_ACTION_ERROR = PREFIX + ".ERROR";

	public SetRingtoneService() {
		super( "SetRingtoneService" );
	}

	//
	// PROTECTED METHODS ****************************************************************************
	//
	@Override
	protected void onHandleIntent( Intent intent ) {
		AudioItem item = intent.getParcelableExtra( EXTRA_AUDIO_ITEM );
		String folder = intent.getStringExtra( EXTRA_AUDIO_FOLDER );
		// RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4)
		int type = intent.getIntExtra( EXTRA_RINGTONE_TYPE, 0 );
		// Stays false when setSound returns false or throws an IOException, so both kinds of
		// failure end in the ERROR broadcast.
		boolean set = false;
		try {
			set = setSound( item, folder, type );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		Intent result = new Intent( set ? BROADCAST_ACTION_RINGTONE_SET : BROADCAST_ACTION_ERROR );
		result.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
	}

	//
	// PRIVATE METHODS ******************************************************************************
	//
	private boolean setSound( AudioItem item, String folder, int type ) throws IOException {
		// Any type other than ringtone or notification, including the default 0, goes to the
		// alarms directory.
		String directory =
				type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_ALARMS;
		// The file keeps the track's own name: "songs/a.mp3" or "http://host/a.mp3" give "a.mp3".
		String name = item.uri.substring( item.uri.lastIndexOf( '/' ) + 1 );
		// For "a.mp3" the extension is "mp3", which maps to "audio/mpeg". An unknown extension
		// gives null, and the put below replaces null with that same default.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl( name ) );
		// Asset paths are relative to the playlist folder; a null or empty folder uses the uri alone.
		InputStream in = item.isAsset()
				? getAssets().open( folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri )
				: new URL( item.uri ).openStream();
		// The finally closes the source stream on every path, including the early false returns
		// and any exception.
		try {
			ContentValues values = new ContentValues();
			values.put( MediaStore.MediaColumns.TITLE, item.title );
			values.put( MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg" );
			// For types 1, 2 and 4 exactly one of these three flags is true, marking the kind of
			// sound the row holds.
			values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
			values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
			values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
			values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );
			ContentResolver resolver = getContentResolver();
			Uri sound;
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				// Shared storage is reached through the media store alone: the row is added
				// pending, filled through its own stream, then published.
				values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
				values.put( MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" );
				// While IS_PENDING is 1, other apps do not see the row.
				values.put( MediaStore.MediaColumns.IS_PENDING, 1 );
				sound = resolver.insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
				if ( sound == null ) {
					return false;
				}
				// The stream writes into the file behind the new row, and copy closes it before
				// the row is published.
				copy( in, resolver.openOutputStream( sound ) );
				// After clear, the update sends only IS_PENDING, so the other columns set at
				// insert keep their values.
				values.clear();
				values.put( MediaStore.MediaColumns.IS_PENDING, 0 );
				resolver.update( sound, values, null, null );
			} else {
				// The file goes into the public folder for its kind, replacing one of the same
				// name, and so does its media store row.
				File dir = Environment.getExternalStoragePublicDirectory( directory );
				// The mkdirs result is not checked; if the folder cannot be made, FileOutputStream
				// throws and the failure is broadcast as ERROR.
				dir.mkdirs();
				File file = new File( dir, name );
				copy( in, new FileOutputStream( file ) );
				Uri table = MediaStore.Audio.Media.getContentUriForPath( file.getAbsolutePath() );
				// The delete matches the file's absolute path in the DATA column, and the insert
				// then records that same path for the new row.
				resolver.delete( table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() } );
				values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath() );
				sound = resolver.insert( table, values );
				if ( sound == null ) {
					return false;
				}
			}
			// The type value is passed as RingtoneManager's type, so the same 1, 2 or 4 picks
			// which default is replaced.
			RingtoneManager.setActualDefaultRingtoneUri( this, type, sound );
			return true;
		} finally {
			in.close();
		}
	}

	// Copies everything and closes the target.
	private static void copy( InputStream in, OutputStream out ) throws IOException {
		// The source stream is left open here; setSound closes it in its own finally.
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read may return fewer bytes than the buffer holds, so only count bytes are written
			// each time.
			while ( ( count = in.read( buffer ) ) != -1 ) {
				out.write( buffer, 0, count );
			}
		} finally {
			out.close();
		}
	}
}
