/*
 * Loads lazily and only once: every accessor is synchronized and calls load, which builds the
 * catalog unit from the catalog text and parses each .pro file of the library folder into a unit
 * keyed by canonical path. readEntry turns one catalog line into routine, keyword, parameter,
 * system variable, structure, field or property nodes, all with zero offsets. The manager later
 * swaps single library units through replaceLibraryUnit.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * What the interpreter brings, read from the IDL directory on first use: its catalog, the file
 * {@value #CATALOG_FILE}, as a compilation unit named {@value #CATALOG_UNIT_NAME} without file,
 * and its library, a compilation unit per .pro file under the {@value #LIB_DIR} folder.
 * <p>
 * The catalog has an entry a line; blank lines and lines starting with '#' are skipped, and
 * text after ';' is the entry's description:
 * <pre>
 * pro NAME[, Param...][, KEY=value...][, /SWITCH...]   ; description
 * function NAME[, ...]                                 ; description
 * pro CLASS::METHOD[, ...]  or  function CLASS::METHOD[, ...]
 * reserved WORD
 * sysvar !NAME                                         ; description
 * struct NAME[, TAG...][, INHERITS OTHER...]           ; a plain structure
 * class NAME[, TAG...][, INHERITS OTHER...]            ; a class
 * property CLASS::NAME[, noassist]                     ; after its class line
 * </pre>
 * A routine name starting with '.' (".COMPILE") is an executive command.
 */
public class DOMRoutineList {

	/** The catalog file, in the IDL directory. */
	public static final String CATALOG_FILE = "catalog.txt";
	/** The library folder, in the IDL directory. */
	public static final String LIB_DIR = "lib";
	/** The name of the catalog's compilation unit. */
	public static final String CATALOG_UNIT_NAME = "Core";

	private final File m_idlDir;
	private IDLCompilationUnit m_catalog;
	private LinkedHashMap<String, IDLCompilationUnit> m_library;

	/**
	 * @param idlDir The IDL directory, or null for an empty list.
	 */
	public DOMRoutineList(File idlDir) {
		m_idlDir = idlDir;
	}

	/**
	 * @return The library folder of the active manager's IDL directory, ending with a separator,
	 * or "" when it has none.
	 */
	public static String getIDLLibDir() {
		return IDLDOMManager.getActiveManager().getRoutineList().getLibDir();
	}

	/**
	 * @return The library folder, ending with a separator, or "" without IDL directory.
	 */
	public String getLibDir() {
		// The trailing separator makes the prefix test in getLibraryUnit accept only files inside
		// the folder, not a sibling folder such as "libextra" next to "lib".
		return m_idlDir == null ? "" : DOMFile.canonicalPath(new File(m_idlDir, LIB_DIR)) + File.separator;
	}

	/**
	 * @return The catalog unit (empty when there is no catalog).
	 */
	synchronized IDLCompilationUnit getCatalog() {
		load();
		return m_catalog;
	}

	/**
	 * @return The library units.
	 */
	synchronized Collection<IDLCompilationUnit> getLibrary() {
		load();
		// Returns a copy, so a caller iterating it is not affected by a later replaceLibraryUnit.
		return new ArrayList<IDLCompilationUnit>(m_library.values());
	}

	/**
	 * @param path A canonical path.
	 * @return The library unit of that file, or null.
	 */
	synchronized IDLCompilationUnit getLibraryUnit(String path) {
		// The prefix test runs before load, so asking about a path outside the library never reads
		// the IDL directory.
		if (m_idlDir == null || !path.startsWith(getLibDir())) {
			return null;
		}
		load();
		return m_library.get(path);
	}

	/**
	 * @param path A canonical path inside the library folder.
	 * @param cu Its new unit, or null when the file is gone.
	 */
	synchronized void replaceLibraryUnit(String path, IDLCompilationUnit cu) {
		load();
		if (cu == null) {
			m_library.remove(path);
		} else {
			m_library.put(path, cu);
		}
	}

	private void load() {
		// The catalog unit doubles as the loaded flag. It is set first, so even with no IDL
		// directory or no catalog file the load runs once and leaves an empty catalog and library.
		if (m_catalog != null) {
			return;
		}
		m_catalog = new IDLCompilationUnit(CATALOG_UNIT_NAME, null);
		m_library = new LinkedHashMap<String, IDLCompilationUnit>();
		if (m_idlDir == null) {
			return;
		}
		String text = IDLDOMManager.readText(new File(m_idlDir, CATALOG_FILE));
		if (text != null) {
			readCatalog(text, m_catalog);
		}
		readLibrary(new File(m_idlDir, LIB_DIR));
	}

