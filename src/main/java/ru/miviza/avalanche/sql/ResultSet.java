/*
 * Wraps a CachedRowSet filled from a live JDBC result at construction, so the records stay
 * readable without the source result, and records how long fetching took. Each overridden
 * java.sql.ResultSet method passes straight to that row set, so JDBC rules such as 1-based columns
 * and a cursor starting before the first record hold unchanged. getClone builds a second wrapper
 * over a shared row set: edits made through one are seen by the other, while each moves its own
 * cursor. Updates change only the in-memory records; this class has no call that writes them back
 * to a database.
 */
package ru.miviza.avalanche.sql;

import java.io.Serializable;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Отключенный от источника данных набор записей. Записи хранит {@link CachedRowSet},
 * копия разделяет записи с исходным набором и имеет свой курсор.
 */
public class ResultSet implements java.sql.ResultSet, Serializable {

	private static final long serialVersionUID = 6120547325380214739L;

	/**
	 * Holds the copied records and this wrapper's cursor; in a clone it is a shared row set over
	 * the same records. It is not transient, so it is serialized together with timer.
	 */
	private CachedRowSet rows;

	/** Время выборки записей. */
	private long timer;

	/**
	 * Заполняет набор записями результата.
	 * @param resultSet результат запроса
	 * @param time момент начала выборки
	 */
	public ResultSet(java.sql.ResultSet resultSet, long time) throws java.sql.SQLException {
		// A new row set from the default RowSetProvider factory; it starts empty until populate
		// runs.
		rows = RowSetProvider.newFactory().createCachedRowSet();
		// Copies the records and column metadata of resultSet into memory; after this the wrapper
		// needs neither resultSet nor its statement.
		rows.populate(resultSet);
		// Measured after populate, so the value covers everything from time to the end of copying:
		// with time taken 120 ms ago it becomes 120.
		timer = System.currentTimeMillis() - time;
		// A time later than now, as after the clock moves back, gives a negative duration: time 30
		// ms ahead yields -30, stored as 0. Since clones copy this value, getTimer never returns a
		// negative number.
		if (timer < 0) timer = 0;
	}

	/**
	 * Used only by getClone: it wraps an already filled row set and takes the timer over without
	 * measuring again.
	 */
	private ResultSet(CachedRowSet rows, long timer) {
		this.rows = rows;
		this.timer = timer;
	}

	/**
	 * Время выборки записей.
	 */
	public long getTimer() {
		// Milliseconds fixed at construction; a clone reports the same value as its source.
		return timer;
	}

