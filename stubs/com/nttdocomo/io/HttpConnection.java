// Stand-in for the DoJa runtime's com.nttdocomo.io.HttpConnection, written for this project: HTTP over java.net.
package com.nttdocomo.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {
	
	private final HttpURLConnection connection;
	private byte[] body;
	
	public HttpConnection(URL url, boolean timeouts) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		if (timeouts) {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
		}
	}
	
	public void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}
	
	/** Sends the request and reads the whole response body. */
	public void connect() throws IOException {
		try (InputStream in = connection.getInputStream()) {
			body = in.readAllBytes();
		}
	}
	
	public InputStream openInputStream() throws IOException {
		if (body == null)
			connect();
		
		return new ByteArrayInputStream(body);
	}
	
	public void close() {
		connection.disconnect();
	}
}
