/*
 * Builds a temporary IDL directory holding a routine catalog and a library file, then parses one
 * user file full of classes, methods and a system variable, and checks what IDLDOMManager finds
 * for different combinations of search flags. setUp writes the catalog and the library before the
 * manager is created on that directory. It parses the user file afterwards, so the user-file
 * findings exist before any test runs. The graph test makes this manager the active one for
 * DOMStructureGraph and restores the previous one in finally. The listener test checks that
 * parsing again, including after deletion, notifies listeners and replaces what the file
 * contributed.
 */
package com.cyroro.idldt.core.dom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.internal.dom.DOMRoutineList;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finding routines, structures and system variables through the manager's flags, and the class
 * graph, over user files, a library and a catalog made in a temporary IDL directory.
 */
public class IDLDOMManagerTest {

	/**
	 * Each catalog line has a kind word, a name, optional arguments after commas and an optional
	 * description after a semicolon. The tests read back the "Writes values" description,
	 * IMPLIED_PRINT as keyword index 1 (after FORMAT), the INHERITS link of IDLgrModel and the
	 * noassist mark on PARENT.
	 */
	private static final String CATALOG = "# test catalog\n"
			+ "pro PRINT, Value, FORMAT=value, /IMPLIED_PRINT ; Writes values\n"
			+ "function SIN, X ; Sine\n"
			+ "reserved BEGIN\n"
			+ "pro .COMPILE, File\n"
			+ "sysvar !DIR ; Installation directory\n"
			+ "sysvar !DTOR ; obsolete\n"
			+ "class IDLitComponent, NAME\n"
			+ "class IDLgrModel, INHERITS IDLitComponent\n"
			+ "property IDLgrModel::HIDE\n"
			+ "property IDLgrModel::PARENT, noassist\n"
			+ "function IDLgrModel::GetByName, Name\n";

	/**
	 * JUnit gives each test a fresh temporary directory, so nothing written by one test is seen by
	 * the next.
	 */
	@TempDir
	Path m_dir;
	private IDLDOMManager m_manager;
	/**
	 * Kept so tests can parse the same file again and compare its canonical path with what the
	 * manager reports.
	 */
	private File m_shapes;

