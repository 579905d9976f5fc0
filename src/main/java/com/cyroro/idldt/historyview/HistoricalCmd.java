/*
 * Wraps an IHistoricalCommand together with the group object it belongs to, so the same command
 * can appear as a child in tree layout or as a plain row in flat layout. Text, date text and date
 * are read from the wrapped command on every call rather than stored. getCommand hands the command
 * itself to code that must compare raw commands, such as the date-ordered selection in the history
 * view. The parent is the only part that can change after construction.
 */
package com.cyroro.idldt.historyview;

import com.cyroro.idldt.core.IHistoricalCommand;

import java.util.Date;

/**
 * Used to represent a command in the treeview as well
 * as the flatview without strucutred text. 
 */
class HistoricalCmd
{
    // ____ m_parent  ____
    /**
     * Parent object.
     */
    private Object m_parent;

    // ____ m_cmd ____
    /**
     * The wrapped command.
     */
    private IHistoricalCommand m_cmd;

    // ____ HistoricalCmd(Object, IHistoricalCommand) ____

    /**
     * Construct the object to be shown in the command history viewer.
     * 
     * @param parent Object specifying the parent group
     * @param cmd IHistoricalCommand the command
     */
    public HistoricalCmd(Object parent, IHistoricalCommand cmd)
    {
        // Both references are stored as given, with no check for null.
        m_parent = parent;
        m_cmd = cmd;
    } // constructor -----------------------------

    // ____ getParent() ___
    //

    /**
     * Return the parent object.
     * 
     * @return Object specifying the parent group
     */
    public Object getParent()
    {
        return m_parent;
    } //  getParent() -------------------

    // ____ setParent(Object) ___
    //

    /**
     * Set the parent object.
     * 
     * @param parent Object specifying the parent group
     */
    public void setParent(Object parent)
    {
        // Replaces the parent reference; the wrapped command stays the same.
        m_parent = parent;
    } //  setParent(Object) -------------------

    // ____ getText() ___
    //

    /**
     * Return the command text.
     * 
     * @return String the command text
     */
    public String getText()
    {
        // Delegates on each call, so the text always matches the wrapped command's current text.
        return m_cmd.getText();
    } //  getText() -------------------

    /**
     * Return the command date as text.
     * 
     * @return String the date text
     */
    public String getDateText()
    {
        return m_cmd.getDateText();
    } //  getDateText() -------------------

    /**
     * Return the command date.
     * 
     * @return Date the date of the command
     */
    public Date getDate()
    {
        return m_cmd.getDate();
    } //  getDate() -------------------

    /**
     * Return the wrapped command.
     * 
     * @return IHistoricalCommand the command
     */
    public IHistoricalCommand getCommand()
    {
        return m_cmd;
    } //  getCommand() -------------------
} // class HistoricalCmd -----------------------------------
