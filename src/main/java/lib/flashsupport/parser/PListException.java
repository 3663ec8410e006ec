package lib.flashsupport.parser;

/**
 * plist 文件无法解析。
 */
public class PListException extends Exception {

	public PListException(String message) {
		super(message);
	}

	public PListException(String message, Throwable cause) {
		super(message, cause);
	}
}
