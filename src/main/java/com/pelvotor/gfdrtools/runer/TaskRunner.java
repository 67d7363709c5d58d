/*
 * Copies data between two databases by building Spring Batch jobs from parsed configuration tables
 * held in a ToolContext. callEastEtl makes one flow per ETL entry: a step that empties or filters
 * the target table, then a chunked copy from the east source into the gfdr target. callPro makes
 * one flow per procedure entry from its enabled rows, as insert-select chunk steps or single SQL
 * update steps in row order. Both methods run their flows in parallel on the shared thread pool,
 * launch the job with empty parameters, block until it has ended and throw if it did not complete.
 */
package com.pelvotor.gfdrtools.runer;

import com.pelvotor.gfdrtools.api.ToolContext;
import com.pelvotor.gfdrtools.listener.MyJobListener;
import com.pelvotor.gfdrtools.listener.MyWriterListener;
import com.pelvotor.gfdrtools.processer.MyEastReaderBuilder;
import com.pelvotor.gfdrtools.processer.MyEastWriterBuilder;
import com.pelvotor.gfdrtools.processer.MyProcessorBuilder;
import com.pelvotor.gfdrtools.processer.MyStartStepFactory;
import com.pelvotor.gfdrtools.utils.StringToolUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.job.flow.support.SimpleFlow;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.core.step.tasklet.TaskletStep;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemWriter;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TaskRunner {
    private final Logger log = LoggerFactory.getLogger(TaskRunner.class);

    /**
     * Runs the parallel split flows, so entries in the same configuration map can run at the same
     * time.
     */
    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    @Autowired
    private JobBuilderFactory jobBuilderFactory;

    @Autowired
    private StepBuilderFactory stepBuilderFactory;

    @Autowired
    private JobLauncher jobLauncher;

    @Autowired
    private MyStartStepFactory myStartStepFactory;

    /**
     * Passed to every reader builder as the JDBC fetch size for the select queries.
     */
    @Value("${app.fetchSize}")
    private int fetchSize;
    /**
     * Items per chunk: with 100 and 250 rows read, the writer is called three times, with 100, 100
     * and 50 rows.
     */
    @Value("${app.chunkSize}")
    private int chunkSize;

    /**
     * Source database for callEastEtl reads; callPro never uses it.
     */
    @Autowired
    @Qualifier("dataSourceEast")
    private DataSource dataSourceEast;

    /**
     * Target database for every write, delete and update, and also the source for callPro insert
     * reads.
     */
    @Autowired
    @Qualifier("dataSourceGfdr")
    private DataSource dataSourceGfdr;

    /**
     * 解析配置信息 执行ETL任务
     */
    public void callEastEtl(ToolContext toolContext) throws Exception{
        //配置执行传递参数
        JobParameters jobParameters = new JobParameters();
        // One flow per configuration entry, combined later into a single split.
        List<Flow> flowsList = new ArrayList<>();
        // 删除方法使用jdbcTemplate执行
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSourceGfdr);
        // Each value is a list of rows for one entry; rows supply column mappings, while table
        // names and filters come only from the first row.
        for (Map.Entry<String, List<List<String>>> entry : toolContext.getEtlCfg().entrySet()) {
            ///获取etl配置信息中查询的字段列表
            List<String> selectColumns = getColumnList(entry.getValue(),3);
            //获取etl配置信息中查询的表名
            String selectTableName = entry.getValue().get(0).get(2);
            //获取etl配置信息中查询的过滤条件
            String whereClause = getWhereClause(entry.getValue().get(0).get(6),toolContext.getAttributes());
            // 定义reader对象
            MyEastReaderBuilder readerFactory = new MyEastReaderBuilder(dataSourceEast, selectTableName,selectColumns,whereClause,fetchSize);
            ItemReader<List<Object>> itemReader = readerFactory.build();
            //获取etl配置信息中插入的字段列表
            List<String> insertColumns = getColumnList(entry.getValue(),5);
            //获取etl配置信息中插入的表名
            String insertTableName = entry.getValue().get(0).get(4);
            // 定义writer对象
            MyEastWriterBuilder writerFactory = new MyEastWriterBuilder(dataSourceGfdr,insertTableName,insertColumns);
            ItemWriter<List<Object>> itemWriter = writerFactory.build();
            // Named after the entry key, so step names differ as long as keys differ.
            TaskletStep etlStep = stepBuilderFactory.get(entry.getKey()+"抽取数据")
                    .<List<Object>,List<Object>> chunk(chunkSize)
                    .reader(itemReader)
                    .writer(itemWriter)
                    .listener(new MyWriterListener())
                    .build();
            // The delete step must come first, so the copy does not add to rows left from an
            // earlier run.
            Flow entryFlow = new FlowBuilder<Flow>(entry.getKey())
                   // 1.删除目标表数据
                    .start(stepBuilderFactory.get(entry.getKey() + "删除数据")
                            .tasklet((stepContribution, chunkContext) -> {
                                // The target table is removed in full unless index 7 of the first
                                // row resolves to a non-empty condition.
                                String sql = "DELETE FROM " + insertTableName;
                                // Resolved when the step runs, not while the job is built, using
                                // the context attributes captured by the lambda.
                                String delWhere = getWhereClause(entry.getValue().get(0).get(7), toolContext.getAttributes());
                                if (!StringUtils.isEmpty(delWhere)) {
                                    sql += " WHERE "+delWhere;
                                }
                                // Runs outside the chunk transaction of the following copy step.
                                jdbcTemplate.update(sql);
                                log.info(entry.getKey() + "执行删除sql{{}}", sql);
                                return RepeatStatus.FINISHED;
                            })
                            .build())
                    // 2.抽取数据到目标表
                    .next(etlStep)
                    .build();
            flowsList.add(entryFlow);
        }
        // Every entry flow is added to the split, so it ends only after every flow has ended.
        FlowBuilder<Flow> eastFlows = new FlowBuilder<Flow>("EAST_ETL")
                .split(threadPoolTaskExecutor).add(flowsList.toArray(new Flow[flowsList.size()]));

        // 构造job 加入listener
        Job eastJob = jobBuilderFactory.get("east-etl")
                .start(eastFlows.build()).end().listener(new MyJobListener()).build();
        // 执行job并等待其执行完成
        log.info("--------------开始执行 EAST-ETL任务-------------------");
        // Empty parameters are used for each launch, and both methods give their job the same
        // name.
        JobExecution run = jobLauncher.run(eastJob, jobParameters);
        // Polls every ten seconds until the execution has ended, then fails unless it completed.
        while (run.getEndTime() == null){
            Thread.sleep(10000L);
        }
        if (run.getStatus() != BatchStatus.COMPLETED) {
            throw new Exception("EAST-ETL任务执行失败，状态为" + run.getStatus());
        }
        log.info("--------------EAST-ETL任务执行完成了-------------------");
    }


    /**
     * 执行Pro中的脚本
     */
    public void callPro(ToolContext toolContext) throws Exception{
        Map<String, List<List<String>>> proCfg = toolContext.getProCfg();
        List<Flow> flowsList = new ArrayList<>();
        for (Map.Entry<String, List<List<String>>> entry : proCfg.entrySet()) {
            // Each flow starts with the shared start step from the factory, then adds this entry's
            // enabled rows in order, so steps in one entry run one after another.
            FlowBuilder<SimpleFlow> flowFlowBuilder = new FlowBuilder<SimpleFlow>(entry.getKey())
                    .start(myStartStepFactory.getObject());
            // Shared by every update tasklet built for this entry.
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSourceGfdr);
            log.info("开始解析{{}}",entry.getKey());
            for (List<String> listCfg : entry.getValue()) {
                // 配置为"0"的行不执行
                if ("0".equals(listCfg.get(1))){
                    continue;
                }
                // Checked for emptiness first, so the upper-casing below cannot fail on a null
                // value.
                String dealType = listCfg.get(3);
                if (StringUtils.isEmpty(dealType)) {
                    log.error("处理类型不能为空，解析配置文件出错，excel错误行为{{}}",listCfg.get(9));
                    throw new NullPointerException("处理类型不能为空，解析配置文件出错，excel错误行为"+listCfg.get(9));
                }
                // Index 3 is compared case-insensitively, so "insert" and "INSERT" both build a
                // chunk step, and any other value is treated as an update.
                if ("INSERT".equals(listCfg.get(3).toUpperCase())) {
                    // 开始插入操作
                    Step step = getInsertStep(listCfg, toolContext.getDicCfg(), toolContext.getAttributes(),entry.getKey()+listCfg.get(2));
                    flowFlowBuilder.next(step);
                } else {
                    // 开始更新操作
                    String updateSql = StringToolUtils.replaceMatchVariable(listCfg.get(8), toolContext.getAttributes());
                    // The SQL at index 8 is resolved now, during building; an empty result stops
                    // the whole build and reports the spreadsheet row from index 9.
                    if (StringUtils.isEmpty(updateSql)) {
                        log.error("需要执行的sql不能为空，解析配置文件出错，excel错误行为{{}}",listCfg.get(9));
                        throw new NullPointerException("需要执行的sql不能为空，解析配置文件出错，excel错误行为"+listCfg.get(9));
                    }
                    // Step name is the entry key plus the row's index 2 value.
                    Step updateStep = stepBuilderFactory.get(entry.getKey()+listCfg.get(2))
                            .tasklet(new Tasklet() {
                                @Override
                                public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
                                    log.info("执行updatesql为{{}}",updateSql);
                                    jdbcTemplate.update(updateSql);
                                    return RepeatStatus.FINISHED;
                                }
                            })
                            .build();
                    // Appended after the previous row's step, so updates see the data written by
                    // earlier inserts in the same entry.
                    flowFlowBuilder.next(updateStep);
                }
            }
            // Built even when every row was skipped, leaving a flow with only the start step.
            flowsList.add(flowFlowBuilder.build());
        }

        // Flows of different entries run in parallel on the shared executor.
        FlowBuilder<Flow> proFlows = new FlowBuilder<Flow>("PRO_ETL").split(threadPoolTaskExecutor)
                .add(flowsList.toArray(new Flow[flowsList.size()]));

        // 构造job 加入listener
        Job proJob = jobBuilderFactory.get("east-etl")
                .start(proFlows.build()).end().listener(new MyJobListener()).build();
        // 执行job并等待其执行完成
        log.info("-------------------开始执行 GFDR-PRO 任务-------------------");
        // Blocks the caller in the same way as callEastEtl.
        JobExecution run = jobLauncher.run(proJob, new JobParameters());
        while (run.getEndTime() == null){
            Thread.sleep(10000L);
        }
        if (run.getStatus() != BatchStatus.COMPLETED) {
            throw new Exception("GFDR-PRO任务执行失败，状态为" + run.getStatus());
        }
        log.info("-------------------GFDR-PRO任务执行完成了-------------------");
    }

    /**
     * Builds a read, process and write step for one INSERT row, with every part working on the
     * gfdr database.
     */
    private Step getInsertStep(List<String> listCfg,Map<String, List<List<String>>> dicMap, Map<String, String> params,String stepName) throws Exception {
        //查询数据构造开始
        List<String> selectColumns = new ArrayList<>();
        // Each comma-separated entry at index 4 goes through replaceMatchDic and is trimmed before
        // it is used as a select column.
        for (String temp : listCfg.get(4).split(",")) {
            selectColumns.add(StringToolUtils.replaceMatchDic(temp).trim());
        }
        //获取etl配置信息中查询的表名
        String selectTableName = getWhereClause(listCfg.get(5), params);
        //获取etl配置信息中查询的过滤条件
        String whereClause = getWhereClause(listCfg.get(6), params);
        // 定义reader对象
        MyEastReaderBuilder readerFactory = new MyEastReaderBuilder(dataSourceGfdr, selectTableName, selectColumns, whereClause, fetchSize);
        // Selects from the table at index 5 with the filter at index 6, both resolved against the
        // attributes map.
        ItemReader<List<Object>> itemReader = readerFactory.build();
        //插入数据的构造
        List<String> insertColumns = Arrays.asList(listCfg.get(7).split(","));
        // Index 0 names the target table; insert columns come from index 7 split on commas without
        // trimming.
        String insertTableName = listCfg.get(0);
        // 定义writer对象
        MyEastWriterBuilder writerFactory = new MyEastWriterBuilder(dataSourceGfdr, insertTableName, insertColumns);
        ItemWriter<List<Object>> itemWriter = writerFactory.build();
        // 处理数据
        List<String> dealColumns = Arrays.asList(listCfg.get(4).split(","));
        // 定义processor对象
        MyProcessorBuilder processorFactory = new MyProcessorBuilder(dealColumns, dicMap);
        // Receives the unconverted index 4 names rather than the select columns, together with the
        // dictionary map, so it can match each value to its source entry.
        ItemProcessor<List<Object>, List<Object>> itemProcessor = processorFactory.build();

        // The chunk size sets how many rows are processed and written in each transaction.
        TaskletStep etlStep = stepBuilderFactory.get(stepName)
                .<List<Object>, List<Object>>chunk(chunkSize)
                .reader(itemReader)
                .processor(itemProcessor)
                .writer(itemWriter)
                .listener(new MyWriterListener())
                .build();
        return etlStep;
    }


    /**
     * Takes the value at one index from every row and trims it; with rows [[k,1,T," a
     * "],[k,1,T,"b"]] and index 3 the result is ["a","b"]. Each row must have more than `column`
     * entries.
     */
    public List<String> getColumnList(List<List<String>> cfgLists,int column){
        return cfgLists.stream().map((cfg)->cfg.get(column).trim()).collect(Collectors.toList());
    }

    /**
     * Resolves placeholders in a configured fragment against the attributes map; it is also used
     * for table names, not only filters.
     */
    public String getWhereClause(String whereClause,Map<String,String> params){
        return StringToolUtils.replaceMatchVariable(whereClause,params);
    }
}
