/*
 * Runs the program as a child java process on the test classpath (it ends with System.exit), against
 * two H2 databases in MySQL mode loaded from example/schema.sql, with the example workbook or a copy
 * of it changed by the test, and reads what the run leaves.
 */
package com.pelvotor.gfdrtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GfdrToolsApplicationTest {
    private static final Path EXAMPLE = Paths.get("example/gfdr-config.xlsx");

    /**
     * JUnit gives each test method its own directory, so the east and gfdr H2 files and
     * config.xlsx are absent at the start of every test. Tests that never call loadSchema run
     * against empty databases.
     */
    @TempDir
    Path dir;

    /**
     * The exit code comes from waitFor, and out holds the child's standard output and error
     * together, read as UTF-8.
     */
    record Result(int code, String out) {
    }

    @Test
    void helpPrintsOptionsAndUnknownOptionAborts() throws Exception {
        // The help text is matched exactly, spacing included, so changing the printed option lines
        // breaks this check.
        Result help = run(url("gfdr"), EXAMPLE, "-h");
        assertEquals(0, help.code());
        assertTrue(help.out().contains("-h --help    程序参数") && help.out().contains("-e --etl     执行EAST抽数逻辑"));
        // An unrecognised option must end with a non-zero code, and the exception's class name
        // must appear in the output.
        Result unknown = run(url("gfdr"), EXAMPLE, "-x");
        assertNotEquals(0, unknown.code());
        assertTrue(unknown.out().contains("UnrecognizedOptionException"));
    }

    @Test
    void etlThenProceduresFillTheGfdrTables() throws Exception {
        loadSchema();
        assertEquals(0, run(url("gfdr"), EXAMPLE, "-e").code());
        // rows joins the columns with "|", so "32|C001" means a 32-character DATA_ID for customer
        // C001. That is the length of UuidHelper's dashless UUID.
        assertEquals(List.of("32|C001", "32|C002", "32|C003"),
                rows("SELECT LENGTH(DATA_ID), CUST_ID FROM east_customer ORDER BY CUST_ID"));
        // The loan ids keep the values L000 to L003 instead of 32-character generated ids.
        assertEquals(List.of("L000", "L001", "L002", "L003"), rows("SELECT DATA_ID FROM east_loan ORDER BY DATA_ID"));
        // C003 keeps the raw code "03" because the dictionary has no entry for it, as
        // MyProcessorBuilderTest shows. Its SQL NULL amount prints as "null" through
        // String.valueOf.
        assertEquals(List.of("C001|个人客户|1500.00", "C002|对公客户|20000.00", "C003|03|null"),
                rows("SELECT CUST_ID, CUST_TYPE_NAME, TOTAL_AMOUNT FROM rpt_customer ORDER BY CUST_ID"));
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM rpt_loan"));
        // An empty row inside a sheet, a formula cell and a boolean cell load, and the run repeats.
        Path changed = workbook(wb -> {
            Sheet sheet = wb.getSheet("处理逻辑");
            // Moves every row from index 2 down by one, which leaves spreadsheet row 3 empty in
            // the middle of the sheet.
            sheet.shiftRows(2, sheet.getLastRowNum(), 1);
            // Cell A2 of this sheet becomes a formula cell, and cell E2 of 值域映射 on the next line
            // becomes a boolean cell.
            wb.getSheet("EAST表与字段").getRow(1).createCell(0).setCellFormula("1+1");
            wb.getSheet("值域映射").getRow(1).createCell(4).setCellValue(true);
        });
        // The schema is not reloaded here, so this second run works on the databases the first run
        // filled. The rpt_customer rows must come out the same, with no duplicates.
        assertEquals(0, run(url("gfdr"), changed, "-e").code());
        assertEquals(List.of("C001|个人客户|1500.00", "C002|对公客户|20000.00", "C003|03|null"),
                rows("SELECT CUST_ID, CUST_TYPE_NAME, TOTAL_AMOUNT FROM rpt_customer ORDER BY CUST_ID"));
    }

    @Test
    void failedStepEndsTheRunWithAnError() throws Exception {
        loadSchema();
        // G2 of EAST表与字段 gets a condition that names a column that does not exist, so the ETL step
        // fails.
        Result etl = run(url("gfdr"), workbook(wb -> wb.getSheet("EAST表与字段").getRow(1).getCell(6)
                .setCellValue("NO_SUCH_COLUMN = 1")), "-e");
        assertNotEquals(0, etl.code());
        // The ETL failure message must appear, and the GFDR-PRO start text must not.
        assertTrue(etl.out().contains("EAST-ETL任务执行失败") && !etl.out().contains("开始执行 GFDR-PRO"));
        // This run passes no -e but still reports a GFDR-PRO failure. Cell I2 of 处理逻辑 now deletes
        // from a table that does not exist. The previous config.xlsx is overwritten at the same
        // path.
        Result pro = run(url("gfdr"), workbook(wb -> wb.getSheet("处理逻辑").getRow(1).getCell(8)
                .setCellValue("DELETE FROM no_such_table")));
        assertNotEquals(0, pro.code());
        assertTrue(pro.out().contains("GFDR-PRO任务执行失败"));
    }

    @Test
    void missingSheetStopsTheRun() throws Exception {
        // No schema is loaded; removing the 值域映射 sheet alone stops the run, and the message names
        // that sheet.
        Result result = run(url("gfdr"), workbook(wb -> wb.removeSheetAt(wb.getSheetIndex("值域映射"))));
        assertNotEquals(0, result.code());
        assertTrue(result.out().contains("[值域映射] sheet 页不存在"));
    }

    @Test
    void unsupportedGfdrUrlStopsStart() throws Exception {
        // This gfdr URL leaves out ";MODE=MySQL", which is enough to stop the start with the
        // unsupported-type message.
        Result result = run("jdbc:h2:file:" + dir.resolve("gfdr"), EXAMPLE);
        assertNotEquals(0, result.code());
        assertTrue(result.out().contains("不支持的数据类型"));
    }

    @Test
    void procedureRowWithoutTypeOrSqlStopsTheRun() throws Exception {
        // Blanks D3 (row index 2), and the message reports Excel row 3, which is the zero-based
        // index plus one. Blanking I2 (index 1) in the next case reports row 2. Neither case
        // checks the exit code.
        Result noType = run(url("gfdr"), workbook(wb -> wb.getSheet("处理逻辑").getRow(2).getCell(3).setBlank()));
        assertTrue(noType.out().contains("处理类型不能为空，解析配置文件出错，excel错误行为3"));
        Result noSql = run(url("gfdr"), workbook(wb -> wb.getSheet("处理逻辑").getRow(1).getCell(8).setBlank()));
        assertTrue(noSql.out().contains("需要执行的sql不能为空，解析配置文件出错，excel错误行为2"));
    }

    private String url(String name) {
        // Each name becomes a file database inside the test directory, opened in H2's MySQL mode.
        return "jdbc:h2:file:" + dir.resolve(name) + ";MODE=MySQL";
    }

    private Result run(String gfdrUrl, Path workbook, String... args) throws Exception {
        // The child uses this JVM's java binary and the test classpath. -Dfile.encoding=UTF-8
        // keeps its Chinese output readable as UTF-8. poi.addr points at the workbook, and both
        // datasources use H2 with user sa and an empty password. Extra options follow the main
        // class name.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "-Dpoi.addr=" + workbook,
                "-DdatasourceEast.driverClass=org.h2.Driver", "-DdatasourceEast.jdbcUrl=" + url("east"),
                "-DdatasourceEast.username=sa", "-DdatasourceEast.password=",
                "-DdatasourceGfdr.driverClass=org.h2.Driver", "-DdatasourceGfdr.jdbcUrl=" + gfdrUrl,
                "-DdatasourceGfdr.username=sa", "-DdatasourceGfdr.password=",
                GfdrToolsApplication.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor; otherwise a child that fills the pipe
        // buffer would block and never exit.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), out);
    }

    private Path workbook(Consumer<Workbook> change) throws Exception {
        // Every call writes to the same config.xlsx, replacing the previous copy, while the
        // example workbook is only read.
        Path path = dir.resolve("config.xlsx");
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(EXAMPLE.toFile()));
             FileOutputStream out = new FileOutputStream(path.toFile())) {
            change.accept(wb);
            wb.write(out);
        }
        return path;
    }

    /**
     * Runs the statements after each "USE name;" of the example schema in the H2 database of that
     * name; those before the first USE create the MariaDB databases and user, and are left out.
     */
    private void loadSchema() throws Exception {
        Connection connection = null;
        // The file is split into statements at every semicolon. Leading newlines are left in each
        // piece, so trim is needed before the USE check.
        for (String statement : Files.readString(Paths.get("example/schema.sql")).split(";")) {
            if (statement.trim().startsWith("USE ")) {
                if (connection != null) {
                    connection.close();
                }
                // For example, "USE east" yields the name east and connects to that H2 file,
                // closing the previous database first.
                connection = DriverManager.getConnection(url(statement.trim().substring(4)), "sa", "");
            } else if (connection != null && !statement.isBlank()) {
                connection.createStatement().execute(statement);
            }
        }
        connection.close();
    }

    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Queries always go to the gfdr database in the test directory.
        try (Connection connection = DriverManager.getConnection(url("gfdr"), "sa", "");
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}
