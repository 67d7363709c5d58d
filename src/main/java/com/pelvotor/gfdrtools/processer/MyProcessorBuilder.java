/*
 * Builds a Spring Batch ItemProcessor that swaps coded values at chosen row positions for mapped
 * values. build records each position whose column name contains "DIC:", along with the dictionary
 * name StringToolUtils.getMatchDic returns for it. The processor then rewrites those positions of
 * each row list in place and returns the same list.
 */
package com.pelvotor.gfdrtools.processer;

import com.pelvotor.gfdrtools.utils.StringToolUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.batch.item.ItemProcessor;
import org.springframework.util.StringUtils;

public class MyProcessorBuilder {
    private List<String> selectColumns;
    private Map<Integer, String> columnDicMapping;
    private Map<String, List<List<String>>> dicMap;

    public MyProcessorBuilder(List<String> selectColumns, Map<String, List<List<String>>> dicMap) {
        this.selectColumns = selectColumns;
        // The entries are copied into this builder's own map, so later changes to the caller's map
        // do not reach it.
        this.dicMap = new ConcurrentHashMap<>();
        this.dicMap.putAll(dicMap);
    }

    public ItemProcessor<List<Object>, List<Object>> build() throws Exception {

        columnDicMapping = new HashMap<>();
        for (int i = 0; i < selectColumns.size(); i++) {
            String columnName = selectColumns.get(i);
            if (columnName.contains("DIC:")) {
                //代码需要转义
                String value = StringToolUtils.getMatchDic(columnName);
                columnDicMapping.put(i, value);
            }
        }

        return list -> {
            columnDicMapping.forEach((key, value) -> {
                //做值域转义
                String temp = (String) list.get(key);
                if (StringUtils.isEmpty(temp)) {
                    return;
                }
                List<List<String>> lists = dicMap.get(value);
                // Each dictionary row is matched on index 2 and replaced with index 3. The loop
                // does not break, so the last matching row wins, and an unmatched value stays
                // unchanged.
                for (List<String> listDic : lists) {
                    if (temp.equals(listDic.get(2))) {
                        list.set(key, listDic.get(3));
                    }
                }
            });

            return list;
        };
    }
}
