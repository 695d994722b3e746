/*
 * Contract for paging builders: init() prepares the rewritten SQL and bind values that the getters
 * return.
 */
package com.calvitro.kernel.engine.jdbc.limit;

import java.util.List;

public interface LimitStatementBuilder {

    void init();

    List<Object> getModifiedStatementValues();

    String getModifiedStatement();

    int getStart();

    int getCount();

    int getMapRowOffset();
}
