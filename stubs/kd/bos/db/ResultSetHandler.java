/*
 * Stands in for the host platform's result set callback: DB.query hands it the open JDBC
 * ResultSet and returns what it returns.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
