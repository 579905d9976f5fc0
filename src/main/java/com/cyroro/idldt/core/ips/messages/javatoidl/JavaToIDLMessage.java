/*
 * Base of the requests sent to the interpreter. A subclass puts its work in process. It overrides
 * isSynchronous when the caller that queues it must wait until that work has finished.
 */
package com.cyroro.idldt.core.ips.messages.javatoidl;

/**
 * A request to the interpreter. Queued with IPS.commands().queueCommand, it runs in turn on the
 * interpreter's command thread, where it may execute commands and read variables synchronously
 * (IPS_Access.get().IPS_ExecuteString, IPS.commands().getIDLVariable).
 */
public abstract class JavaToIDLMessage {

	/**
	 * Does the request's work, on the interpreter's command thread.
	 */
	public abstract void process();

	/**
	 * @return Whether queueing this message waits until it has been processed.
	 */
	public boolean isSynchronous() {
		return false;
	}
}
