/*
 * String helpers for the workbook configuration: resolves ${name} placeholders against the
 * 参数列表 parameters, and splits a select entry written "COLUMN DIC:DICTNAME" into its column and
 * the 值域映射 dictionary name.
 */
package com.pelvotor.gfdrtools.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class StringToolUtils {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");
    private static final String DIC_MARK = "DIC:";

    /**
     * 替换 ${name} 变量，参数中没有的变量保持原样
     */
    public static String replaceMatchVariable(String text, Map<String, String> params) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = params.get(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * "COLUMN DIC:DICTNAME" 返回 DICTNAME
     */
    public static String getMatchDic(String column) {
        return column.substring(column.indexOf(DIC_MARK) + DIC_MARK.length()).trim();
    }

    /**
     * "COLUMN DIC:DICTNAME" 返回 "COLUMN "，没有 DIC: 的列原样返回
     */
    public static String replaceMatchDic(String column) {
        int index = column.indexOf(DIC_MARK);
        return index < 0 ? column : column.substring(0, index);
    }
}
