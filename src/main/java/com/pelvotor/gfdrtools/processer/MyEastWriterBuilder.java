/*
 * Builds a Spring Batch ItemWriter that inserts each chunk of List<Object> items into one table as
 * a single JdbcTemplate batch. When columns has no DATA_ID entry, DATA_ID is prepended to the
 * insert and filled per row from UuidHelper.getCleanUuid(). build validates the settings, creates
 * the JdbcTemplate and picks one of two writer lambdas by that same DATA_ID test. getInsertSql
 * repeats the test, so the placeholder layout and the binding code stay aligned.
 */
package com.pelvotor.gfdrtools.processer;

import com.pelvotor.gfdrtools.utils.UuidHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemWriter;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class MyEastWriterBuilder {
    private final Logger log = LoggerFactory.getLogger(MyEastWriterBuilder.class);
    private DataSource dataSource;
    private List<String> columns;
    private String tableName;

    /**
     * Created in build. The returned writers read this field, so calling build again replaces the
     * template they use.
     */
    private JdbcTemplate jdbcTemplate;

    public MyEastWriterBuilder() {
    }

    public MyEastWriterBuilder(DataSource dataSource, String tableName, List<String> columns) {
        this.dataSource = dataSource;
        this.tableName = tableName;
        this.columns = columns;
    }


    public MyEastWriterBuilder dataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }


    public MyEastWriterBuilder columns(List<String> columns) {
        this.columns = columns;
        return this;
    }

    public MyEastWriterBuilder tableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public ItemWriter<List<Object>> build() throws Exception {
        if (null == dataSource) {
            throw new Exception("dataSource 不能为空");
        }
        if (StringUtils.isEmpty(tableName)) {
            throw new Exception("table name 不能为空");
        }
        if (CollectionUtils.isEmpty(columns)) {
            throw new Exception("列表不能为空");
        }
        jdbcTemplate = new JdbcTemplate(dataSource);
        // An exact, case-sensitive match, so only the literal entry "DATA_ID" selects this branch.
        if (columns.contains("DATA_ID")) {

            return list -> {
                long startTime = System.currentTimeMillis();
                // The insert SQL is rebuilt and logged on every chunk, and the whole chunk is sent
                // as one batch of list.size() statements.
                jdbcTemplate.batchUpdate(getInsertSql(), new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                        List valueList = list.get(i);
                        int j = 1;
                        // Values bind from parameter 1 in item order, so each item must hold
                        // exactly one value per entry of columns, in the same order.
                        for (Object o : valueList) {
                            preparedStatement.setObject(j++, o);
                        }
                    }

                    @Override
                    public int getBatchSize() {
                        return list.size();
                    }
                });

                // Elapsed milliseconds divided by 1000.0 gives seconds, e.g. 1500 ms is logged as
                // 1.5.
                log.info("插入{{}}表，{{}}条数据，花费时间{{}}", tableName, list.size(), ((System.currentTimeMillis() - startTime) / 1000.0));
            };
        }

        //列中没有 DATA_ID 时，首列自动生成
        return list -> {
            long startTime = System.currentTimeMillis();
            jdbcTemplate.batchUpdate(getInsertSql(), new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                    List valueList = list.get(i);
                    // Parameter 1 is the prepended DATA_ID placeholder, so the item's own values
                    // shift to start at parameter 2.
                    preparedStatement.setObject(1, UuidHelper.getCleanUuid());
                    int j = 2;
                    for (Object o : valueList) {
                        preparedStatement.setObject(j++, o);
                    }
                }

                @Override
                public int getBatchSize() {
                    return list.size();
                }
            });

            log.info("插入{{}}表，{{}}条数据，花费时间{{}}", tableName, list.size(), ((System.currentTimeMillis() - startTime) / 1000.0));
        };
    }

    private String getInsertSql() {
        String columnStr = columns.stream().collect(Collectors.joining(","));
        String values = columns.stream().map(g -> "?").collect(Collectors.joining(","));
        String insertSql;
        if (columns.contains("DATA_ID")) {
            insertSql = "INSERT INTO " + tableName + " (" + columnStr + ") VALUES (" + values + ")";
        } else {
            // Columns [A,B] on table T give "INSERT INTO T (DATA_ID,A,B) VALUES (?,?,?)".
            insertSql = "INSERT INTO " + tableName + " (DATA_ID," + columnStr + ") VALUES (?," + values + ")";
        }

        log.info("writer插入sql{{}}", insertSql);
        return insertSql;
    }

}
