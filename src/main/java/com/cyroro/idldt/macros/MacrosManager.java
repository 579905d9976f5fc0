package com.cyroro.idldt.macros;

import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ActionSetContributionItem;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * The class that reads, writes, and updates the macros.ini file.
 */
public class MacrosManager {
    /** The file separator for this file system. */
    public final static String FILE_SEP = System.getProperty("file.separator");
    /** The line separator for this file system. */
    private final static String LINE_SEP = System.getProperty("line.separator");

    /** The name of the user's macros.ini file. */
    public final static String MACROS_INI = "macros.ini";
    /** The header that is put in the generated macros.ini file. */
    private final static String[] FILE_HEADER = { ";",
            "; This is your IDL macros.ini file. IDL created it for",
            "; you on the date shown above. It contains the definitions of",
            "; your IDL macros. The IDL Workbench reads it every time it starts",
            "; so they persist between IDL sessions.", ";",
            "; It is best to avoid editing this file by hand. Instead,",
            "; use the Macros->Edit menu item from within the IDL Workbench",
            "; to open the macro editor dialog." };

    private final static String OPEN_CMD_TAG = "[IDLCommand]";
    private final static String CLOSE_CMD_TAG = "[/IDLCommand]";

    /** Image used when a macro's icon cannot be loaded. */
    static private ImageDescriptor MISSING_IMAGE = ImageDescriptor
            .getMissingImageDescriptor();
    static ImageData MISSING_IMAGE_DATA = MISSING_IMAGE.getImageData()
            .scaledTo(16, 16);

    /**
     * The ArrayList of MacroActions. This list gets updated whenever an update
     * action occurs.
     */
    private static ArrayList<MacroAction> _macroActions = new ArrayList<MacroAction>();

    /** Default icon for a macro if none is specified. */
    static ImageDescriptor _gears = UIPlugin
            .getImageDescriptor("icons/procedure.gif");

    private static MacrosManager _instance;

    /** Path to the file macros.ini file */
    private static String PATH_TO_INI_FILE;

    /** Path to the IDL Installation */
    private static String BANG_DIR;

    /**
     * Instances come only from get(), so the manager is shared by all callers.
     */
    private MacrosManager() {
        // Singleton pattern (prevent instantiation outside class).
    }

    /**
     * 
     * @return singleton instance
     */
    public static MacrosManager get() {
        // The instance is created lazily, on the first call, and the same one is returned
        // afterwards.
        if (_instance == null) {
            synchronized (MacrosManager.class) {
                if (_instance == null) {
                    _instance = new MacrosManager();
                }
            }
        }
        return _instance;
    }

    /**
     * 
     * @return Path of macros.ini in the IDL_IDE_DIR directory
     */
    static String getIniFilePath() {
        // This is null until init() has run.
        return PATH_TO_INI_FILE;
    }

    /**
     * 
     * @return Path the IDL_DIR directory
     */
    static String getBangDir() {
        // This is null until init() has run. The default macro's icon path is built from it.
        return BANG_DIR;
    }

    /**
     * Convert a virtual key code from a macros.ini file into a string that
     * corresponds to the key combo.
     * 
     * e.x. 0x14D would convert to "Ctrl+M"
     * 
     * @param accelIn
     *            a hexidecimal virtual key code
     * @return a string represenation of the virtual key code
     */
    private static String convertAccel(String accelIn) {
        // If we were passed nothing, return nothing.
        if (accelIn == null || accelIn.length() == 0) {
            // A null or empty accelerator yields "", so callers never get null.
            return "";
        }

        // Any value not starting with "0x", such as "Ctrl+M" as written by writeMacros, is
        // returned unchanged.
        String accelOut = accelIn;

        // If we were passed something that is not in the form 0x##, just
        // return it.
        if (accelIn.length() > 1 && accelIn.charAt(0) == '0' && accelIn.charAt(1) == 'x') {
            // This parses the value as hex. For example, "0x14D" gives 333: the low byte is 0x4D
            // ('M') and bit 0x100 is set, so the result is "Ctrl+M".
            int code = Integer.decode(accelIn);

            // The character is in the LSB
            char ascii = (char) (code & 0xFF);
            // Only use the character if it is a printable character,
            // otherwise ignore it.
            if (ascii > ' ') {
                // If the low byte is a space or a control character, the original "0x..." text is
                // returned as it is.
                accelOut = "" + ascii;
                accelOut = accelOut.toUpperCase();

                // 0x400 is the bit for the shift key
                if ((code & 0x400) != 0) { // it is pressed, append it
                    // Each modifier is prepended, so the last one checked ends up first. For
                    // example, 0x74D gives "Ctrl+Alt+Shift+M".
                    accelOut = "Shift+" + accelOut;
                }
                // 0x200 is the bit for the alt key
                if ((code & 0x200) != 0) { // it is pressed, append it
                    accelOut = "Alt+" + accelOut;
                }
                // 0x100 is the bit for the ctrl key
                if ((code & 0x100) != 0) { // it is pressed, append it
                    accelOut = "Ctrl+" + accelOut;
                }
            }
        }

        return accelOut;
    }

