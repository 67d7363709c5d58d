/*
 * Job listener that does nothing before a job and, after it, sets the exit status to COMPLETED when
 * the job completed.
 */
package com.pelvotor.gfdrtools.listener;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

public class MyJobListener implements JobExecutionListener {
    @Override
    public void beforeJob(JobExecution jobExecution) {

    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        // A failed or stopped job keeps the exit status it reached.
        if (jobExecution.getStatus() == BatchStatus.COMPLETED) {
            jobExecution.setExitStatus(ExitStatus.COMPLETED);
        }
    }
}
