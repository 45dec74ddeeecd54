/*
 * Builds SQL text by appending keywords, column names and values into a caller's StringBuilder, or
 * by returning finished statement strings. Callers chain the append helpers in clause order, for
 * example appendSelectFrom, then a WHERE keyword, then appendSqlExactArgumentMatch, then
 * appendOffset. Each helper pads its fragment with spaces so neighbouring pieces never run
 * together. The argument-match helpers write "?" markers, which substituteArgs later replaces in
 * order with quoted values. The class keeps no state: every member is static and the private
 * constructor blocks instances from outside.
 */
package cytevel.javacore.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Database utils
 */
public class DBHelper {

    /**
     * Each keyword has a space on both sides, so it can be put between identifiers with no extra
     * spacing; doubled spaces are harmless in SQL.
     */
    protected static final String AND = " AND ";
    protected static final String COUNT_START = " COUNT (*) ";
    protected static final String DELETE = " DELETE ";
    protected static final String FROM = " FROM ";
    protected static final String GROUP_BY = " GROUP BY ";
    protected static final String HAVING = " HAVING ";
    protected static final String NULL = " NULL ";
    protected static final String OR = " OR ";
    protected static final String ORDER_BY = " ORDER BY ";
    protected static final String SELECT = " SELECT ";
    protected static final String WHERE = " WHERE ";

    private DBHelper() {
    }

    /**
     * Appends each element's toString, joined by ", ", with one trailing space after the last, so
     * {1, 2, 3} becomes "1, 2, 3 ". A null or empty array appends nothing.
     */
    protected static void array2sql(StringBuilder sql, Object[] array) {
        if (array != null) {
            final int count = array.length;
            for (int i = 0; i < count; i++) {
                sql.append(array[i]);
                if (i < count - 1) {
                    sql.append(", ");
                } else {
                    sql.append(" ");
                }
            }
        }
    }

