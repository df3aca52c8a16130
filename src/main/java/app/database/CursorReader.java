/*
 * Wraps a database cursor for row-by-row reading, with typed getters that look up a column by name
 * or by position and return a default instead of failing when the column is absent, out of range
 * or NULL. Name lookups go through a lowercase name-to-index map built on first use, so names
 * match regardless of case. A null cursor counts as zero columns and zero rows. Callers step with
 * moveToNext before reading and call close when done.
 */
package app.database;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

/**
 * Clase de Base para acceso a resultados de consultas.
 */
public class CursorReader {
  // Fechas de inicio y fin que usaremos para fijar limites.
  public static final Date minDate = new Date(0);
  /**
   * Upper limit held as milliseconds since the epoch, paired with minDate at the epoch itself.
   */
  public static final Date maxDate = new Date(253370764800000L); // 1/1/9999

	private DatabaseHandle handle;
   
	private Cursor cursor;
  private HashMap<String, Integer> columnIndexMap;
	private int columnCount;
	public CursorReader(Cursor cursor, DatabaseHandle handle) {
    this.handle = handle;
    this.cursor = cursor;
    // A null cursor gives zero columns, so every position-based getter and every name lookup falls
    // back to its default without touching the cursor.
    this.columnCount = (this.cursor != null) ? this.cursor.getColumnCount() : 0;
    this.columnIndexMap = null;
  }

  /**
   * With duplicate column names, as from a join, the later position overwrites the earlier one, so
   * a name lookup reaches the last such column.
   */
  private void buildColumnIndex()
  { columnIndexMap = new HashMap<String, Integer>(this.columnCount, 1);
  	
    for (int i = 0; i < this.columnCount; i++) 
    { columnIndexMap.put(cursor.getColumnName(i).toLowerCase(), i);
    }
  }

	/**
	 * The range checks come first so the cursor is never read at an invalid index; stored empty
	 * text also counts as empty.
	 */
	public boolean isEmptyAt(int index) 
	{ return ((index >= columnCount)||(index <= -1)||(cursor.isNull(index)) || (cursor.getString(index).length() == 0));
  }
  public boolean moveToNext() 
  {	return (cursor != null) && cursor.moveToNext();
  }

	/**
	 * After closing, the cursor field is null, so only moveToNext, getCount and hasRows stay
	 * usable; a cursor that is already closed is left as it is.
	 */
	public void close() 
	{
	  if ((cursor != null) && !cursor.isClosed()) 
	  {
	    cursor.close();
	    cursor = null;
	  }
	}

  public boolean hasColumn(String keyColumn)
  { return this.getColumnIndex(keyColumn) != -1;
  }

	public byte[] getBlob(int col) 
	{ return ((col < columnCount) && (col > -1) && !cursor.isNull(col)) ? cursor.getBlob(col) : null;
	}

  public boolean getBoolean(String keyColumn)
  { int index = getColumnIndex(keyColumn);

    // Any nonzero stored integer reads as true; a missing or NULL column reads as false.
    return ((index >= 0) && !cursor.isNull(index) && (cursor.getInt(index) != 0));
  }
  
  public boolean getBoolean(String keyColumn, boolean defaultValue)
  { int index = getColumnIndex(keyColumn);

    if (index < 0)
    { return defaultValue;
    }

    return ((cursor.isNull(index)) ? defaultValue : (cursor.getInt(index) != 0));
  }
  

	public boolean getBooleanAt(int col) 
	{ return ((col < columnCount) && (col > -1) && !cursor.isNull(col) && (cursor.getInt(col) != 0));
	}

	public int getCount()
	{ return (cursor != null) ? cursor.getCount() : 0;
	}

	public Date getDate(String keyColumn) 
	{
    int index = getColumnIndex(keyColumn);

    if (index < 0)
    {
      return null;
    }

    // The column holds seconds, possibly fractional, which are scaled to milliseconds with the
    // remaining fraction truncated: 1.5 becomes a date 1500 ms past the epoch.
    return (cursor.isNull(index)) ? null : new Date((long)(cursor.getDouble(index) * 1000));
  }
	
