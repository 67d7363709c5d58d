/*
 * Keeps the ToolContext state in four concurrent maps that live as long as the instance. Each
 * setter merges its input into the existing map instead of replacing it, and each getter returns
 * the live map, so callers' changes to a returned map show up in the context.
 */
package com.pelvotor.gfdrtools.api.impl;

import com.pelvotor.gfdrtools.api.ToolContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolContextImpl implements ToolContext {

    /**
     * ConcurrentHashMap rejects null keys and values, so a null entry in any map passed to a
     * setter throws NullPointerException.
     */
    private final Map<String, List<List<String>>> etlCfg = new ConcurrentHashMap<>();
    private final Map<String, List<List<String>>> proCfg = new ConcurrentHashMap<>();
    private final Map<String, List<List<String>>> dicCfg = new ConcurrentHashMap<>();

    private final Map<String, String> attribute = new ConcurrentHashMap<>();

    @Override public void setEtlCfg(Map<String, List<List<String>>> map) {
        // Merges: keys missing from the new map keep their old rows, and a repeated key has its
        // rows replaced.
        this.etlCfg.putAll(map);
    }

    @Override public Map<String, List<List<String>>> getEtlCfg() {
        return this.etlCfg;
    }

    @Override public void setProCfg(Map<String, List<List<String>>> map) {
        this.proCfg.putAll(map);
    }

    @Override public Map<String, List<List<String>>> getProCfg() {
        return this.proCfg;
    }

    @Override public void setDicCfg(Map<String, List<List<String>>> dicCfg) {
        this.dicCfg.putAll(dicCfg);
    }

    @Override public Map<String, List<List<String>>> getDicCfg() {
        return this.dicCfg;
    }

    @Override public void setAttribute(String name, String value) {
        // A null name or value throws NullPointerException, as does a null name in get or remove.
        this.attribute.put(name, value);
    }

    @Override public String getAttribute(String name) {
        return this.attribute.get(name);
    }

    @Override public void removeAttribute(String name) {
        this.attribute.remove(name);
    }

    @Override public Map<String, String> getAttributes() {
        // Returns the backing map itself, so removing from it removes the attribute.
        return this.attribute;
    }

    @Override public void setAttributes(Map<String, String> params) {
        attribute.putAll(params);
    }


}
