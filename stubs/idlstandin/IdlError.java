package idlstandin;

/**
 * Part of the stand-in for the IDL interpreter (a host program that can't be had): an IDL error,
 * reported as "% message"; a syntax error also carries its column.
 */
final class IdlError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	int m_col;

	IdlError(String message) {
		super(message);
	}
}
