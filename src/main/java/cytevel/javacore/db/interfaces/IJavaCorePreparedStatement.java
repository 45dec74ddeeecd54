/*
 * Parameterized statement whose String array fills the placeholders in order; callers pass null
 * when the SQL has none.
 */
package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

public interface IJavaCorePreparedStatement {
	IJavaCoreCursor executeQuery(String[] params) throws SQLException;
	void execute(String[] params) throws SQLException;
	int executeInsert(String[] params) throws SQLException;
	void close() throws SQLException;
}
