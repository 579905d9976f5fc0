/*
 * Fixes ChangeFontSize's direction to shrink, one point per run, down to its minimum.
 */
package com.cyroro.idldt.actions;

/**
 * Makes the font of the console, or of the editors, one point smaller.
 */
public class DecreaseFontSize extends ChangeFontSize
{
    public DecreaseFontSize()
    {
        super(false);
    }
}
