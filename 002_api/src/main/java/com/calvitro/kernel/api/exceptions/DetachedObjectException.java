/*
 * Raised when an object is detached; all four constructors hand their arguments to SystemException
 * unchanged.
 */
package com.calvitro.kernel.api.exceptions;

public class DetachedObjectException extends SystemException {

  private static final long serialVersionUID = -8334753651700013118L;

  /**
   * Leaves both message and cause unset.
   */
  public DetachedObjectException()
  {
	  super();
  }
	public DetachedObjectException(String msg, final Throwable cause) {
    super(msg, cause);
  }
	
	public DetachedObjectException(String msg) {
    super(msg);
  }
	public DetachedObjectException(final Throwable cause) {
    super(cause);
  }
}
