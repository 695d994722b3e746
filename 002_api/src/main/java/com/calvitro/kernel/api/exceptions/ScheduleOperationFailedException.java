package com.calvitro.kernel.api.exceptions;

public class ScheduleOperationFailedException extends ServiceException {

  /**
   * Auto generated serial UID.
   */
  private static final long serialVersionUID = -7683429836958909533L;

  /**
   * Overloaded constructor
   * 
   * @param wrappedException The desired {@link Exception} which is
   * being wrapped by this instance.
   */
  public ScheduleOperationFailedException(Throwable wrappedException) {
    // Cause-only constructor, so this failure is always reported by wrapping another throwable.
    super(wrappedException);
  }

}
