/*
 * Read listener that logs a fixed info message before each item read and another on a read error,
 * and does nothing after a successful read.
 */
package com.pelvotor.gfdrtools.listener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ItemReadListener;

public class MyReaderListener implements ItemReadListener<Map<String, Object>> {
    private final Logger log = LoggerFactory.getLogger(MyReaderListener.class);
    @Override
    public void beforeRead() {
        log.info("开始读取数据");
    }

    @Override
    public void afterRead(Map<String, Object> stringObjectMap) {

    }

    @Override
    public void onReadError(Exception e) {
        // Runs only when a read throws and is given the exception, which is not logged.
        log.info("读取完数据");
    }


}