    /**
     * Wraps the joined list in parentheses for use after IN, so [4, 7] gives "(4, 7 )" and an
     * empty list gives "()". A null list throws NullPointerException at toArray.
     */
    protected static String list2sql(final List<Object> list) {
        final StringBuilder sb = new StringBuilder();
        final Object[] arr = list.toArray();
        sb.append("(");
        array2sql(sb, arr);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same joining as array2sql, but each element's text is put between single quotes as it
     * stands, so {"a", "b"} gives "'a', 'b' ". A null element becomes 'null'.
     */
    protected static void array2Quotedsql(StringBuilder sql, Object[] array) {
        if (array != null) {
            final int count = array.length;
            for (int i = 0; i < count; i++) {
                sql.append("'" + array[i] + "'");
                if (i < count - 1) {
                    sql.append(", ");
                } else {
                    sql.append(" ");
                }
            }
        }
    }

    /**
     * Helper to convert array of arguments into insert SQL statement ( (a,b,c) VALUES (?,?,?) )
     */
    protected static void constructInsertStatement(StringBuilder sql, String[] args) {
        sql.append("(");
        // Both loops run over the same count, so the number of placeholders always matches the
        // number of columns. For example, {"a", "b"} gives "(a, b ) VALUES (?, ?)". A null array
        // throws here.
        int count = args.length;
        for (int i = 0; i < count; i++) {
            sql.append(args[i]);
            if (i < count - 1) {
                sql.append(", ");
            }
        }
        sql.append(" ) VALUES (");
        for (int i = 0; i < count; i++) {
            sql.append("?");
            if (i < count - 1) {
                sql.append(", ");
            }
        }
        sql.append(")");
    }

    /**
     * Generate drop table SQL query
     */
    protected static String dropTable(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * Generate drop trigger SQL query
     */
    protected static String dropTrigger(String tableName) {
        // The argument is placed where DROP TRIGGER expects a trigger name. IF EXISTS makes the
        // statement a no-op when that trigger is absent.
        return "DROP TRIGGER IF EXISTS " + tableName;
    }

    /**
     * Generate drop index SQL query
     */
    protected static String dropIndex(String tableName) {
        return "DROP INDEX IF EXISTS " + tableName;
    }

    /**
     * Prepare insert statement
     */
    protected static void appendInsertInto(StringBuilder sqlBuilder, String from) {
        sqlBuilder.append("INSERT INTO ");
        sqlBuilder.append(from);
        // The trailing space lets the caller append the column list from constructInsertStatement
        // directly.
        sqlBuilder.append(" ");
    }

    /**
     * Prepare delete statement
     */
    protected static void appendDeleteFrom(StringBuilder sqlBuilder, String from) {
        sqlBuilder.append("DELETE FROM ");
        sqlBuilder.append(from);
        sqlBuilder.append(" ");
    }

    /**
     * Prepare update statement
     */
    protected static void appendUpdate(StringBuilder sqlBuilder, String from) {
        sqlBuilder.append("UPDATE ");
        sqlBuilder.append(from);
        // Ends with " SET " so the caller continues with assignments, for example from
        // appendSetValueAsString.
        sqlBuilder.append(" SET ");
    }

    /**
     * Prepare select statement
     */
    protected static void appendSelectFrom(StringBuilder sqlBuilder, String from) {
        sqlBuilder.append("SELECT * FROM ");
        sqlBuilder.append(from);
        sqlBuilder.append(" ");
    }

    /**
     * Prepare where statement
     */
    protected static void appendSqlExactMatch(StringBuilder sqlBuilder, String from, String to) {
        // For example, ("song_id", "5") appends " song_id = 5 ". The value is inserted unquoted,
        // so it must already be a literal or a placeholder.
        sqlBuilder.append(" ");
        sqlBuilder.append(from);
        sqlBuilder.append(" = ");
        sqlBuilder.append(to);
        sqlBuilder.append(" ");
    }

    /**
     * Prepare where statement
     */
    protected static void appendSqlExactArgumentMatch(StringBuilder sqlBuilder, String from) {
        // The right-hand side is a single placeholder, which is later bound by a prepared
        // statement or filled by substituteArgs.
        appendSqlExactMatch(sqlBuilder, from, " ? ");
    }

    /**
     * Prepare sql like statement
     */
    protected static void appendSqlLikeMatch(StringBuilder sqlBuilder, String from, String to) {
        // Usually paired with tokenize, which turns a search term into a pattern with % wildcards.
        sqlBuilder.append(" ");
        sqlBuilder.append(from);
        sqlBuilder.append(" LIKE ");
        sqlBuilder.append(to);
        sqlBuilder.append(" ");
    }

    /**
     * Prepare sql like statement
     */
    protected static void appendSqlLikeArgumentMatch(StringBuilder sqlBuilder, String from) {
        appendSqlLikeMatch(sqlBuilder, from, " ? ");
    }

    /**
     * Prepare set value statement
     */
    protected static void appendSetValueAsString(StringBuilder sqlBuilder, String from, String to) {
        // The value goes between single quotes as given, so ("name", "x") appends " name = 'x' ".
        sqlBuilder.append(" ");
        sqlBuilder.append(from);
        sqlBuilder.append(" = '");
        sqlBuilder.append(to);
        sqlBuilder.append("' ");
    }

    protected static void appendOffset(StringBuilder sqlBuilder, int length, int offset) {
        // The clause is added unless both values are at their defaults (offset 0, length -1). For
        // example, length 20 with offset 0 gives " LIMIT 20 OFFSET 0", and length -1 with offset
        // 40 gives " LIMIT -1 OFFSET 40".
        if (offset != DataBaseAdapter.NO_OFFSET || length != DataBaseAdapter.NO_LENGTH) {
            sqlBuilder.append(" LIMIT " + length + " OFFSET " + String.valueOf(offset));
        }
    }

    /**
     * There is no leading space, so the caller must already have a separator before the column.
     */
    protected static void appendIsNotNull(StringBuilder sqlBuilder, String column) {
        sqlBuilder.append(column);
        sqlBuilder.append(" IS NOT NULL ");
    }

    protected static void appendIsNull(StringBuilder sqlBuilder, String column) {
        sqlBuilder.append(column);
        sqlBuilder.append(" IS NULL ");
    }

    protected static String appendQuote(String value) {
        // Adds a leading space and single quotes, so "abc" becomes " 'abc'". This is the form
        // substituteArgs puts in place of each "?".
        return " '" + value + "'";
    }

    /**
     * Each argument replaces the first "?" after the values already put in, so arguments are used
     * in order and a "?" inside a value is left alone. There must be at least as many "?" as
     * arguments, or replace gets index -1 and throws.
     */
    protected static void substituteArgs(StringBuilder query, ArrayList<String> args) {
        // Trace for "a=? AND b=?" with args ["x", "y"]: the "?" at index 2 becomes " 'x'" (4
        // chars), then from = 6, so the next search finds only the second "?".
        int from = 0;
        for (int i = 0; i < args.size(); i++) {
            int index = query.indexOf("?", from);
            String value = DBHelper.appendQuote(args.get(i));
            query.replace(index, index + 1, value);
            from = index + value.length();
        }
    }

    protected static String tokenize(String term) {
        // Spaces become % wildcards and the ends are padded, so "red car" becomes "%red%car%" and
        // "%abc" becomes "%abc%". Any % or _ already in the term is kept.
        String tokenizedTerm = term.replace(" ", "%");
        if (!tokenizedTerm.startsWith("%")) {
            tokenizedTerm = "%" + tokenizedTerm;
        }
        if (!tokenizedTerm.endsWith("%")) {
            tokenizedTerm += "%";
        }
        return tokenizedTerm;
    }

    protected static String deleteAll(String tableName) {
        // There is no WHERE clause, so every row of the table is removed.
        return "DELETE FROM " + tableName;
    }

    /**
     * The sorting array must have at least as many entries as fields, or indexing it throws. For
     * example, ("i", "t", {"a", "b"}, {"ASC", "DESC"}) gives " CREATE INDEX IF NOT EXISTS i ON t(a
     * ASC ,b DESC )".
     */
    protected static String createIndex(String indexName, String tableName, String fields[], String sorting[]) {
        StringBuilder query = new StringBuilder(" CREATE INDEX IF NOT EXISTS ");
        query.append(indexName);
        query.append(" ON ");
        query.append(tableName);
        query.append("(");

        int count = fields.length;
        for (int i = 0; i < count; i++) {
            query.append(fields[i]);
            query.append(" ");
            query.append(sorting[i]);
            query.append(" ");
            if (i < count - 1) {
                query.append(",");
            }
        }

        query.append(")");

        return query.toString();
    }
}
