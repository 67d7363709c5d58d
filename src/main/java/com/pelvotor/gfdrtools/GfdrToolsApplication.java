/*
 * Starts the program as a Spring Boot command-line app: once the context is up, run reads the
 * options, loads the spreadsheet at the configured path into a shared ToolContext, then hands that
 * context to TaskRunner. The order is fixed. Help exits first, then the Excel parse, then the
 * optional ETL call, then the procedure call. The process exits afterwards, so nothing runs after
 * the runner calls return.
 */
package com.pelvotor.gfdrtools;

import com.pelvotor.gfdrtools.api.ToolContext;
import com.pelvotor.gfdrtools.api.impl.ToolContextImpl;
import com.pelvotor.gfdrtools.poi.ExcelParse;
import com.pelvotor.gfdrtools.runer.TaskRunner;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GfdrToolsApplication implements CommandLineRunner {

    @Value("${poi.addr}")
    private String excelPath;
    @Autowired
    private TaskRunner runner;

    public static void main(String[] args) {
        SpringApplication.run(GfdrToolsApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        // BasicParser throws on any option other than -h and -e, so a mistyped flag aborts startup
        // with the exception.
        CommandLineParser parser = new BasicParser();
        Options options = new Options();
        options.addOption("h", "help", false, "Please input program args");
        options.addOption("e", "etl", false, "run etl");
        CommandLine commandLine = parser.parse(options, args);
        if (commandLine.hasOption('h')) {
            System.out.println("-h --help    程序参数");
            System.out.println("-e --etl     执行EAST抽数逻辑");
            // Exits before the spreadsheet is read, so -h never touches the data sources or the
            // runner.
            System.exit(0);
        }
        // Built per run and never shared as a bean, so only the objects passed this instance see
        // its state.
        ToolContext context = new ToolContextImpl();
        context.setAttribute("excelPath", excelPath);
        ExcelParse excelParser = new ExcelParse();
        // Runs before either runner call, so both see whatever the parse leaves in the context.
        excelParser.parseExcel(context);
        if (commandLine.hasOption('e')) {
            runner.callEastEtl(context);
        }
        // Runs with or without -e. With -e, the ETL call runs first on the same context.
        runner.callPro(context);
        // Ends the JVM at once, including threads still held by the task executor pool.
        System.exit(0);
    }
}
