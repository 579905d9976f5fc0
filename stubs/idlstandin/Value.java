/*
 * Holds one IDL value and carries out type conversion, PRINT and HELP text, and the binary and
 * unary operators on it, each operation returning a new Value.
 */
package idlstandin;

/**
 * Part of the stand-in for the IDL interpreter (a host program that can't be had): an IDL value,
 * a scalar or a one-dimensional array of one type, or an anonymous structure.
 */
final class Value implements java.io.Serializable {

	/**
	 * Type code 6, which IDL gives to COMPLEX, has no constant here and only an empty name, and
	 * IDL's unsigned and 64-bit integer types are absent, so values of those types cannot be made
	 * in this stub.
	 */
	static final int UNDEF = 0, BYTE = 1, INT = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, STRING = 7, STRUCT = 8;
	static final String[] TYPE_NAMES = { "UNDEFINED", "BYTE", "INT", "LONG", "FLOAT", "DOUBLE", "", "STRING", "STRUCT" };

	final int m_type;
	final boolean m_array;
	final double[] m_num;
	final String[] m_str;
	final String[] m_tags;
	final Value[] m_fields;

	private Value(int type, boolean array, double[] num, String[] str, String[] tags, Value[] fields) {
		m_type = type;
		m_array = array;
		m_num = num;
		m_str = str;
		m_tags = tags;
		m_fields = fields;
	}

	static Value number(int type, double v) {
		return new Value(type, false, new double[] { wrap(type, v) }, null, null, null);
	}

	static Value numbers(int type, double[] v) {
		for (int i = 0; i < v.length; i++)
			v[i] = wrap(type, v[i]);
		return new Value(type, true, v, null, null, null);
	}

	static Value string(String s) {
		return new Value(STRING, false, null, new String[] { s }, null, null);
	}

	static Value strings(String[] s) {
		return new Value(STRING, true, null, s, null, null);
	}

	static Value struct(String[] tags, Value[] fields) {
		return new Value(STRUCT, false, null, null, tags, fields);
	}

	/** Integer types keep IDL's sizes: an INT wraps at 16 bits, a LONG at 32. */
	static double wrap(int type, double v) {
		switch (type) {
		case BYTE: return ((long) v) & 0xff;
		case INT: return (short) (long) v;
		case LONG: return (int) (long) v;
		case FLOAT: return (float) v;
		default: return v;
		}
	}

	boolean isInteger() {
		return m_type == BYTE || m_type == INT || m_type == LONG;
	}

	int size() {
		return m_type == STRING ? m_str.length : m_type == STRUCT ? 1 : m_num.length;
	}

	double num(int i) {
		if (m_type == STRING) {
			try {
				return Double.parseDouble(m_str[i].trim());
			} catch (NumberFormatException e) {
				throw new IdlError("Type conversion error: Unable to convert given STRING to a number.");
			}
		}
		if (m_type == STRUCT)
			throw new IdlError("Struct expression not allowed in this context.");
		return m_num[i];
	}

	/** One element as a scalar. */
	Value element(int i) {
		if (i < 0 || i >= size())
			throw new IdlError("Subscript range values of the form low:high must be >= 0, < size, with low <= high.");
		if (m_type == STRUCT)
			return this;
		return m_type == STRING ? string(m_str[i]) : number(m_type, m_num[i]);
	}

	/** A copy with element i replaced by v, converted to this type. */
	Value withElement(int i, Value v) {
		if (i < 0 || i >= size())
			throw new IdlError("Subscript out of range.");
		if (m_type == STRING) {
			String[] s = m_str.clone();
			s[i] = v.text(0);
			return m_array ? strings(s) : string(s[0]);
		}
		double[] d = m_num.clone();
		d[i] = v.num(0);
		return m_array ? numbers(m_type, d) : number(m_type, d[0]);
	}

	Value field(String tag) {
		if (m_type != STRUCT)
			throw new IdlError("Expression must be a structure in this context.");
		for (int i = 0; i < m_tags.length; i++)
			if (m_tags[i].equalsIgnoreCase(tag))
				return m_fields[i];
		throw new IdlError("Tag name " + tag.toUpperCase() + " is undefined for structure <Anonymous>.");
	}

	Value withField(String tag, Value v) {
		field(tag);
		Value[] f = m_fields.clone();
		for (int i = 0; i < m_tags.length; i++)
			if (m_tags[i].equalsIgnoreCase(tag))
				f[i] = v;
		return struct(m_tags, f);
	}

	boolean isTrue() {
		if (m_type == STRING)
			return m_str[0].length() > 0;
		double d = num(0);
		return isInteger() ? (((long) d) & 1) != 0 : d != 0;
	}

	/** An element as text, with no padding. */
	String text(int i) {
		if (m_type == STRING)
			return m_str[i];
		if (m_type == STRUCT)
			return format().trim();
		return formatNumber(m_type, m_num[i]).trim();
	}

	/** The value as PRINT shows it. */
	String format() {
		if (m_type == STRUCT) {
			StringBuilder b = new StringBuilder("{");
			for (Value f : m_fields)
				b.append(f.m_type == STRING && b.length() > 1 ? " " : "").append(f.format());
			return b.append("}").toString();
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < size(); i++)
			b.append(m_type == STRING ? (i > 0 ? " " : "") + m_str[i] : formatNumber(m_type, m_num[i]));
		return b.toString();
	}

