package com.cyroro.idldt.profiler;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.ui.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextPrintOptions;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;

/**
 * Builds a fixed-width text copy of the profiler table in a StyledText scratch widget, used for
 * print, copy and save.
 */
public class ProfilerText {

    private ProfilerView m_view;
    private StyledText m_text;
    private static String m_filterPath = null;


    /**
     * rows holds the table indices to include; null means every row. The column at display
     * position 0 is never written.
     */
    public ProfilerText(IViewPart view, int[] rows) {
       
       m_view = (ProfilerView)view;
       TableViewer tv = m_view.getViewer();

       // get a list of the rows in the table to print
       Table table = tv.getTable();
       int count = table.getItemCount();

       // create scratch buffer for text lines to use
       Shell shell = m_view.getSite().getShell();
       m_text = new StyledText(shell, SWT.MULTI);

       // establish maximum column widths (Since columns can be moved)
       final int[] defaultWidths = {0,40,10,15,15,15,15,12,12,14};    // column width for each field
       int[] widths = defaultWidths;
       int widthTotal = 0;
       for (int w: widths) {
           widthTotal += w;
       }

       // The buffer is reused for every row. The delimiter appended after the header stays at its
       // end, so overwriting only the first widthTotal characters leaves each row terminated.
       StringBuffer buffer = new StringBuffer(widthTotal + 3);

       // write the column header
       for (int i=0; i<widthTotal; i++)
           buffer.append(' ');
       int[] indices = table.getColumnOrder();
       int curPosition = 0;
       for (int col=1; col<table.getColumnCount(); col++) {
           TableColumn tc = table.getColumn(indices[col]);
           String label = tc.getText();
           int len = label.length();
           // Each field gets its width minus one character, plus one separating space. For
           // example, the name field holds 39 characters and the next field starts at 40.
           int w = widths[indices[col]] - 1;
           // strip the units in parentheses if there isn't room
           if (len > w) {
               len = label.indexOf('(');
               if (len < 0)
                   len = w;
           }
           // set the position for the column header (name, column 1, is left justified)
           int index = curPosition + ((indices[col] == 1) ? 0 : w - len);
           // insert the column header name into the string
           for (int i=0; i<len; i++)
               buffer.setCharAt(index + i, label.charAt(i));
           curPosition += w + 1;
       }
       String crlf = m_text.getLineDelimiter();
       buffer.append(crlf);
       m_text.append(buffer.toString());

       // Set the header in bold
       StyleRange style = new StyleRange(0, m_text.getCharCount(), null, null, SWT.BOLD);
       // The bold range covers everything appended so far, which is just the header line.
       m_text.setStyleRange(style);

       // write all of the rows
       int nameStart = 0;
       if (rows != null)
           count = rows.length;
       for (int row=0; row<count; row++) {
           int item = (rows != null ? rows[row] : row);
           // The element and the table item are read by the same index, so rows must follow the
           // table's current sorted and filtered order.
           Routine routine = (Routine)tv.getElementAt(item);
           // clear the buffer for the next row
           curPosition = 0;
           for (int i=0; i<widthTotal; i++)
               buffer.setCharAt(i, ' ');
           // write the fields for this table row
           for (int col=1; col<table.getColumnCount(); col++) {
               TableItem tableItem = table.getItem(item);
               String label = tableItem.getText(indices[col]);
               int len = label.length();
               int w = widths[indices[col]] - 1;
               if (len > w)
                   len = w;
               // set the position for the column (name is left justified)
               int index = curPosition;
               // nameStart is the name field's offset in the whole text, recorded before the row
               // is appended.
               if (indices[col] == 1)
                   nameStart = m_text.getCharCount() + index;
               else
                   index += w - len;
               for (int i=0; i<len; i++)
                   buffer.setCharAt(index + i, label.charAt(i));
               curPosition += w + 1;
           }
           // write this row to the buffer
           m_text.append(buffer.toString());

           // set the name in italics if it is a system routine
           if (routine.getIsSystem()) {
               // The italic run spans the full name width of 40 characters, including the
               // separating space.
               style = new StyleRange(nameStart, widths[1], null, null, SWT.ITALIC);
               m_text.setStyleRange(style);
           }
       }
    }


