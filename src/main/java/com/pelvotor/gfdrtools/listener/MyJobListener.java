/*
 * Job listener that does nothing before a job and, after it, sets the exit status to COMPLETED.
 */
package com.pelvotor.gfdrtools.listener;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

public class MyJobListener implements JobExecutionListener {
    @Override
    public void beforeJob(JobExecution jobExecution) {

    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        // Replaces whatever exit status the job reached, including after a failure.
        jobExecution.setExitStatus(ExitStatus.COMPLETED);
    }
}
