/*
 * Speaks HTTP/1.0 over a raw socket: Get, Head and Post each open a new connection with
 * openServer, write a request through sendData, then call receiveData to parse the reply.
 * receiveData fills the shared state (status code, message, server version, header Properties and
 * body), which the getters read afterwards. Only http URLs pass checkHTTP. Protocol and IO errors
 * in the three request methods are printed, not thrown, so callers must check getResponseCode,
 * which stays -1 when no status line was parsed.
 */
package cn.cydatix.photo.trans;

import cn.cydatix.photo.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

public class SimpleHttpClient {
	/**
	 * -1 until a status line is parsed; openServer resets it before each request.
	 */
	private int responseCode;
	private String responseMessage;
	private String serverVersion;
	/**
	 * Headers of the last reply, cleared by openServer; requestProperty holds caller headers,
	 * which Head and Post send but Get does not.
	 */
	private Properties header;
	private Properties requestProperty;
	protected byte[] responseData;
	protected Socket client;
	protected OutputStream sender;
	protected BufferedInputStream receiver;
	protected URL target;
	private int writeBufferLength;
	private int readBufferLength;
	private int timeout;

	public SimpleHttpClient() {
		responseCode = -1;
		responseMessage = "";
		serverVersion = "";
		header = new Properties();
		requestProperty = new Properties();
		writeBufferLength = 4096;
		readBufferLength = 4096;
		// Passed to Socket.setSoTimeout, so it is in milliseconds and limits each read; connecting
		// has its own fixed 10000 ms limit.
		timeout = 3000000;
	}

	public SimpleHttpClient(String uri) {
		responseCode = -1;
		responseMessage = "";
		serverVersion = "";
		header = new Properties();
		requestProperty = new Properties();
		writeBufferLength = 4096;
		readBufferLength = 4096;
		timeout = 3000000;
		// The request runs at once, so the response is parsed when the constructor returns.
		Get(uri);
	}

	public void Get(String uri) {
		try {
			openServer(uri);
			String httpCmd = "GET " + getURLFormat(target)
					+ " HTTP/1.0\r\n"
					+ getBaseHeads() + "\r\n";
			sendData(httpCmd.getBytes());
			receiveData();
		} catch (ProtocolException p) {
			p.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException i) {
			i.printStackTrace();
		}
	}

	public void Head(String uri) {
		try {
			openServer(uri);
			String httpCmd = "HEAD " + getURLFormat(target)
					+ " HTTP/1.0\r\n"
					+ getBaseHeads();
			for (Object key : requestProperty.keySet())
				httpCmd = httpCmd + key + ":"
						+ requestProperty.getProperty(key.toString()) + "\r\n";
			httpCmd += "\r\n";

			sendData(httpCmd.getBytes());
			receiveData();
		} catch (ProtocolException p) {
			p.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException i) {
			i.printStackTrace();
		}
	}

	public void Post(String uri, byte content[]) {
		try {
			openServer(uri);
			ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
			String httpCmd = "POST " + getURLFormat(target)
					+ " HTTP/1.0\r\n"
					+ getBaseHeads();
			for (Object key : requestProperty.keySet())
				httpCmd = httpCmd + key + ": "
						+ requestProperty.getProperty(key.toString()) + "\r\n";

			// Content-length counts only the content bytes, not the CRLF appended after them; the
			// blank line ends the header block.
			httpCmd += "Content-length: " + content.length + "\r\n\r\n";
			Utility.println(httpCmd);
			requestBytes.write(httpCmd.getBytes());
			requestBytes.write(content);
			requestBytes.write("\r\n".getBytes());
			sendData(requestBytes.toByteArray());
			requestBytes.close();
			receiveData();
		} catch (ProtocolException p) {
			p.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException i) {
			i.printStackTrace();
		}
	}

	public void checkHTTP(String uri) throws ProtocolException {
		try {
			URL httpUrl = new URL(uri);
			// The comparison ignores case, so HTTP and http pass while https and other schemes are
			// rejected.
			if (httpUrl == null || !httpUrl.getProtocol().toUpperCase().equals("HTTP"))
				throw new ProtocolException("\u8FD9\u4E0D\u662FHTTP\u534F\u8BAE");
			target = httpUrl;
		} catch (MalformedURLException e) {
			// A malformed URI is reported as ProtocolException, the same type as a wrong scheme.
			throw new ProtocolException("\u534F\u8BAE\u683C\u5F0F\u9519\u8BEF");
		}
	}

