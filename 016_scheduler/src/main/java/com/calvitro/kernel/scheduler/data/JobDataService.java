/*
 * Contract for reading and writing a status string for each job name.
 */
package com.calvitro.kernel.scheduler.data;

import com.calvitro.kernel.api.InitAware;

public interface JobDataService extends InitAware {

    String getStatus(String jobName);
    void setStatus(String jobName, String status);
}