    /**
     * Read macros from the file macros.ini.
     * 
     * @param file
     *            the file to read macros from
     * 
     * @return the list of macro actions
     */
    public static ArrayList<MacroAction> readMacros(final String file) {
        // On every path this returns a list, possibly empty, and never null.
        final ArrayList<MacroAction> macros = new ArrayList<MacroAction>(10);

        // If we get a null or zero length file name then return an empty
        // array of MacroItems.
        if (file == null || file.length() == 0) {
            return macros;
        }

        MacroItem macro = null;
        String line = "";

        // Open the file and verify that it can be opened.
        FileInputStream fis;
        InputStreamReader isr = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, make the default macro.
            MacroItem newmacro = new MacroItem("IDL Converter");
            newmacro.setInToolbar(false);
            newmacro.setCommand("idl_convert");
            newmacro.setLabel(Messages.IDLMacrosIDLConverter);
            newmacro.setTooltip(Messages.IDLMacrosIDLConverter);
            String fileSep = System.getProperty("file.separator");
            // BANG_DIR must already be set, which is why init() assigns it before calling
            // readMacros.
            newmacro.setIcon(getBangDir() + fileSep + "resource" + fileSep
                    + "icons" + fileSep + "classpath.png");
            macros.add(createAction(newmacro));

            return macros;
        }

