// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): XML helpers for the
// <data><resource><field id="..."><value>...</value></field> documents the app sends and parses.
package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Xml {

	/** One field of a request body: the app writes these with plain string formatting, so they are read tolerantly. */
	private static final Pattern FIELD = Pattern.compile(
			"<field\\s+id\\s*=\\s*\"([^\"]*)\"\\s*>\\s*<value>(.*?)</value>\\s*</field>", Pattern.DOTALL);

	private Xml() {
	}

	/** The field id/value pairs of a request body, in document order (a repeated id keeps its last value). */
	public static Map<String, String> readFields(String body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (body == null) {
			return fields;
		}
		Matcher m = FIELD.matcher(body);
		while (m.find()) {
			fields.put(unescape(m.group(1)), unescape(m.group(2)));
		}
		return fields;
	}

	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescape(String text) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Appends {@code <field id="id"><value>value</value></field>}. */
	public static StringBuilder field(StringBuilder sb, String id, Object value) {
		sb.append("<field id=\"").append(escape(id)).append("\"><value>")
				.append(escape(value == null ? "" : String.valueOf(value))).append("</value></field>\n");
		return sb;
	}

	public static StringBuilder begin() {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	/** Encodes a JSON string literal, quotes included. */
	public static String jsonString(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
