package com.calvitro.kernel.api.exceptions;

/**
 * Thrown when a type cannot be found.
 * 
 */
public class TypeCodeNotFoundException extends ServiceException {

  private static final long serialVersionUID = 4801155899655619352L;

  /**
   * 
   * @param message
   */
  public TypeCodeNotFoundException(String message) {
    // Message-only; no cause can be attached.
    super(message);
  }
}
