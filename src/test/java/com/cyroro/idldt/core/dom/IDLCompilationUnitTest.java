/*
 * Parses one IDL text with IDLDOMManager.temporaryParseString and checks the tree it gives. It
 * looks at routines with their names, parameters, keywords and doc, at structures and fields from
 * a class definition, at properties, the main program, lookups by offset, and recovery from
 * faults. Ranges are checked by cutting SOURCE with text, and offsets are found in SOURCE with at,
 * so editing the text moves every expected position with it.
 */
package com.cyroro.idldt.core.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLRoutine;

import org.junit.jupiter.api.Test;

/**
 * Parsing of .pro texts into compilation units.
 */
public class IDLCompilationUnitTest {

	/**
	 * The text holds traps for the parser: end inside a comment that has a quote, an unclosed
	 * string, continuations with $, blank and comment-only lines, a double quote before digits,
	 * nested begin and end, a case with an else block, IDLdoc above and below headers, a class
	 * definition with a nested structure, and a main program followed by a stray line.
	 */
	private static final String SOURCE = ";+\n; Adds two numbers.\n;\n; :Params:\n;    a : in, required\n"
			+ ";       The first number.\n;    b : in\n;       The second.\n;-\n"
			+ "function add, a, b, VERBOSE=verbose\n"
			+ "  s = a + b ; it's 'end'\n  msg = 'left open\n  t = 1 + $ rest ignored (\n\n  ; skipped\n    2\n"
			+ "  if keyword_set(verbose) then begin\n    print, 'sum = ', $ ; more\n      s\n"
			+ "  endif else begin\n    s = \"17 & t = 'a;b'\n  endelse\n"
			+ "  case s of\n    1: print, 'one'\n    else: begin\n      print, 'other'\n    end\n  endcase\n"
			+ "  return, s\nend\n\n"
			+ "; Draws the shape.\npro shape::draw, x, y, _EXTRA=extra\n  self.x = x\nend\n"
			+ "pro shape::getproperty, COLOR=color, _REF_EXTRA=ex\n;+\n; Gets properties.\n;-\nend ; of getproperty\n"
			+ "pro shape::setproperty, COLOR=color, THICK=thick\nend\n"
			+ "pro shape__define\n  void = {shape, INHERITS base, x: 0.0, $\n    pt: {point, px: 0L, py: 0L}}\nend\n"
			+ "s = {shape}\nend\nignored = 1\n";

	/**
	 * Gives the first occurrence, so each argument must be unique in SOURCE or first where it is
	 * meant.
	 */
	private static int at(String text) {
		return SOURCE.indexOf(text);
	}

	/**
	 * Cuts out the part of SOURCE from the range's offset to offset plus length.
	 */
	private static String text(ISourceCodeRange range) {
		return SOURCE.substring(range.getOffset(), range.getOffset() + range.getLength());
	}

	@Test
	public void parsesRoutinesStructuresAndMainProgram() {
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString(SOURCE);
		IIDLRoutine[] routines = cu.getRoutines();
		// The five routines are add, the three shape methods and shape__define; the main program
		// is no routine.
		assertEquals(5, routines.length);
		IIDLRoutine add = routines[0];
		assertEquals("add", text(add.getNameRange()));
		assertTrue(add.isFunction() && !add.isClassMethod());
		assertTrue(text(add.getSourceRange()).startsWith("function add"));
		// add's end is found only if the quoted comment, the open string, the continuations and
		// the nested blocks are all skipped.
		assertTrue(text(add.getSourceRange()).endsWith("return, s\nend"), "strings, blocks and case end inside");
		assertEquals("a", add.getParameters()[0].getElementName());
		// VERBOSE is a keyword, not a parameter, so add has 2 parameters.
		assertEquals(2, add.getNumberOfParameters());
		IIDLKeyword verbose = add.getKeywords()[0];
		assertEquals("VERBOSE", verbose.getElementName());
		assertEquals("VERBOSE=verbose", text(verbose.getSourceRange()));
		assertSame(add, verbose.getParent());
		assertSame(cu, add.getCompilationUnit());
		// add has IDLdoc between ;+ and ;-. Being a function, its doc string shows a call form
		// starting with Result =.
		assertTrue(((IDLRoutine) add).hasIDLDOC());
		String doc = add.getDocString(false);
		assertTrue(doc.contains("Result = add(a, b, VERBOSE=verbose)") && doc.contains("The first number."), doc);

		IIDLRoutine draw = routines[1];
		// For a method the name range covers class::name, while getRoutineName gives only the
		// method part.
		assertEquals("shape::draw", text(draw.getNameRange()));
		assertEquals("draw", draw.getRoutineName());
		assertTrue(draw.isClassMethod() && !draw.isFunction());
		// The plain comment above draw is no IDLdoc, yet its doc string asked for with true still
		// holds that comment.
		assertFalse(((IDLRoutine) draw).hasIDLDOC());
		assertTrue(draw.getDocString(true).contains("Draws the shape."));
		assertTrue(((IDLRoutine) routines[2]).hasIDLDOC(), "IDLdoc below the header");
		assertTrue(routines[2].getDocString(false).contains("Gets properties."));
		assertFalse(routines[3].getDocString(false).contains("of getproperty"), "a comment after code is no doc");

		IIDLStructure[] structures = cu.getStructures();
		// The class shape and the nested structure point are both found, and only shape counts as
		// a class.
		assertEquals(2, structures.length);
		IIDLStructure shape = structures[0];
		assertTrue(shape.isClass());
		assertSame(cu, shape.getParent());
		assertEquals("shape", text(shape.getNameRange()));
		IIDLField[] fields = shape.getFields();
		assertEquals(3, fields.length);
		// The INHERITS entry is the first field and names base.
		assertTrue(fields[0].isInherit());
		assertEquals("base", fields[0].getInheritedStructure());
		// A field's description is its initial value text, 0.0 for x.
		assertEquals("0.0", fields[1].getDescription());
		assertEquals("point", structures[1].getElementName());
		assertFalse(structures[1].isClass());
		IIDLProperty[] properties = shape.getProperties();
		// COLOR appears in both getproperty and setproperty and is used in content assist. THICK
		// appears only in setproperty and is not.
		assertEquals("COLOR", properties[0].getElementName());
		assertTrue(properties[0].useInContentAssist());
		assertEquals("THICK", properties[1].getElementName());
		assertFalse(properties[1].useInContentAssist());

		assertTrue(cu.hasMainProg());
		// The main program runs from the first statement after the last routine up to its end,
		// leaving the stray line out.
		assertEquals("s = {shape}\nend", text(cu.getMainProgSourceRange()));
		// Lookup by name ignores case: SHAPE__DEFINE finds shape__define.
		assertSame(routines[4], cu.getChildOfTypeAndName(IDOMNode.ROUTINE, "SHAPE__DEFINE"));
	}