    // print the table
    public void print() {
        // get the printer data
        Shell shell = m_view.getSite().getShell();
        PrintDialog dialog = new PrintDialog(shell);
        PrinterData printerData;
        if ((printerData = dialog.open()) == null)
            return;

        Printer printer = new Printer(printerData);
        if (printer.startJob(Messages.ProfilerPrintAction_Header)) {
            // get the size of the printer page
            final int widthTotal = 110;
            Rectangle rect = printer.getBounds();
            Point dpi = printer.getDPI();

            // determine the font point size to use
            GC gc = new GC(printer);
            Font gcFont = new Font(printer, "Courier New", 10, SWT.NORMAL); //$NON-NLS-1$
            gc.setFont(gcFont);
            int charWidth = gc.stringExtent(" ").x; //$NON-NLS-1$
            // Scales from 10 points so that 110 characters fit in the page width less two inches.
            // For example, 3900 usable pixels at 50 pixels per character gives 10*3900/5500 = 7
            // points. The result is then clamped to 6..12.
            int pointSize = 10 * (rect.width - 2 * dpi.x) / (widthTotal * charWidth);
            if (pointSize < 6)
                pointSize = 6;
            if (pointSize > 12)
                pointSize = 12;
            gc.dispose();
            gcFont.dispose();

            // set the font requirements
            Font font = new Font(shell.getDisplay(), "Courier New", pointSize, SWT.NORMAL); //$NON-NLS-1$
            m_text.setFont(font);

            // set the print options
            StyledTextPrintOptions options = new StyledTextPrintOptions();
            options.printTextFontStyle = true;
            // Tabs separate left, center and right segments, so the header is centered and the
            // footer puts the date left and the page number right.
            options.header = "\t" + Messages.ProfilerPrintAction_Header + "\t"; //$NON-NLS-1$ //$NON-NLS-2$
            options.footer = DateFormat.getDateTimeInstance().format(new Date()) + "\t\t<page>";   //$NON-NLS-1$
            options.jobName = Messages.ProfilerPrintAction_Header;

            // print the text
            Runnable r = m_text.print(printer, options);
            // Printing runs to completion here, so the font can be disposed straight after.
            r.run();

            font.dispose();
        }
        printer.dispose();
   }

    // copy the table
    public void copy() {
        Shell shell = m_view.getSite().getShell();
        // A monospace font keeps the fixed-width columns aligned in the copied text.
        Font font = new Font(shell.getDisplay(), "Courier New", 10, SWT.NORMAL); //$NON-NLS-1$
        m_text.setFont(font);
        m_text.selectAll();
        m_text.copy();
        font.dispose();
     }

    // save the table to a file
    public void save() {
        // Static, so the last directory chosen is remembered across all instances; the first use
        // borrows the open-file path.
        if (m_filterPath == null)
            m_filterPath = OpenLocalFileAction.getFilterPath();
        Shell shell = m_view.getSite().getShell();
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setFilterPath(m_filterPath);
        dialog.setFileName("IDLProfiler.txt"); //$NON-NLS-1$
        // The dialog asks for confirmation before replacing an existing file.
        dialog.setOverwrite(true);
        String path;
        if ((path = dialog.open()) != null) {
            m_filterPath = dialog.getFilterPath();
            File file = new File(path);
            try {
                FileOutputStream fout = new FileOutputStream(file);
                new PrintStream(fout).print(m_text.getText());
                fout.close();
            }
            catch(Exception e) {
                // A failure opening or closing the file is reported in a message box and not
                // rethrown.
                showError(shell, e);
            }
        }
    }

    private void showError(Shell shell, Exception e) {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText(Messages.SaveAction_ShowErrorMsgBoxText);
        box.setMessage(Messages.bind(Messages.SaveAction_ShowErrorMsgBoxMessage, e.getMessage()));
        box.open();
    }

    public void dispose() {
        // The scratch widget is parented to the view's shell, so the owner must call this when
        // done.
        m_text.dispose();
    }
}
