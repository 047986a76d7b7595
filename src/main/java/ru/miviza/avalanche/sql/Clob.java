package ru.miviza.avalanche.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Реализация профильной структуры данных для получения результата типа CLOB.
 * В данной версии функции возвращают значения по-умолчанию.   
 */
public class Clob implements java.sql.Clob {
	/**
	 * @see java.sql.Clob#length()
	 */
	public long length() throws java.sql.SQLException {
		// Every method of this class returns a fixed default (0 or null) or does nothing, so an
		// instance carries no character data.
		return 0;
	}
	/**
	 * @see java.sql.Clob#getSubString(long, int)
	 */
	public String getSubString(long pos, int length) throws java.sql.SQLException {
		// Returns null for any position and length, including out-of-range ones; callers must not
		// assume a substring is present.
		return null;
	}
	/**
	 * @see java.sql.Clob#getCharacterStream()
	 */
	public Reader getCharacterStream() throws java.sql.SQLException {
		// Callers reading the value as a stream receive null, not an empty reader.
		return null;
	}
	/**
	 * @see java.sql.Clob#getAsciiStream()
	 */
	public InputStream getAsciiStream() throws java.sql.SQLException {
		return null;
	}
	/**
	 * @see java.sql.Clob#position(String, long)
	 */
	public long position(String searchstr, long start) throws java.sql.SQLException {
		// 0 is returned for every search, which callers can tell from a real match because JDBC
		// positions start at 1.
		return 0;
	}
	/**
	 * @see java.sql.Clob#position(java.sql.Clob, long)
	 */
	public long position(java.sql.Clob searchstr, long start) throws java.sql.SQLException {
		return 0;
	}
	/**
	 * @see java.sql.Clob#setString(long, String)
	 */
	public int setString(long pos, String text) throws java.sql.SQLException {
		// No characters are written; the returned count is always 0.
		return 0;
	}
	/**
	 * @see java.sql.Clob#setString(long, String, int, int)
	 */
	public int setString(long pos, String text, int offset, int length) throws java.sql.SQLException {
		return 0;
	}
	/**
	 * @see java.sql.Clob#setAsciiStream(long)
	 */
	public OutputStream setAsciiStream(long pos) throws java.sql.SQLException {
		// No stream is supplied for writing, so any write to the result will fail on null.
		return null;
	}
	/**
	 * @see java.sql.Clob#setCharacterStream(long)
	 */
	public Writer setCharacterStream(long pos) throws java.sql.SQLException {
		return null;
	}
	/**
	 * @see java.sql.Clob#truncate(long)
	 */
	public void truncate(long length) throws java.sql.SQLException {
	}
	/**
	 * Освобождает ресурсы, которые содержит данный Clob объект и освобождает место в памяти.
	 */
	public void free() throws java.sql.SQLException {
		// Empty
	}

	/**
	 * Возвращает символьный поток, который содержит подсекцию Clob значения
	 * заданной длины, начиная с позиции pos .
	 * 
	 * @param pos Позиция первого фрагмента который будет
	 *  получен. Позиция первого фрагмента 1
	 * @param length Длина фрагмента данных
	 *
	 * @see Clob 
	 */
	public Reader getCharacterStream(long pos, long length) throws java.sql.SQLException {
		// The ranged stream variant also ignores pos and length and returns null.
		return null;
	}
}
