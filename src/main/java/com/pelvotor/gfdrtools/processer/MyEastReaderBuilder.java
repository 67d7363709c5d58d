/*
 * Assembles a Spring Batch JdbcCursorItemReader from a column list, a FROM text, an optional WHERE
 * text, a fetch size and a data source. Settings come from the constructor and may be replaced
 * through the fluent setters before build. Each fetched row is returned as a List<Object> holding
 * the selected columns in order.
 */
package com.pelvotor.gfdrtools.processer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.util.StringUtils;

public class MyEastReaderBuilder {
    private final Logger log = LoggerFactory.getLogger(MyEastReaderBuilder.class);
    private int fetchSize;
    private DataSource dataSourceSrc;
    private String fromClause;
    private List<String> columnsList;
    private String whereClause;


    public MyEastReaderBuilder(DataSource dataSourceSrc, String fromClause,
                               List<String> columnsList, String whereClause, int fetchSize) throws Exception {
        this.dataSourceSrc = dataSourceSrc;
        this.fromClause = fromClause;
        this.columnsList = columnsList;
        this.whereClause = whereClause;
        this.fetchSize = fetchSize;
    }

    public MyEastReaderBuilder fetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
        return this;
    }

    public MyEastReaderBuilder dataSourceSrc(DataSource dataSourceSrc) {
        this.dataSourceSrc = dataSourceSrc;
        return this;
    }

    /**
     * Despite the method name, the text is placed verbatim after FROM in the generated SQL.
     */
    public MyEastReaderBuilder tableName(String fromClause) {
        this.fromClause = fromClause;
        return this;
    }

    public MyEastReaderBuilder columnsList(List<String> columnsList) {
        this.columnsList = columnsList;
        return this;
    }

    public MyEastReaderBuilder whereClause(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    /**
     * Only the data source is checked here. afterPropertiesSet then has Spring validate the
     * reader's required settings before it is returned.
     */
    public JdbcCursorItemReader<List<Object>> build() throws Exception {
        if (null == dataSourceSrc) {
            throw new Exception("datasource 不能为空");
        }

        JdbcCursorItemReader<List<Object>> reader = new JdbcCursorItemReader<>();

        reader.setFetchSize(fetchSize);
        reader.setDataSource(dataSourceSrc);
        String selectSql = getSelectSql();
        log.info("{{}}拼装查询sql为{{}}", fromClause, selectSql);
        reader.setSql(selectSql);

        // Values are read by position, 1 to columnsList.size(), so list index k holds the k-th
        // entry of columnsList; columns [A,B] map to rs.getObject(1) and rs.getObject(2).
        reader.setRowMapper((rs, rowNum) -> {
            List<Object> listObjects = new ArrayList<>(columnsList.size());
            for (int i = 0; i < columnsList.size(); i++) {
                listObjects.add(rs.getObject(i + 1));
            }
            return listObjects;
        });
        reader.afterPropertiesSet();

        return reader;
    }

    private String getSelectSql() {
        String sql = "SELECT " + columnsList.stream().collect(Collectors.joining(",")) + " FROM " + fromClause;
        // Only null or "" skips the WHERE. Columns [A,B], from "T" and where "X=1" give "SELECT
        // A,B FROM T WHERE X=1".
        if (StringUtils.isEmpty(whereClause)) {
            return sql;
        }
        return sql + " WHERE " + whereClause;
    }
}
