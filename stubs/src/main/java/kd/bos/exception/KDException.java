// Stand-in for the platform's exception: an error code whose message pattern is filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
	}
}
