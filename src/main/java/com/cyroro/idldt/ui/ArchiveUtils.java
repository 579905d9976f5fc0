/*
 * Builds JAR or ZIP archives from a directory tree and unpacks a JAR into a directory. Both create
 * methods go through createArchiveFromDirectory, which picks the stream type by flag.
 * archiveDirectory then walks the tree recursively, and for each file it opens an entry, copies
 * the bytes and closes the entry, in that order. Extraction reads the JAR twice: once through
 * JarFile to collect entry sizes by name, then as a stream to write each entry. Names that would
 * resolve outside the target directory are skipped.
 */
package com.cyroro.idldt.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for creating jar and zip files
 */
public class ArchiveUtils {
	/**
	 * Creates a JAR file out of a directory
	 *
	 * @param inputDir
	 *            - The input directory, must exist
	 * @param outputPath
	 *            - The output jar file area
	 * @throws Exception
	 */
	public static void createJarFromDirectory(String inputDir, String outputPath) throws Exception {
		createArchiveFromDirectory(inputDir, outputPath, JAR_FILE);
	}

	/**
	 * Creates a zip file out of a directory
	 *
	 * @param inputDir
	 *            - The input directory, must exist
	 * @param outputPath
	 *            - The output zip file area
	 * @throws Exception
	 */
	public static void createZipFromDirectory(String inputDir, String outputPath) throws Exception {
		createArchiveFromDirectory(inputDir, outputPath, ZIP_FILE);
	}

	/**
	 * Type flags for createArchiveFromDirectory; any other value creates an empty output file and
	 * writes no archive.
	 */
	private static int JAR_FILE = 0;
	private static int ZIP_FILE = 1;

	private static void createArchiveFromDirectory(String inputDir, String outputPath, int type) throws IOException,
			Exception {
		FileOutputStream fos = new FileOutputStream(outputPath);
		ZipOutputStream zos = null;
		if (type == ZIP_FILE)
			zos = new ZipOutputStream(fos);
		else if (type == JAR_FILE)
			zos = new JarOutputStream(fos);

		if (zos != null) {
			File dir = new File(inputDir);
			// A missing or non-directory input still yields an archive with no entries, because
			// the stream is closed below either way.
			if (dir.exists() && dir.isDirectory())
				archiveDirectory(zos, dir, inputDir);

			zos.close();
		}
	}

	private static void archiveDirectory(ZipOutputStream zos, File directory, String theBaseDir) throws Exception {
		String baseDir = theBaseDir;
		if (!directory.isDirectory() || !directory.exists())
			return;

		File[] list = directory.listFiles();
		// The trailing separator keeps baseDir.length() - 1 in addFileEntry pointing at that
		// separator. Subdirectories get the same base, so nested files keep paths relative to the
		// top directory, such as sub/a.txt.
		if (!baseDir.endsWith(File.separator))
			baseDir += File.separator;
		for (int index = 0; index < list.length; index++) {
			if (list[index].isDirectory()) {
				archiveDirectory(zos, list[index], baseDir);
			} else {
				addFileEntry(zos, list[index], baseDir);
				// The entry must be open before its bytes are written, and closeEntry ends it
				// before the next putNextEntry.
				addFileToArchive(zos, list[index]);
				zos.closeEntry();
			}
		}
	}

	private static String m_fileSep = System.getProperty("file.separator");

	private static void addFileEntry(ZipOutputStream zos, File file, String baseDir) throws IOException {
		// Example: baseDir "/tmp/in/" has length 8, so file "/tmp/in/a/b.txt" becomes "/a/b.txt"
		// with forward slashes, and the loop strips the leading slash to give "a/b.txt".
		String fileEntry = file.getPath().substring(baseDir.length() - 1).replace(File.separatorChar, '/');
		while (fileEntry.startsWith("/"))
			fileEntry = fileEntry.substring(1);

		addFileEntry(zos, fileEntry, file.lastModified());
	}

