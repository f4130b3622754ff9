// Stand-in for the measurement server (which dispatches test jobs to devices and is not rebuilt): the coverage cells it
// is given, and the heat-map query over them (filters, groups, sums, precision and limit from the request headers).
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Coverage {
	private static final Pattern FILTER = Pattern.compile(
			"<filter\\s+([^>]*?)>\\s*<value>(.*?)</value>\\s*</filter>", Pattern.DOTALL);
	private static final Pattern PROJECTION = Pattern.compile("<projection\\s+([^>]*?)/?>", Pattern.DOTALL);
	private static final Pattern GROUP = Pattern.compile("<group\\s+([^>]*?)/?>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	/** The answer to one query: column names and rows of values (null for none). */
	public static final class Table {
		public final List<String> columns;
		public final List<String[]> rows;

		Table(List<String> columns, List<String[]> rows) {
			this.columns = columns;
			this.rows = rows;
		}

		public byte[] toBinData() {
			return BinDataWriter.write(columns, rows);
		}

		public byte[] toXml() {
			StringBuilder sb = Xml.begin().append("<data>\n");
			int id = 1;
			for (String[] row : rows) {
				sb.append("<resource id=\"").append(id++).append("\">\n");
				for (int i = 0; i < columns.size(); i++) {
					if (row[i] != null) {
						Xml.field(sb, columns.get(i), row[i]);
					}
				}
				sb.append("</resource>\n");
			}
			return sb.append("</data>\n").toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	private static final class Column {
		final String function;
		final String column;
		final String alias;

		Column(Map<String, String> attributes) {
			this.function = attributes.get("function");
			this.column = attributes.get("column");
			this.alias = attributes.get("alias") != null ? attributes.get("alias") : attributes.get("column");
		}
	}

	private final List<Map<String, String>> cells = new ArrayList<Map<String, String>>();

	/** Adds one cell: column name to value (e.g. mcc, mnc, latitude, longitude, precision, month, sec2G, totalDB...). */
	public synchronized void add(Map<String, ?> cell) {
		Map<String, String> copy = new LinkedHashMap<String, String>();
		for (Map.Entry<String, ?> e : cell.entrySet()) {
			if (e.getValue() != null) {
				copy.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		cells.add(copy);
	}

	public synchronized void clear() {
		cells.clear();
	}

	public synchronized int size() {
		return cells.size();
	}

	/**
	 * Answers a heat-map request from its headers (names in lower case): cells that pass every filter (a cell
	 * without the filtered column is not filtered on it) and whose precision is precisionMask, grouped by the
	 * group columns, with "sum" projections summed and other columns taken from the first cell of the group;
	 * columns the cells carry beyond those asked for are passed on as they are. At most "limit" rows (if above 0).
	 */
	public synchronized Table query(Map<String, String> headers) {
		List<String[]> filters = new ArrayList<String[]>();
		String filterXml = headers.get("filters");
		if (filterXml != null) {
			Matcher m = FILTER.matcher(filterXml);
			while (m.find()) {
				Map<String, String> attributes = attributes(m.group(1));
				filters.add(new String[] { attributes.get("column"), Xml.unescape(attributes.get("comparator")),
						Xml.unescape(m.group(2)).trim() });
			}
		}
		List<Column> groups = columns(GROUP, headers.get("groups"));
		List<Column> projections = columns(PROJECTION, headers.get("projections"));
		String precisionMask = trim(headers.get("precisionmask"));
		int limit = parseInt(headers.get("limit"), 0);

		// Select
		List<Map<String, String>> selected = new ArrayList<Map<String, String>>();
		for (Map<String, String> cell : cells) {
			boolean pass = true;
			for (String[] f : filters) {
				String value = cell.get(f[0]);
				if (value != null && !compare(value, f[1], f[2])) {
					pass = false;
					break;
				}
			}
			String precision = cell.get("precision");
			if (pass && precisionMask != null && precision != null && !numericEquals(precision, precisionMask)) {
				pass = false;
			}
			if (pass) {
				Map<String, String> copy = new LinkedHashMap<String, String>(cell);
				if (precision == null && precisionMask != null) {
					copy.put("precision", precisionMask);
				}
				selected.add(copy);
			}
		}

		// Group
		Map<List<String>, List<Map<String, String>>> grouped = new LinkedHashMap<List<String>, List<Map<String, String>>>();
		for (Map<String, String> cell : selected) {
			List<String> key = new ArrayList<String>();
			for (Column g : groups) {
				key.add(cell.get(g.column));
			}
			if (groups.isEmpty()) {
				key.add(String.valueOf(grouped.size()));
			}
			List<Map<String, String>> members = grouped.get(key);
			if (members == null) {
				members = new ArrayList<Map<String, String>>();
				grouped.put(key, members);
			}
			members.add(cell);
		}

		// Columns: groups, projections, then whatever else the cells hold
		List<String> columns = new ArrayList<String>();
		List<Column> sources = new ArrayList<Column>();
		for (Column c : groups) {
			if (!columns.contains(c.alias)) {
				columns.add(c.alias);
				sources.add(c);
			}
		}
		for (Column c : projections) {
			if (!columns.contains(c.alias)) {
				columns.add(c.alias);
				sources.add(c);
			}
		}
		TreeSet<String> extra = new TreeSet<String>();
		for (Map<String, String> cell : selected) {
			extra.addAll(cell.keySet());
		}
		for (Column c : sources) {
			extra.remove(c.column);
			extra.remove(c.alias);
		}
		for (String name : extra) {
			columns.add(name);
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			attributes.put("column", name);
			sources.add(new Column(attributes));
		}

		List<String[]> rows = new ArrayList<String[]>();
		for (List<Map<String, String>> members : grouped.values()) {
			if (limit > 0 && rows.size() >= limit) {
				break;
			}
			String[] row = new String[columns.size()];
			for (int i = 0; i < sources.size(); i++) {
				Column c = sources.get(i);
				row[i] = "sum".equalsIgnoreCase(c.function) ? sum(members, c.column) : first(members, c.column);
			}
			rows.add(row);
		}
		return new Table(columns, rows);
	}

	private static List<Column> columns(Pattern pattern, String xml) {
		List<Column> result = new ArrayList<Column>();
		if (xml != null) {
			Matcher m = pattern.matcher(xml);
			while (m.find()) {
				Map<String, String> attributes = attributes(m.group(1));
				if (attributes.get("column") != null) {
					result.add(new Column(attributes));
				}
			}
		}
		return result;
	}

	private static Map<String, String> attributes(String text) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find()) {
			attributes.put(m.group(1), Xml.unescape(m.group(2)));
		}
		return attributes;
	}

	private static String first(List<Map<String, String>> members, String column) {
		for (Map<String, String> cell : members) {
			if (cell.get(column) != null) {
				return cell.get(column);
			}
		}
		return null;
	}

	/** Sum of the column over the group: whole numbers stay whole; null when no member has the column. */
	private static String sum(List<Map<String, String>> members, String column) {
		long longSum = 0;
		double doubleSum = 0;
		boolean whole = true;
		boolean any = false;
		for (Map<String, String> cell : members) {
			String value = trim(cell.get(column));
			if (value == null || value.isEmpty()) {
				continue;
			}
			any = true;
			try {
				long v = Long.parseLong(value);
				longSum += v;
				doubleSum += v;
			} catch (NumberFormatException e) {
				whole = false;
				doubleSum += Double.parseDouble(value);
			}
		}
		if (!any) {
			return null;
		}
		return whole ? Long.toString(longSum) : Double.toString(doubleSum);
	}

	private static boolean compare(String value, String comparator, String bound) {
		int c;
		try {
			c = Double.compare(Double.parseDouble(value.trim()), Double.parseDouble(bound));
		} catch (NumberFormatException e) {
			c = value.trim().compareTo(bound);
		}
		switch (comparator.trim()) {
		case ">":
			return c > 0;
		case "<":
			return c < 0;
		case ">=":
			return c >= 0;
		case "<=":
			return c <= 0;
		case "=":
		case "==":
			return c == 0;
		case "!=":
		case "<>":
			return c != 0;
		default:
			return true;
		}
	}

	private static boolean numericEquals(String a, String b) {
		return compare(a, "=", b.trim());
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
