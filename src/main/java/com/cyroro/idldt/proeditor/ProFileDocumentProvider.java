/*
 * Text file document provider whose documents all carry the IDL partitioner under the default
 * partitioning. Documents of file buffers get it in createFileInfo once the parent has connected
 * the buffer. Documents of other storage inputs get it from the forwarding provider, which calls
 * setUpPartitioning on each document the storage provider creates. setUpPartitioning skips
 * documents that already have a partitioner, so repeated opens install it only once.
 */
package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProPartitionScanner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;
import org.eclipse.ui.editors.text.StorageDocumentProvider;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

/**
 * Document provider of the PRO editor. Workspace files, files outside the workspace and the
 * locations of untitled inputs get file buffers; other storage inputs are read through a storage
 * provider. Every document is split into IDL comment and code partitions by
 * {@link ProPartitionScanner}.
 */
public class ProFileDocumentProvider extends TextFileDocumentProvider {

	public ProFileDocumentProvider() {
		// The parent provider handles inputs that get no file buffer. The forwarding wrapper runs
		// the method reference on each new document for DEFAULT_PARTITIONING.
		super(new ForwardingDocumentProvider(IDocumentExtension3.DEFAULT_PARTITIONING,
			ProFileDocumentProvider::setUpPartitioning, new StorageDocumentProvider()));
	}

	protected FileInfo createFileInfo(Object element) throws CoreException {
		FileInfo info = super.createFileInfo(element);
		// info or its buffer can be null for inputs the parent passes on to the parent provider,
		// and those need no setup here.
		if (info != null && info.fTextFileBuffer != null)
			setUpPartitioning(info.fTextFileBuffer.getDocument());
		return info;
	}

	/**
	 * Installs the IDL partitioner, unless the document already has one: a file buffer is shared
	 * by all editors open on the file.
	 */
	private static void setUpPartitioning(IDocument document) {
		// The document must implement IDocumentExtension3; any other document makes this cast
		// throw ClassCastException.
		IDocumentExtension3 extension = (IDocumentExtension3) document;
		if (extension.getDocumentPartitioner(IDocumentExtension3.DEFAULT_PARTITIONING) != null)
			return;
		IDocumentPartitioner partitioner = new FastPartitioner(new ProPartitionScanner(), ProPartitionScanner.PRO_PARTITION_TYPES);
		extension.setDocumentPartitioner(IDocumentExtension3.DEFAULT_PARTITIONING, partitioner);
		// Connecting makes the partitioner read the document's current text and follow its later
		// changes.
		partitioner.connect(document);
	}
}