	public static void addFileEntry(ZipOutputStream zos, String fileEntry, long lastModified) throws IOException {
		ZipEntry zipEntry;
		// A JarOutputStream gets JarEntry objects and any other stream gets plain ZipEntry; either
		// way the file's modification time is recorded on the entry.
		if (zos instanceof JarOutputStream) {
			zipEntry = new JarEntry(fileEntry);
		} else {
			zipEntry = new ZipEntry(fileEntry);
		}
		zipEntry.setTime(lastModified);
		zos.putNextEntry(zipEntry);
	}

	public static void addFileToArchive(ZipOutputStream zos, File file) throws IOException {
		FileInputStream fis;
		fis = new FileInputStream(file.getPath());
		addFileToArchive(zos, fis);
	}

	/**
	 * Copies the input stream into the current archive entry and closes the
	 * input stream
	 *
	 * @param zos
	 *            the output zip stream
	 * @param inStream
	 *            the input stream to be added to the output archive
	 * @throws IOException
	 */
	public static void addFileToArchive(ZipOutputStream zos, InputStream inStream) throws IOException {
		// Copies in 1024-byte chunks, and a read result of zero or less ends the loop; the input
		// stream is closed afterwards, but the archive entry is left open for the caller.
		byte[] buffer = new byte[1024];
		int nRead;

		while (true) {
			nRead = inStream.read(buffer, 0, buffer.length);
			if (nRead <= 0)
				break;
			zos.write(buffer, 0, nRead);
		}

		inStream.close();
	}

	public static void extractJarResourcesIntoDirectory(String targetDir, String jarFileName) {
		try {
			// Streamed entries can report size -1, so sizes from the JAR's central directory are
			// collected first by name and used as the fallback below.
			Hashtable<String, Integer> htSizes = new Hashtable<String, Integer>();
			JarFile jf = new JarFile(jarFileName);

			for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
				JarEntry ze = e.nextElement();
				htSizes.put(ze.getName(), new Integer((int) ze.getSize()));
			}
			jf.close();

			FileInputStream fis = new FileInputStream(jarFileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			JarInputStream jis = new JarInputStream(bis);
			JarEntry je = null;

			while ((je = jis.getNextJarEntry()) != null) {
				// Entry names containing ".." or similar that would land outside targetDir are
				// reported and skipped.
				if (!isInsideDirectory(targetDir, targetDir + m_fileSep + je.getName())) {
					System.out.println("Skipping entry outside target directory: " + je.getName());
					continue;
				}
				if (je.isDirectory()) {
					String tmpFolderName = targetDir + m_fileSep + je.getName();
					File tempFolder = new File(tmpFolderName);
					if (!tempFolder.isDirectory() && !tempFolder.mkdir()) {
						System.out.println("Unable to create directory: " + tmpFolderName);
						return;
					}
				}
				int size = (int) je.getSize();

				if (size == -1) size = htSizes.get(je.getName()).intValue();

				byte[] b = new byte[size];
				int rb = 0;
				int chunk = 0;
				// A single read may return fewer bytes than asked, so reading repeats until the
				// buffer is full or the stream ends.
				while ((size - rb) > 0) {
					chunk = jis.read(b, rb, size - rb);
					if (chunk == -1) break;
					rb += chunk;
				}

				String fname = targetDir + m_fileSep + je.getName();
				createResourceOnFileSystem(b, fname);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both paths are canonicalized, and the base gets a trailing separator so a sibling such as
	 * /out2 does not match /out. For example, base /out and name ../data/x resolve to /out/ and
	 * /data/x, which fails the prefix test, while a name resolving to the base itself passes the
	 * second test.
	 */
	private static boolean isInsideDirectory(String baseDir, String fname) throws IOException {
		String base = new File(baseDir + m_fileSep).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		String path = new File(fname).getCanonicalPath();
		return path.startsWith(base) || (path + File.separator).equals(base);
	}

	/**
	 * Missing parent directories are created first; if that fails, a message is printed and
	 * nothing is written, otherwise the whole array is written to the file.
	 */
	private static void createResourceOnFileSystem(byte[] b, String fname) {
		try {
			File f = new File(fname);
			File dir = new File(f.getParent());
			if (!dir.exists()){
				if (!dir.mkdirs()){
					System.out.println("Unable to create dir: " +f.getParent());
					return;
				}
			}
			FileOutputStream fos = new FileOutputStream(fname);
			fos.write(b);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
