/*
 * Write listener whose three callbacks all have empty bodies, so the before, after and error
 * events for each written chunk have no effect, and write errors are not logged here.
 */
package com.pelvotor.gfdrtools.listener;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ItemWriteListener;

public class MyWriterListener implements ItemWriteListener<Map<String, Object>> {
    private final Logger log = LoggerFactory.getLogger(MyWriterListener.class);

    @Override public void beforeWrite(List<? extends Map<String, Object>> list) {
    }

    @Override public void afterWrite(List<? extends Map<String, Object>> list) {
    }

    @Override public void onWriteError(Exception e, List<? extends Map<String, Object>> list) {
    }
}
