package com.cyroro.idldt.core.ips.messages.javatoidl;

/**
 * A request made of several interpreter commands and queries that run together, one after the
 * other, on the interpreter's command thread, with no other request in between.
 */
public abstract class CommandSet extends JavaToIDLMessage {
}
