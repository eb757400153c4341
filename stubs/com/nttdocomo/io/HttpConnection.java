// Stand-in for the DoJa runtime's com.nttdocomo.io.HttpConnection, written for this project: HTTP over java.net.
// As on the phone's network, the response is read as it arrives: one read may return part of what was asked.
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {
	
	private final HttpURLConnection connection;
	
	/**
	 * DoJa's HttpConnection is an interface got from Connector.open. This one is constructed
	 * directly.
	 */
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
	
	public void connect() throws IOException {
		connection.connect();
	}
	
	public InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}
	
	public void close() {
		connection.disconnect();
	}
}
