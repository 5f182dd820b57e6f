/*
 * Sends requests from the app to an HTTP server and reports each outcome to a ResponseHandler
 * rather than returning it: onReceive with the response text, onError with the failure, or onStop
 * when the handler's callStop flag has been set. requestWebService wraps arguments in a SOAP
 * envelope, request posts them as a form, and regRequest posts a raw string. Both upload methods
 * send a multipart body holding the arguments and one file, and they work out its Content-length
 * before any bytes go out. Download streams a URL to the handler slice by slice. Every call blocks
 * the calling thread until the exchange ends.
 */
package cn.cydatix.photo.trans;

import android.util.Log;

import cn.cydatix.photo.Utility;
import cn.cydatix.photo.entity.UploadFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TransServer {
	/**
	 * Static, so every instance shares it: the last constructor call that passes an address sets
	 * the host for all later requestWebService and request calls, including those made through
	 * instances built with the no-argument constructor.
	 */
	private static String serverAddress;
	private static final int READ_BUFFER_SIZE = 4096;
	private static final int WRITE_BUFFER_SIZE = 4096;
	
	public static final String CHARSET = "GBK";
	/**
	 * Both timeouts are in milliseconds and apply to the HttpClient-based methods: 30000 ms to
	 * connect and 30000 ms of silence while reading.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SO_TIMEOUT = 30000;
	
	public TransServer(String serverAddr) {
		serverAddress = serverAddr;
	}
	
	public TransServer() {
		
	}
	
	/**
	 * The request is built before the try block. A null argument value therefore throws from
	 * buildSoapBody straight to the caller instead of reaching listener.onError.
	 */
	public void requestWebService(RequestPacket request, ResponseHandler listener) {
		// The XML declaration names GBK, and the StringEntity below encodes with the same charset,
		// so the declared and actual encodings agree.
		String soapRequestData = "<?xml version=\"1.0\" encoding=\"" + CHARSET + "\"?>" +
			"<soap:Envelope " +
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
			"><soap:Body>" + buildSoapBody(request.serviceNameSpace, request.action, request.arguments) + "</soap:Body></soap:Envelope>";
		// servicePath is appended directly after the host, so it must begin with "/" and may carry
		// a port only through serverAddress.
		String url = "http://" + serverAddress + request.servicePath;
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "text/xml; charset=" + CHARSET);
		Utility.println("Request(" + Thread.currentThread().getId() + "):" + soapRequestData);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpEntity entity = new StringEntity(soapRequestData, CHARSET);
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			// Only status 200 counts as success. Any other status, such as 500, becomes a
			// ServerException carrying the code, and the body is not read.
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String responseHTML = EntityUtils.toString(response.getEntity(), CHARSET);
				Utility.println("Response(" + Thread.currentThread().getId() + "):" + responseHTML);
				listener.onReceive(this, request, responseHTML);
			}
			else {
				listener.onError(this, request, new ServerException("Server error code:" + response.getStatusLine().getStatusCode()));
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			listener.onError(this, request, e);
		}catch(Exception e) {
			e.printStackTrace();
			listener.onError(this, request, e);
		}
	}

	/**
	 * Produces <action xmlns="namespace"> with one child element per argument. Only the values
	 * pass through escapeXml; element names come from the keys as given. HashMap iteration order
	 * is unspecified, so the order of the child elements is not fixed.
	 */
	private String buildSoapBody(String namespace, String action, HashMap<String, Object> arguments) {
		StringBuilder body = new StringBuilder("<" + action + " xmlns=\"" + namespace + "\">");
		for (String key : arguments.keySet()) {
			body.append("<" + key + ">" + escapeXml(arguments.get(key).toString()) + "</" + key + ">");
		}
		body.append("</" + action + ">");
		return body.toString();
	}

	/**
	 * Replaces the five XML-special characters with entities and copies every other char
	 * unchanged. For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. The builder starts at
	 * the input length, and it grows if entities make the text longer.
	 */
	private static String escapeXml(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Posts the arguments as an application/x-www-form-urlencoded body encoded in GBK. The outcome
	 * reaches the listener the same way as in requestWebService.
	 */
	public void request(RequestPacket request, ResponseHandler listener) {
		String url = "http://" + serverAddress + request.servicePath;
		Utility.println(url);
	    HttpPost httpPost = new HttpPost(url);  
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
		// ClientOS is always sent as the first field, ahead of the request's own arguments.
		params.add(new BasicNameValuePair("ClientOS", request.clientOS));
		StringBuilder requestlog = new StringBuilder();
		for (String key : request.arguments.keySet()) {
	    	params.add(new BasicNameValuePair(key, request.getArgument(key).toString()));
			// The argument log is built only in debug mode, but the Request line below is printed
			// in every case and is empty when debug is off.
			if (Utility.debug)
				requestlog.append(key + "=" + request.getArgument(key).toString() + ",");
	    }
	    Utility.println("Request(" + Thread.currentThread().getId() + "):" + requestlog.toString());
	    HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, CHARSET);
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String responseHTML = EntityUtils.toString(response.getEntity(), CHARSET);
				Utility.println("Response(" + Thread.currentThread().getId() + "):" + responseHTML);
				listener.onReceive(this, request, responseHTML);
			}
			else {
				listener.onError(this, request, new ServerException("Server error code:" + response.getStatusLine().getStatusCode()));
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			listener.onError(this, request, e);
		}catch(Exception e) {
			e.printStackTrace();
			listener.onError(this, request, e);
		}
	}
	
	/**
	 * Unlike request, this method treats servicePath as a complete URL and ignores serverAddress.
	 * request.uploadFile must be non-null, because its form name is read unconditionally. A null
	 * here throws inside the try and is reported through onError.
	 */
	public void upload(RequestPacket request, ResponseHandler listener) {
		// A random UUID is 36 characters long, so it cannot plausibly occur inside the part
		// contents and end a part early.
		final String BOUNDARY = UUID.randomUUID().toString();
		final String PREFIX = "--";
		final String LINEND = "\r\n";
		final String MULTIPART_FROM_DATA = "multipart/form-data";
		
		int contentLength = 0;
		
		HttpURLConnection conn = null;
		try { 
			URL uri = new URL(request.servicePath);
			conn = (HttpURLConnection) uri.openConnection();
			Utility.println("connect to " + uri);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
			StringBuilder sbProperty = new StringBuilder();
			for (String key : request.arguments.keySet()) {
				sbProperty.append(PREFIX);
				sbProperty.append(BOUNDARY);
				sbProperty.append(LINEND);
				sbProperty.append("Content-Disposition: form-data; name=\"" + key + "\"" + LINEND);
				sbProperty.append("Content-Type: text/plain; charset=" + "utf-8" + LINEND);
				sbProperty.append("Content-Transfer-Encoding: 8bit" + LINEND);
				sbProperty.append(LINEND);
				sbProperty.append(request.getArgument(key));
				sbProperty.append(LINEND);
			}
			// The byte count uses the same default-charset getBytes() as the write below, so the
			// declared length matches the bytes actually sent.
			contentLength += sbProperty.toString().getBytes().length;
			
			UploadFile file = request.uploadFile;
			
			StringBuilder sbFileHeader = new StringBuilder();
			sbFileHeader.append(PREFIX);
			sbFileHeader.append(BOUNDARY);
			sbFileHeader.append(LINEND);
			sbFileHeader.append("Content-Disposition: form-data; name=\"" + file.getFormName()+ "\"; filename=\"" + file.getFileName() + "\"" + LINEND);
			sbFileHeader.append("Content-Type: application/octet-stream; charset=utf-8" + LINEND);
			sbFileHeader.append(LINEND);
			
			// The file header and file length are counted only when there is a stream to send. A
			// file without a stream contributes no part at all.
			if (file.getInStream() != null) {
				contentLength += sbFileHeader.toString().getBytes().length;
				contentLength += file.getLength();
			}
			// These 2 bytes are the CRLF written before the closing boundary, which is written
			// whether or not a file part was sent. The closing boundary itself is "--" + 36 +
			// "--\r\n" = 42 bytes. With 300 bytes of properties, a 150-byte file header and a
			// 10000-byte file, the header declares 10492.
			contentLength += 2;
			
			byte[] end_data = (PREFIX + BOUNDARY +  PREFIX + LINEND).getBytes();
			contentLength += end_data.length;
			
			conn.setRequestProperty("Content-length", String.valueOf(contentLength));
			Utility.println("upload-contentLength:" + contentLength);
	        
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			outStream.write(sbProperty.toString().getBytes());
			
			// The cancel flag is checked once after the text fields and again before each file
			// chunk. Cancelling makes the method call onStop and return without reading any
			// response. The finally block still runs.
			if(listener.callStop) {
				outStream.close();
				conn.disconnect();
				listener.onStop(this, request);
				return;
			}
			
			if (file.getInStream() != null) {
				outStream.write(sbFileHeader.toString().getBytes());
				byte[] buffer = new byte[WRITE_BUFFER_SIZE];
				int len = 0;
				int count = 0;
				Utility.print("upload-outStream.flush:");
				while ((len = file.getInStream().read(buffer)) != -1) {
					if (listener.callStop) {
						outStream.close();
						conn.disconnect();
						listener.onStop(this, request);
						return;
					}
					outStream.write(buffer, 0, len);
					
					// Flushing after every 4096-byte chunk keeps the data moving to the connection
					// as each chunk is read.
					outStream.flush();
					count += len;
				}
				file.getInStream().close();
			}
			outStream.write(LINEND.getBytes());
			outStream.write(end_data);
			outStream.flush();
			outStream.close();
			Utility.println("upload-outStream.close()");
			int res = conn.getResponseCode();
			if (res != HttpURLConnection.HTTP_OK) {
				Utility.println("Server error code:" + res);
				listener.onError(this, request, new ServerException("Server error code:" + res));
			}
			else {
				// The body is read one byte at a time into memory and decoded as GBK only after
				// the stream ends.
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream responseHTML = new ByteArrayOutputStream();
				int ch;
				while((ch = in.read()) != -1)
					responseHTML.write(ch);
				in.close();
				conn.disconnect();
				listener.onReceive(this, request, responseHTML.toString(CHARSET));
			}
		}  catch (Exception e) {
			e.printStackTrace();
			listener.onError(this, request, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (request.uploadFile != null && request.uploadFile.getInStream() != null)
				try {
					request.uploadFile.getInStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Sends the same multipart layout as upload through SimpleHttpClient, with an HTTP/1.0 request
	 * line and headers written by hand. It reports per-chunk progress through onArriveSlice. The
	 * file header is built before the try block, so a null uploadFile throws to the caller rather
	 * than reaching onError.
	 */
	public void uploadWidthSocket(RequestPacket request, ResponseHandler listener) {
		final String BOUNDARY = UUID.randomUUID().toString();
		final String PREFIX = "--";
		final String LINEND = "\r\n";
		final String MULTIPART_FROM_DATA = "multipart/form-data";
		
		int contentLength = 0;
		
		StringBuilder sbHeader = new StringBuilder();
		for (String key : request.arguments.keySet()) {
			sbHeader.append(PREFIX);
			sbHeader.append(BOUNDARY);
			sbHeader.append(LINEND);
			sbHeader.append("Content-Disposition: form-data; name=\"" + key + "\"" + LINEND);
			sbHeader.append("Content-Type: text/plain; charset=" + "utf-8" + LINEND);
			sbHeader.append("Content-Transfer-Encoding: 8bit" + LINEND);
			sbHeader.append(LINEND);
			sbHeader.append(request.getArgument(key));
			sbHeader.append(LINEND);
		}

		byte[] btHeader = sbHeader.toString().getBytes();
		contentLength += btHeader.length;
		
		UploadFile file = request.uploadFile;
		
		StringBuilder sbFileHeader = new StringBuilder();
		sbFileHeader.append(PREFIX);
		sbFileHeader.append(BOUNDARY);
		sbFileHeader.append(LINEND);
		sbFileHeader.append("Content-Disposition: form-data; name=\"" + file.getFormName()+ "\"; filename=\"" + file.getFileName() + "\"" + LINEND);
		sbFileHeader.append("Content-Type: application/octet-stream; charset=utf-8" + LINEND);
		sbFileHeader.append(LINEND);
		
		byte[] btFileHeader = sbFileHeader.toString().getBytes(); 
		if (file.getInStream() != null) {
			contentLength += btFileHeader.length;
			// The +2 covers the CRLF sent after the file data. It is counted only when a file
			// stream exists, and the CRLF is likewise sent only in that case.
			contentLength += file.getLength() + 2;
		}
		
		byte[] btEnd = (PREFIX + BOUNDARY +  PREFIX + LINEND).getBytes();
		contentLength += btEnd.length;		

		SimpleHttpClient client = new SimpleHttpClient();
		// A 180000 ms timeout, six times the HttpClient timeouts, gives large uploads room to
		// finish.
		client.setTimeout(180000);
		
		try {
			URL url = new URL(request.servicePath);
			client.openServer(request.servicePath);
			
			// getFile() returns the path together with any query string. That is the request
			// target expected after POST in an HTTP request line.
			StringBuilder cmd = new StringBuilder("POST " + url.getFile() + " HTTP/1.0\r\n");
			cmd.append("User-Agent: mobilegallery_android");
			cmd.append(LINEND);
			
			cmd.append("Accept: www/source; text/html; image/gif; */*");
			cmd.append(LINEND);
			
			cmd.append("connection: keep-alive");
			cmd.append(LINEND);
			cmd.append("Charsert: " + "UTF-8");
			cmd.append(LINEND);
	
			cmd.append("Content-Type: " + MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
			cmd.append(LINEND);
	        
	        cmd.append("Content-length: " + contentLength);
	        cmd.append(LINEND);
	        // The blank line ends the header block. Everything sent after it is counted in
	        // Content-length.
	        cmd.append(LINEND); 
	        Utility.print(cmd);
	        
	        client.sendData(cmd.toString().getBytes());
	        
	        if(listener.callStop){
	        	client.closeServer();
	        	listener.onStop(this, request);
	        	return;
	        }
	        
	        client.sendData(btHeader);
	        
			if (file.getInStream() != null) {
				Utility.println(sbFileHeader);
				
				client.sendData(btFileHeader);
				
				int sliceSize = WRITE_BUFFER_SIZE;
				byte[] buffer = new byte[sliceSize];
				int len = 0;
				int count = 0;
				while ((len = file.getInStream().read(buffer)) != -1) {
					if (listener.callStop) {
						client.closeServer();
						listener.onStop(this, request);
						return;
					}
					
					// The final read is usually shorter than the buffer, so only its first len
					// bytes are sent, never stale bytes left from the previous chunk.
					client.sendData(getOfferBytes(buffer, len));
					count += len;
					// Reports the total file length, the fixed slice size and the bytes sent so
					// far. For example, after two full reads of a 10000-byte file, count is 8192.
					listener.onArriveSlice(this, file.getLength(), sliceSize, count);
					
					// The progress is printed as an integer percentage: 8192 of 16384 prints 50%.
					Utility.print((int)((double)count / file.getLength() * 100) + "%,");
				}
				Utility.println("end.");
				file.getInStream().close();
				client.sendData(LINEND.getBytes()); 
			}
			client.sendData(btEnd);
			
			// The code is read once before receiveData and again after it, and both values are
			// logged. The success check uses the value read after receiveData. On success the
			// listener gets an empty string rather than the response body.
			int responseCode = client.getResponseCode();
			Log.e("uploadPhotoFile", "upload code:" + responseCode +"====");
			
			client.receiveData(true);
			Log.e("uploadPhotoFile", "Client code:" + client.getResponseCode() + "====");
			
			if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utility.println("Server error code:" + client.getResponseCode());
				Log.e("uploadPhotoFile", "error code:" + client.getResponseCode() +"====");
				listener.onError(this, request, new ServerException("Server error code:" + client.getResponseCode()));
			}
			else {
				listener.onReceive(this, request, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(this, request, e);
		} finally {
			if (file.getInStream() != null)
				try {
					file.getInStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Returns src itself when the read filled the buffer, so no copy is made. Otherwise it copies
	 * the first len bytes into a new array: len 1000 with a 4096-byte buffer yields a 1000-byte
	 * array.
	 */
	private byte[] getOfferBytes(byte[] src, int len) {
		byte[] dst;
		if (src.length == len)
			dst = src;
		else {
			dst = new byte[len];
			for(int i = 0; i < src.length; i++) {
				if(i >= len)
					break;
				dst[i] = src[i];
			}
		}
		
		return dst;
	}
	
	/**
	 * Progress goes to the listener with the request argument null. The listener receives the
	 * shared buffer and the count of valid bytes, so it must consume or copy them before the next
	 * read overwrites the buffer.
	 */
	public void Download(String url, ResponseHandler listener) {
		InputStream is = null;
		try {
			URL downloadUrl = new URL(url);
			URLConnection connection = downloadUrl.openConnection();
			// Only the connect timeout is set, to 10000 ms. Reads use whatever read timeout the
			// connection has by default.
			connection.setConnectTimeout(10000);
			connection.connect();
			is = connection.getInputStream();
			// getContentLength returns -1 when the server does not state a length. In that case
			// read_offer >= size always holds at the end, and onReceive reports "-1".
			int size = connection.getContentLength();
			
			int read_offer = 0;
			int read_count = 0;
			byte[] buffer = new byte[1024 * 2];
			int len = -1;
			// A read of zero bytes keeps the loop going. The len != 0 check below keeps such reads
			// out of the slice count and the progress callbacks.
			while((len = is.read(buffer)) >= 0) {
				if(listener.callStop) {
					is.close();
					listener.onStop(this, null);
					return;
				}
				
				if(len != 0) {
					read_offer = read_offer + len;
					read_count ++;
					listener.onArriveSlice(this, size, read_count, read_offer, buffer, len);
				}
			}
			
			// A completed download reports the server-declared size as text. For example, stopping
			// at 5000 of a declared 8000 bytes goes to onError instead.
			if(read_offer >= size)
				listener.onReceive(this, null, String.valueOf(size));
			else
				listener.onError(this, null, new IOException("Download ended at " + read_offer + " of " + size + " bytes"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.onError(this, null, e);
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(this, null, e);
		} finally {
			if(is != null) 
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Posts the given string as the whole body to a full URL, encoding the request and decoding
	 * the response as UTF-8 rather than GBK. It reports to the listener with a null request.
	 */
	public void regRequest(String request, String url, ResponseHandler listener) {
		HttpPost httpPost = new HttpPost(url);
		StringBuilder requestlog = new StringBuilder();
		
		Utility.println("Request(" + Thread.currentThread().getId() + "):" + requestlog.toString());
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);

		try {
			HttpEntity entity = new StringEntity(request, "UTF-8");
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String responseHTML = EntityUtils.toString(response.getEntity(), "UTF-8");
				Utility.println("Response(" + Thread.currentThread().getId() + "):" + responseHTML);
				listener.onReceive(this, null, responseHTML);
			}
			else {
				listener.onError(this, null, new ServerException("Server error code:" + response.getStatusLine().getStatusCode()));
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			listener.onError(this, null, e);
		}catch(Exception e) {
			e.printStackTrace();
			listener.onError(this, null, e);
		}
	}

}
