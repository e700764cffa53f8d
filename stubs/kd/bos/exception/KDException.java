// Stands in for the platform's KDException: a RuntimeException that carries an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
  private final ErrorCode errorCode;

  public KDException(ErrorCode errorCode) {
    super(errorCode.toString());
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
