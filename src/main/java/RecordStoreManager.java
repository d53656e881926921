/*
 * Saves and loads arrays of strings, ints, bytes, shorts and int grids in one record, recordId, of
 * a single MIDP RMS record store. A caller first calls openExisting or open, which sets store and
 * recordOpened. Each save encodes its array with DataOutputStream and then overwrites recordId
 * with setRecord when recordOpened is true, or appends a record with addRecord when it is false.
 * Each load reads recordId, decodes it with DataInputStream and closes the store after a
 * successful read, so the store must be opened again before the next save or load. Failures are
 * printed and swallowed, and the open methods return status codes instead.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreManager {
    /**
     * RMS numbers records from 1, so the first addRecord into a freshly created store yields ID 1,
     * which matches this default.
     */
    public int recordId = 1;
    public RecordStore store;
    /**
     * True only when an existing store was opened; it picks setRecord (overwrite) over addRecord
     * (append) in every save method.
     */
    public boolean recordOpened;
    /**
     * The strings, ints and intGrid fields are replaced by the array that the latest matching load
     * built.
     */
    public String[] strings;
    public int[] ints;
    public int[][] intGrid;

    /**
     * The number of ints taken from each slot row by saveBoards and loadBoards.
     */
    public int columns = 47;

    /**
     * Returns 0 when opened, 1 when the store is full, 2 when no store has that name and 3 for any
     * other RMS error; the subclasses must be caught before RecordStoreException or their codes
     * would never be returned.
     */
    public final int openExisting(String storeName) {
        try {
            store = RecordStore.openRecordStore(storeName, false);
            recordOpened = true;
            return 0;
        } catch (RecordStoreFullException e) {
            return 1;
        } catch (RecordStoreNotFoundException e) {
            return 2;
        } catch (RecordStoreException e) {
            return 3;
        }
    }

    /**
     * Uses the same codes as openExisting, except that a missing store is created, and 2 then
     * means a new, empty store is open.
     */
    public final int open(String storeName) {
        try {
            store = RecordStore.openRecordStore(storeName, false);
            recordOpened = true;
            return 0;
        } catch (RecordStoreFullException e) {
            return 1;
        } catch (RecordStoreNotFoundException e) {
            // store does not exist yet: create it
            try {
                store = RecordStore.openRecordStore(storeName, true);
                // a new store has no records yet: saves add them
                recordOpened = false;
                return 2;
            } catch (RecordStoreFullException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            // Reached only when creating the missing store failed, and store is left unchanged in
            // that case.
            return 3;
        } catch (RecordStoreException e) {
            return 3;
        }
    }

    /**
     * 删除 RecordStore
     * @param storeName RecordStore 名字
     */
    private void deleteStore(String storeName) {
        try {
            // a store a load has closed already is deleted all the same
            close();
            // RMS refuses to delete a store that this MIDlet still holds open, so the close above
            // must come first.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
            System.out.println("delete RecordStore not found error");
            e.printStackTrace();
        } catch (RecordStoreException e) {
            System.out.println("delete RecordStore error");
            e.printStackTrace();
        }

    }


    /**
     * After the delete, open takes the not-found path, so the store is recreated empty with
     * recordOpened false, and the next save adds record 1.
     */
    public final void recreate(String storeName) {
        deleteStore(storeName);
        open(storeName);
    }


    /**
     *  关闭 RecordStore
     */
    public final void close() {

        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * 字符串 通用存储方法
     * @param strs 需要存入的字符串
     */
    public final void saveStrings(String[] strs) {
        // Each string is written by writeUTF as a 2-byte length and then its modified UTF-8 bytes,
        // so {"ab","c"} becomes 4 + 3 = 7 bytes; a null array still saves an empty record.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        if(strs!= null){
        for (int i = 0; i < strs.length; ++i){
            try {
                dos.writeUTF(strs[i]);
            } catch (IOException e) {
                System.out.println("save  string error");
                e.printStackTrace();
             }
            }
        }
        try {
            dos.close();
        } catch (IOException e1) {
            System.out.println("save game dos close error");
            e1.printStackTrace();
        }
        byte[] writeDate = baos.toByteArray();
    	try {
    		if(recordOpened){
            store.setRecord(recordId, writeDate, 0, writeDate.length);
    		}else{
    			store.addRecord(writeDate, 0, writeDate.length);
    		}
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * 字符串 通用读取方法
     */
    public final String[] loadStrings() {
        byte[] bytes = null;
        try {
            // Exactly two strings are decoded whatever was saved; if the record holds fewer,
            // readUTF hits end of data, the error is printed and the remaining entries stay null.
            strings = new String[2];
            bytes = store.getRecord(recordId);
            // The store is closed before the bytes are decoded, so decoding needs no open store.
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // The bytes are still null when getRecord failed, and the caller then gets null instead of
        // an array.
        if (bytes == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        if(strings != null) {
        for (int i = 0; i < strings.length; ++i){
            try {
                strings[i] = dis.readUTF();
            } catch (IOException e) {
                System.out.println("load string error");
                e.printStackTrace();
            }
            }
        }
        try {
        	dis.close();
        } catch(IOException e) {
        	e.printStackTrace();
        }
        return strings;
    }

    /**
     *  保存 int[] 数组 有记录 覆盖
     *  无记录 新增
     * @param ins 需要存入的数组
     */
    public final void saveInts(int[] ins ) {
        // A null array saves nothing and leaves the record as it was; otherwise each int takes 4
        // big-endian bytes.
        if(ins!= null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < ins.length; ++i){
                try {
                    dos.writeInt(ins[i]);
                } catch (IOException e) {
                    System.out.println("save game dos wrint int error");
                    e.printStackTrace();
                }
            }
            try {
                dos.close();
            } catch (IOException e) {
                System.out.println("save game dos close error");
                e.printStackTrace();
            }
            byte[] by = baos.toByteArray();
            try {
            	if(recordOpened){
                    store.setRecord(recordId, by, 0, by.length);
            	}else{
            		store.addRecord(by, 0, by.length);
            	}
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     *  读取 int[] 数组
     */
    public final int[] loadInts( ) {
        // nothing read is null, not the ints of an earlier load
        ints = null;
        try {
        	// The int count comes from the record size, so a 12-byte record gives 3 ints; any
        	// trailing bytes beyond a multiple of 4 are ignored.
        	ints = new int[store.getRecordSize(recordId)/4];
            byte[] resu = store.getRecord(recordId);
            if(resu != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(resu);
                DataInputStream dis = new DataInputStream(bais);
                if(ints != null) {
                    for (int i = 0; i < ints.length; ++i){
                            ints[i] = dis.readInt();
                        }
                    }
                dis.close();
                // The store is closed only when the record had data.
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
        	e.printStackTrace();
        } catch (RecordStoreException | IOException e) {
        	e.printStackTrace();
        } 

        return ints;
    }

  /**
   * Rows are flattened with a marker between them, so {{1,2},{3}} is stored as 1, 2, marker, 3 in
   * 16 bytes. Grid values must not equal Integer.MAX_VALUE - 1, because loadIntGrid reads that
   * value as a row break.
   */
  public final void saveIntGrid(int[][] intGrid) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      if(intGrid!= null){
        for (int i = 0; i < intGrid.length; ++i){
          // rows are separated by the marker value Integer.MAX_VALUE - 1
          if(i >= 1){
            try {
              dos.writeInt(Integer.MAX_VALUE - 1);
            } catch (IOException e) {
                System.out.println("save Integer.MAX_VALUE - 1 wrint int error");
                e.printStackTrace();
              }
          }
          for (int j = 0; j < intGrid[i].length; ++j){
            try {
              dos.writeInt(intGrid[i][j]);
            } catch (IOException e) {
                System.out.println("save in[][] wrint int error");
                e.printStackTrace();
              }
          }
        }
      }
      try {
          dos.close();
      } catch (IOException e) {
          System.out.println("save game dos close error");
          e.printStackTrace();
      }
      byte[] by;
      // loadIntGrid reads this one-byte record as size 0, sizes its buffer to one int, and readInt
      // then runs out of data, so the load returns {{-1}}.
      if(intGrid == null){
        by = new byte[]{-1}; //create 1 length array for store null;
      } else {
        by = baos.toByteArray();
      }
      try {
      	if(recordOpened){
          store.setRecord(recordId, by, 0, by.length);
      	}else{
      		store.addRecord(by, 0, by.length);
      	}
      } catch (RecordStoreNotOpenException e) {
          e.printStackTrace();
      } catch (RecordStoreFullException e) {
          e.printStackTrace();
      } catch (RecordStoreException e) {
          e.printStackTrace();
      }
  }



	/**
	 * Unit i, row j, column k goes to index k + j*columns + i*30*columns, so with columns 47 the
	 * cell (1, 2, 5) lands at 5 + 94 + 1410 = 1509. Each unit must have at most 30 slot rows, and
	 * each row must have at least columns entries.
	 */
	public final void saveBoards(BattleUnit[] bu){
		
		// each unit occupies 30 rows of "columns" ints
		int[] b= new int[bu.length*30*columns];

		for (int i = 0; i < bu.length; i++) {
			for (int j = 0; j < bu[i].slots.length; j++) {
				for (int k = 0; k < columns; k++) {
					b[k+j*columns+i*30*columns] = bu[i].slots[j][k];
				}
			}
		}
		saveInts(b);
	}
	public final void loadBoards(BattleUnit[] bu){
		// loadInts closes the store, and the record must hold at least bu.length*30*columns ints
		// for the indexing below.
		int[] b = loadInts();
		if (b == null) {
			return;
		}
		for (int i = 0; i < bu.length; i++) {
			for (int j = 0; j < bu[i].slots.length; j++) {
				for (int k = 0; k < columns; k++) {
					bu[i].slots[j][k] = b[k+j*columns+i*30*columns];
				}
			}
		}
	}

  /**
   * Writes one byte per cell, row by row, with no row markers, so the grid shape is not stored and
   * the reader must already know it.
   */
  public final void saveByteGrid(byte[][] intGrid) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    if(intGrid!= null){
      for (int i = 0; i < intGrid.length; ++i){
        for (int j = 0; j < intGrid[i].length; ++j){
          try {
            dos.writeByte(intGrid[i][j]);
          } catch (IOException e) {
              System.out.println("save in[][] wrint int error");
              e.printStackTrace();
            }
        }
      }
    }
    try {
        dos.close();
    } catch (IOException e) {
        System.out.println("save game dos close error");
        e.printStackTrace();
    }
    byte[] by;
      by = baos.toByteArray();
    try {
    	if(recordOpened){
            store.setRecord(recordId, by, 0, by.length);
    	}else{
    		store.addRecord(by, 0, by.length);
    	}
    } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
    } catch (RecordStoreFullException e) {
        e.printStackTrace();
    } catch (RecordStoreException e) {
        e.printStackTrace();
    }
  }

  public final byte[][] loadByteGrid() {
    // The grid is always 4 by 4 and is read from the first 16 bytes; if reading fails, the partly
    // filled grid is returned, with zeros where nothing was read.
    byte[][] grid = new byte[4][4];
    try {
      byte[] b = new byte[16];

      byte[] resu = store.getRecord(recordId);
      ByteArrayInputStream bais = new ByteArrayInputStream(resu);
      DataInputStream dis = new DataInputStream(bais);
      for (int i = 0; i < b.length; ++i){
        b[i] = dis.readByte();
      }
      for (int i = 0; i < grid.length; ++i){
        for (int j = 0; j < grid[i].length; ++j){
          grid[i][j] = b[i * 4 + j];
        }
      }
      dis.close();
      store.closeRecordStore();
    } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
    } catch (InvalidRecordIDException e) {
        e.printStackTrace();
    } catch (RecordStoreException | IOException e) {
      e.printStackTrace();
    } 
    return grid;
  }

  /**
   * Writes two bytes per cell, row by row, with no row markers; loadShortGrid gets the shape from
   * its caller.
   */
  public final void saveShortGrid(short[][] intGrid) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    if(intGrid!= null){
	      for (int i = 0; i < intGrid.length; ++i){
	        for (int j = 0; j < intGrid[i].length; ++j){
	          try {
	            dos.writeShort(intGrid[i][j]);
	          } catch (IOException e) {
	              System.out.println("save in[][] wrint int error");
	              e.printStackTrace();
	            }
	        }
	      }
	    }
	    try {
	        dos.close();
	    } catch (IOException e) {
	        System.out.println("save game dos close error");
	        e.printStackTrace();
	    }
	    byte[] by;
	      by = baos.toByteArray();
	    try {
	    	if(recordOpened){
	            store.setRecord(recordId, by, 0, by.length);
	    	}else{
	    		store.addRecord(by, 0, by.length);
	    	}
	    } catch (RecordStoreNotOpenException e) {
	        e.printStackTrace();
	    } catch (RecordStoreFullException e) {
	        e.printStackTrace();
	    } catch (RecordStoreException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * The parameter columns hides the field of the same name; rows times columns must not exceed
	 * the number of stored shorts, or indexing b goes past its end.
	 */
	public final short[][] loadShortGrid(int rows , int columns) {
	    short[][] grid = new short[rows][columns];
	    try {
	      short[] b = new short[store.getRecordSize(recordId) / 2];

	      byte[] resu = store.getRecord(recordId);
	      ByteArrayInputStream bais = new ByteArrayInputStream(resu);
	      DataInputStream dis = new DataInputStream(bais);
	      for (int i = 0; i < b.length; ++i){
	        b[i] = dis.readShort();
	      }
	      for (int i = 0; i < grid.length; ++i){
	        for (int j = 0; j < grid[i].length; ++j){
	          grid[i][j] = b[i * columns + j];
	        }
	      }
	      dis.close();
	      store.closeRecordStore();
	    } catch (RecordStoreNotOpenException e) {
	        e.printStackTrace();
	    } catch (InvalidRecordIDException e) {
	        e.printStackTrace();
	    } catch (RecordStoreException | IOException e) {
	      e.printStackTrace();
	    } 
	    return grid;
	  }

  public final int[][] loadIntGrid() {
    try {
      // A record under 4 bytes gives size 0; the buffer is given one slot anyway so readInt fails
      // with an IOException and the null-grid case is reported.
      int size1 =  store.getRecordSize(recordId) / 4;
      int[] b = new int[size1 == 0 ? 1 : size1]; 

      byte[] resu = store.getRecord(recordId);
      if(resu != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(resu);
        DataInputStream dis = new DataInputStream(bais);
        int nullCount = 1;
        int innerLength = 0;
        for (int i = 0; i < b.length; ++i){
          b[i] = dis.readInt();
        }
        // count rows by the Integer.MAX_VALUE - 1 separators
        for (int i = 0; i < b.length; ++i){
          // One row per separator plus one, so 1, 2, marker, 3 yields 2 rows.
          if(b[i] == Integer.MAX_VALUE - 1){
            ++nullCount;
          } 
        }
        intGrid = new int[nullCount][];

        int intGridRowCount = 0;
        // Sizes the rows: for 1, 2, marker, 3 the marker closes row 0 with length 2, and the last
        // value closes row 1 with length 1; a trailing marker adds an empty last row.
        for (int i = 0; i < b.length; ++i){
          if(b[i] != Integer.MAX_VALUE - 1){
            ++innerLength;
            if(i == b.length - 1){
              intGrid[intGridRowCount++] = new int[innerLength];
            }
          } else {
            intGrid[intGridRowCount++] = new int[innerLength];
            innerLength = 0;
            if(i == b.length - 1){
              intGrid[intGridRowCount++] = new int[0];
            }
          }
        }
        // With no separators, the single row gets every value.
        if(nullCount == 1){
          intGrid[0] = new int[innerLength];
        }

        // Copies values into the allocated rows; each marker moves to the next row and restarts
        // the column at 0.
        int i = 0;
        int rowCount = 0;
        int columnCount = 0;
        while(i < b.length){
          if(b[i] == Integer.MAX_VALUE - 1){
            ++rowCount;
            columnCount = 0;
            ++i;
            continue;
          }
          intGrid[rowCount][columnCount] = b[i];
          i++;
          columnCount++;
        }
        dis.close();
        store.closeRecordStore();
      }
    } catch (RecordStoreNotOpenException e) {
        e.printStackTrace();
    } catch (InvalidRecordIDException e) {
      // A missing record, for example before anything was saved, is reported as null.
      return null;
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
    	// This is the null-grid case that saveIntGrid encodes as one byte.
    	return new int[][]{{-1}};
    }
    return intGrid;
  }

}
