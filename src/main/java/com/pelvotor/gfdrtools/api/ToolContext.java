/*
 * Carries state between steps: three named tables of string rows (ETL, procedure and dictionary
 * configuration) plus a flat string-to-string attribute map.
 */
package com.pelvotor.gfdrtools.api;

import java.util.List;
import java.util.Map;

public interface ToolContext {

    void setEtlCfg(Map<String, List<List<String>>> map);
    Map<String, List<List<String>>> getEtlCfg();
    void setProCfg(Map<String, List<List<String>>> map);
    Map<String, List<List<String>>> getProCfg();
    void setDicCfg(Map<String, List<List<String>>> map);
    Map<String, List<List<String>>> getDicCfg();

    void setAttribute(String name, String value);

    String getAttribute(String name);

    void removeAttribute(String name);

    Map<String, String> getAttributes();

    void setAttributes(Map<String, String> params);
}
