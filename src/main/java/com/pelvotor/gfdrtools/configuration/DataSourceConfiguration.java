/*
 * Builds the shared infrastructure beans: two Hikari connection pools, one per set of datasource
 * properties, a database dialect taken from the Gfdr JDBC URL, and the thread pool that
 * SpringBatchConfiguration passes to its job launcher.
 */
package com.pelvotor.gfdrtools.configuration;

import com.pelvotor.gfdrtools.enums.DatabaseDialect;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class DataSourceConfiguration {

    @Bean
    public DataSource dataSourceEast(@Value("${datasourceEast.driverClass}") String driver,
                                     @Value("${datasourceEast.jdbcUrl}") String url,
                                     @Value("${datasourceEast.username}") String userName,
                                     @Value("${datasourceEast.password}") String pass) {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(driver);
        config.setJdbcUrl(url);
        config.setUsername(userName);
        config.setPassword(pass);
        return new HikariDataSource(config);
    }

    /**
     * Marked primary, so an unqualified DataSource injection, such as the one in
     * SpringBatchConfiguration, receives this pool rather than the East one.
     */
    @Bean
    @Primary
    public DataSource dataSourceGfdr(@Value("${datasourceGfdr.driverClass}") String driver,
                                     @Value("${datasourceGfdr.jdbcUrl}") String url,
                                     @Value("${datasourceGfdr.username}") String userName,
                                     @Value("${datasourceGfdr.password}") String pass) {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(driver);
        config.setJdbcUrl(url);
        config.setUsername(userName);
        config.setPassword(pass);
        return new HikariDataSource(config);
    }

    @Bean
    public DatabaseDialect myDataBaseDialect(@Value("${datasourceGfdr.jdbcUrl}") String url) throws Exception {
        if (url.toLowerCase().contains(DatabaseDialect.MYSQL.getName())) {
            return DatabaseDialect.MYSQL;
        }
        if (url.toLowerCase().contains(DatabaseDialect.ORACLE.getName())) {
            return DatabaseDialect.ORACLE;
        }
        if (url.toLowerCase().contains(DatabaseDialect.SQLSERVER.getName())) {
            return DatabaseDialect.SQLSERVER;
        }
        throw new Exception("不支持的数据类型" + url);
    }

    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // Extra threads up to 20 start only once the 1000-slot queue is full. For example, 1015
        // tasks pending at once give 10 running, 1000 queued and 5 extra threads. When all 20
        // threads are busy and the queue is full, further submissions are rejected.
        threadPoolTaskExecutor.setCorePoolSize(10);
        threadPoolTaskExecutor.setMaxPoolSize(20);
        threadPoolTaskExecutor.setQueueCapacity(1000);
        threadPoolTaskExecutor.setThreadNamePrefix("Data-Job");
        return threadPoolTaskExecutor;
    }

}