	public Date getDateAt(int col, Date defaultValue) 
	{
		return ((col < columnCount) && (col > -1) && !cursor.isNull(col)) ? new Date((long)(cursor.getDouble(col) * 1000)) : defaultValue;
	}

  public double getDouble(String keyColumn)
  { int index = getColumnIndex(keyColumn);

    if (index < 0)
    { return 0.0;
    }

    return ((cursor.isNull(index)) ? 0.0 : cursor.getDouble(index));
  }
    
  public double getDouble(String keyColumn, double defaultValue) 
	{ int index = getColumnIndex(keyColumn);

  	if (index < 0)
  	{ return defaultValue;
  	}

  	return ((cursor.isNull(index)) ? defaultValue : cursor.getDouble(index));
	}

  public double getDoubleAt(int col)
	{ return ((col < columnCount) && (col > -1) && !cursor.isNull(col)) ? cursor.getDouble(col) : 0.0;
	}

  /**
   * Matching ignores case because both the map keys and the name are lowercased; name must not be
   * null, and -1 means no column has that name.
   */
  public int getColumnIndex(String name)
  { if (this.columnIndexMap == null)
    { buildColumnIndex();
    }
    
    Integer index = columnIndexMap.get(name.toLowerCase());
    
    return (index != null) ? index.intValue() : -1;
  }
  
  public float getFloat(String keyColumn) 
	{ int index = getColumnIndex(keyColumn);
	
	  if (index < 0)
	  { return 0.0f;
	  }
	
	  return ((cursor.isNull(index)) ? 0.0f : cursor.getFloat(index));
	}
	  
  public float getFloat(String keyColumn, float defaultValue)
  { int index = getColumnIndex(keyColumn);

  	if (index < 0)
  	{ return defaultValue;
  	}

  	return ((cursor.isNull(index)) ? defaultValue : cursor.getFloat(index));
	}
  

	public float getFloatAt(int col)
	{
		return ((col < columnCount) && (col > -1) && !cursor.isNull(col)) ? cursor.getFloat(col) : 0.0f;
	}
  
  public int getInt(String keyColumn)
  { int index = getColumnIndex(keyColumn);

    if (index < 0)
    { return 0;
    }

    return ((cursor.isNull(index)) ? 0 : cursor.getInt(index));
  }
  
  public int getInt(String keyColumn, int defaultValue)
  { int index = getColumnIndex(keyColumn);

    if (index < 0)
    { return defaultValue;
    }

    return ((cursor.isNull(index)) ? defaultValue : cursor.getInt(index));
  }
  
	public int getIntAt(int col)
	{ return ((col < columnCount) && (col > -1) && !cursor.isNull(col)) ? cursor.getInt(col) : 0;
	}

  public long getLong(String keyColumn)
  { int index = getColumnIndex(keyColumn);
  
    if (index < 0)
    { return 0;
    }

    return ((cursor.isNull(index)) ? 0 : cursor.getLong(index));
  }

	public long getLongAt(int col)
	{ return ((col < columnCount) && (col > -1) && !cursor.isNull(col)) ? cursor.getLong(col) : 0L;
	}
	
	public DatabaseHandle getHandle() 
	{
		return handle;
	}	
	
  /**
   * A missing column or a NULL value gives an empty string, never null.
   */
  public String getString(String keyColumn)
  { int index = getColumnIndex(keyColumn);

    if (index < 0)
    { return "";
    }

    String ret = (cursor.isNull(index)) ? "" : cursor.getString(index);
    
    return (ret.length() == 0) ? "" : ret;
  }

  public String getString(String keyColumn, String defaultValue)
  { int index = getColumnIndex(keyColumn);

    if (index < 0)
    { return defaultValue;
    }
    
    // Only NULL yields defaultValue; a stored empty string comes back empty, so with default "x" a
    // NULL gives "x" but '' gives "".
    if (cursor.isNull(index))
    { return defaultValue;
    }

    String ret = cursor.getString(index);
    
    return (ret.length() == 0) ? "" : ret;
  }
    
	public String getStringAt(int col) 
	{ return ((col < columnCount) && (col > -1) && !cursor.isNull(col)) ? cursor.getString(col) : "";
	}

	public boolean hasRows() 
	{
		return (cursor != null) && (cursor.getCount() > 0);
	}
}
