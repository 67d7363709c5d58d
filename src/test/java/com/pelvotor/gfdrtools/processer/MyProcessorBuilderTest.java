/*
 * Checks that the processor built from select columns and a dictionary map translates values only
 * in columns marked DIC:, and leaves the other values as they are.
 */
package com.pelvotor.gfdrtools.processer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.batch.item.ItemProcessor;

class MyProcessorBuilderTest {

    @Test
    void translatesMarkedColumnsThroughTheDictionary() throws Exception {
        // Under the key CUST_TYPE, one entry maps the code "01" (third field) to the name "个人客户"
        // (fourth field).
        Map<String, List<List<String>>> dic = Map.of("CUST_TYPE",
                List.of(List.of("客户类型", "CUST_TYPE", "01", "个人客户", "", "2")));
        ItemProcessor<List<Object>, List<Object>> processor = new MyProcessorBuilder(
                List.of("CUST_ID", "CUST_TYPE DIC:CUST_TYPE", "OLD_TYPE DIC:CUST_TYPE", "NEW_TYPE DIC:CUST_TYPE"), dic).build();
        // Unmarked CUST_ID keeps "01". A marked "01" becomes "个人客户". The code "03" has no entry
        // and stays as it is, and the empty value stays empty.
        assertEquals(List.of("01", "个人客户", "03", ""),
                processor.process(new ArrayList<>(List.of("01", "01", "03", ""))));
    }
}