	static String formatNumber(int type, double v) {
		switch (type) {
		case BYTE: return String.format("%4d", (long) v);
		case INT: return String.format("%8d", (long) v);
		case LONG: return String.format("%12d", (long) v);
		default:
			int width = type == FLOAT ? 13 : 17, digits = type == FLOAT ? 6 : 8;
			double a = Math.abs(v);
			if (a != 0 && (a >= Math.pow(10, digits) || a < 1e-4))
				return String.format("%" + width + "." + (digits - 1) + "e", v);
			int before = a < 1 ? 0 : (int) Math.floor(Math.log10(a)) + 1;
			int decimals = Math.max(0, digits - before);
			return String.format("%" + width + "." + decimals + "f" + (decimals == 0 ? "." : ""), v);
		}
	}

	/** The type and value as HELP shows them. */
	String describe() {
		String type = TYPE_NAMES[m_type];
		if (m_type == STRUCT)
			return String.format("%-10s= -> <Anonymous> Array[1]", type);
		if (m_array)
			return String.format("%-10s= Array[%d]", type, size());
		return String.format("%-10s= %s", type, m_type == STRING ? "'" + m_str[0] + "'" : text(0));
	}

	static Value binary(String op, Value a, Value b) {
		if (a.m_type == STRUCT || b.m_type == STRUCT)
			throw new IdlError("Struct expression not allowed in this context.");
		int n = a.m_array && b.m_array ? Math.min(a.size(), b.size()) : a.m_array ? a.size() : b.size();
		boolean array = a.m_array || b.m_array;
		boolean relational = op.matches("EQ|NE|LT|LE|GT|GE");
		if (a.m_type == STRING || b.m_type == STRING) {
			if (op.equals("+") || relational) {
				String[] s = new String[n];
				double[] d = new double[n];
				for (int i = 0; i < n; i++) {
					String x = a.text(a.m_array ? i : 0), y = b.text(b.m_array ? i : 0);
					s[i] = x + y;
					d[i] = compare(op, x.compareTo(y)) ? 1 : 0;
				}
				return relational ? (array ? numbers(BYTE, d) : number(BYTE, d[0])) : array ? strings(s) : string(s[0]);
			}
		}
		// The result type is at least INT, so BYTE with BYTE gives an INT here, unlike IDL, where
		// arithmetic on two BYTE operands stays BYTE and wraps at 256.
		int type = relational ? BYTE : Math.max(Math.max(a.m_type, b.m_type), INT);
		if (a.m_type == STRING || b.m_type == STRING)
			type = FLOAT;
		double[] d = new double[n];
		for (int i = 0; i < n; i++) {
			double x = a.num(a.m_array ? i : 0), y = b.num(b.m_array ? i : 0);
			d[i] = apply(op, x, y, type, a.isInteger() && b.isInteger());
		}
		return array ? numbers(type, d) : number(type, d[0]);
	}

	private static boolean compare(String op, int c) {
		switch (op) {
		case "EQ": return c == 0;
		case "NE": return c != 0;
		case "LT": return c < 0;
		case "LE": return c <= 0;
		case "GT": return c > 0;
		default: return c >= 0;
		}
	}

	private static double apply(String op, double x, double y, int type, boolean integers) {
		switch (op) {
		case "+": return x + y;
		case "-": return x - y;
		case "*": return x * y;
		case "/":
			if (integers) {
				if (y == 0)
					throw new IdlError("Program caused arithmetic error: Integer divide by 0");
				return (long) x / (long) y;
			}
			return x / y;
		case "MOD":
			if (integers && y == 0)
				throw new IdlError("Program caused arithmetic error: Integer divide by 0");
			return integers ? (long) x % (long) y : x % y;
		case "^": return Math.pow(x, y);
		case "AND": return integers ? (long) x & (long) y : (x != 0 && y != 0 ? 1 : 0);
		case "OR": return integers ? (long) x | (long) y : (x != 0 || y != 0 ? 1 : 0);
		case "XOR": return integers ? (long) x ^ (long) y : ((x != 0) != (y != 0) ? 1 : 0);
		default: return compare(op, Double.compare(x, y)) ? 1 : 0;
		}
	}

	static Value unary(String op, Value a) {
		if (a.m_type == STRING || a.m_type == STRUCT)
			throw new IdlError("Operation illegal with strings.");
		double[] d = new double[a.size()];
		for (int i = 0; i < d.length; i++)
			d[i] = op.equals("-") ? -a.m_num[i] : a.isInteger() ? ~(long) a.m_num[i] : (a.m_num[i] == 0 ? 1 : 0);
		return a.m_array ? numbers(a.m_type, d) : number(a.m_type, d[0]);
	}

	/** An array from the elements of [a, b, ...], each converted to the widest type. */
	static Value array(Value[] items) {
		int type = BYTE;
		int n = 0;
		for (Value v : items) {
			if (v.m_type == STRUCT)
				throw new IdlError("Struct expression not allowed in this context.");
			type = Math.max(type, v.m_type);
			n += v.size();
		}
		if (type == STRING) {
			String[] s = new String[n];
			int k = 0;
			for (Value v : items)
				for (int i = 0; i < v.size(); i++)
					s[k++] = v.text(i);
			return strings(s);
		}
		double[] d = new double[n];
		int k = 0;
		for (Value v : items)
			for (int i = 0; i < v.size(); i++)
				d[k++] = v.m_num[i];
		return numbers(type, d);
	}
}
