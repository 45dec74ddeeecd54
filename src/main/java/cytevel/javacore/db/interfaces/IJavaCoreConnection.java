/*
 * Database connection abstraction covering transactions and statement creation; UploadSongAdapter
 * calls beginTransaction, then commit or rollback, then endTransaction.
 */
package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

public interface IJavaCoreConnection {
	void commit() throws SQLException;
	void beginTransaction() throws SQLException;
	void rollback() throws SQLException;
	void endTransaction() throws SQLException;
	void close() throws SQLException;
	boolean isClosed() throws SQLException;
	IJavaCorePreparedStatement prepareStatement(String sql) throws SQLException;
	IJavaCoreStatement createStatement() throws SQLException;
	void lock() throws InterruptedException;
	void release();
}
