package com.cyroro.idldt.console;

/**
 * a response object that groups the response streams from the interpreter
 */
public class InterpreterResponse {

    /** normal output */
    public final String m_out;

    /** error output */
    public final String m_err;

    /** echoed IDL command */
    public final String m_command_echo;

    /** more input is expected */
    public final boolean m_more;

    /** interpreter requested additional input */
    public final boolean m_need_input;

    /**
     * create a response from interpreter streams
     * 
     * @param out
     *            normal output
     * @param err
     *            error output
     * @param more
     *            more input expected
     * @param need_input
     *            additional input requested
     */
    public InterpreterResponse(String out, String err, boolean more,
            boolean need_input) {
        m_out = out;
        m_err = err;
        // Output responses never carry an echo; it is empty rather than null.
        m_command_echo = "";
        m_more = more;
        m_need_input = need_input;
    }

    /**
     * create a response from a command echo
     * 
     * @param command_echo
     *            - IDL command echo
     */
    public InterpreterResponse(String command_echo) {
        // Echo responses carry empty output and error text and never signal more or needed input.
        m_command_echo = command_echo;
        m_err = "";
        m_out = "";
        m_more = false;
        m_need_input = false;
    }
}
