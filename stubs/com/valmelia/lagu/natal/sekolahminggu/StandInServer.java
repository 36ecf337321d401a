/*
 * Every file not ending in .html is sent as audio/mpeg whatever it holds, and once hold() is
 * called every later response stops at half its body until release(), so a real host's content
 * types and timing are not reproduced.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote hosts the app talks to, which cannot be had here: audio files to
 * download or stream, and a SHOUTcast status page. The JDK's HTTP server, bound to 127.0.0.1 on
 * a free port, serves the files of the folder it is given and a /7.html built from the status it
 * is given.
 */
public class StandInServer implements AutoCloseable {
	private final HttpServer server;
	private final File folder;
	private volatile String status;
	private volatile CountDownLatch hold;
	private final AtomicInteger requests = new AtomicInteger();

	public StandInServer( File folder ) throws IOException {
		this.folder = folder;
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", this::handle );
		server.start();
	}

	/** The base URL, such as http://127.0.0.1:40123, with no trailing slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves /7.html from these comma-separated fields (current listeners, stream status, peak, maximum, unique, bitrate, song title). */
	public void setStatus( String fields ) {
		status = fields;
	}

	/** Until release(), sends only the first half of each body: stands for a slow host in mid-transfer. */
	public void hold() {
		hold = new CountDownLatch( 1 );
	}

	public void release() {
		hold.countDown();
	}

	/** How many requests have come in so far. */
	public int requests() {
		return requests.get();
	}

	private void handle( HttpExchange exchange ) throws IOException {
		requests.incrementAndGet();
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type;
		File file = new File( folder, path );
		if ( path.equals( "/7.html" ) && status != null ) {
			body = ( "<html><body>" + status + "</body></html>" ).getBytes( StandardCharsets.UTF_8 );
			type = "text/html";
		} else if ( file.isFile() ) {
			body = Files.readAllBytes( file.toPath() );
			type = path.endsWith( ".html" ) ? "text/html" : "audio/mpeg";
		} else {
			exchange.sendResponseHeaders( HttpURLConnection.HTTP_NOT_FOUND, -1 );
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set( "Content-Type", type );
		exchange.sendResponseHeaders( HttpURLConnection.HTTP_OK, body.length );
		try ( OutputStream out = exchange.getResponseBody() ) {
			CountDownLatch gate = hold;
			int half = gate != null ? body.length / 2 : body.length;
			out.write( body, 0, half );
			out.flush();
			if ( gate != null ) gate.await();
			out.write( body, half, body.length - half );
		} catch ( InterruptedException e ) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() {
		server.stop( 0 );
	}
}
