package com.cyroro.idldt.actions;

/**
 * Action class to used to Increase font size in the View or Editor
 *
 */
public class IncreaseFontSize extends ChangeFontSize
{

    public IncreaseFontSize()
    {
        // The flag tells ChangeFontSize which way to step; this class adds nothing else.
        super(true);
    }
}
