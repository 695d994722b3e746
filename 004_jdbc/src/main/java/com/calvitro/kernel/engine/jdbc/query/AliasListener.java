/*
 * Callback that lets a field take a table alias when its key matches.
 */
package com.calvitro.kernel.engine.jdbc.query;

public interface AliasListener {
    void onAliasChange(Object key, String alias);
}
