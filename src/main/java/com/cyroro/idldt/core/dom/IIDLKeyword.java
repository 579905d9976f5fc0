package com.cyroro.idldt.core.dom;

/**
 * A keyword of a routine; its element name is the keyword name (e.g. "_EXTRA"), not the
 * variable that receives it.
 */
public interface IIDLKeyword extends IIDLCUMember {
}
