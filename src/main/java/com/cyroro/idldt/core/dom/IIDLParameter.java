package com.cyroro.idldt.core.dom;

/**
 * A positional parameter of a routine, in declaration order.
 */
public interface IIDLParameter extends IIDLCUMember {
}
