/*
 * Holds the console's style ranges and splits the document into two content types around the
 * command line offset. addRange keeps the ranges in ascending order with no overlaps: a new range
 * cuts back or drops the ranges that reach past its start, and it merges into the last range when
 * the two touch and share a script type. getStyleRanges returns copies of the ranges that meet a
 * window and pads any uncovered tail of the window. The partition queries do not track edits; each
 * call reads the current offset from IDLConsoleViewer.get().
 */
package com.cyroro.idldt.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;

public class IDLConsolePartitioner implements IConsoleDocumentPartitioner {

    private static final String IDL_OUTPUT_TYPE = "idl_output_type";

    public static final String LEGAL_CONTENT_TYPES[] = { IDocument.DEFAULT_CONTENT_TYPE, IDL_OUTPUT_TYPE };

    private List<ScriptStyleRange> m_ranges;

    public IDLConsolePartitioner() {

        super();
        m_ranges = new ArrayList<ScriptStyleRange>();

    }

    public void addRange(final ScriptStyleRange r) {

        // Empty or negative-length ranges are dropped.
        if (r.length <= 0) {
            return;
        }

        // Walks back from the end of the list. A range that starts at or after r.start is removed
        // entirely, even the part after r ends. A range that starts earlier is cut so that it ends
        // at r.start. For [0,10) and [10,20), adding [5,8) removes [10,20) and cuts [0,10) to
        // [0,5).
        for (int i = m_ranges.size() - 1; i >= 0; i--) {
            final ScriptStyleRange last = m_ranges.get(i);
            final int end = last.start + last.length;
            if (end <= r.start) {
                break;
            }

            if (r.start <= last.start) {
                m_ranges.remove(i);
            } else {
                last.length = r.start - last.start;
            }
        }

        boolean updatedRange = false;
        if (m_ranges.size() > 0) {
            final ScriptStyleRange lastRange = m_ranges.get(m_ranges.size() - 1);
            // Continuing that example, [5,8) is merged into [0,5) to make [0,8) if the script
            // types match. Otherwise it is appended as its own range.
            if (lastRange.m_scriptType == r.m_scriptType && lastRange.start + lastRange.length == r.start) {
                lastRange.length += r.length;
                updatedRange = true;
            }
        }

        if (!updatedRange) {
            m_ranges.add(r);
        }
    }

    @Override
    public ScriptStyleRange[] getStyleRanges(final int offset, final int length) {
        int lastOffset = -1;

        boolean found = false;

        final List<ScriptStyleRange> result = new ArrayList<ScriptStyleRange>();
        // Scans backward and stops at the first miss after a match, so the result is one
        // contiguous run. Inserting at index 0 restores ascending order. A range that starts
        // before offset is returned unclipped.
        for (int i = m_ranges.size() - 1; i >= 0; i--) {
            final ScriptStyleRange r = m_ranges.get(i);
            if ((r.start >= offset && r.start <= offset + length) || (r.start < offset && r.start + r.length > offset)) {
                found = true;
                result.add(0, (ScriptStyleRange) r.clone());
                if (lastOffset == -1) {
                    // The first match found is the last range in the run, so its end marks how far
                    // the stored styles reach.
                    lastOffset = r.start + r.length;
                }
            } else if (found) {
                break;
            }
        }

        if (lastOffset == -1) {
            lastOffset = offset;
        }
        // Pads the rest of the window with gray on white. With ranges [0,5) and [5,8) and a window
        // of offset 3 and length 10, the result is [0,5), [5,8) and the filler [8,13).
        if (lastOffset < offset + length) {
            final ScriptStyleRange lastPart = new ScriptStyleRange(lastOffset, offset + length - lastOffset,
                    Display.getDefault().getSystemColor(SWT.COLOR_GRAY),
                    Display.getDefault().getSystemColor(SWT.COLOR_WHITE), -1);
            result.add(lastPart);
        }

        return result.toArray(new ScriptStyleRange[result.size()]);
    }

    public boolean isReadOnly(final int offset) {
        return false;
    }

    @Override
    public void connect(final IDocument document) {
    }

    @Override
    public ITypedRegion[] computePartitioning(final int offset, final int length) {

        // The result is one region of the requested length. It starts at the command line offset
        // when offset is at or past it; otherwise it starts at offset and is typed as output.
        final int commandLineOffset = IDLConsoleViewer.get().getCommandLineOffset();

        if (offset >= commandLineOffset) {
            // Treat anything below/after the command line as part of the command line
            return new TypedRegion[] { new TypedRegion(commandLineOffset, length, IDocument.DEFAULT_CONTENT_TYPE) };
        } else {
            // Treat anything else as "output"
            return new TypedRegion[] { new TypedRegion(offset, length, IDL_OUTPUT_TYPE) };
        }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void documentAboutToBeChanged(final DocumentEvent event) {
    }

    @Override
    public boolean documentChanged(final DocumentEvent event) {
        // Always reports that the partitioning did not change, because partitions are derived from
        // the command line offset on each query.
        return false;
    }

    @Override
    public String getContentType(final int offset) {
        final int commandLineOffset = IDLConsoleViewer.get().getCommandLineOffset();

        if (offset >= commandLineOffset) {
            // Treat anything below/after the command line as part of the command line
            return IDocument.DEFAULT_CONTENT_TYPE;
        }
        // Treat anything else as "output"
        return IDL_OUTPUT_TYPE;
    }

    @Override
    public String[] getLegalContentTypes() {
        return LEGAL_CONTENT_TYPES;
    }

    @Override
    public ITypedRegion getPartition(final int offset) {
        // Offsets at or after the command line belong to the command line partition;
        // anything before it is a one-character output partition.
        final int commandLineOffset = IDLConsoleViewer.get().getCommandLineOffset();
        // The command line partition takes its length from the viewer's command line length, not
        // from the document.
        final int commandLineLength = IDLConsoleViewer.get().getCommandLineLength();

        if (offset >= commandLineOffset) {
            return new TypedRegion(commandLineOffset, commandLineLength, IDocument.DEFAULT_CONTENT_TYPE);
        }
        return new TypedRegion(offset, 1, IDL_OUTPUT_TYPE);
    }

    public void clear() {
        m_ranges.clear();
    }

}
