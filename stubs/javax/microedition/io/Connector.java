// Stand-in for the DoJa runtime's javax.microedition.io.Connector, written for this project:
// the scratchpad (scratchpad:///0;pos=N, a file of the .jam's SPsize) and HTTP to the PackageURL host.
package javax.microedition.io;

import com.nttdocomo.io.HttpConnection;
import handset.Handset;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

/**
 * Opens only http URLs and scratchpad URLs backed by a local file, unlike CLDC's Connector, which
 * opens any protocol the platform supports.
 */
public final class Connector {
	
	/** An http URL on the host of the .jam's PackageURL; any other host is refused. */
	public static HttpConnection open(String name, int mode, boolean timeouts) throws IOException {
		// Mode is ignored here; CLDC throws IllegalArgumentException on an invalid mode.
		URL url = new URL(name);
		if (!url.getProtocol().equals("http"))
			throw new IOException("unsupported protocol: " + name);
		
		if (!url.getHost().equalsIgnoreCase(Handset.host))
			throw new IOException(url.getHost() + " not found in ADF");
		
		return new HttpConnection(url, timeouts);
	}
	
	public static InputStream openInputStream(String name) throws IOException {
		final RandomAccessFile file = scratchpad(name);
		return new InputStream() {
			public int read() throws IOException {
				return file.read();
			}
			
			public int read(byte[] b, int off, int len) throws IOException {
				return file.read(b, off, len);
			}
			
			public void close() throws IOException {
				file.close();
			}
		};
	}
	
	public static OutputStream openOutputStream(String name) throws IOException {
		final RandomAccessFile file = scratchpad(name);
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}
			
			public void write(byte[] b, int off, int len) throws IOException {
				if (file.getFilePointer() + len > Handset.spSize)
					throw new IOException("write past the scratchpad's end");
				
				file.write(b, off, len);
			}
			
			public void close() throws IOException {
				file.close();
			}
		};
	}
	
	private static RandomAccessFile scratchpad(String name) throws IOException {
		long pos;
		if (name.equals("scratchpad:///0"))
			pos = 0;
		else if (name.startsWith("scratchpad:///0;pos="))
			pos = Long.parseLong(name.substring(20));
		else
			throw new IOException("unsupported: " + name);
		
		if (pos < 0 || pos > Handset.spSize)
			throw new IOException("outside the scratchpad: " + name);
		
		RandomAccessFile file = new RandomAccessFile(Handset.scratchpad, "rw");
		file.seek(pos);
		return file;
	}
}