	public void openServer(String uri) throws UnknownHostException, IOException {
		checkHTTP(uri);
		// Once the URI passes, previous response state is cleared before connecting, so a failed
		// connect leaves code -1 and no headers.
		header.clear();
		responseMessage = "";
		responseCode = -1;
		try {
			if (client != null)
				closeServer();
			if (responseData != null)
				responseData = null;
			SocketAddress remoteAddr = new InetSocketAddress(target.getHost(),
					target.getPort() != -1 ? target.getPort() : 80);
			client = new Socket();
			client.setReceiveBufferSize(readBufferLength);
			client.setSendBufferSize(writeBufferLength);
			client.setSoTimeout(timeout);
			client.connect(remoteAddr, 10000);
			sender = client.getOutputStream();
			receiver = new BufferedInputStream(client.getInputStream());
		} catch (UnknownHostException u) {
			throw u;
		} catch (IOException i) {
			throw i;
		}
	}

	public void closeServer() throws IOException {
		if (client != null) {
			try {
				client.close();
				// A failed connect leaves the socket without streams.
				if (sender != null)
					sender.close();
				if (receiver != null)
					receiver.close();
			} catch (IOException i) {
				throw i;
			}
			// Nulling the fields lets openServer test client and makes a second closeServer call
			// do nothing.
			client = null;
			sender = null;
			receiver = null;
		}
	}

	private String getURLFormat(URL url) {
		String uri = "http://" + url.getHost();
		if (url.getPort() != -1)
			uri += ":" + url.getPort();
		uri += url.getFile();
		return uri;
	}

	public void sendData(byte buffer[]) throws IOException {
		int offset = 0;
		// Writes in slices of at most writeBufferLength bytes, flushing each; 10000 bytes with
		// 4096 go out as 4096, 4096 and 1808. An empty buffer writes nothing.
		for (int send_length = 0; offset < buffer.length; offset += send_length) {
			send_length = buffer.length - offset;
			if (send_length > writeBufferLength)
				send_length = writeBufferLength;
			sender.write(buffer, offset, send_length);
			sender.flush();
		}

	}

	public byte[] receiveData() throws IOException {
		return receiveData(false);
	}

