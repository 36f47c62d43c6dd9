/*
 * A log setting: its status, the days logs are kept, and its table.
 */
package kd.bos.log.service.dto;

public class LogSetting {
    private String status;
    private int day;
    private String tableName;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
