/*
 * Loads an .xlsx workbook from the context's excelPath attribute and stores four configurations on
 * the ToolContext. It reads the sheets "EAST表与字段", "处理逻辑", "值域映射" and "参数列表", in that order. Each
 * sheet goes through parseSheet, which turns every non-empty row after the header into a list of
 * cell strings and appends the row's 1-based sheet row number. Three of these lists are then grouped by
 * a key column, and the parameter sheet becomes a key-value map. A missing sheet throws, but
 * configurations already set on the context before that sheet stay there.
 */
package com.pelvotor.gfdrtools.poi;

import com.pelvotor.gfdrtools.api.ToolContext;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * excel 文件解析类
 */
public class ExcelParse {
    private final Logger log = LoggerFactory.getLogger(ExcelParse.class);

    /**
     * Number of leading columns read per row for the ETL, processing-logic and value-mapping
     * sheets. parseSheet appends a row-number entry after them, so each row list holds one more
     * element than this count.
     */
    private final int EAST_ETL_ALL_COLUMNS = 8;
    private final int GFDR_ETL_ALL_COLUMNS = 9;
    private final int DIC_ETL_ALL_COLUMNS = 5;

    public void parseExcel(ToolContext context) throws Exception {
        String excelPath = context.getAttribute("excelPath");
        // The stream and workbook are closed when the block ends, even if a parse step throws. The
        // results are plain strings, so they stay usable after the workbook is closed.
        try (FileInputStream inputStream = new FileInputStream(excelPath);
             Workbook workbook = new XSSFWorkbook(inputStream);
        ) {
            //EAST表与字段
            Map<String, List<List<String>>> etlInfo = parseEtlInfo(workbook);
            context.setEtlCfg(etlInfo);

            //处理逻辑
            Map<String, List<List<String>>> proSql = parseProSql(workbook);
            context.setProCfg(proSql);

            //值域映射
            Map<String, List<List<String>>> dicSql = parseDataDic(workbook);
            context.setDicCfg(dicSql);

            //参数
            Map<String, String> params = parseParamsInfo(workbook);
            context.setAttributes(params);
        }
    }


    private Map<String, List<List<String>>> parseProSql(Workbook workbook) throws Exception {
        Sheet sheet = workbook.getSheet("处理逻辑");
        if (null == sheet) {
            throw new Exception("[处理逻辑] sheet 页不存在");
        }
        List<List<String>> lists = parseSheet(sheet, GFDR_ETL_ALL_COLUMNS);
        log.info("****************成功加载了{{}}条 [处理逻辑] 配置****************", lists.size());
        // Groups rows by their first column. groupingBy keeps sheet order within each group, so
        // the SQL configs for one key stay in the order they appear in the sheet.
        Map<String, List<List<String>>> collect = lists.stream()
                .collect(Collectors.groupingBy(g -> g.get(0)));

        collect.entrySet().stream().forEach(g -> {
            log.info("{{}}处理逻辑{{}}个sql配置", g.getKey(), g.getValue().size());
        });
        return collect;
    }

    private Map<String, List<List<String>>> parseEtlInfo(Workbook workbook) throws Exception {
        Sheet sheet = workbook.getSheet("EAST表与字段");
        if (null == sheet) {
            throw new Exception("[EAST表与字段] sheet 页不存在");
        }
        List<List<String>> lists = parseSheet(sheet, EAST_ETL_ALL_COLUMNS);
        log.info("****************成功加载了{{}}条etl配置****************", lists.size());
        // Groups rows by the third column (index 2) rather than the first.
        Map<String, List<List<String>>> collect = lists.stream()
                .collect(Collectors.groupingBy(g -> g.get(2)));

        collect.entrySet().stream().forEach(g -> {
            log.info("{{}}加载了{{}}条配置", g.getKey(), g.getValue().size());
        });
        return collect;
    }

    private Map<String, List<List<String>>> parseDataDic(Workbook workbook) throws Exception {
        Sheet sheet = workbook.getSheet("值域映射");
        if (null == sheet) {
            throw new Exception("[值域映射] sheet 页不存在");
        }
        List<List<String>> lists = parseSheet(sheet, DIC_ETL_ALL_COLUMNS);
        log.info("****************成功加载了{{}}条DIC配置****************", lists.size());
        // Groups rows by the second column (index 1). MyProcessorBuilder looks these groups up by
        // that name and compares index 2 to replace with index 3.
        Map<String, List<List<String>>> collect = lists.stream()
                .collect(Collectors.groupingBy(g -> g.get(1)));
        collect.entrySet().stream().forEach(g -> {
            log.info("{{}}报表加载了{{}}个字段", g.getKey(), g.getValue().size());
        });
        return collect;
    }

    private Map<String, String> parseParamsInfo(Workbook workbook) throws Exception {
        Sheet sheet = workbook.getSheet("参数列表");
        if (null == sheet) {
            throw new Exception("[参数列表] sheet 页不存在");
        }
        // Reads only the first two columns, so each row list is [key, value, rowNumber].
        List<List<String>> lists = parseSheet(sheet, 2);
        log.info("****************成功加载了{{}}条 参数配置****************", lists.size());
        Map<String, String> map = new HashMap<>();
        // With duplicate keys the later row wins, because HashMap.put overwrites. The appended row
        // number at index 2 is ignored.
        lists.forEach(g -> map.put(g.get(0), g.get(1)));
        return map;
    }

    private List<List<String>> parseSheet(Sheet sheet, int colNum) {
        //跳过表头，读到最后一行
        int lastRowNum = sheet.getLastRowNum();
        List<List<String>> listRow = new ArrayList<>();
        // Starting at i = 1 skips the header row. getLastRowNum is zero-based, so "<=" includes
        // the last row, and a sheet with only a header yields an empty list. Empty rows are
        // skipped.
        for (int i = 1; i <= lastRowNum; i++) {
            List<String> list = new ArrayList<>(colNum);
            Row row = sheet.getRow(i);
            if (null == row) {
                continue;
            }
            for (int j = 0; j < colNum; j++) {
                Cell cell = row.getCell(j);
                list.add(getCellValue(cell));
            }
            //行号
            list.add(i + 1 + "");
            listRow.add(list);
        }
        return listRow;
    }

    private String getCellValue(Cell cell) {
        // A cell that was never created comes back as null and is read as an empty string, like a
        // blank cell.
        if (null == cell) {
            return "";
        }
        // A formula cell is read by the type of its cached result.
        switch (cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
            case _NONE:
            case BLANK:
                return "";
            case NUMERIC:
                // Number-to-string concatenation keeps the decimal part, so a cell holding 5
                // yields "5.0". Date cells are also NUMERIC and come out as their serial number.
                return cell.getNumericCellValue() + "";
            case BOOLEAN:
                return cell.getBooleanCellValue() + "";
            default:
                return cell.getStringCellValue();
        }
    }


}