        try {
            isr = new InputStreamReader(fis, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return macros;
        }

        final LineNumberReader lnr = new LineNumberReader(isr);

        try {
            while ((line = lnr.readLine()) != null) {
                line = line.trim();

                // Handle the case where we are reading the IDLCommand section
                // of a macro specially.
                if (macro != null && line.equals(OPEN_CMD_TAG)) {
                    final StringBuilder cmd = new StringBuilder();
                    // Append all of the lines in macros.ini that are in the
                    // [IDLCommand] section to one big string.
                    line = lnr.readLine();
                    // Lines in the block are not trimmed. The closing tag must appear exactly, on
                    // its own line. If it is missing, every remaining line of the file becomes
                    // part of the command.
                    while (line != null && !line.equals(CLOSE_CMD_TAG)) {
                        // Every line gets a separator, so a one-line command reads back as "cmd"
                        // followed by LINE_SEP.
                        cmd.append(line + LINE_SEP);
                        line = lnr.readLine();
                    }
                    // Set the command to the string we read between the
                    // opening and closing tags.
                    macro.setCommand(cmd.toString());
                    continue;
                }

                int length = line.length();
                // Ignore blank lines.
                if (length == 0) {
                    continue;
                }
                char cFirst = line.charAt(0);
                // Ignore comment lines.
                if (cFirst == ';') {
                    continue;
                }

                // If the line begins a macro name.
                else if (cFirst == '[') {
                    // A new header completes the previous macro, so a macro is only added once its
                    // successor (or end of file) is reached.
                    if (macro != null) {
                        macros.add(createAction(macro));
                        macro = null;
                    }
                    // Requiring endName > 1 ensures that there is at least one
                    // character between the [ and the ], i.e. the name of the
                    // macro.
                    int endName = line.indexOf(']');
                    // If the name is empty or the ']' is missing, macro stays null. The field
                    // lines that follow are then ignored until the next valid header.
                    if (endName > 1) {
                        macro = new MacroItem(line.substring(1, endName));
                    }
                    // If we have a bad name just skip this macro.
                    continue;
                }

                // Set the values of the named field if a name has been found
                // and there is a value associated with the name.
                else if (macro != null) {
                    int tagValueSplit = line.indexOf('=');
                    // At least one character must follow '='. An empty value such as "ToolTip=" is
                    // skipped and leaves the field at its default.
                    if ((tagValueSplit > 0) && (tagValueSplit < length - 1)) {
                        String value = line.substring(tagValueSplit + 1);

                        // Fields are matched only by the first letter of the key, so any key
                        // starting with A, B, I, M, S or T sets the matching field. Other keys are
                        // ignored.
                        switch (cFirst) {
                        case 'A':
                            // The "Accelerator" line specifies a hot key sequence.
                            macro.setAccelerator(convertAccel(value));
                            break;
                        case 'B':
                            // The "ButtonFile" line specifies a bitmap to be used as
                            // a button in the toolbar.
                            macro.setIcon(value);
                            // A ButtonFile line turns the toolbar on, but a later InToolbar line
                            // overrides it. writeMacros writes InToolbar after ButtonFile, so the
                            // saved flag wins.
                            macro.setInToolbar(true);
                            break;
                        case 'I': // InToolbar
                            // Only "true", in any case, gives true. Any other text gives false.
                            macro.setInToolbar(Boolean.valueOf(value));
                            break;
                        case 'M':
                            // The "MenuItem" line specifies the label of the menu button.
                            macro.setLabel(value);
                            break;
                        case 'S': // StatusLine
                            macro.setDescription(value);
                            break;
                        case 'T': // ToolTip
                            // The "ToolTip" specifies the text for the tooltip.
                            macro.setTooltip(value);
                            break;
                        }
                    }
                }
            }
        } catch (final IOException ex) {
            // Print a message to the console indicating where the problem
            // occurred.
            System.out.println("IOException reading macros.ini file: " + file);
            System.out.println("at line: " + lnr.getLineNumber());
            ex.printStackTrace();
        } finally {
            try {
                // Both the stream and the reader are closed, whether reading succeeded or not.
                fis.close();
                lnr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we have a MacroItem that has been partially defined and there is
        // a valid name associated with the item then add it to the MacroItems
        // that were found.
        if (macro != null) {
            // The last macro has no following header, so it is added here.
            macros.add(createAction(macro));
        }
        return macros;
    }

    /**
     * Writes an array of MacroItems to a file and saves it to file
     * macros.ini".
     * 
     * @param file
     *            the file to write to
     * @param macros
     *            a list of MacroItem's
     */
    @SuppressWarnings("resource")
    public static void writeMacros(final String file,
            final ArrayList<MacroItem> macros) {
        // If we get a null file name then just return without doing anything.
        if (file == null || file.length() == 0) {
            return;
        }

        IPath macroIniPath = new Path(file);
        IPath macroFolder = macroIniPath.removeLastSegments(1);
        File f = macroFolder.toFile();
        if (!(f.exists() && f.isDirectory())) {
            // mkdir creates only the last directory, not any missing parents.
            f.mkdir();
        }

        OutputStreamWriter wout = null;
        try {
            // Open the specified file for output.
            OutputStream fout = new FileOutputStream(file);
            OutputStream bout = new BufferedOutputStream(fout);
            wout = new OutputStreamWriter(bout, "UTF8");

            // The header lines all start with ';', so readMacros skips them.
            wout.write("; File:    ");
            wout.write(file);
            wout.write(LINE_SEP);
            wout.write("; User:    ");
            wout.write(System.getProperty("user.name", "<username>"));
            wout.write('@');
            // A host name lookup failure is an IOException. It ends up in the error dialog below,
            // and the macros that follow are not written.
            InetAddress localMachine = InetAddress.getLocalHost();
            wout.write(localMachine.getHostName());
            wout.write(LINE_SEP);
            wout.write("; Date:    ");
            wout.write(DateFormat.getDateTimeInstance().format(new Date()));
            wout.write(LINE_SEP);
            for (int i = 0; i < FILE_HEADER.length; i++) {
                wout.write(FILE_HEADER[i]);
                wout.write(LINE_SEP);
            }

            for (MacroItem macroItem : macros) {
                wout.write(LINE_SEP);
                MacroItem macro = macroItem;
                wout.write('[');
                wout.write(macro.getName());
                wout.write(']');
                wout.write(LINE_SEP);
                wout.write("MenuItem=");
                wout.write(macro.getLabel());
                wout.write(LINE_SEP);
                wout.write("ButtonFile=");
                wout.write(macro.getIcon());
                wout.write(LINE_SEP);
                wout.write("InToolbar=");
                wout.write(String.valueOf(macro.isInToolbar()));
                wout.write(LINE_SEP);
                wout.write("ToolTip=");
                wout.write(macro.getTooltip());
                wout.write(LINE_SEP);
                wout.write("StatusLine=");
                wout.write(macro.getDescription());
                wout.write(LINE_SEP);
                wout.write(OPEN_CMD_TAG);
                wout.write(LINE_SEP);
                // The command is trimmed and then ends with one separator, which matches what
                // readMacros rebuilds.
                wout.write(macro.getCommand().trim());
                wout.write(LINE_SEP);
                wout.write(CLOSE_CMD_TAG);
                wout.write(LINE_SEP);
                // The accelerator is written after the command block and in its converted form,
                // e.g. "Ctrl+M". convertAccel passes that form through on the next read.
                wout.write("Accelerator=");
                wout.write(macro.getAccelerator());
                wout.write(LINE_SEP);
            }
        } catch (IOException e) {
            e.printStackTrace();
            final Shell shell = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell();

            ErrorDialog.openError(shell, "Error", "Unable to export Macros.",
                    new Status(IStatus.ERROR, "com.cyroro.idldt.core.ui",
                            e.getLocalizedMessage()));
        } finally {
            if (wout != null) {
                try {
                    // Flushing and closing in finally makes sure buffered data reaches the file
                    // even after a write error.
                    wout.flush();
                    wout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Climbs up the chain of contribution items until it reaches the Macros
     * Menu.
     * 
     * @return the Macros IMenuManager
     */
    static IMenuManager getMacroMenu() {
        // This returns null whenever the window, the menu bar, the action set or the inner menu is
        // not of the expected type.
        IWorkbenchWindow ww = UIPlugin.getActiveWorkbenchWindow();
        if (ww instanceof WorkbenchWindow) {
            IMenuManager mm = ((WorkbenchWindow) ww).getMenuBarManager();
            if (mm != null) {
                IContributionItem macroActionSet = mm
                        .find("com.cyroro.idldt.ui.menu.macros");
                if (macroActionSet instanceof ActionSetContributionItem) {
                    IContributionItem macroMenu = ((ActionSetContributionItem) macroActionSet)
                            .getInnerItem();
                    if (macroMenu instanceof MenuManager) {
                        return (IMenuManager) macroMenu;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears all macro actions from the macros menu/toolbar.
     */
    private static void clearAll() {
        // The action list is emptied even when the menu cannot be found.
        _macroActions.clear();
        IMenuManager macroMenu = getMacroMenu();
        if (macroMenu != null) {
            final IContributionItem[] menuItems = macroMenu.getItems();
            final IContributionItem iSep = macroMenu
                    .find("editGroup");

            if ((iSep != null)) {
                // Only items placed before "editGroup" are removed, and the loop stops when it
                // reaches that item. Separators and everything after the group are kept.
                for (int i = 0; menuItems[i] != iSep; i++) {
                    if (!menuItems[i].isSeparator()) {
                        macroMenu.remove(menuItems[i]);
                    }
                }
            }
        }
        // clearToolBar needs a toolbar that refresh has already created.
        MacrosToolBarManager.get().clearToolBar();
    }

    /**
     * Creates a new action for the menu.
     * 
     * @param macro
     *            a MacroItem
     * @return an IAction
     */
    public static MacroAction createAction(final MacroItem macro) {
        final MacroAction action = new MacroAction(macro);

        action.setToolTipText(macro.getTooltip());

        String accel = macro.getAccelerator();
        if ((accel != null) && (accel.length() > 0)) {
            // The tab separates the label from the accelerator text shown in the menu. Without an
            // accelerator, the text set by MacroAction is left alone.
            action.setText(macro.getLabel() + "\t" + accel);
        }

        String iconFile = macro.getIconFile();
        if (iconFile != null) {
            action.setImageDescriptor(rescaleImage(iconFile));
        } else {
            // If iconFile is null, the default gears icon is used. An empty name goes to
            // rescaleImage, which returns null.
            action.setImageDescriptor(_gears);
        }

        return action;
    }

    /**
     * If the image is wider or taller than the default icon size (16pixels) it
     * will be scaled down
     * 
     * @param iconFile
     *            absolute path to the image, as determined by the project
     *            directory
     * @return an ImageDescriptor for the image, which has be scaled down if
     *         necessary
     */
    public static ImageDescriptor rescaleImage(String iconFile) {
        if (iconFile == null || iconFile.isEmpty()) {
            return null;
        }
        ImageDescriptor desc = ImageDescriptor.createFromFile(null, iconFile);
        ImageData d1 = null, d2;

        try {
            // Any failure while loading, including a non-image file, is treated as a missing
            // image.
            d1 = desc.getImageData();
        } catch (Throwable e) {
            // a failure here just means the image file could not be loaded
        }
        if (d1 == null) {
            // The replacement image is 16x16, pre-scaled once in MISSING_IMAGE_DATA.
            return ImageDescriptor.createFromImageData(MISSING_IMAGE_DATA);
        }

        if (d1.width > d1.height && d1.width > 16) {
            // scale down the width, but preserve aspect ratio
            float ratio = (float) d1.height / (float) d1.width;
            // For example, 32x16 gives a ratio of 0.5 and a result of 16x8.
            d2 = d1.scaledTo(16, (int) (ratio * 16f));

        } else if (d1.height > d1.width && d1.height > 16) {
            // scale down the height, but preserve the aspect ratio
            float ratio = (float) d1.width / (float) d1.height;
            // For example, 20x40 gives a ratio of 0.5 and a result of 8x16.
            d2 = d1.scaledTo((int) (ratio * 16f), 16);

        } else {
            // This branch is reached when the image is square or has no side over 16. Only a
            // square larger than 16, such as 32x32, is scaled.
            if (d1.width > 16) {
                // just scale down to squareness
                d2 = d1.scaledTo(16, 16);
            } else {
                // do nothing
                d2 = d1;
            }
        }

        return ImageDescriptor.createFromImageData(d2);
    }

    /**
     * Retrieve current actions corresponding to macro menu items
     * 
     * @return a list of MacroActions
     */
    public static ArrayList<MacroAction> getMacroActions() {
        return _macroActions;
    }

    /**
     * Set the specified macros, but do not save them until writeMacros() is
     * called.
     * 
     * @param macros
     *            the macros to set; null clears all macros
     */
    public void setMacros(ArrayList<MacroItem> macros) {
        // Old menu and toolbar entries are removed before the new ones are added, because refresh
        // only adds items.
        clearAll();
        if (macros != null) {
            for (MacroItem macro : macros) {
                _macroActions.add(createAction(macro));
            }
        }
        // Nothing is written to macros.ini here; writeMacros must be called separately.
        addAll();
    }

    /**
     * Adds all Macros to the toolbar and menu
     */
    public void addAll() {
        for (MacroAction action : _macroActions) {
            // The macro menu is looked up again for each action and must be found, or this call
            // fails.
            getMacroMenu().appendToGroup("additions",
                    action);
        }
        getMacroMenu().updateAll(true);
        // The toolbar only receives the actions marked for it.
        MacrosToolBarManager.get().refresh(_macroActions);
    }

    /**
     * Initialize the MacrosManager and load in the macros.
     * 
     * @param pathToIniFile absolute path of macros.ini in the IDL_IDE_DIR
     *            directory
     * @param bangDir absolute path to location of IDL installation
     */
    public void init(String pathToIniFile, String bangDir) {
        PATH_TO_INI_FILE = pathToIniFile;
        BANG_DIR = bangDir;
        // This replaces the action list but does not add anything to the menu or toolbar; addAll
        // does that.
        _macroActions = readMacros(pathToIniFile);
    }
}
