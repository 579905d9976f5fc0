/*
 * Reads a source file's text in the charset the workspace gives that file. It also turns a 0-based
 * line number into the character offset of that line, giving 0 on any failure.
 */
package com.cyroro.idldt.core.utils;

import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;

/**
 * Helpers on the text of source files.
 */
public final class CoreUtilities {

	private CoreUtilities() {
	}

	/**
	 * Reads a text file in the charset the workspace gives it: its own for a workspace file, the
	 * workspace's default for any other.
	 *
	 * @param filePath The file's path in the file system.
	 * @return Its text.
	 * @throws IOException When it cannot be read.
	 */
	public static String readFile(String filePath) throws IOException {
		// Stays the platform default when the lookup fails or the name is not a known charset.
		Charset charset = Charset.defaultCharset();
		try {
			IFile file = WorkspaceUtilities.getWorkspaceFileByOSPath(filePath);
			String name = file != null ? file.getCharset() : ResourcesPlugin.getWorkspace().getRoot().getDefaultCharset();
			charset = Charset.forName(name);
		} catch (CoreException | IllegalArgumentException | IllegalStateException e) {
			// keeps the platform's default
		}
		// The whole file is read into memory at once.
		return new String(Files.readAllBytes(Paths.get(filePath)), charset);
	}

	/**
	 * @param filePath The file's path in the file system.
	 * @param line A 0-based line number.
	 * @return The character offset at which that line of the file starts; the length of the
	 * text for a line past its end; 0 when the file cannot be read or the line is negative.
	 */
	public static int getOffsetAtLine(String filePath, int line) {
		if (filePath == null || line < 0)
			return 0;
		try {
			// Each call reads and parses the file again; nothing is cached.
			Document doc = new Document(readFile(filePath));
			if (line >= doc.getNumberOfLines())
				return doc.getLength();
			return doc.getLineOffset(line);
		} catch (IOException | BadLocationException e) {
			return 0;
		}
	}
}
