/*
 * Statement that runs literal SQL; executeQueryFroInt returns a single integer, such as a COUNT(*)
 * result.
 */
package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

public interface IJavaCoreStatement {
	void execute(String sql) throws SQLException;
	void close() throws SQLException;
	int executeQueryFroInt(String sql) throws SQLException;
}
