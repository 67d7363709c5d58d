/*
 * Configures Spring Batch with an in-memory job repository and a launcher that starts jobs on the
 * shared thread pool. It also defines two item readers that return each data_id row as a one-entry
 * map. The framework creates the repository before the launcher, and the launcher reads it back
 * through getJobRepository.
 */
package com.pelvotor.gfdrtools.configuration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.batch.core.configuration.annotation.DefaultBatchConfigurer;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.MapJobRepositoryFactoryBean;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.batch.item.database.JdbcPagingItemReader;
import org.springframework.batch.item.database.Order;
import org.springframework.batch.item.database.support.AbstractSqlPagingQueryProvider;
import org.springframework.batch.item.database.support.OraclePagingQueryProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableBatchProcessing(modular = true)
public class SpringBatchConfiguration extends DefaultBatchConfigurer {

    @Autowired
    DataSource dataSource;

    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    @Override
    public JobRepository createJobRepository() throws Exception {
        MapJobRepositoryFactoryBean factory = new MapJobRepositoryFactoryBean();
        factory.setTransactionManager(getTransactionManager());
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    @Override
    protected JobLauncher createJobLauncher() throws Exception {
        SimpleJobLauncher jobLauncher = new SimpleJobLauncher();
        jobLauncher.setJobRepository(this.getJobRepository());
        // With a pool executor, run returns as soon as the job is handed to a thread, so a caller
        // sees the execution before the job finishes.
        jobLauncher.setTaskExecutor(threadPoolTaskExecutor);
        jobLauncher.afterPropertiesSet();
        return jobLauncher;
    }


    /**
     * Reads in pages of two rows using Oracle paging SQL. The unique ascending data_id sort key
     * lets each page start after the last key of the previous page, so rows are neither skipped
     * nor repeated between pages.
     */
    public ItemReader<Map<String, Object>> myItemReader1() throws Exception {
        JdbcPagingItemReader<Map<String, Object>> reader = new JdbcPagingItemReader<>();
        reader.setFetchSize(2);
        reader.setPageSize(2);
        reader.setDataSource(dataSource);
        AbstractSqlPagingQueryProvider provider = new OraclePagingQueryProvider();
        provider.setFromClause("ods_east_dgxdywjj");
        provider.setSelectClause("data_id");
        Map<String, Order> sortMap = new HashMap<>();
        sortMap.put("data_id",Order.ASCENDING);
        provider.setSortKeys(sortMap);
        // Maps only the first column, the single selected data_id, into an insertion-ordered map
        // under the key "data_id".
        reader.setRowMapper((rs, rowNum) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("data_id", rs.getObject(1));
            return map;
        });
        reader.setQueryProvider(provider);
        reader.afterPropertiesSet();
        return reader;
    }


    /**
     * Streams one query over an open cursor, fetching two rows per round trip. Unlike the paging
     * reader it keeps one result set open for the whole read.
     */
    public ItemReader<Map<String, Object>> myItemReader() {
        JdbcCursorItemReader<Map<String, Object>> reader = new JdbcCursorItemReader<>();
        reader.setFetchSize(2);
        reader.setDataSource(dataSource);
        reader.setSql("select data_id from pm_east_dgxdywjj");
        reader.setRowMapper((rs, rowNum) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("data_id", rs.getObject(1));
            return map;
        });
        return reader;
    }


}
