/*
 * Keeps ranked name and value tables in an RMS record store, in a single record. The constructor
 * loads record 1 when its header matches the requested layout. If the store cannot be opened, the
 * header differs or reading fails, it deletes the store and writes a fresh table of default
 * entries. Each row is its own ranking of columns entries: qualifies tests a value against the
 * row's last entry, insert places it, and save writes the whole table back through serialize.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Table of rows x columns name and value pairs kept in record 1. With higherFirst true, higher
 * values rank first; otherwise lower values rank first.
 */
public final class ScoreTable
{
  private int columns;
  private boolean higherFirst;
  private int rows;
  private String[][] names;
  private int[][] values;
  private String recordName;

  public ScoreTable(String recordName, String defaultName, int defaultValue, int rows, int columns, boolean higherFirst)
    throws Exception
  {
    this.recordName = recordName;
    // serialize writes the default entries with this layout.
    this.rows = rows;
    this.columns = columns;
    this.higherFirst = higherFirst;
    // Set to 1 whenever the store was deleted and reopened, which forces the default table to be
    // written.
    int recreated = 0;
    RecordStore lRecordStore;
    try
    {
      lRecordStore = RecordStore.openRecordStore(recordName, true);
    }
    catch (Exception lException)
    {
      // A failure on this second open is not caught and leaves the constructor.
      RecordStore.deleteRecordStore(recordName);
      lRecordStore = RecordStore.openRecordStore(recordName, true);
      recreated = 1;
    }
    
    if (lRecordStore.getNumRecords() != 0)
    {
      byte[] data = lRecordStore.getRecord(1);
      DataInputStream lDataInputStream = null;
      try
      {
        lDataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        // The header matches only for rows and columns in 0..127, because readByte returns a
        // signed byte.
        byte storedRows = lDataInputStream.readByte();
        byte storedColumns = lDataInputStream.readByte();
        boolean storedHigherFirst = lDataInputStream.readBoolean();
        // The stored header must match rows, columns and higherFirst. A mismatch or a read error
        // recreates the store with default entries.
        if ((storedRows == rows) && (storedColumns == columns) && (higherFirst == storedHigherFirst))
        {
          this.names = new String[rows][];
          this.values = new int[rows][];
          for (int i = 0; i < rows; i++)
          {
            this.names[i] = new String[columns];
            this.values[i] = new int[columns];
            for (int j = 0; j < columns; j++)
            {
              // Reads follow serialize's order exactly: per row, per column, a UTF name then an
              // int.
              this.names[i][j] = lDataInputStream.readUTF();
              this.values[i][j] = lDataInputStream.readInt();
            }
          }
          lDataInputStream.close();
          lDataInputStream = null;
        }
        else
        {
          // stored layout does not match: start over with a fresh record store
          lDataInputStream.close();
          lDataInputStream = null;
          lRecordStore.closeRecordStore();
          RecordStore.deleteRecordStore(recordName);
          lRecordStore = RecordStore.openRecordStore(recordName, true);
          recreated = 1;
        }
      }
      catch (Exception e)
      {
        // Read errors, including record data that ends early, land here; the store must be closed
        // before it can be deleted.
        lRecordStore.closeRecordStore();
        RecordStore.deleteRecordStore(recordName);
        lRecordStore = RecordStore.openRecordStore(recordName, true);
        recreated = 1;
      }
      finally
      {
        // The normal paths null the stream after closing it, so it is closed here only after an
        // exception.
        if (lDataInputStream != null)
        {
          lDataInputStream.close();
        }
      }
    }
    // In a new or emptied store the first added record gets id 1, which getRecord and setRecord
    // rely on.
    if ((lRecordStore.getNumRecords() == 0) || (recreated != 0))
    {
      this.names = new String[rows][];
      this.values = new int[rows][];
      for (int k = 0; k < rows; k++)
      {
        this.names[k] = new String[columns];
        this.values[k] = new int[columns];
        for (int m = 0; m < columns; m++)
        {
          this.names[k][m] = defaultName;
          this.values[k][m] = defaultValue;
        }
      }
      // serialize reads names and values, so both must be filled before it runs.
      byte[] data = serialize();
      lRecordStore.addRecord(data, 0, data.length);
    }
    lRecordStore.closeRecordStore();
  }

  /**
   * Layout: rows byte, columns byte, higherFirst boolean, then a UTF name and an int value per cell,
   * row by row.
   */
  private byte[] serialize() throws Exception
  {
    ByteArrayOutputStream lByteArrayOutputStream = null;
    try
    {
      lByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream lDataOutputStream = new DataOutputStream(lByteArrayOutputStream);
      lDataOutputStream.writeByte(this.rows);
      lDataOutputStream.writeByte(this.columns);
      lDataOutputStream.writeBoolean(this.higherFirst);
      for (int i = 0; i < this.rows; i++) {
        for (int j = 0; j < this.columns; j++)
        {
          lDataOutputStream.writeUTF(this.names[i][j]);
          lDataOutputStream.writeInt(this.values[i][j]);
        }
      }
      return lByteArrayOutputStream.toByteArray();
    }
    finally
    {
      if (lByteArrayOutputStream != null)
      {
        lByteArrayOutputStream.close();
      }
    }
  }


  public final int getColumns()
  {
    return this.columns;
  }

  public final String getName(int row, int index)
  {
    return this.names[row][index];
  }

  public final int getValue(int row, int index)
  {
    return this.values[row][index];
  }

  public final void insert(int row, String name, int value)
  {
    // Empty and null names are stored as a single space.
    if ((name == null) || (name.equals("")))
    {
      name = " ";
    }
    int k = this.columns - 1;
    // Example with higherFirst, columns 3 and values [90, 50, 10]: inserting 60 stops at k = 0, so k
    // becomes 1. The shift gives [90, 50, 50], then [90, 60, 50], and 10 is dropped. Equal values
    // go after existing ones.
    if (this.higherFirst)
    {
      while ((k >= 0) && (value > this.values[row][k])) { k--;
      }
    }
    else {
      while ((k >= 0) && (value < this.values[row][k])) { k--;
      }
    }
    k++;
    
    // Shifting right from the last slot down to k overwrites the last entry, so it is the one
    // dropped.
    for (int j = this.columns - 2; j >= k; j--)
    {
      this.names[row][(j + 1)] = this.names[row][j];
      this.values[row][(j + 1)] = this.values[row][j];
    }
    
    // k equals columns when the value does not beat the last entry; then the shift loop does not
    // run and the row is unchanged.
    if(k<this.columns)
    {
    	this.names[row][k] = name;
    	this.values[row][k] = value;
    }
  }


  public final boolean qualifies(int row, int value)
  {
    int last = this.values[row][(this.columns - 1)];
    // Strict comparison: with higherFirst and a last entry of 10, the value 10 does not qualify,
    // matching insert, which would drop it.
    return this.higherFirst ? value > last : value < last;
  }

  public final void save()
    throws Exception
  {
    // Record 1 is overwritten; the constructor ensures it exists.
    RecordStore lRecordStore = RecordStore.openRecordStore(this.recordName, true);
    try
    {
      byte[] data = serialize();
      lRecordStore.setRecord(1, data, 0, data.length);
    }
    finally
    {
      lRecordStore.closeRecordStore();
    }
  }
}
