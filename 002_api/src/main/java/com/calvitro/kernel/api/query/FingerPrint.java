package com.calvitro.kernel.api.query;

import com.google.common.base.Function;

import javax.annotation.Nullable;

public interface FingerPrint {

  /**
   * @return A unique reliable fingerPrint of the content of this
   * chain
   */
  CharSequence fingerPrint();


  /**
   * Lets Iterables.transform render each sibling as its fingerprint.
   */
  public static class Transformer implements Function<FingerPrint, CharSequence>
  {

    /* (non-Javadoc)
     * @see com.google.common.base.Function#apply(java.lang.Object)
     */
    @Override
    @Nullable
    public CharSequence apply(@Nullable final FingerPrint fingerPrint) {
      // Elements must be non-null; a null one throws NullPointerException.
      return fingerPrint.fingerPrint();
    }
  }
}
