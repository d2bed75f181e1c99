// Stand-in for the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

	public static final ErrorCode bOS = new ErrorCode("bos", "%s");

	public static final ErrorCode sQL = new ErrorCode("sql", "%s");

	public static final ErrorCode storageFileNotExist = new ErrorCode("storageFileNotExist", "%s");
}
