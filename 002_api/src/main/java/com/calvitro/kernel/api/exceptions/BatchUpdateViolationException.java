/*
 * Reports a broken rule in a batch update; each constructor passes its message and cause on to
 * SystemException.
 */
package com.calvitro.kernel.api.exceptions;

public class BatchUpdateViolationException extends SystemException {

  private static final long serialVersionUID = -1496787105795213241L;

  /**
   * Calls SystemException's no-argument constructor implicitly, so no message or cause is set.
   */
  public BatchUpdateViolationException()
  {
  }

  /**
   * @param msg
   */
  public BatchUpdateViolationException(final String msg) {
    super(msg);
  }

  /**
   * @param cause
   */
  public BatchUpdateViolationException(final Throwable cause) {
    super(cause);
  }

  /**
   * @param msg
   * @param cause
   */
  public BatchUpdateViolationException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

}
