package flipboard.toolbox;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public final class WebUtils {
	private static final Pattern WHITESPACE = Pattern.compile("[ \t\r\n]+");

	public static String urlEncode(String text) {
		String result;
		try {
			// A null input stays null. If the charset is unsupported, the input is returned
			// unencoded.
			result = (text == null) ? null : URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			result = text;
		}
		return result;
	}

	public static String urlDecode(String encoded) {
		try {
			return decodeWithCharset(encoded, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return encoded;
		}
	}

	public static String decodeWithCharset(String encoded, String charset) throws UnsupportedEncodingException {
		return encoded == null ? null : URLDecoder.decode(encoded, charset);
	}

	public static String htmlEscape(String text) {
		return (text != null) ? TextUtils.htmlEncode(text) : null;
	}

	public static String hostFromUrl(String url) {
		int start, end;
		String host = null;
		if (url != null) {
			start = url.indexOf("://");
			if (start >= 0) {
				// The host ends at the first '/' after the scheme, or at the end of the string
				// when there is no path.
				end = url.indexOf('/', start + 3);
				if (end < 0) {
					end = url.length();
				}
				if (url.lastIndexOf(':', end) > start + 3) {
					end = url.lastIndexOf(':', end);
				}
				if (url.startsWith("www")) {
					start += 3;
				}
				start += 3;
				host = url.substring(start, end).toLowerCase();
			}
		}
		return host;
	}

	public static String fileExtension(String path) {
		String extension = null;

		// A query string is dropped first, so a dot inside it can't be taken for the extension.
		int i = path.indexOf('?');
		if (i >= 0) {
			path = path.substring(0, i);
		}

		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');

		// Only a dot after the last '/' counts. A path with no '/' at all, such as "a.jpg",
		// returns null.
		if (slash >= 0 && dot > slash) {
			extension = path.substring(dot + 1).toLowerCase();
		}

		return extension;
	}

	/**
	 * Convenience method for turning HTML into text, with runs of whitespace collapsed to single spaces.
	 *
	 * @param html HTML to be stripped.
	 * @return The contents with all HTML tags removed.
	 */
	public static String htmlToText(String html) {
		html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
				: Html.fromHtml(html).toString();
		// Runs of spaces, tabs and line breaks collapse to one space. Other whitespace, such as
		// non-breaking spaces, is kept.
		return WHITESPACE.matcher(html).replaceAll(" ");
	}

	public static String detectMimeType(File file) {
		String extension = fileExtension(file.getPath());
		return detectMimeType(file, extension);
	}

	/**
	 * Attempt to determine the MIME type of a file by looking at the file name extension and file contents.
	 *
	 * @param file file to be checked.
	 * @param extension file name extension used to identify the MIME type.
	 * @return The MIME type of the file, or null if it could not be determined.
	 */
	public static String detectMimeType(File file, String extension) {
		String type;

		// The extension is checked first and the file contents only as a fallback. A wrong
		// extension therefore wins over the real contents.
		if (extension != null) {
			if (extension.equals("jpg")) {
				return "image/jpeg";
			} else if (extension.equals("png")) {
				return "image/png";
			} else if (extension.equals("gif")) {
				return "image/gif";
			}
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (type != null) {
				return type;
			}
		}
		if (file != null) {
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					byte[] bytes = new byte[32];
					// Only one read is attempted. If it returns fewer than 32 bytes, including for
					// files shorter than that, content sniffing is skipped.
					if (in.read(bytes, 0, 32) == 32) {
						// These tests compare the leading bytes with the JPEG, PNG and GIF
						// signatures.
						if ((bytes[0] & 0xFF) == 0xFF
								&& (bytes[1] & 0xFF) == 0xD8) {
							type = "image/jpeg";
						} else if ((bytes[0] & 0xFF) == 0x89
								&& (bytes[1] & 0xFF) == 0x50
								&& (bytes[2] & 0xFF) == 0x4E
								&& (bytes[3] & 0xFF) == 0x47) {
							type = "image/png";
						} else if ((bytes[0] & 0xFF) == 'G'
								&& (bytes[1] & 0xFF) == 'I'
								&& (bytes[2] & 0xFF) == 'F'
								&& (bytes[3] & 0xFF) == '8') {
							type = "image/gif";
						} else {
							type = null;
						}
						if (type != null) {
							return type;
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				// Just forget the file type in this case.
			}
		}

		return null;
	}

	public static byte[] deflate(byte[] uncompressedBytes) {
		Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
		compressor.setInput(uncompressedBytes);
		compressor.finish();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		// deflate fills at most 1024 bytes per call, so the loop repeats until all input set by
		// finish() has been flushed.
		while (!compressor.finished()) {
			stream.write(buffer, 0, compressor.deflate(buffer));
		}
		compressor.end();
		return stream.toByteArray();
	}
}
