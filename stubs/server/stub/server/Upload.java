// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): one file PUT to it
// (a log-packet zip on the hosting URL, or the body of an HTTP upload test).
package stub.server;

import java.util.Arrays;

public final class Upload {
	/** Request path and the file name taken from its last segment (or a made-up name when the path has none). */
	public final String path;
	public final String name;
	public final String contentType;
	/** The Content-MD5 header as sent (the app sends it in base64), or null. */
	public final String contentMd5;
	public final String platform;
	public final long receivedAt;
	/** Total bytes received, and the bytes kept (all of them up to the keep limit). */
	public final long size;
	private final byte[] content;

	Upload(String path, String name, String contentType, String contentMd5, String platform, long receivedAt,
			long size, byte[] content) {
		this.path = path;
		this.name = name;
		this.contentType = contentType;
		this.contentMd5 = contentMd5;
		this.platform = platform;
		this.receivedAt = receivedAt;
		this.size = size;
		this.content = content;
	}

	public byte[] getContent() {
		return Arrays.copyOf(content, content.length);
	}

	/** True when every byte received was kept. */
	public boolean isComplete() {
		return content.length == size;
	}

	@Override
	public String toString() {
		return "Upload[" + path + ", " + size + " bytes, " + contentType + "]";
	}
}