	private void readLibrary(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Sorting fixes the order of the library units, and that order decides which of several
		// same-named structures the class graph resolves first.
		Arrays.sort(files);
		for (File f : files) {
			// Folders whose names start with '.' are not descended into.
			if (f.isDirectory() && !f.getName().startsWith(".")) {
				readLibrary(f);
			} else if (IDLDOMManager.isProFile(f.getName())) {
				String text = IDLDOMManager.readText(f);
				if (text != null) {
					DOMFile file = new DOMFile(f);
					m_library.put(file.getCanonicalPath(), IDLCompilationUnit.parse(f.getName(), file, text));
				}
			}
		}
	}

	/**
	 * Adds the entries of a catalog text to a unit.
	 * @param text The catalog text.
	 * @param core The unit receiving the entries.
	 */
	static void readCatalog(String text, IDLCompilationUnit core) {
		for (String line : text.split("\\r?\\n")) {
			readEntry(line.trim(), core);
		}
	}

	private static void readEntry(String line, IDLCompilationUnit core) {
		String description = null;
		// The description is cut off first, so a comma or '#' inside it never affects the entry;
		// an empty description becomes null.
		int semicolon = line.indexOf(';');
		if (semicolon >= 0) {
			description = line.substring(semicolon + 1).trim();
			description = description.isEmpty() ? null : description;
			line = line.substring(0, semicolon).trim();
		}
		String[] words = line.split("\\s+", 2);
		// A line holding only a kind word and no name, such as "reserved", is skipped, as is a
		// comment line.
		if (line.startsWith("#") || words.length < 2) {
			return;
		}
		String kind = words[0].toLowerCase(Locale.ROOT);
		String[] parts = words[1].split(",");
		String name = parts[0].trim();
		if (kind.equals("pro") || kind.equals("function") || kind.equals("reserved")) {
			IDLRoutine r = new IDLRoutine(core, name, kind.equals("function"), 0, 0, 0, 0);
			r.setReservedWord(kind.equals("reserved"));
			r.setDescription(description);
			for (int i = 1; i < parts.length; i++) {
				String arg = parts[i].trim();
				int equals = arg.indexOf('=');
				// Arguments are told apart by form, so ", /QUIET, COLOR=0, x" gives keywords QUIET
				// and COLOR and the parameter x; the whole argument text is also passed to each
				// keyword.
				if (arg.startsWith("/")) {
					new IDLKeyword(r, arg.substring(1), arg, 0, 0, 0, 0);
				} else if (equals > 0) {
					new IDLKeyword(r, arg.substring(0, equals).trim(), arg, 0, 0, 0, 0);
				} else if (!arg.isEmpty()) {
					new IDLParameter(r, arg, 0, 0, 0, 0);
				}
			}
		} else if (kind.equals("sysvar")) {
			new IDLSysVar(core, name, description, 0, 0, 0, 0);
		} else if (kind.equals("struct") || kind.equals("class")) {
			IDLStructure s = new IDLStructure(core, name, 0, 0, 0, 0);
			s.setClass(kind.equals("class"));
			for (int i = 1; i < parts.length; i++) {
				String[] field = parts[i].trim().split("\\s+");
				// For "INHERITS OTHER" the field is named after the inherited structure and points
				// to it. Any other part is a plain tag whose declaring structure is this one.
				if (field.length == 2 && field[0].equalsIgnoreCase("inherits")) {
					s.createField(field[1], null, true, field[1], 0, 0, 0, 0);
				} else if (!field[0].isEmpty()) {
					s.createField(field[0], null, false, name, 0, 0, 0, 0);
				}
			}
		} else if (kind.equals("property") && name.indexOf("::") > 0) {
			int colons = name.indexOf("::");
			// The class must already be in the unit, so a property line before its class line is
			// dropped; the class name is matched ignoring case.
			IDOMNode s = core.getChildOfTypeAndName(IDOMNode.STRUCTURE, name.substring(0, colons));
			if (s instanceof IDLStructure) {
				// Assist is on unless the first part after the name is "noassist", as in "property
				// myclass::color, noassist".
				boolean assist = parts.length < 2 || !parts[1].trim().equalsIgnoreCase("noassist");
				new IDLProperty((IDLStructure) s, name.substring(colons + 2), assist, 0, 0, 0, 0);
			}
		}
	}
}
