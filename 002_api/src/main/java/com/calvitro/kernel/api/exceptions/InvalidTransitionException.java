package com.calvitro.kernel.api.exceptions;

/**
 * Message-only, so callers cannot attach a cause to this exception.
 */
public class InvalidTransitionException extends SystemException {
  
  /**
   * Auto generated serial ID.
   */
  private static final long serialVersionUID = 2739880117781265910L;
  
  /**
   * Overloaded constructor
   * 
   * @param msg The desired message to relay to the caller.
   */
  public InvalidTransitionException(final String msg) {
    super(msg);
  }

}