	/**
	 * Набор над теми же записями со своим курсором.
	 */
	public ResultSet getClone() {
		try {
			// createShared gives a new row set backed by the same records, with a cursor
			// independent of this one; changes made through either are visible through both.
			return new ResultSet((CachedRowSet) rows.createShared(), timer);
		} catch (java.sql.SQLException e) {
			// Failure is reported as null rather than thrown, so callers must check the result
			// before use.
			return null;
		}
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws java.sql.SQLException {
		// Converts the column to the requested type by the row set's rules; columns are numbered
		// from 1, as in all getters here.
		return rows.getObject(columnIndex, type);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws java.sql.SQLException {
		return rows.getObject(columnLabel, type);
	}

	@Override
	public <T> T unwrap(Class<T> type) throws java.sql.SQLException {
		// Unwrapping and isWrapperFor are asked of the inner row set, so they describe it rather
		// than this wrapper class.
		return rows.unwrap(type);
	}

	@Override
	public boolean absolute(int row) throws java.sql.SQLException {
		// Positive rows count from the start and negative ones from the end: absolute(-1) goes to
		// the last record, absolute(2) to the second. The result is false when the target lies
		// outside the records.
		return rows.absolute(row);
	}

	@Override
	public boolean first() throws java.sql.SQLException {
		// Moves only this wrapper's cursor; a clone from getClone keeps its own position.
		return rows.first();
	}

	@Override
	public boolean getBoolean(int columnIndex) throws java.sql.SQLException {
		return rows.getBoolean(columnIndex);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws java.sql.SQLException {
		return rows.getBoolean(columnLabel);
	}

	@Override
	public boolean isAfterLast() throws java.sql.SQLException {
		// As in JDBC, this and isBeforeFirst both return false when the set holds no records.
		return rows.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws java.sql.SQLException {
		return rows.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws java.sql.SQLException {
		return rows.isClosed();
	}

	@Override
	public boolean isFirst() throws java.sql.SQLException {
		return rows.isFirst();
	}

	@Override
	public boolean isLast() throws java.sql.SQLException {
		return rows.isLast();
	}

	@Override
	public boolean last() throws java.sql.SQLException {
		return rows.last();
	}

	@Override
	public boolean next() throws java.sql.SQLException {
		// The cursor starts before the first record, so the first call lands on record 1; false
		// after the last record ends a while loop over next.
		return rows.next();
	}

	@Override
	public boolean previous() throws java.sql.SQLException {
		// Returns false once the cursor has moved before the first record.
		return rows.previous();
	}

	@Override
	public boolean relative(int count) throws java.sql.SQLException {
		// Moves count records from the current one: relative(-2) from record 3 lands on record 1,
		// relative(1) acts like next.
		return rows.relative(count);
	}

	@Override
	public boolean rowDeleted() throws java.sql.SQLException {
		// This and the rowInserted and rowUpdated checks report in-memory changes made to the
		// current record through this wrapper or a sharing clone; no database is consulted.
		return rows.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws java.sql.SQLException {
		return rows.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws java.sql.SQLException {
		return rows.rowUpdated();
	}

	@Override
	public boolean wasNull() throws java.sql.SQLException {
		// Refers to the column read last; primitive getters such as getInt give 0 for SQL NULL, so
		// only this call tells a stored 0 from a missing value.
		return rows.wasNull();
	}

	@Override
	public boolean isWrapperFor(Class<?> type) throws java.sql.SQLException {
		return rows.isWrapperFor(type);
	}

	@Override
	public byte getByte(int columnIndex) throws java.sql.SQLException {
		return rows.getByte(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws java.sql.SQLException {
		return rows.getByte(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws java.sql.SQLException {
		return rows.getBytes(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws java.sql.SQLException {
		return rows.getBytes(columnLabel);
	}

	@Override
	public double getDouble(int columnIndex) throws java.sql.SQLException {
		return rows.getDouble(columnIndex);
	}

	@Override
	public double getDouble(String columnLabel) throws java.sql.SQLException {
		return rows.getDouble(columnLabel);
	}

	@Override
	public float getFloat(int columnIndex) throws java.sql.SQLException {
		return rows.getFloat(columnIndex);
	}

	@Override
	public float getFloat(String columnLabel) throws java.sql.SQLException {
		return rows.getFloat(columnLabel);
	}

	@Override
	public int findColumn(String columnLabel) throws java.sql.SQLException {
		// Maps a label to its 1-based index: for select id, name the label name gives 2. An
		// unknown label raises SQLException.
		return rows.findColumn(columnLabel);
	}

	@Override
	public int getConcurrency() throws java.sql.SQLException {
		// Concurrency, type, holdability and fetch settings are those of the in-memory row set,
		// which may differ from the source result's.
		return rows.getConcurrency();
	}

	@Override
	public int getFetchDirection() throws java.sql.SQLException {
		return rows.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws java.sql.SQLException {
		return rows.getFetchSize();
	}

	@Override
	public int getHoldability() throws java.sql.SQLException {
		return rows.getHoldability();
	}

	@Override
	public int getInt(int columnIndex) throws java.sql.SQLException {
		return rows.getInt(columnIndex);
	}

	@Override
	public int getInt(String columnLabel) throws java.sql.SQLException {
		// Labels are those of the source query: for select id, name, getInt("id") and getInt(1)
		// read the same value.
		return rows.getInt(columnLabel);
	}

	@Override
	public int getRow() throws java.sql.SQLException {
		// 1-based number of the current record; 0 when the cursor is before the first or after the
		// last.
		return rows.getRow();
	}

	@Override
	public int getType() throws java.sql.SQLException {
		return rows.getType();
	}

	@Override
	public java.io.InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException {
		// Stream getters read the copied value; as in JDBC, read the stream fully before reading
		// another column or moving the cursor.
		return rows.getAsciiStream(columnIndex);
	}

	@Override
	public java.io.InputStream getAsciiStream(String columnLabel) throws java.sql.SQLException {
		return rows.getAsciiStream(columnLabel);
	}

	@Override
	public java.io.InputStream getBinaryStream(int columnIndex) throws java.sql.SQLException {
		return rows.getBinaryStream(columnIndex);
	}

	@Override
	public java.io.InputStream getBinaryStream(String columnLabel) throws java.sql.SQLException {
		return rows.getBinaryStream(columnLabel);
	}

	@Override
	public java.io.InputStream getUnicodeStream(int columnIndex) throws java.sql.SQLException {
		return rows.getUnicodeStream(columnIndex);
	}

	@Override
	public java.io.InputStream getUnicodeStream(String columnLabel) throws java.sql.SQLException {
		return rows.getUnicodeStream(columnLabel);
	}

	@Override
	public java.io.Reader getCharacterStream(int columnIndex) throws java.sql.SQLException {
		return rows.getCharacterStream(columnIndex);
	}

	@Override
	public java.io.Reader getCharacterStream(String columnLabel) throws java.sql.SQLException {
		return rows.getCharacterStream(columnLabel);
	}

	@Override
	public java.io.Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException {
		return rows.getNCharacterStream(columnIndex);
	}

	@Override
	public java.io.Reader getNCharacterStream(String columnLabel) throws java.sql.SQLException {
		return rows.getNCharacterStream(columnLabel);
	}

	@Override
	public Object getObject(int columnIndex) throws java.sql.SQLException {
		// Gives the copied value in the Java type the row set uses for the column's SQL type, and
		// null for SQL NULL.
		return rows.getObject(columnIndex);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws java.sql.SQLException {
		// The map names the class to build for each user-defined SQL type, keyed by type name.
		return rows.getObject(columnIndex, map);
	}

	@Override
	public Object getObject(String columnLabel) throws java.sql.SQLException {
		return rows.getObject(columnLabel);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws java.sql.SQLException {
		return rows.getObject(columnLabel, map);
	}

	@Override
	public String getCursorName() throws java.sql.SQLException {
		return rows.getCursorName();
	}

	@Override
	public String getNString(int columnIndex) throws java.sql.SQLException {
		return rows.getNString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws java.sql.SQLException {
		return rows.getNString(columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws java.sql.SQLException {
		return rows.getString(columnIndex);
	}

	@Override
	public String getString(String columnLabel) throws java.sql.SQLException {
		return rows.getString(columnLabel);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int columnIndex) throws java.sql.SQLException {
		return rows.getBigDecimal(columnIndex);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws java.sql.SQLException {
		// The scale sets the number of digits after the decimal point of the result: scale 2 turns
		// a stored 1.5 into 1.50.
		return rows.getBigDecimal(columnIndex, scale);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String columnLabel) throws java.sql.SQLException {
		return rows.getBigDecimal(columnLabel);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws java.sql.SQLException {
		return rows.getBigDecimal(columnLabel, scale);
	}

	@Override
	public java.net.URL getURL(int columnIndex) throws java.sql.SQLException {
		return rows.getURL(columnIndex);
	}

	@Override
	public java.net.URL getURL(String columnLabel) throws java.sql.SQLException {
		return rows.getURL(columnLabel);
	}

	@Override
	public java.sql.Array getArray(int columnIndex) throws java.sql.SQLException {
		return rows.getArray(columnIndex);
	}

	@Override
	public java.sql.Array getArray(String columnLabel) throws java.sql.SQLException {
		return rows.getArray(columnLabel);
	}

	@Override
	public java.sql.Blob getBlob(int columnIndex) throws java.sql.SQLException {
		return rows.getBlob(columnIndex);
	}

	@Override
	public java.sql.Blob getBlob(String columnLabel) throws java.sql.SQLException {
		return rows.getBlob(columnLabel);
	}

	@Override
	public java.sql.Clob getClob(int columnIndex) throws java.sql.SQLException {
		return rows.getClob(columnIndex);
	}

	@Override
	public java.sql.Clob getClob(String columnLabel) throws java.sql.SQLException {
		return rows.getClob(columnLabel);
	}

	@Override
	public java.sql.Date getDate(int columnIndex) throws java.sql.SQLException {
		return rows.getDate(columnIndex);
	}

	@Override
	public java.sql.Date getDate(int columnIndex, java.util.Calendar calendar) throws java.sql.SQLException {
		// The calendar's time zone is used to build the value when the stored one carries no zone;
		// the same holds for the time and timestamp forms below.
		return rows.getDate(columnIndex, calendar);
	}

	@Override
	public java.sql.Date getDate(String columnLabel) throws java.sql.SQLException {
		return rows.getDate(columnLabel);
	}

	@Override
	public java.sql.Date getDate(String columnLabel, java.util.Calendar calendar) throws java.sql.SQLException {
		return rows.getDate(columnLabel, calendar);
	}

	@Override
	public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException {
		return rows.getNClob(columnIndex);
	}

	@Override
	public java.sql.NClob getNClob(String columnLabel) throws java.sql.SQLException {
		return rows.getNClob(columnLabel);
	}

	@Override
	public java.sql.Ref getRef(int columnIndex) throws java.sql.SQLException {
		return rows.getRef(columnIndex);
	}

	@Override
	public java.sql.Ref getRef(String columnLabel) throws java.sql.SQLException {
		return rows.getRef(columnLabel);
	}

	@Override
	public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
		// Metadata is the copy taken by populate, so column names and types stay readable without
		// the source result.
		return rows.getMetaData();
	}

	@Override
	public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException {
		return rows.getRowId(columnIndex);
	}

	@Override
	public java.sql.RowId getRowId(String columnLabel) throws java.sql.SQLException {
		return rows.getRowId(columnLabel);
	}

	@Override
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
		return rows.getWarnings();
	}

	@Override
	public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException {
		return rows.getSQLXML(columnIndex);
	}

	@Override
	public java.sql.SQLXML getSQLXML(String columnLabel) throws java.sql.SQLException {
		return rows.getSQLXML(columnLabel);
	}

	@Override
	public java.sql.Statement getStatement() throws java.sql.SQLException {
		return rows.getStatement();
	}

	@Override
	public java.sql.Time getTime(int columnIndex) throws java.sql.SQLException {
		return rows.getTime(columnIndex);
	}

	@Override
	public java.sql.Time getTime(int columnIndex, java.util.Calendar calendar) throws java.sql.SQLException {
		return rows.getTime(columnIndex, calendar);
	}

	@Override
	public java.sql.Time getTime(String columnLabel) throws java.sql.SQLException {
		return rows.getTime(columnLabel);
	}

	@Override
	public java.sql.Time getTime(String columnLabel, java.util.Calendar calendar) throws java.sql.SQLException {
		return rows.getTime(columnLabel, calendar);
	}

	@Override
	public java.sql.Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException {
		return rows.getTimestamp(columnIndex);
	}

	@Override
	public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar calendar) throws java.sql.SQLException {
		return rows.getTimestamp(columnIndex, calendar);
	}

	@Override
	public java.sql.Timestamp getTimestamp(String columnLabel) throws java.sql.SQLException {
		return rows.getTimestamp(columnLabel);
	}

	@Override
	public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar calendar) throws java.sql.SQLException {
		return rows.getTimestamp(columnLabel, calendar);
	}

	@Override
	public long getLong(int columnIndex) throws java.sql.SQLException {
		return rows.getLong(columnIndex);
	}

	@Override
	public long getLong(String columnLabel) throws java.sql.SQLException {
		return rows.getLong(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws java.sql.SQLException {
		return rows.getShort(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws java.sql.SQLException {
		return rows.getShort(columnLabel);
	}

	@Override
	public void afterLast() throws java.sql.SQLException {
		// After this or beforeFirst, next or previous walks the records again from an end; only
		// this wrapper's cursor moves.
		rows.afterLast();
	}

	@Override
	public void beforeFirst() throws java.sql.SQLException {
		rows.beforeFirst();
	}

	@Override
	public void cancelRowUpdates() throws java.sql.SQLException {
		// Drops pending column changes on the current record; it has an effect only before
		// updateRow is called for that record.
		rows.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws java.sql.SQLException {
		rows.clearWarnings();
	}

	@Override
	public void close() throws java.sql.SQLException {
		// Closes the inner row set; no database connection is held here, since the records were
		// copied at construction.
		rows.close();
	}

	@Override
	public void deleteRow() throws java.sql.SQLException {
		// Marks the current record deleted in the in-memory records that clones share.
		rows.deleteRow();
	}

	@Override
	public void insertRow() throws java.sql.SQLException {
		// Needs the cursor on the insert row: call moveToInsertRow, set the columns with update
		// calls, call insertRow, then moveToCurrentRow to go back.
		rows.insertRow();
	}

	@Override
	public void moveToCurrentRow() throws java.sql.SQLException {
		// Returns to the record the cursor was on before moveToInsertRow; it has no effect
		// elsewhere.
		rows.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws java.sql.SQLException {
		rows.moveToInsertRow();
	}

	@Override
	public void refreshRow() throws java.sql.SQLException {
		rows.refreshRow();
	}

	@Override
	public void setFetchDirection(int direction) throws java.sql.SQLException {
		rows.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int size) throws java.sql.SQLException {
		rows.setFetchSize(size);
	}

	@Override
	public void updateArray(int columnIndex, java.sql.Array value) throws java.sql.SQLException {
		// Each update method changes the current record, or the insert row after moveToInsertRow,
		// in memory; updateRow or insertRow then stores the change.
		rows.updateArray(columnIndex, value);
	}

	@Override
	public void updateArray(String columnLabel, java.sql.Array value) throws java.sql.SQLException {
		rows.updateArray(columnLabel, value);
	}

	@Override
	public void updateAsciiStream(int columnIndex, java.io.InputStream value) throws java.sql.SQLException {
		// Stream forms without a length read the stream to its end; forms with an int or long
		// length take that many units: length 10 takes the first 10.
		rows.updateAsciiStream(columnIndex, value);
	}

	@Override
	public void updateAsciiStream(int columnIndex, java.io.InputStream value, int length) throws java.sql.SQLException {
		rows.updateAsciiStream(columnIndex, value, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, java.io.InputStream value, long length) throws java.sql.SQLException {
		rows.updateAsciiStream(columnIndex, value, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, java.io.InputStream value) throws java.sql.SQLException {
		rows.updateAsciiStream(columnLabel, value);
	}

	@Override
	public void updateAsciiStream(String columnLabel, java.io.InputStream value, int length) throws java.sql.SQLException {
		rows.updateAsciiStream(columnLabel, value, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, java.io.InputStream value, long length) throws java.sql.SQLException {
		rows.updateAsciiStream(columnLabel, value, length);
	}

	@Override
	public void updateBigDecimal(int columnIndex, java.math.BigDecimal value) throws java.sql.SQLException {
		rows.updateBigDecimal(columnIndex, value);
	}

	@Override
	public void updateBigDecimal(String columnLabel, java.math.BigDecimal value) throws java.sql.SQLException {
		rows.updateBigDecimal(columnLabel, value);
	}

	/**
	 * InputStream lengths count bytes.
	 */
	@Override
	public void updateBinaryStream(int columnIndex, java.io.InputStream value) throws java.sql.SQLException {
		rows.updateBinaryStream(columnIndex, value);
	}

	@Override
	public void updateBinaryStream(int columnIndex, java.io.InputStream value, int length) throws java.sql.SQLException {
		rows.updateBinaryStream(columnIndex, value, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, java.io.InputStream value, long length) throws java.sql.SQLException {
		rows.updateBinaryStream(columnIndex, value, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, java.io.InputStream value) throws java.sql.SQLException {
		rows.updateBinaryStream(columnLabel, value);
	}

	@Override
	public void updateBinaryStream(String columnLabel, java.io.InputStream value, int length) throws java.sql.SQLException {
		rows.updateBinaryStream(columnLabel, value, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, java.io.InputStream value, long length) throws java.sql.SQLException {
		rows.updateBinaryStream(columnLabel, value, length);
	}

	@Override
	public void updateBlob(int columnIndex, java.io.InputStream value) throws java.sql.SQLException {
		rows.updateBlob(columnIndex, value);
	}

	@Override
	public void updateBlob(int columnIndex, java.io.InputStream value, long length) throws java.sql.SQLException {
		rows.updateBlob(columnIndex, value, length);
	}

	@Override
	public void updateBlob(int columnIndex, java.sql.Blob value) throws java.sql.SQLException {
		rows.updateBlob(columnIndex, value);
	}

	@Override
	public void updateBlob(String columnLabel, java.io.InputStream value) throws java.sql.SQLException {
		rows.updateBlob(columnLabel, value);
	}

	@Override
	public void updateBlob(String columnLabel, java.io.InputStream value, long length) throws java.sql.SQLException {
		rows.updateBlob(columnLabel, value, length);
	}

	@Override
	public void updateBlob(String columnLabel, java.sql.Blob value) throws java.sql.SQLException {
		rows.updateBlob(columnLabel, value);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean value) throws java.sql.SQLException {
		rows.updateBoolean(columnIndex, value);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean value) throws java.sql.SQLException {
		rows.updateBoolean(columnLabel, value);
	}

	@Override
	public void updateByte(int columnIndex, byte value) throws java.sql.SQLException {
		rows.updateByte(columnIndex, value);
	}

	@Override
	public void updateByte(String columnLabel, byte value) throws java.sql.SQLException {
		rows.updateByte(columnLabel, value);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] value) throws java.sql.SQLException {
		rows.updateBytes(columnIndex, value);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] value) throws java.sql.SQLException {
		rows.updateBytes(columnLabel, value);
	}

	@Override
	public void updateCharacterStream(int columnIndex, java.io.Reader value) throws java.sql.SQLException {
		// Reader lengths count characters, not bytes.
		rows.updateCharacterStream(columnIndex, value);
	}

	@Override
	public void updateCharacterStream(int columnIndex, java.io.Reader value, int length) throws java.sql.SQLException {
		rows.updateCharacterStream(columnIndex, value, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateCharacterStream(columnIndex, value, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, java.io.Reader value) throws java.sql.SQLException {
		rows.updateCharacterStream(columnLabel, value);
	}

	@Override
	public void updateCharacterStream(String columnLabel, java.io.Reader value, int length) throws java.sql.SQLException {
		rows.updateCharacterStream(columnLabel, value, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateCharacterStream(columnLabel, value, length);
	}

	@Override
	public void updateClob(int columnIndex, java.io.Reader value) throws java.sql.SQLException {
		rows.updateClob(columnIndex, value);
	}

	@Override
	public void updateClob(int columnIndex, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateClob(columnIndex, value, length);
	}

	@Override
	public void updateClob(int columnIndex, java.sql.Clob value) throws java.sql.SQLException {
		rows.updateClob(columnIndex, value);
	}

	@Override
	public void updateClob(String columnLabel, java.io.Reader value) throws java.sql.SQLException {
		rows.updateClob(columnLabel, value);
	}

	@Override
	public void updateClob(String columnLabel, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateClob(columnLabel, value, length);
	}

	@Override
	public void updateClob(String columnLabel, java.sql.Clob value) throws java.sql.SQLException {
		rows.updateClob(columnLabel, value);
	}

	@Override
	public void updateDate(int columnIndex, java.sql.Date value) throws java.sql.SQLException {
		rows.updateDate(columnIndex, value);
	}

	@Override
	public void updateDate(String columnLabel, java.sql.Date value) throws java.sql.SQLException {
		rows.updateDate(columnLabel, value);
	}

	@Override
	public void updateDouble(int columnIndex, double value) throws java.sql.SQLException {
		rows.updateDouble(columnIndex, value);
	}

	@Override
	public void updateDouble(String columnLabel, double value) throws java.sql.SQLException {
		rows.updateDouble(columnLabel, value);
	}

	@Override
	public void updateFloat(int columnIndex, float value) throws java.sql.SQLException {
		rows.updateFloat(columnIndex, value);
	}

	@Override
	public void updateFloat(String columnLabel, float value) throws java.sql.SQLException {
		rows.updateFloat(columnLabel, value);
	}

	@Override
	public void updateInt(int columnIndex, int value) throws java.sql.SQLException {
		rows.updateInt(columnIndex, value);
	}

	@Override
	public void updateInt(String columnLabel, int value) throws java.sql.SQLException {
		rows.updateInt(columnLabel, value);
	}

	@Override
	public void updateLong(int columnIndex, long length) throws java.sql.SQLException {
		// The parameter named length carries the new column value, not a size; the same holds for
		// the label form below.
		rows.updateLong(columnIndex, length);
	}

	@Override
	public void updateLong(String columnLabel, long length) throws java.sql.SQLException {
		rows.updateLong(columnLabel, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, java.io.Reader value) throws java.sql.SQLException {
		rows.updateNCharacterStream(columnIndex, value);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateNCharacterStream(columnIndex, value, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, java.io.Reader value) throws java.sql.SQLException {
		rows.updateNCharacterStream(columnLabel, value);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateNCharacterStream(columnLabel, value, length);
	}

	@Override
	public void updateNClob(int columnIndex, java.io.Reader value) throws java.sql.SQLException {
		rows.updateNClob(columnIndex, value);
	}

	@Override
	public void updateNClob(int columnIndex, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateNClob(columnIndex, value, length);
	}

	@Override
	public void updateNClob(int columnIndex, java.sql.NClob value) throws java.sql.SQLException {
		rows.updateNClob(columnIndex, value);
	}

	@Override
	public void updateNClob(String columnLabel, java.io.Reader value) throws java.sql.SQLException {
		rows.updateNClob(columnLabel, value);
	}

	@Override
	public void updateNClob(String columnLabel, java.io.Reader value, long length) throws java.sql.SQLException {
		rows.updateNClob(columnLabel, value, length);
	}

	@Override
	public void updateNClob(String columnLabel, java.sql.NClob value) throws java.sql.SQLException {
		rows.updateNClob(columnLabel, value);
	}

	@Override
	public void updateNString(int columnIndex, String value) throws java.sql.SQLException {
		rows.updateNString(columnIndex, value);
	}

	@Override
	public void updateNString(String columnLabel, String value) throws java.sql.SQLException {
		rows.updateNString(columnLabel, value);
	}

	@Override
	public void updateNull(int columnIndex) throws java.sql.SQLException {
		rows.updateNull(columnIndex);
	}

	@Override
	public void updateNull(String columnLabel) throws java.sql.SQLException {
		rows.updateNull(columnLabel);
	}

	@Override
	public void updateObject(int columnIndex, Object value) throws java.sql.SQLException {
		rows.updateObject(columnIndex, value);
	}

	@Override
	public void updateObject(int columnIndex, Object value, int length) throws java.sql.SQLException {
		// The int is passed on as the JDBC scale-or-length argument: digits after the decimal
		// point for BigDecimal values, data length for InputStream or Reader values.
		rows.updateObject(columnIndex, value, length);
	}

	@Override
	public void updateObject(String columnLabel, Object value) throws java.sql.SQLException {
		rows.updateObject(columnLabel, value);
	}

	@Override
	public void updateObject(String columnLabel, Object value, int length) throws java.sql.SQLException {
		rows.updateObject(columnLabel, value, length);
	}

	@Override
	public void updateRef(int columnIndex, java.sql.Ref value) throws java.sql.SQLException {
		rows.updateRef(columnIndex, value);
	}

	@Override
	public void updateRef(String columnLabel, java.sql.Ref value) throws java.sql.SQLException {
		rows.updateRef(columnLabel, value);
	}

	@Override
	public void updateRow() throws java.sql.SQLException {
		// Stores the pending column changes in the current record, after which rowUpdated reports
		// true for it.
		rows.updateRow();
	}

	@Override
	public void updateRowId(int columnIndex, java.sql.RowId value) throws java.sql.SQLException {
		rows.updateRowId(columnIndex, value);
	}

	@Override
	public void updateRowId(String columnLabel, java.sql.RowId value) throws java.sql.SQLException {
		rows.updateRowId(columnLabel, value);
	}

	@Override
	public void updateSQLXML(int columnIndex, java.sql.SQLXML value) throws java.sql.SQLException {
		rows.updateSQLXML(columnIndex, value);
	}

	@Override
	public void updateSQLXML(String columnLabel, java.sql.SQLXML value) throws java.sql.SQLException {
		rows.updateSQLXML(columnLabel, value);
	}

	@Override
	public void updateShort(int columnIndex, short value) throws java.sql.SQLException {
		rows.updateShort(columnIndex, value);
	}

	@Override
	public void updateShort(String columnLabel, short value) throws java.sql.SQLException {
		rows.updateShort(columnLabel, value);
	}

	@Override
	public void updateString(int columnIndex, String value) throws java.sql.SQLException {
		rows.updateString(columnIndex, value);
	}

	@Override
	public void updateString(String columnLabel, String value) throws java.sql.SQLException {
		// Label forms resolve the column as findColumn does, so an unknown label fails with
		// SQLException.
		rows.updateString(columnLabel, value);
	}

	@Override
	public void updateTime(int columnIndex, java.sql.Time value) throws java.sql.SQLException {
		rows.updateTime(columnIndex, value);
	}

	@Override
	public void updateTime(String columnLabel, java.sql.Time value) throws java.sql.SQLException {
		rows.updateTime(columnLabel, value);
	}

	@Override
	public void updateTimestamp(int columnIndex, java.sql.Timestamp value) throws java.sql.SQLException {
		rows.updateTimestamp(columnIndex, value);
	}

	@Override
	public void updateTimestamp(String columnLabel, java.sql.Timestamp value) throws java.sql.SQLException {
		rows.updateTimestamp(columnLabel, value);
	}
}