	@Test
	public void findsElementsByOffset() {
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString(SOURCE);
		// Two characters into VERBOSE= lies inside the keyword, whose routine ancestor is add.
		IDOMNode keyword = cu.getElementAt(at("VERBOSE=") + 2);
		assertEquals(IDOMNode.KEYWORD, keyword.getElementType());
		assertEquals("add", keyword.getAncestor(IDOMNode.ROUTINE).getElementName());
		// An offset in the nested structure gives its field, whose parent is point and whose
		// routine is shape__define.
		IDOMNode field = cu.getElementAt(at("px:"));
		assertEquals(IDOMNode.FIELD, field.getElementType());
		assertEquals("point", field.getParent().getElementName());
		assertEquals("shape__define", field.getAncestor(IDOMNode.ROUTINE).getElementName());
		// An offset in a routine's body outside any child gives the routine, and one in the main
		// program gives the compilation unit itself.
		assertEquals(IDOMNode.ROUTINE, cu.getElementAt(at("self.x")).getElementType());
		assertEquals(IDOMNode.COMPILATION_UNIT, cu.getElementAt(at("s = {shape}")).getElementType());
		assertNull(cu.getElementAt(at("s = {shape}")).getAncestor(IDOMNode.ROUTINE), "the main program is in no routine");
		// Beyond the end of the text there is no element.
		assertNull(cu.getElementAt(SOURCE.length() + 5));
		assertNull(cu.getRoutineAt(at("s = {shape}")));
		assertEquals("add", cu.getRoutineAt(at("endcase")).getElementName());
		// Four characters into end followed by two newlines is the blank line after add, and add
		// is the closest routine. One character before draw's header, draw is closest.
		assertEquals("add", cu.getRoutineClosestTo(at("end\n\n;") + 4).getElementName());
		assertEquals("shape::draw", cu.getRoutineClosestTo(at("pro shape::draw") - 1).getElementName());
	}

	@Test
	public void keepsWhatPrecedesAFault() {
		// b's begin never closes before the text ends. b still gets a range ending right after its
		// last x, and no main program is made.
		String unclosed = "forward_function b\npro a\nend\npro b, x\n  if x then begin\n    print, x\n";
		IIDLCompilationUnit cu = IDLDOMManager.temporaryParseString(unclosed);
		assertEquals(2, cu.getRoutines().length);
		ISourceCodeRange b = cu.getRoutines()[1].getSourceRange();
		assertEquals(unclosed.lastIndexOf("x") + 1, b.getOffset() + b.getLength());
		assertFalse(cu.hasMainProg());

		String[] faults = { "pro a\nend\npro b\n  if x then begin\npro c\nend\n", // header in an open routine
				"pro a\nend\npro b\n  x = (1 + [2)]\nend\npro c\nend\n", // unbalanced brackets
				"pro a\nend\npro b\n  endif\nend\npro c\nend\n", // END form closing no block
				"pro a\nend\npro b, \nend\npro c\nend\n" }; // malformed header
		for (String text : faults) {
			IIDLRoutine[] routines = IDLDOMManager.temporaryParseString(text).getRoutines();
			// a starts at 0, so a length reaching just past its end shows a survived whole. In
			// every case the parse stops before c.
			assertEquals("a", routines[0].getElementName(), text);
			assertEquals(text.indexOf("end") + 3, routines[0].getSourceRange().getLength(), text);
			assertFalse(routines[routines.length - 1].getElementName().equals("c"), text);
		}
		// The doubled comma must not count as a fault, so a is still the one routine found.
		assertEquals(1, IDLDOMManager.temporaryParseString("pro a\n  defsysv, '!x', , 1\nend\n").getRoutines().length,
				"a system variable without a value is no fault");
	}
}