	/**
	 * Reads the status line, then header lines, then the rest of the stream until the server
	 * closes it. The connection is closed on the full path and before an error status throws.
	 */
	public byte[] receiveData(boolean exitWhenGetStatus) throws IOException {
		ByteArrayOutputStream headlineBytes = new ByteArrayOutputStream();
		int read;
		while ((read = receiver.read()) != -1) {
			// The status line ends at the first CR or LF; one following LF is skipped and read is
			// left holding the first byte of the next line, where the header loop starts.
			if (read == '\r' || read == '\n') {
				read = receiver.read();
				if (read == '\n')
					read = receiver.read();
				break;
			}
			headlineBytes.write(read);
		}
		String headline = new String(headlineBytes.toByteArray());
		System.out.println(headline);
		headlineBytes.close();
		// A reply not starting with HTTP/1, in any case, is recorded as 400 Bad Request before the
		// connection is closed and the exception thrown.
		if (!headline.toUpperCase().startsWith("HTTP/1")) {
			responseCode = 400;
			responseMessage = "Bad Request";
			headlineBytes.close();
			closeServer();
			throw new IOException("Bad Request");
		}
		// "HTTP/1.1 200 OK" gives version HTTP/1.1; extra spaces are skipped, the next three
		// characters give code 200 and the trimmed rest gives message OK.
		int seek = headline.indexOf(' ');
		serverVersion = headline.substring(0, seek);
		for (; seek < headline.length()
				&& headline.charAt(seek + 1) == ' '; seek++)
			;
		responseCode = Integer.parseInt(headline.substring(seek + 1, seek + 4));
		responseMessage = headline.substring(seek + 4, headline.length()).trim();
		// The connection is left open here and neither headers nor body are read.
		if (exitWhenGetStatus) {
			headlineBytes.close();
			return null;
		}
		// Only these three codes throw; any other code, including other errors, goes on to read
		// headers and body.
		switch (responseCode) {
		case 400:
			closeServer();
			throw new MalformedURLException("Url not found");

		case 404:
			closeServer();
			throw new FileNotFoundException(getURLFormat(target));

		case 503:
			closeServer();
			throw new IOException("Server unavailable");
		}
		if (read == -1)
			throw new ProtocolException("Connection exception interrupt");
		int content_length = 0;
		ByteArrayOutputStream buffer;
		String line;
		// Each pass reads one header line, starting from the byte already in read; the loop stops
		// at the blank line (read is CR or LF) or at end of stream.
		for (buffer = new ByteArrayOutputStream(); read != '\r' && read != '\n'
				&& read > -1; buffer = new ByteArrayOutputStream()) {
			if (read == '\t')
				read = ' ';
			buffer.write(read);
			readLine: do {
				int symbol = receiver.read();
				if (symbol <= -1) {
					read = -1;
					break;
				}
				switch (symbol) {
				case '\t':
					symbol = ' ';
					break;

				case '\n':
				case '\r':
					// CRLF, lone LF and lone CR all end a line; after CRLF a further CR is skipped
					// so that the blank line's LF ends the outer loop.
					read = receiver.read();
					if (symbol == '\r' && read == '\n') {
						read = receiver.read();
						if (read == '\r')
							read = receiver.read();
					}
					// a line starting with whitespace continues the previous header
					if (read != '\r' && read != '\n' && read <= ' ') {
						symbol = ' ';
						break;
					}
					break readLine;
				}
				buffer.write(symbol);
			} while (true);
			line = new String(buffer.toByteArray());
			System.out.println(line);
			String header_name = null;
			// A line without a colon gets a null name, and is not kept.
			int first = line.indexOf(':');
			// A colon at index 0 also leaves the name null.
			if (first > 0)
				header_name = line.substring(0, first);
			// Leading whitespace and control characters after the colon are skipped; with no colon
			// first becomes 0, so the whole line is the value.
			for (first++; first < line.length()
					&& line.charAt(first) <= ' '; first++)
				;
			String header_value = line.substring(first, line.length());
			buffer.close();
			if (header_name != null)
				header.put(header_name, header_value);
			if ("Content-Length".equalsIgnoreCase(header_name))
				content_length = Integer.parseInt(header_value.trim());
		}

		buffer = new ByteArrayOutputStream();
		// The body is everything until the server closes the stream; Content-Length does not limit
		// the read.
		do {
			if ((read = receiver.read()) == -1)
				break;
			buffer.write(read);
		} while (true);
		// The body is kept only when Content-Length was above zero; otherwise responseData stays
		// null, as openServer left it, and null is returned.
		if (content_length > 0)
			responseData = buffer.toByteArray();
		buffer.close();
		closeServer();
		return responseData;
	}

	public String getResponseText(String charsetName) throws UnsupportedEncodingException {
		// Throws NullPointerException when the last reply kept no body.
		return new String(responseData, charsetName);
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public void setRequestProperty(String key, String value) {
		requestProperty.put(key, value);
	}

	public synchronized String getHeaderKey(int i) {
		// The index follows Properties.propertyNames order, which is hash order rather than
		// arrival order, and the loop walks i+1 names.
		if (i < header.size()) {
			Enumeration e = header.propertyNames();
			String key = null;
			for (int index = 0; index <= i; index++)
				key = (String) e.nextElement();

			return key;
		} else {
			return null;
		}
	}

	public synchronized String getHeaderValue(int i) {
		if (i >= header.size())
			return null;
		else
			return header.getProperty(getHeaderKey(i));
	}

	public synchronized String getHeaderValue(String key) {
		return header.getProperty(key);
	}

	public void setWriteBufferLength(int w) {
		writeBufferLength = w;
	}

	public int getWriteBufferLength() {
		return writeBufferLength;
	}

	public void setReadBufferLength(int w) {
		readBufferLength = w;
	}

	public int getReadBufferLength() {
		return readBufferLength;
	}

	public void setTimeout(int t) {
		timeout = t;
	}

	public int getTimeout() {
		return timeout;
	}

	private String getBaseHeads() {
		// These fixed headers go out with every request, before any request properties.
		return "User-Agent: myselfHttp/1.0\r\n"
				+ "Accept: www/source; text/html; image/gif; */*\r\n";
	}
}
