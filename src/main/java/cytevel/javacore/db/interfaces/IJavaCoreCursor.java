/*
 * Row cursor over query results that offers only forward movement through moveToNext; typed values
 * are read by column position, which getColumnIndex resolves from a column name.
 */
package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

public interface IJavaCoreCursor {
	boolean moveToNext() throws SQLException;
	boolean isAfterLast() throws SQLException;
	double getDouble(int position) throws SQLException;
	float getFloat(int position) throws SQLException;
	int getInt(int position) throws SQLException;
	long getLong(int position) throws SQLException;
	String getString(int position) throws SQLException;
	int getColumnIndex(String columnName) throws SQLException;
	boolean isClosed() throws SQLException;
	void close() throws SQLException;
	boolean isNull(int position) throws SQLException;
}