	/**
	 * Creates any missing parent directories first, so nested names such as idl/lib/libsum.pro
	 * work, then writes the text, replacing an existing file.
	 */
	private File write(String name, String text) throws IOException {
		File f = m_dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	/**
	 * Keeps the manager's result order, so array assertions check both which names are found and
	 * how they are sorted.
	 */
	private static String[] names(IDOMNode[] nodes) {
		return Arrays.stream(nodes).map(IDOMNode::getElementName).toArray(String[]::new);
	}

	@BeforeEach
	public void setUp() throws IOException {
		write("idl/" + DOMRoutineList.CATALOG_FILE, CATALOG);
		// The library adds libsum and a lowercase print, which the prefix search below lists next
		// to the catalog's PRINT.
		write("idl/lib/libsum.pro", "function libsum, a\n  return, a\nend\npro print\nend\n");
		m_manager = new IDLDOMManager(m_dir.resolve("idl").toFile());
		// The user file defines base, then shape (inheriting base, with methods draw and area and
		// a defsysv of !shape_count), then circle (inheriting both shape and the catalog class
		// IDLgrModel), then loop_a and loop_b (which inherit each other), and finally print_all.
		m_shapes = write("user/shapes.pro", "pro base__define\n  v = {base, id: 0L}\nend\n"
				+ "pro shape::draw\nend\nfunction shape::area\n  return, 0\nend\n"
				+ "pro shape__define\n  v = {shape, INHERITS base, x: 0.0}\n  defsysv, '!shape_count', 0L\nend\n"
				+ "pro circle__define\n  v = {circle, INHERITS shape, INHERITS IDLgrModel, r: 1.0}\nend\n"
				+ "pro loop_a__define\n  v = {loop_a, INHERITS loop_b, q: 0}\nend\n"
				+ "pro loop_b__define\n  v = {loop_b, INHERITS loop_a, q: 0}\nend\n"
				+ "pro print_all, list\nend\n");
		// Parsed synchronously, so every user-file routine, structure and system variable exists
		// before a test starts.
		m_manager.parseCompilationUnitNow(m_shapes);
	}

	@Test
	public void findsRoutinesByNameKindAndSource() {
		// "PRI" matches regardless of case and yields, in order, the library's print, the
		// catalog's PRINT and the user's print_all.
		int procedures = IIDLDOMManager.FIND_PROCEDURES | IIDLDOMManager.FIND_PREFIX;
		assertArrayEquals(new String[] { "print", "PRINT", "print_all" }, names(m_manager.findRoutines("PRI", procedures)));
		// With only FIND_IN_CATALOG the single hit has no file name and carries the description
		// and keywords of its catalog line.
		IIDLRoutine[] exact = m_manager.findRoutines("print", IIDLDOMManager.FIND_IN_CATALOG);
		assertEquals(1, exact.length);
		assertNull(exact[0].getFilename());
		assertEquals("Writes values", exact[0].getDescription());
		assertEquals("IMPLIED_PRINT", exact[0].getKeywords()[1].getElementName());
		// The user file has print_all but no routine named exactly print, so this search is empty.
		assertEquals(0, m_manager.findRoutines("print", IIDLDOMManager.FIND_IN_USER_FILES).length);
		// Flags of 0 still find libsum. isRoutineFromIDLLibDir is true for it and false for the
		// catalog routine.
		assertTrue(m_manager.isRoutineFromIDLLibDir(m_manager.findRoutines("libsum", 0)[0]));
		assertFalse(m_manager.isRoutineFromIDLLibDir(exact[0]));
		// The lowercase "begin" finds the catalog's reserved BEGIN, which reports itself as a
		// reserved word.
		assertTrue(m_manager.findRoutines("begin", 0)[0].isReservedWord());

		// As the callers compose them: all functions on the path (638), a method prefix (639),
		// a method name without its class (hover of "obj->area": 0x72 | 0x400 | 8).
		assertArrayEquals(new String[] { "IDLgrModel::GetByName", "libsum", "shape::area", "SIN" },
				names(m_manager.findRoutines("", 638)));
		// The prefix "Shape::" matches the methods of the class declared as lowercase shape, and
		// the results are sorted.
		assertArrayEquals(new String[] { "shape::area", "shape::draw" }, names(m_manager.findRoutines("Shape::", 639)));
		assertArrayEquals(new String[] { "shape::area" }, names(m_manager.findRoutines("area", 0x72 | 0x400 | 8)));
		// Dropping 0x400, or using 4 instead of 8, finds nothing. Both parts are needed for a bare
		// method name to match.
		assertEquals(0, m_manager.findRoutines("area", 0x72 | 8).length);
		assertEquals(0, m_manager.findRoutines("area", 0x72 | 0x400 | 4).length);
		// The name argument is not used here; the test expects twelve routines across catalog,
		// library and user file.
		assertEquals(12, m_manager.findRoutines("ignored", IIDLDOMManager.FIND_ALL_NAMES | IIDLDOMManager.FIND_PLAIN).length);
	}

	@Test
	public void findsStructuresClassesAndSystemVariables() throws IOException {
		// The uppercase name finds the one user structure, which is a class, and its file name is
		// the user file's canonical path.
		IIDLStructure[] shape = m_manager.findStructures("SHAPE", 127);
		assertEquals(1, shape.length);
		assertTrue(shape[0].isClass());
		assertEquals(m_shapes.getCanonicalFile().getPath(), shape[0].getFilename());
		// The catalog classes come back in the order the catalog lists them, not sorted.
		assertArrayEquals(new String[] { "IDLitComponent", "IDLgrModel" },
				names(m_manager.findStructures("", IIDLDOMManager.FIND_PREFIX | IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_CATALOG)));
		// FIND_PLAIN alone finds no structure, even though shape exists.
		assertEquals(0, m_manager.findStructures("shape", IIDLDOMManager.FIND_PLAIN).length);
		IIDLProperty[] properties = m_manager.findStructures("idlgrmodel", 40)[0].getProperties();
		// The properties keep catalog order: HIDE is offered in content assist, while PARENT,
		// marked noassist, is not.
		assertTrue(properties[0].useInContentAssist());
		assertFalse(properties[1].useInContentAssist());
		// Merges user and catalog class names, sorted without regard to case.
		assertArrayEquals(new String[] { "base", "circle", "IDLgrModel", "IDLitComponent", "loop_a", "loop_b", "shape" },
				m_manager.getClassNames());
		// Passing true narrows the seven class names to five.
		assertEquals(5, m_manager.getClassNames(true).length);
		// The catalog's system variables and the one the user file creates with defsysv all come
		// back, including !DTOR despite its "obsolete" description.
		assertArrayEquals(new String[] { "!DIR", "!DTOR", "!shape_count" }, names(m_manager.findSystemVariables("", 0x30 | 0x800)));
		assertArrayEquals(new String[] { "!DIR", "!DTOR" }, names(m_manager.findSystemVariables("D", 0x30 | 0x200)));
		// A user system variable's description is the initial-value text from its defsysv call,
		// here "0L". The uppercase name with "!" still finds it.
		assertEquals("0L", m_manager.findSystemVariables("!SHAPE_COUNT", 0x10)[0].getDescription());
	}

	@Test
	public void buildsTheClassGraph() throws IOException {
		// The graph lookups below use the active manager. The previous one is put back in finally
		// so later tests do not see this temporary manager.
		IDLDOMManager previous = IDLDOMManager.setActiveManager(m_manager);
		try {
			GraphNode shape = DOMStructureGraph.findNodeByStructure(m_manager.findStructures("shape", 0)[0]);
			assertArrayEquals(new String[] { "base" }, shape.m_superclasses.stream().map(GraphNode::toString).toArray());
			assertArrayEquals(new String[] { "circle" }, shape.m_subclasses.stream().map(GraphNode::toString).toArray());
			GraphNode circle = shape.m_subclasses.get(0);
			// Superclasses keep declaration order: shape at index 0, and IDLgrModel at index 1,
			// whose own superclass comes from the catalog's INHERITS line.
			assertEquals("IDLgrModel", circle.m_superclasses.get(1).toString());
			assertEquals("IDLitComponent", circle.m_superclasses.get(1).m_superclasses.get(0).toString());
			GraphNode loopA = DOMStructureGraph.findNodeByStructure(m_manager.findStructures("loop_a", 0)[0]);
			// Of the two links between loop_a and loop_b, the graph keeps only one, so loop_a has
			// exactly one neighbour in total.
			assertEquals(1, loopA.m_superclasses.size() + loopA.m_subclasses.size(), "a cycle keeps one edge");

			// After a new parse of the file, a structure of the old parse still finds its new node.
			IIDLStructure old = shape.m_structure;
			// A second parse creates new nodes. findNodeByStructure must still map the structure
			// object of the earlier parse to the new node.
			m_manager.parseCompilationUnitNow(m_shapes);
			GraphNode renewed = DOMStructureGraph.findNodeByStructure(old);
			assertFalse(renewed == shape);
			assertEquals("shape", renewed.toString());
		} finally {
			IDLDOMManager.setActiveManager(previous);
		}
	}

	@Test
	public void parsesAgainAndTellsListeners() throws IOException {
		// A one-element array, so the listener lambda can change the count.
		int[] calls = { 0 };
		m_manager.addListener(manager -> calls[0]++);
		File other = write("user/other.pro", "pro one\nend\n");
		// Asking for a file not yet parsed returns its routines. Listeners are not told of this,
		// as the count is only one after the explicit parse below.
		assertEquals("one", m_manager.getCompilationUnit(other).getRoutines()[0].getElementName());
		// Changing the file on disk alone changes nothing until parseCompilationUnitNow reads it
		// again.
		Files.writeString(other.toPath(), "pro one\nend\nfunction two\n  return, 2\nend\n");
		m_manager.parseCompilationUnitNow(other);
		assertEquals(1, calls[0]);
		assertEquals(2, m_manager.getCompilationUnit(other).getRoutines().length);
		assertEquals(1, m_manager.findRoutines("two", IIDLDOMManager.FIND_FUNCTIONS).length);
		// Parsing a deleted file notifies listeners a second time and removes its routines and its
		// compilation unit.
		other.delete();
		m_manager.parseCompilationUnitNow(other);
		assertEquals(2, calls[0]);
		assertEquals(0, m_manager.findRoutines("two", 0).length);
		assertNull(m_manager.getCompilationUnit(other));
	}
}
