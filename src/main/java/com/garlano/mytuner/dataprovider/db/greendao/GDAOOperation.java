/*
 * Holds one row of the operations table: an id SQLite assigns when left null, a text object id, an
 * integer operation type and a long timestamp. All four are nullable and have plain getters and
 * setters. Unlike the other entities here it is not Serializable.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "operations".
 */
public class GDAOOperation {

    private Long id;
    private String object_id;
    /**
     * Kept as Integer so a missing value stays null rather than becoming 0.
     */
    private Integer operation_type;
    private Long timestamp;

    public GDAOOperation() {
    }

    public GDAOOperation(Long id) {
        this.id = id;
    }

    public GDAOOperation(Long id, String object_id, Integer operation_type, Long timestamp) {
        this.id = id;
        this.object_id = object_id;
        this.operation_type = operation_type;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObject_id() {
        return object_id;
    }

    public void setObject_id(String object_id) {
        this.object_id = object_id;
    }

    public Integer getOperation_type() {
        return operation_type;
    }

    public void setOperation_type(Integer operation_type) {
        this.operation_type = operation_type;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}
