/*
 * Signals that a requested atomic operation cannot be carried out; only a message can be given.
 */
package com.calvitro.kernel.api.exceptions;

public class AtomicOperationNotSupportedException extends SystemException {

  private static final long serialVersionUID = -2577263648561061832L;

  /**
   * @param msg
   */
  public AtomicOperationNotSupportedException(final String msg) {
    super(msg);
  }

}
