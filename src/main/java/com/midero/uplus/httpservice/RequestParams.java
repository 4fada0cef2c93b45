package com.midero.uplus.httpservice;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form fields of one request (serviceId, param and the like) plus optional file parts. Without
 * files getEntity() is a UTF-8 form-encoded body; with files it is a multipart body holding the
 * fields as UTF-8 text parts, then each file part under its key (a list of streams gives several
 * parts under the same key). Streams are read when the request is written and are not closed here.
 */
public class RequestParams {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, List<FilePart>> fileParams = new LinkedHashMap<String, List<FilePart>>();

	public RequestParams() {
	}

	public RequestParams(Map<String, String> source) {
		if (source != null) {
			for (Map.Entry<String, String> entry : source.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** A null key or value is ignored. */
	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/** Stored as its String.valueOf text; a null key or value is ignored. */
	public void put(String key, Object value) {
		if (key != null && value != null) {
			urlParams.put(key, String.valueOf(value));
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		put(key, file, 0, file.length());
	}

	/**
	 * Sends size bytes of the file starting at offset, under the file's name.
	 */
	public void put(String key, File file, long offset, long size) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		if (key != null) {
			addFilePart(key, new FilePart(file, offset, size));
		}
	}

	public void put(String key, InputStream stream) {
		if (key != null && stream != null) {
			addFilePart(key, new FilePart(stream));
		}
	}

	public void put(String key, List<InputStream> streams) {
		if (key != null && streams != null) {
			for (InputStream stream : streams) {
				put(key, stream);
			}
		}
	}

	public String get(String key) {
		return urlParams.get(key);
	}

	public boolean isFileParamsEmpty() {
		return fileParams.isEmpty();
	}

	/** The fields as "key=value&..." (unencoded) plus the keys of file parts, for logs. */
	public String getParamMapString() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(entry.getKey()).append('=').append(entry.getValue());
		}
		for (Map.Entry<String, List<FilePart>> entry : fileParams.entrySet()) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(entry.getKey()).append("=FILE x").append(entry.getValue().size());
		}
		return builder.toString();
	}

	public HttpEntity getEntity() {
		if (fileParams.isEmpty()) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(urlParams.size());
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			try {
				return new UrlEncodedFormEntity(pairs, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(UTF_8);
		ContentType textType = ContentType.create("text/plain", UTF_8);
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			builder.addTextBody(entry.getKey(), entry.getValue(), textType);
		}
		for (Map.Entry<String, List<FilePart>> entry : fileParams.entrySet()) {
			String key = entry.getKey();
			for (FilePart part : entry.getValue()) {
				if (part.file != null) {
					builder.addPart(key, new FileRangeBody(part.file, part.offset, part.size));
				} else {
					builder.addPart(key, new InputStreamBody(part.stream, ContentType.APPLICATION_OCTET_STREAM, key));
				}
			}
		}
		return builder.build();
	}

	private void addFilePart(String key, FilePart part) {
		List<FilePart> parts = fileParams.get(key);
		if (parts == null) {
			parts = new ArrayList<FilePart>();
			fileParams.put(key, parts);
		}
		parts.add(part);
	}

	private static class FilePart {
		final File file;
		final long offset;
		final long size;
		final InputStream stream;

		FilePart(File file, long offset, long size) {
			this.file = file;
			this.offset = offset;
			this.size = size;
			this.stream = null;
		}

		FilePart(InputStream stream) {
			this.file = null;
			this.offset = 0;
			this.size = -1;
			this.stream = stream;
		}
	}

	/** size bytes of a file from offset, sent with a known length. */
	private static class FileRangeBody extends AbstractContentBody {
		private final File file;
		private final long offset;
		private final long size;

		FileRangeBody(File file, long offset, long size) {
			super(ContentType.APPLICATION_OCTET_STREAM);
			this.file = file;
			this.offset = Math.max(0, offset);
			this.size = Math.max(0, Math.min(size, file.length() - this.offset));
		}

		@Override
		public String getFilename() {
			return file.getName();
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				raf.seek(offset);
				byte[] buffer = new byte[8192];
				long left = size;
				while (left > 0) {
					int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (read < 0) {
						break;
					}
					out.write(buffer, 0, read);
					left -= read;
				}
				out.flush();
			} finally {
				raf.close();
			}
		}

		@Override
		public String getTransferEncoding() {
			return "binary";
		}

		@Override
		public long getContentLength() {
			return size;
		}
	}
}
