/*
 * Unchecked exception for core failures, such as the constructor finding no file manager.
 */
package cytevel.javacore;

public class JavaCoreRuntimeException extends RuntimeException {

	public JavaCoreRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public JavaCoreRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	private static final long serialVersionUID = -4750121760958676002L;

}
