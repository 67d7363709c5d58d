/*
 * Supported database kinds, each paired with the lowercase name matched against the JDBC URL.
 */
package com.pelvotor.gfdrtools.enums;

public enum  DatabaseDialect {
    MYSQL("mysql"),
    ORACLE("oracle"),
    SQLSERVER("sqlserver");

    private String name;

    DatabaseDialect(String dialect) {
        this.name = dialect;
    }

    public String getName(){
        return this.name;
    }
}
