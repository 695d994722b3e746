/*
 * JGroups log factory, named in the channel factory's system property, that backs each log
 * requested by class or category with the matching SLF4J logger wrapped in JGroupsCustomLog.
 */
package com.calvitro.kernel.persistence.event;

import org.jgroups.logging.CustomLogFactory;
import org.jgroups.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGroupsCustomLoggerFactory implements CustomLogFactory {
    public Log getLog(Class clazz) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(clazz);
        return new JGroupsCustomLog(logger);
    }

    public Log getLog(String category) {
        Logger logger = LoggerFactory.getLogger(category);
        return new JGroupsCustomLog(logger);
    }
}
