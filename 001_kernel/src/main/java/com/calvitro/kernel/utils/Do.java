package com.calvitro.kernel.utils;

/**
 * Used to hold imperative code blocks in which semantically nothing is returned.
 *
 * @param <T> type of the value accepted by the implementing code block
 */
public interface Do<T> {
    /**
     * Used, for example, as the logging callback of HybrisResourceUtils.extensions.
     */
    void does(T value);
}
