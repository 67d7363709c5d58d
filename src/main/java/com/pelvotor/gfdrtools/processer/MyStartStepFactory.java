/*
 * Makes the start step that every 处理逻辑 flow begins with: a tasklet step that logs the start and
 * finishes. Each getObject call builds a new step.
 */
package com.pelvotor.gfdrtools.processer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MyStartStepFactory implements FactoryBean<Step> {
    private final Logger log = LoggerFactory.getLogger(MyStartStepFactory.class);

    @Autowired
    private StepBuilderFactory stepBuilderFactory;

    @Override
    public Step getObject() {
        return stepBuilderFactory.get("开始执行")
                .tasklet((stepContribution, chunkContext) -> {
                    log.info("开始执行{{}}", chunkContext.getStepContext().getJobName());
                    return RepeatStatus.FINISHED;
                })
                .build();
    }

    @Override
    public Class<?> getObjectType() {
        return Step.class;
    }
}
