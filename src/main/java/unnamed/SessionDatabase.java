/*
 * Maps numbered sessions onto SQLite tables (session rows, live staging rows, drop-down lists,
 * blobs, users, app state, registration) and moves records between them and a remote sync client.
 * Local reads and writes build SQL from DbField/DbFilterField vectors or JSON arrays through the
 * shared where and order builders. Live operations set sync filters on the one TcpSyncManager, get
 * a SyncClient from getTPCLiveSyncClient, and stage server rows in "_Live" tables that are emptied
 * before and after each call. Vector queries keep their cursors in resultSets, addressed by index
 * until closeResultSet. Live posts and edits that fail are queued in the local session table with
 * a RowState, and doSendPendingRecords replays them later. Almost every method catches all
 * exceptions, logs them and returns -1, false or null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionDatabase
{
  private static String LOG_TAG        = "PTS_TP_DB";
  
  /**
   * Each session owns four consecutive sync slots, computed as SLOTS_PER_SESSION * sessionIndex +
   * kind. Session 0 uses slots 1 to 4 and session 2 uses 9 to 12, so insert for session 2 is 9 and
   * delete is 12. Slots of different sessions never overlap because the kinds run from 1 to 4.
   */
  public static int SLOTS_PER_SESSION  = 4;
  public static int SLOT_INSERT        = 1;
  public static int SLOT_UPDATE        = 2;
  public static int SLOT_BLOB          = 3;
  public static int SLOT_DELETE        = 4;

  /**
   * Integer key column that every table built here gets as its first column. deleteSessionBlobs
   * writes "rec_id" and "key_id" literally into its SQL, so renaming these columns means changing
   * that string too.
   */
  public static String RECORD_ID       = "rec_id";
  
  public static String TABLE_REGISTRATION = "Registration";
  public static String COL_DEVICE_ID   = "DeviceId";
  public static String COL_OP_MODE     = "OpMode";
  public static String COL_REG_CODE    = "RegCode";
  
  /**
   * Session table names are 1-based: session index 0 becomes "Session1" and index 31 becomes
   * "Session32".
   */
  private static String SESSION_PREFIX = "Session";
  private static String LIVE_SUFFIX    = "_Live";
  public static String FIELD_PREFIX    = "Field";
  private static String COL_ROW_STATE  = "RowState";
  /**
   * Holds a JSON array of where fields that identifies a row on the server. Cache lookups, live
   * deletes and queued edits read it back and turn it into a where clause.
   */
  public static String COL_LIVE_KEY_DATA = "TPCLive_KeyData";
  /**
   * Blob table columns: key_id holds the rec_id of the owning session row, field_index the 0-based
   * field, and blob the stored text.
   */
  public static String COL_KEY_ID      = "key_id";
  public static String COL_FIELD_INDEX = "field_index";
  public static String COL_BLOB        = "blob";

  /**
   * Drop-down tables are named from the session table plus this suffix and a 1-based field number;
   * see getDDTableName.
   */
  private static String DD_SUFFIX      = "_DD";
  private static String BLOB_SUFFIX    = "_Blob";
  static String COL_DISPLAY_VALUE = "DisplayValue";
  private static String COL_DB_VALUE = "DBValue";
  static String COL_FILTER_VALUE_1 = "FilterValue_1";
  private static String COL_FILTER_VALUE_2 = "FilterValue_2";
  private static String COL_FILTER_VALUE_3 = "FilterValue_3";
  
  public static String TABLE_USERS = "Users";
  public static String COL_USERNAME = "username";
  public static String COL_PASSWORD = "password";
  public static String COL_SESSION_MASK = "sessionmask";

  private static String TABLE_APP_STATE = "AppState";
  private static String COL_VARIABLE = "variable";
  private static String COL_SESSION_INDEX = "sessionindex";
  private static String COL_FIELD_INDEX_TEXT = "fieldindex";
  private static String COL_VALUE = "value";
  /**
   * Rows marked INSERTED or EDITED in a local session table are pending sends.
   * doSendPendingRecords marks the rows it delivers as SUCCESS and then deletes every SUCCESS row.
   */
  private static String ROW_STATE_INSERTED = "INSERTED";
  private static String ROW_STATE_EDITED = "EDITED";
  private static String ROW_STATE_SUCCESS = "SUCCESS";
  
  private Context mContext = null;
  /**
   * Created lazily by getSQLDatabase. All table access goes through it, and each getDBWriter call
   * should be matched by a release() on it.
   */
  private SqlDbHelper dbConnection = null;

  private Boolean readOnly = false;
  /**
   * Cursors opened by the vector selectData, addressed by their position. An entry stays open
   * until closeResultSet closes and removes it.
   */
  private Vector resultSets = null;
  /**
   * The writer most recently returned by getDBWriter. If the next getWriter call throws, the older
   * value is returned again.
   */
  private SQLiteDatabase writableDb = null;
  
  /**
   * Shared sync manager, created on first use by getTPCLiveSyncMgr. Filters set on it stay until a
   * caller clears them, which is why most live paths clear them in a finally block.
   */
  private TcpSyncManager liveSyncManager = null;
  /**
   * Shared client kept across calls. getTPCLiveSyncClient hands out separate clients when this one
   * is busy or points at another host.
   */
  private SyncClient liveSyncClient = null;
  /**
   * LiveRecordCount entries keyed by session index and key (case-insensitive), written by
   * setLiveRecordCount and read by getLiveRecordCount.
   */
  private Vector liveRecordCounts = null;
  private DeviceManager deviceManager = null;
  /**
   * MAX_SESSIONS bounds the sweep in dropAllTPCLiveTempTables. MAX_FIELDS sets the
   * Field1..Field100 columns of a session table. DB_VERSION is passed to SqlDbHelper.
   */
  private static Integer MAX_SESSIONS = 32;
  private static Integer MAX_FIELDS   = 100;
  private static Integer DB_VERSION   = 8;
  
  public SessionDatabase(Context context)
  {
    // Only the context is stored. The database, sync manager and device manager are opened lazily
    // on first use.
    mContext = context;
  }
 
  /**
   * Scans the entries linearly and returns the first count whose session index matches and whose
   * label equals sKey, ignoring case. It returns 0 when nothing matches and -1 if the scan throws,
   * for example on an entry with a null label. A null sKey never matches, because
   * String.equalsIgnoreCase(null) is false.
   */
  private int getLiveRecordCount(int nSessionIndex, String sKey)
  {
    int nResult = 0;
    LiveRecordCount entry = null;
    
    try
    {
      if (liveRecordCounts != null)
      {
        Iterator i = liveRecordCounts.iterator();
        
        while (i.hasNext())
        {
          entry = (LiveRecordCount)i.next();
          
          if ((entry != null) && (entry.index == nSessionIndex) && (entry.label.equalsIgnoreCase(sKey)))
          {
            nResult = entry.recordCount;
            break;
          }
          
          entry = null;
        }
        
        entry = null;
        i = null;
      }
    }
    catch (Exception e)
    {
      nResult = -1;
      Log.d(LOG_TAG,"getLastLiveRecordCount: Exception: " + e.getMessage());
    }
    
    return nResult;
  }
  
  /**
   * Wraps a name in double quotes and doubles any quote inside it, so the name stays a single SQL
   * identifier. For example, Field1 becomes "Field1" and a"b becomes "a""b".
   */
  private static String quoteIdentifier(String sName)
  {
    return "\"" + sName.replace("\"", "\"\"") + "\"";
  }

  /**
   * Collapses runs of whitespace and upper-cases the text before comparing it with the allowed
   * list, so " not   like " is returned as "NOT LIKE". Any other text throws
   * IllegalArgumentException. buildWhereClauseJson wraps that exception in its own.
   */
  private static String checkOperator(String sOperator)
  {
    String sOp = sOperator.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
    if (sOp.equals("=") || sOp.equals("==") || sOp.equals("!=") || sOp.equals("<>")
        || sOp.equals("<") || sOp.equals("<=") || sOp.equals(">") || sOp.equals(">=")
        || sOp.equals("LIKE") || sOp.equals("NOT LIKE") || sOp.equals("GLOB")
        || sOp.equals("IS") || sOp.equals("IS NOT"))
    {
      return sOp;
    }
    throw new IllegalArgumentException("Unsupported operator: " + sOperator);
  }

  /**
   * Accepts "", ASC or DESC in any case and surrounding spaces. An empty result leaves the SQL
   * without a direction, so SQLite sorts ascending.
   */
  private static String checkSortOrder(String sOrder)
  {
    String sDir = sOrder.trim().toUpperCase(Locale.US);
    if (sDir.length() == 0 || sDir.equals("ASC") || sDir.equals("DESC"))
    {
      return sDir;
    }
    throw new IllegalArgumentException("Unsupported sort order: " + sOrder);
  }

  /**
   * The where text is appended after " where " as it stands, so callers pass a condition without
   * the keyword. A null or empty where counts every row.
   */
  private static long countRows(SQLiteDatabase db, String table, String where) {
      String sql = "select count(*) from " + table
              + (!TextUtils.isEmpty(where) ? (" where " + where) : "");
      return DatabaseUtils.longForQuery(db, sql, null);
  }
  
  /**
   * Joins one condition per non-null entry with AND, or OR for eftOr. Null entries are skipped
   * without adding a separator. Each condition is the quoted column name, the text from
   * FilterOperator.toSql and the value escaped by sqlEscapeString; a null value becomes ''. For
   * example, Field1 "a" and Field2 "b" with AND and the keyword on give ` WHERE "Field1" <op> 'a'
   * AND "Field2" <op> 'b'`. Null or empty input, or any exception, returns "".
   */
  private static String buildWhereClause(Vector pWhereFields, LogicalOperator pAndOrType, Boolean pUseWhereKeyword, String p_sTableName, Boolean pUseTableName)
  {
    String sWhereClause = "";
    
    try
    {
      if (pWhereFields != null && pWhereFields.size() > 0)
      {
        if (pUseWhereKeyword == true)
        {
          sWhereClause = " WHERE ";
        }
        
        String sLogicalOperator = " AND ";
        String sTableName = "";

        if (pAndOrType == LogicalOperator.eftOr)
        {
          sLogicalOperator = " OR ";
        }

        // With pUseTableName the table name is prefixed unquoted, as in Session1."Field1".
        // deleteSessionBlobs needs this so that, inside its join, the columns refer to the session
        // table and not the blob table.
        if (pUseTableName == true)
        {
          sTableName = p_sTableName + ".";
        }

        DbFilterField field = null;
        Boolean isFirst = true;
        
        Iterator<DbFilterField> whereFieldsIterator = null;
        whereFieldsIterator = pWhereFields.iterator();
        
        while (whereFieldsIterator.hasNext())
        {
          field = whereFieldsIterator.next();
          
          if (field != null)
          {
            if (isFirst == false)
            {
              sWhereClause += sLogicalOperator;
            }
            
            String sValue = "";
            if (field.value != null)
            {
              sValue = field.value;
            }
            
            sWhereClause += sTableName + quoteIdentifier(field.name) + " " + FilterOperator.toSql(field.operator) + " " + DatabaseUtils.sqlEscapeString(sValue);
            isFirst = false;
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG,"_getSQLWhereClause: Exception: " + e.getMessage(),e);
      sWhereClause = "";
    }

    return sWhereClause;
  }

  /**
   * Each entry must carry "field" and "order"; a "datatype" of Number sorts numerically through a
   * CAST. For example, [{field:Field3, order:desc, datatype:Number}, {field:Field1, order:""}]
   * gives CAST("Field3" AS NUMBER) DESC, "Field1" with a trailing space. A missing key or a
   * rejected direction drops the whole clause, so the query runs unsorted.
   */
  private static String buildOrderClause(JSONArray pSortFields, Boolean pUseOrderByKeyword)
  {
    String sSortClause = "";

    try
    {
      JSONObject objSortField = null;
      Integer nSize = 0;

      if (pSortFields != null)
      {
        nSize = pSortFields.length();  
      }

      if (nSize > 0)
      {
        if (pUseOrderByKeyword == true)
        {
          sSortClause = " ORDER BY ";
        }

        Boolean isFirst = true;

        for (int i=0;i < nSize; i++)
        {
          objSortField = pSortFields.getJSONObject(i);

          if (isFirst == false)
          {
            sSortClause += ", ";
          }

          if (objSortField.has("datatype") && objSortField.getString("datatype").equalsIgnoreCase("Number"))
          {
            sSortClause += "CAST(" + quoteIdentifier(objSortField.getString("field")) + " AS NUMBER) " + checkSortOrder(objSortField.getString("order"));
          }
          else
          {
            sSortClause += quoteIdentifier(objSortField.getString("field")) + " " + checkSortOrder(objSortField.getString("order"));  
          }
          isFirst = false;
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"_getSQLSortClause(JSON): Exception: " + e.getMessage());
      sSortClause = "";
    }

    return sSortClause;
  }
  
  /**
   * Builds conditions from JSON objects with "name" and "value", plus an optional "operator" that
   * defaults to "=". Unlike buildWhereClause, a malformed entry or an unsupported operator is
   * rethrown as IllegalArgumentException, so the query using it fails instead of running without a
   * filter. For example, {name:Field2, value:it's, operator:like} becomes "Field2" LIKE 'it''s'.
   */
  private static String buildWhereClauseJson(JSONArray pWhereFields, LogicalOperator pAndOrType, Boolean pUseWhereKeyword)
  {
    String sWhereClause = "";
    
    try
    {
      JSONObject objWhereField = null;
      Integer nSize = 0;
      
      if (pWhereFields != null)
      {
        nSize = pWhereFields.length();  
      }
      
      if (nSize > 0)
      {
        if (pUseWhereKeyword == true)
        {
          sWhereClause = " WHERE ";
        }
        String sLogicalOperator = " AND ";
        boolean isFirst = true;
        if (pAndOrType == LogicalOperator.eftOr)
        {
          sLogicalOperator = " OR ";
        }
            
        for (int i=0;i < nSize; i++)
        {
          objWhereField = pWhereFields.getJSONObject(i);

          if (isFirst == false)
          {
            sWhereClause += sLogicalOperator;
          }
          String operator = "=";
          if (objWhereField.has("operator")) {
            operator = objWhereField.getString("operator");
          }
          sWhereClause += quoteIdentifier(objWhereField.getString("name")) + " " + checkOperator(operator) + " " + DatabaseUtils.sqlEscapeString(objWhereField.getString("value"));
          isFirst = false;
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"_getSQLWhereClause(JSON): Exception: " + e.getMessage());
      throw new IllegalArgumentException("Invalid where clause", e);
    }

    return sWhereClause;
  }

  /**
   * Opens a cursor on the session and field's drop-down table and returns its resultSets index, or
   * -1. The caller must later pass that index to closeResultSet.
   */
  public final int selectDropDownData(Integer pSession, Integer pFieldIndex, String[] aSelectFields, Vector pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent)
  {
    int nResultsIndex = -1;

    try
    {
      String sTableName = SessionDatabase.getDDTableName(pSession, pFieldIndex, isPersistent);
      nResultsIndex = selectData(sTableName, aSelectFields, pWhereFields, pAndOrType);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"selectSessionData(nSession,aSelectFields,vWhereFields,eAndOrType: Exception: " + e.getMessage());
      nResultsIndex = -1;
    }

    return nResultsIndex;
  }

  /**
   * Same as selectDropDownData but against the session table chosen by persistence and key. The
   * returned index also has to be closed with closeResultSet.
   */
  public final int selectSessionData(Integer pSession, String[] aSelectFields, Vector pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent, String sKey)
  {
    int nResultsIndex = -1;

    try
    {
      String sTableName = SessionDatabase.getSessionTableName(pSession, isPersistent, sKey);
      nResultsIndex = selectData(sTableName, aSelectFields, pWhereFields, pAndOrType);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG, "selectSessionData(nSession,aSelectFields,vWhereFields,eAndOrType: Exception: " + e.getMessage());
      nResultsIndex = -1;
    }

    return nResultsIndex;
  }
  
  /**
   * The cursor is left open and stored in resultSets. Its index is the list size right after
   * adding it, so the first open cursor gets 0. Unlike the JSON overloads, this method does not
   * release the writer; closeResultSet calls release() when the cursor is closed.
   */
  public final int selectData(String pTableName, String[] aSelectFields, Vector pWhereFields, LogicalOperator pAndOrType)
  {
    int nResultsIndex = -1;

    try
    {
      // Perform Query.
      SQLiteDatabase database = getDBWriter();
      Cursor results = null;
      // The where text is built without the WHERE keyword because SQLiteDatabase.query adds it. A
      // null or empty filter vector returns every row.
      results = database.query(pTableName,aSelectFields,buildWhereClause(pWhereFields,pAndOrType,false,pTableName,false),null,null,null,null,null);

      if (getResultSets() != null)
      {
        if (getResultSets().add(results) == true)
        {
          nResultsIndex = getResultSets().size() - 1;
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"selectData(using vectors): Exception: " + e.getMessage());
      nResultsIndex = -1;
    }
    
    return nResultsIndex;
  }

  /**
   * Builds the same name as getSessionTableName(pSession, false, null), so session 0 uses
   * "Session1", and returns what SqlDbHelper.nextRecordId gives for that table and nId.
   */
  public final long insertSessionRecord(Integer pSession, int nId) {
    String table = SESSION_PREFIX + Integer.toString(pSession + 1);
    long ret = getSQLDatabase().nextRecordId(table, nId);
    return ret;
  }

  /**
   * Inserts one DbField vector as a row of the drop-down table and returns the new row id, or -1
   * on failure.
   */
  public final long postDropDownData(Integer pSession, Integer pFieldIndex, Vector pFieldData, Boolean isPersistent)
  {
    long nRowId = -1;
    
    try
    {
      String sTableName = SessionDatabase.getDDTableName(pSession, pFieldIndex, isPersistent);
      nRowId = postData(sTableName, pFieldData);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"postDropDownData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage());
      nRowId = -1;
    }

    return nRowId;
  }

  /**
   * Inserts the DbField vector into the local or live session table. Earlier callers use this to
   * queue an edited record locally with its RowState and key data.
   */
  public final long postSessionData(Integer pSession, Vector vData, Boolean isPersistent, String sKey)
  {
    long nRowId = -1;
    
    try
    {
      String sTableName = SessionDatabase.getSessionTableName(pSession, isPersistent, sKey);
      nRowId = postData(sTableName, vData);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"postSessionData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage());
      nRowId = -1;
    }

    return nRowId;
  }
  
  /**
   * Builds the INSERT statement as text, with quoted column names and escaped values. For example,
   * [{name:blob, value:x}, {name:field_index, value:2}] for session 0, not persistent, gives
   * INSERT INTO Session1_Blob ("blob","field_index") VALUES ('x','2'). After execSql succeeds, the
   * returned id is whatever nextRecordId reports for the table.
   */
  public final long postBlobData(Integer pSession, JSONArray aData, Boolean isPersistent)
  {
    try
    {
      long nRowId = -1;
      
      String sTableName = SessionDatabase.getBlobTableName(pSession, isPersistent);

      String sSQL = "INSERT INTO " + sTableName + " ";
      String sFields = "";
      String sValues = "";
      Boolean isFirst = true;
      Integer nSize = 0;
      JSONObject objField = null;
      
      if (aData != null)
      {
        nSize = aData.length();  
      }

      // The opening parentheses are added with the first non-null entry, and the closing ones
      // after the loop whenever the array had any entries.
      for (int i=0;i < nSize; i++)
      {
        objField = aData.getJSONObject(i);

        if (objField != null)
        {
          if (isFirst == false)
          {
            sFields += ",";
            sValues += ",";
          }
          else
          {
            sFields += "(";
            sValues += "("; 
          }
          
          sFields += quoteIdentifier(objField.getString("name"));  
          sValues += DatabaseUtils.sqlEscapeString(objField.getString("value"));
          isFirst = false;
        }
      }
      
      if (nSize > 0)
      {
        sFields += ")";
        sValues += ")";
      }

      sSQL += sFields;
      sSQL += " VALUES ";
      sSQL += sValues;

      if (getSQLDatabase().execSql(sSQL))
        nRowId = getSQLDatabase().nextRecordId(sTableName, 0);
      
      objField = null;
      return nRowId;
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"postBlobData: Exception: " + e.getMessage());
      return -1;
    }
  }

  /**
   * Saves one record and, for persistent sessions, pushes it to the server. Plain entries become
   * column values. Blob entries store a marker in the session row and their data in the blob
   * table, linked through key_id to the new row id. It returns the local row id when not
   * persistent. When persistent, it returns 1 after a successful live post, the row id of the
   * local copy queued after a failed post, or -1.
   */
  public final long postSessionData(Integer pSession, JSONArray pFieldData, Boolean bPersistent, int nHostId, int nProfileId, String sKey, Boolean pbKeepLocal)
  {
    try
    {
      long nRowId = -1;
      
      ContentValues pairs = new ContentValues();
      String val = "";
      Boolean isBlob = false;
      JSONObject objField = null;
      Vector vBlobPairs = new Vector();
      Vector vField = null;
      DbField dbField = null;
      Integer nSize = 0;
      
      if (pFieldData != null)
      {
        nSize = pFieldData.length();  
      }
      
      for (int i=0;i < nSize; i++)
      {
        objField = pFieldData.getJSONObject(i);
        
        if (objField != null)
        {
          // Entries carrying a "blob" key are handled only here; the continue keeps them from also
          // reaching the generic name/value put below.
          if (objField.has(COL_BLOB) == true)
          {
            isBlob = objField.getInt(COL_BLOB) != 0;
            if (isBlob == false)
            {
              if ((objField.has("name") == true) && (objField.has("value") == true))
              {
                pairs.put(objField.getString("name"), objField.getString("value"));
              }
            }
            else
            {
              // The session column gets "[*blob*]" when the blob value is empty and "[*BLOB*]"
              // when data was queued for the blob table. Only non-empty blobs produce a blob row.
              val = "[*blob*]";
              
              if ((objField.has("name") == true) && (objField.has("value") == true)
                  && (objField.getString("value").length() > 0))
              {
                val = "[*BLOB*]";
                vField = new Vector();
                
                dbField = new DbField();
                dbField.name = SessionDatabase.COL_BLOB;
                dbField.value = objField.getString("value");
                vField.add(dbField);
                dbField = null;
                
                dbField = new DbField();
                dbField.name = SessionDatabase.COL_FIELD_INDEX;
                dbField.value = objField.getString(SessionDatabase.COL_FIELD_INDEX);
                vField.add(dbField);
                dbField = null;
                
                // key_id starts empty because the owning row does not exist yet. It is filled with
                // the insert's row id before the blob rows are posted.
                dbField = new DbField();
                dbField.name = SessionDatabase.COL_KEY_ID;
                dbField.value = "";
                vField.add(dbField);
                dbField = null;
                
                vBlobPairs.add(vField);
                vField = null;
              }
              
              pairs.put(objField.getString("name"), val);
            }
            
            continue;
          }
          
          if ((objField.has("name") == true) && (objField.has("value") == true))
          {
            pairs.put(objField.getString("name"), objField.getString("value"));
          }
        }
      }
      
      //Check to see if we need to create the session table
      createSessionTable(pSession,bPersistent, sKey);
      
      if (bPersistent == true)
      {
        // RowState INSERTED goes into the pairs, so both the live staging insert and any local
        // fallback insert below carry it; doSendPendingRecords selects on it. The live table is
        // emptied first, so it holds only this record when postLiveData runs.
        pairs.put(COL_ROW_STATE, ROW_STATE_INSERTED);

        //Clear out previous live data for the current posting session
        deleteAllSessionData(pSession, true, sKey);
      }

      // The insert returns the new row id, or a negative value on failure; the blob rows and the
      // live push both depend on it.
      String sTableName = SessionDatabase.getSessionTableName(pSession, bPersistent, sKey);
      //This moves the records from the buffer into the session table
      nRowId = getSQLDatabase().insert(sTableName, pairs);
    
      createSessionBlobTable(pSession,bPersistent);
      vField = null;
      
      nSize = vBlobPairs.size();
      
      // Each queued blob vector gets its key_id set to the session row id, so getBlobForKey and
      // deleteSessionBlobs can find it by key_id and field_index.
      for (int i=0;i < nSize;i++)
      {
        vField = (Vector)vBlobPairs.get(i);

        if (vField != null)
        {
          for (int j=0;j < vField.size();j++)
          {
            if (((DbField)vField.get(j)).name.equals(SessionDatabase.COL_KEY_ID) == true)
            {
              ((DbField)vField.get(j)).setLongValue(nRowId); //KeyId = RowId
            }
          }
          
          postBlobData(pSession,vField,bPersistent);
        }
      }
      
      objField = null;
      vField = null;

      if (nRowId >= 0) // Successful local save, now push to the live server
      {
        if (bPersistent == true)
        {
          try
          {
            // A null client forces -1 here. That skips postLiveData below and sends the record
            // down the local fallback path.
            SyncClient syncClient = getTPCLiveSyncClient(nHostId); 
            
            if (syncClient == null)
            {
              nRowId = -1;
              Log.d(LOG_TAG,"Error initializing client for live post. client == null");
            }
            
            TcpSyncManager liveSyncMgr = getTPCLiveSyncMgr();
            
            if (liveSyncMgr != null)
            {
              SyncSession session = liveSyncMgr.getSessionMgr().getSessionByIndex(pSession);
              
              if (session != null)
              {
                // Marks every field of the matching session as included, so the live post sends
                // the whole record and not only fields flagged earlier.
                session.setAllFieldsIncluded();
              }
            }

            if (nRowId >= 0)
            {
              syncClient.setSessionKey(sKey);
              
              // pbKeepLocal is passed on to the client. When it is true, the fallback below is
              // also skipped.
              if (syncClient.postLiveData(pSession, nProfileId, pbKeepLocal) == true)
              {
                nRowId = 1; // Successful live save means we do not push the data to queue
              }
              else
              {
                nRowId = -1;
              }
            }

            // The staging table is emptied whether the live post succeeded or not, so the next
            // live call starts from an empty table.
            deleteAllSessionData(pSession, true, sKey);
          }
          catch (Exception ex)
          {
            Log.d(LOG_TAG,"postSessionData-Exception: " + ex.getMessage());
            nRowId = -1;
          }
          
          // Failed live post: keep the record in the local session table for a later send
          if ((nRowId < 0) && (pbKeepLocal == false))
          {
            // The fallback inserts the same pairs, still marked INSERTED, into the local session
            // table, and re-posts the blobs keyed to the new local row id. doSendPendingRecords
            // sends them later.
            createSessionTable(pSession,false, null);
            
            nRowId = getSQLDatabase().insert(SessionDatabase.getSessionTableName(pSession,false, null), pairs);
            createSessionBlobTable(pSession,false);
            
            nSize = vBlobPairs.size();
            
            for (int i=0;i < nSize;i++)
            {
              vField = (Vector)vBlobPairs.get(i);

              if (vField != null)
              {
                for (int j=0;j < vField.size();j++)
                {
                  if (((DbField)vField.get(j)).name.equals(SessionDatabase.COL_KEY_ID) == true)
                  {
                    ((DbField)vField.get(j)).setLongValue(nRowId); //KeyId = RowId
                  }
                }
                
                postBlobData(pSession,vField,false);
              }
            }
          }
        }
      }

      pairs = null;

      return nRowId;
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"postSessionData: Exception: " + e.getMessage());
      return -1;
    }
  }
  
  /**
   * Copies each non-null DbField name and value into ContentValues; a repeated name keeps its last
   * value. It returns the row id from SqlDbHelper.insert, or -1 if anything throws, including a
   * null vData.
   */
  public final long postData(String sTableName, Vector vData)
  {
    try
    {
      DbField objField = null;
      ContentValues pairs = new ContentValues();
      
      Iterator<DbField> dataIterator = null;
      dataIterator = vData.iterator();
      
      while (dataIterator.hasNext())
      {
        objField = dataIterator.next();
        
        if (objField != null)
        {
          pairs.put(objField.name, objField.value);
        }
      }

      //This moves the records from the buffer into the table
      return getSQLDatabase().insert(sTableName, pairs);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"postData(String sTablename,Vector vFieldData): Exception: " + e.getMessage());
    }

    return -1;
  }

  /**
   * Inserts one AppState row from name/value objects. Entries missing either key are skipped, and
   * a null or empty array inserts no values at all.
   */
  public final long postAppStateData(JSONArray aData)
  {
    try
    {
      ContentValues pairs = new ContentValues();
      JSONObject objField = null;
      Integer nSize = 0;
      
      if (aData != null)
      {
        nSize = aData.length();  
      }
      
      for (int i=0;i < nSize; i++)
      {
        objField = aData.getJSONObject(i);
        
        if (objField != null)
        {
          if ((objField.has("name") == true) && (objField.has("value") == true))
          {
              pairs.put(objField.getString("name"), objField.getString("value"));
          }
        }
      }

      return getSQLDatabase().insert(TABLE_APP_STATE, pairs);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"postAppStateData: Exception: " + e.getMessage());
    }

    return - 1;
  }

  /**
   * Returns an open cursor instead of JSON; otherwise it follows the same path as the JSON
   * selectSessionData. It reads the config, may replace the filter with cached key data, refreshes
   * the live staging table from the server, then queries either that table or the local session
   * table. The caller owns and must close the cursor.
   */
  public final Cursor selectSessionDataCursor(int pSessionIndex, JSONArray pFields, JSONArray pWhereFields, LogicalOperator pAndOrType, String pKey, Integer pLimitPosition, Integer pLimitSize, JSONObject pJsonConfig)
  {
    Cursor results = null;

    try
    {
      Boolean isPersistent = false;
      int nLiveIndex = -1;
      int nProfileId = -1;
      Boolean bUseCacheData = false;
      Boolean bRequestLive = false;
      String livegrid_id = "";
      
      // Only "enabled" is read unless it is true. The host, profile, cache flag and grid key
      // matter only for persistent queries.
      if ((pJsonConfig != null) && (pJsonConfig.length() > 0))
      {
        if (pJsonConfig.has("enabled") == true)
        {
          isPersistent = pJsonConfig.getBoolean("enabled");
        }
        
        if (isPersistent == true)
        {
          if (pJsonConfig.has("hostid") == true)
          {
            nLiveIndex = pJsonConfig.getInt("hostid");
          }
          
          if (pJsonConfig.has("profileid") == true)
          {
            nProfileId = pJsonConfig.getInt("profileid");
          }
          
          if (pJsonConfig.has("usecachedata") == true)
          {
            bUseCacheData = pJsonConfig.getBoolean("usecachedata");
          }
          
          if (pJsonConfig.has("livegrid_id") == true)
          {
            livegrid_id = pJsonConfig.getString("livegrid_id");
          }
        }
      }
      
      // A cache lookup reads the staged live row matching the filter and takes its TPCLive_KeyData
      // JSON as the filter for the live request. Clearing bUseCacheData afterwards sends the flow
      // through the live branch below.
      if ((isPersistent == true) && (bUseCacheData == true)) // Cache lookup
      {
        int i = -1;

        try
        {
          String[] aFields = new String[2];
          Vector vWhereFields = null;
          
          aFields[0] = SessionDatabase.RECORD_ID;
          aFields[1] = SessionDatabase.COL_LIVE_KEY_DATA;
          vWhereFields = convertWhereToVector(pWhereFields);
          
          // With no filter fields the lookup is skipped, and pWhereFields stays as given for the
          // live request.
          if ((vWhereFields != null) && (vWhereFields.size() > 0))
          {
            i = selectData(getSessionTableName(pSessionIndex,isPersistent,livegrid_id), aFields, vWhereFields, LogicalOperator.eftAnd);
            Cursor rs = getResultSet(i);
            JSONArray aKeyData = null;
            
            if (rs != null)
            {
              rs.moveToFirst();
              
              String key = rs.getString(rs.getColumnIndex(SessionDatabase.COL_LIVE_KEY_DATA));
              
              if (key != null)
              {
                aKeyData = new JSONArray(key);
              }
              
              key = null;
            }
            
            // The cached key data becomes the where clause of the live request
            pWhereFields = aKeyData;
          }
          
          vWhereFields = null;

          // If the lookup throws before this line, bUseCacheData stays true. In that case
          // bRequestLive is also true, the live fetch is skipped, and the cursor reads the live
          // table with the caller's filter and limits.
          bUseCacheData = false;
        }
        catch (Exception e)
        {
          Log.d(LOG_TAG,"selectSessionData_getCursor(Live request) Exception: " + e.getMessage());
        }
        finally
        {
          if (i >= 0)
          {
            closeResultSet(i);
          }
        }
      }
      
      // The table is created before the query, so selectDataCursor finds it even when nothing has
      // been staged yet.
      createSessionTable(pSessionIndex, isPersistent, livegrid_id);
      bRequestLive = bUseCacheData;
      
      if ((isPersistent == true) && (bUseCacheData == false)) // Not cache, so work the live data
      {
        // The staging table is emptied before the fetch, so it holds only rows from this request.
        deleteAllSessionData(pSessionIndex, true, livegrid_id);
        
        try
        {
          SyncClient syncClient = null;
          TcpSyncManager liveSyncMgr = getTPCLiveSyncMgr();
          
          // Slot = 4 * index + SLOT_INSERT; for example, session 1 gives 5. The manager gets the
          // caller's filters for that slot before the client requests rows.
          int nSlot = SessionDatabase.SLOTS_PER_SESSION * pSessionIndex; // 0 based index...
          nSlot += SessionDatabase.SLOT_INSERT;
          if (liveSyncMgr != null) {
            liveSyncMgr.setSyncFilters(nProfileId, nSlot, pWhereFields, pAndOrType);
          }

          syncClient = getTPCLiveSyncClient(nLiveIndex); 
          if (syncClient == null) {
            bRequestLive = false;
          } else {
            syncClient.setSyncFilterTypeValue(pAndOrType);
            syncClient.setOverrideFieldsFromJson(pFields);
            // On success the client fills the live table for this session and key. Its return
            // value decides which table the cursor reads.
            bRequestLive = syncClient.selectLiveData(pSessionIndex, nProfileId, livegrid_id, pLimitPosition, pLimitSize);
            try
            {
              // Override fields are cleared after each request, so columns chosen for this query
              // do not carry over to the next use of a shared client.
              syncClient.getOverrideFields().clear();
            }
            catch (Exception e)
            {
            }
          } 
        }
        catch (Exception ex)
        {
          bRequestLive = false;
        }
      }
      
      Integer nCursorStart = -1;
      Integer nCursorCount = -1;
      if ((isPersistent == true) && (bUseCacheData == false) && (bRequestLive == true))
      {
        // Live rows are already limited and filtered by the server
        pWhereFields = null;
        nCursorStart = -1;
        nCursorCount = -1;
      }
      else
      {
        // Local reads keep the caller's paging. For example, position 20 and size 10 become LIMIT
        // "20, 10", which returns rows 21 to 30.
        nCursorStart = pLimitPosition;
        nCursorCount = pLimitSize;
      }

      // The live table, with its key, is read only when the live request succeeded. Otherwise the
      // local session table Session{n} is read.
      if (bRequestLive) {
        results = selectDataCursor(getSessionTableName(pSessionIndex, isPersistent, livegrid_id), pFields, pWhereFields, pAndOrType, pKey, nCursorStart, nCursorCount,false);
      } else {
        results = selectDataCursor(getSessionTableName(pSessionIndex, false, null), pFields, pWhereFields, pAndOrType, pKey, nCursorStart, nCursorCount,false);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"selectSessionData_getCursor: Exception: " + e.getMessage());
      results = null;
    }
    
    return results;
  }
  
  /**
   * Queries any table with quoted column names from pFields[i].name and an optional ORDER BY text
   * passed through as it stands. It returns the cursor positioned on its first row. A missing
   * table gives null unless isTempTable first creates it from pFields. The writer is released in
   * finally while the cursor is handed back to the caller, who must close it.
   */
  public final Cursor selectDataCursor(String pTableName, JSONArray pFields, JSONArray pWhereFields, LogicalOperator pAndOrType, String pOrderBy, Integer pLimitPosition, Integer pLimitSize, Boolean isTempTable)
  {
    Cursor results = null;

    SQLiteDatabase database = null;
    try
    {
      database = getDBWriter();

      if (isTempTable == true)
      {
        createSessionTableFromJson(pTableName,pFields);
      }
      else if (!getSQLDatabase().doesTableExist(pTableName)) {
        return null;
      }
      
      Integer nSize = 0;
      JSONObject objField = null;
      
      if (pFields != null)
      {
        nSize = pFields.length();  
      }
      
      String aFields[] = new String[nSize];
      
      for (int i=0;i < nSize; i++)
      {
        objField = pFields.getJSONObject(i);
        aFields[i] = quoteIdentifier(objField.getString("name"));
      }
      
      String sLimit = null;
      
      // A LIMIT is used only when both values are 0 or more. Passing -1 for either reads every
      // matching row.
      if ((pLimitPosition >= 0) && (pLimitSize >= 0))
      {
        sLimit = pLimitPosition.toString() + ", " + pLimitSize.toString();
      }
      
      // Perform Query.
      results = database.query(pTableName,aFields,buildWhereClauseJson(pWhereFields,pAndOrType,false),null,null,null,pOrderBy,sLimit);
      
      results.moveToFirst();
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"selectData(using JSON): Exception: " + e.getMessage());
    }
    finally 
    {
      if (database != null) {
        getSQLDatabase().release();
      }
    }
    
    return results;
  }
  
  /**
   * Closes the cursor at the index, calls release() to match the getDBWriter in the vector
   * selectData, and removes the entry. Removing an entry shifts every later index down by one, so
   * an index held elsewhere then points at a different cursor.
   */
  public final void closeResultSet(int pResultSetIndex)
  {
    try
    {
      Cursor results = getResultSet(pResultSetIndex);
      
      if (results != null)
      {
        results.close();
      }
      results = null;
      
      getSQLDatabase().release();

      if (getResultSets().size() > pResultSetIndex)
      {
        getResultSets().remove(pResultSetIndex);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getResultSet: Exception: " + e.getMessage());
      e.printStackTrace();
    }
  }
  
  /**
   * Replays queued records in the local session table. INSERTED rows are posted live again, and
   * EDITED rows are sent as live updates using their stored key data. Each delivered row is marked
   * SUCCESS, and all SUCCESS rows are deleted at the end. It returns false when the table is
   * missing, when any row failed, or on an exception; rows that fail stay pending for the next
   * call.
   */
  public final Boolean doSendPendingRecords(int nSession, int nHostId, int nProfileId)
  { 
    Cursor offline = null;
    SQLiteDatabase database = null;
    Boolean bSent = true;
    
    try
    {
      database = getDBWriter();
      
      int nCounter = 0;

      String sTableName = SessionDatabase.getSessionTableName(nSession,false,null);
      
      if (getSQLDatabase().doesTableExist(sTableName) == false)
      {
        return false;
      }
      
      // Builds RowState='INSERTED' OR RowState='EDITED'.
      String sWhere = SessionDatabase.COL_ROW_STATE + "='" + SessionDatabase.ROW_STATE_INSERTED + "' OR " + SessionDatabase.COL_ROW_STATE + "='" + SessionDatabase.ROW_STATE_EDITED + "'";
      offline = database.query(sTableName,null,sWhere,null,null,null,null,null);
      
      if (offline != null)
      {
        nCounter = offline.getCount();
      }
      
      // Only process when there are pending records
      if (nCounter > 0)
      {
        try
        {
          SyncSession session = null;
          TcpSyncManager liveSyncMgr = getTPCLiveSyncMgr();
          
          if (liveSyncMgr != null)
          {
            session = liveSyncMgr.getSessionMgr().getSessionByIndex(nSession);
            
            if (session != null)
            {
              // Every field is marked included, so each replayed record is sent whole.
              session.setAllFieldsIncluded();
            }
          }
          
          offline.moveToFirst();
          
          JSONObject objField = null;
          JSONArray aValues = null;
          JSONArray aWhere = null;
          String sRecordID = "";
          Boolean isBlob = false;
          
          for (int nRow = 0; nRow < nCounter; nRow++)
          {
            aValues = new JSONArray();
            objField = null;
            sRecordID = "";
            
            sRecordID = offline.getString(offline.getColumnIndex(SessionDatabase.RECORD_ID));
            
            // Column 0 is rec_id and is skipped. Column i is FieldN with N = i, sent with
            // field_index i - 1; for example, column 3 is Field3 with index 2. The loop ends at
            // Field100, so RowState and the key data column are not copied into the values.
            for (Integer i=0;i <= SessionDatabase.MAX_FIELDS; i++)
            {
              if (!offline.getColumnName(i).equals(SessionDatabase.RECORD_ID))
              {
                objField = new JSONObject();
                objField.put("name", offline.getColumnName(i));
                objField.put("field_index",i - 1);
                
                String sValue = "";
                sValue = offline.getString(offline.getColumnIndex(offline.getColumnName(i)));
                
                if (sValue == null)
                {
                  sValue = "";
                }
                
                FieldType fieldType;
                isBlob = false;
                
                SyncField field = session.getFieldByIndex(i - 1);
              
                if (field != null)
                {
                  fieldType = field.getFieldType();
                
                  // Signature and image fields hold only a marker in the session row, so their
                  // value is replaced by the blob text stored for this rec_id and field index.
                  if ((fieldType == FieldType.ftSignature) || (fieldType == FieldType.ftImage))
                  {
                    isBlob = true;
                    sValue = getBlobForKey(getBlobTableName(nSession, false), sRecordID, i - 1);
                  }
                
                  fieldType = null;
                }

                objField.put("value", sValue);
                objField.put(SessionDatabase.COL_BLOB, isBlob == false ? 0 : 1);
                aValues.put(objField);
              }
            }
            
            String sRowState = offline.getString(offline.getColumnIndex(SessionDatabase.COL_ROW_STATE));
            Boolean sendResult = false;
            
            if (sRowState.equals(SessionDatabase.ROW_STATE_INSERTED))
            {
              // keepLocal is true so that a failed re-post does not insert a second local copy;
              // the existing pending row stays as it is.
              sendResult = postSessionData(nSession,aValues,true,nHostId,nProfileId,null,true) >= 0;
            }
            else if (sRowState.equals(SessionDatabase.ROW_STATE_EDITED))
            {
              String sTPCLiveKeyData = offline.getString(offline.getColumnIndex(SessionDatabase.COL_LIVE_KEY_DATA));
              aWhere = new JSONArray(sTPCLiveKeyData);
              
              // The two trailing flags go through updateSessionData to postSessionRecords as
              // pbKeepLocal = true and pbForceInsert = false. The values are therefore inserted
              // into the live table and sent, and a failed send is not queued again.
              sendResult = updateSessionData(nSession, aValues, aWhere, LogicalOperator.eftAnd, true, nHostId, nProfileId, null, true, false);
            }
            
            if (sendResult == true)
            {
              // RowState SUCCESS is appended to the row's own values and written back to the local
              // row by rec_id. The cleanup below then deletes it.
              objField = new JSONObject();
              objField.put("name", SessionDatabase.COL_ROW_STATE);
              objField.put("value", SessionDatabase.ROW_STATE_SUCCESS);
              aValues.put(objField);
              
              aWhere = new JSONArray();
              objField = new JSONObject();
              objField.put("name", SessionDatabase.RECORD_ID);
              objField.put("value", sRecordID);
              aWhere.put(objField);
              
              updateSessionData(nSession, aValues, aWhere, LogicalOperator.eftAnd, false, -1, -1, null, false, false);
              aWhere = null;
            }
            else
              bSent = false;
            
            offline.moveToNext();
          }
          
          objField = null;
          aValues = null;
          sRecordID = null;
        }
        catch (Exception e)
        {
          Log.d(LOG_TAG,"doSendPendingRecords(): Exception during insert/update of pending records: " + e.getMessage());
          bSent = false;
        }

        // Delete all successfully sent records.
        try
        {
          // Runs even after an exception in the loop, so rows already marked SUCCESS are removed
          // either way.
          Vector vWhere = new Vector();
          DbFilterField whereFilterField = new DbFilterField();
          
          whereFilterField.name = SessionDatabase.COL_ROW_STATE;
          whereFilterField.value = SessionDatabase.ROW_STATE_SUCCESS;
          vWhere.add(whereFilterField);
          whereFilterField = null;
          
          deleteTableData(sTableName, vWhere, LogicalOperator.eftAnd);
          vWhere = null;
        }
        catch (Exception e)
        {
          Log.d(LOG_TAG,"doSendPendingRecords(): Exception during delete of successfully sent records: " + e.getMessage());
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"doSendPendingRecords(): Exception: " + e.getMessage());
      bSent = false;
    }
    finally 
    {
      if (offline != null) {
        offline.close();
        offline = null;
      }
      if (database != null) {
        getSQLDatabase().release();
      }
    }

    return bSent;
  }
  
  /**
   * Creates the drop-down table of one session field if it is missing; returns true when it exists
   * afterwards.
   */
  public final Boolean createSessionDDTable(int nSession, int nFieldIndex, Boolean isPersistent)
  {
    Boolean bReturn = false;
    
    try
    {
      String sTableName = SessionDatabase.getDDTableName(nSession,nFieldIndex,isPersistent);
      bReturn = createDDTable(sTableName);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"createSessionDDTable: Exception: " + e.getMessage());
      bReturn = false;
    }
    
    return bReturn;
  }
  
  public final Boolean createSessionBlobTable(int nSession, Boolean isPersistent)
  {
    Boolean bReturn = false;
    
    try
    {
      String sTableName = SessionDatabase.getBlobTableName(nSession,isPersistent);
      bReturn = createBlobTable(sTableName);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"createSessionBlobTable: Exception: " + e.getMessage());
      bReturn = false;
    }
    
    return bReturn;
  }
  
  /**
   * The blob table name depends only on session and persistence, never on the key. Session 0 gives
   * "Session1_Blob", or "Session1_Blob_Live" when persistent, so every keyed live table of one
   * session shares one live blob table.
   */
  public static String getBlobTableName(Integer pSession, Boolean isPersistent) {
    String sTableName = getSessionTableName(pSession, false, null) + BLOB_SUFFIX;
    
    if (isPersistent == true)
    {
      sTableName += LIVE_SUFFIX;
    }
    
    return sTableName;
  }
  
  /**
   * The key is used only for persistent tables. Index 2 with key "grid" gives "Session3_Live_grid"
   * when persistent and "Session3" when not; an empty or null key gives "Session3_Live".
   */
  public static String getSessionTableName(Integer pSession, Boolean isPersistent, String sKey) {
    String sTableName = SESSION_PREFIX + Integer.toString(pSession + 1);
    
    if (isPersistent == true)
    {
      sTableName += LIVE_SUFFIX;
      
      if ((sKey != null) && (sKey.length() > 0))
      {
        sTableName += "_" + sKey;
      }
    }

    return sTableName;
  }

  /**
   * Resolves the table name and creates a session table with the fixed field layout if missing;
   * sValue is the key.
   */
  public final Boolean createSessionTable(int nSession, Boolean isPersistent, String sValue)
  {
    Boolean bReturn = false;
    try
    {
      String sTableName = SessionDatabase.getSessionTableName(nSession,isPersistent, sValue);
      bReturn = createSessionFieldTable(sTableName);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"createSessionTable: Exception: " + e.getMessage());
      bReturn = false;
    }
    
    return bReturn;
  }
  
  /**
   * Updates rows in the field's drop-down table, not the session table, without marking them
   * EDITED.
   */
  public final Boolean updateSessionRows(Integer pSession, Integer pFieldIndex, Vector pFieldData, Vector pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent)
  {
    Boolean bReturn = false;
    
    try
    {
      String sTableName = SessionDatabase.getDDTableName(pSession,pFieldIndex,isPersistent);
      bReturn = updateData(sTableName, pFieldData, pWhereFields, pAndOrType, false);
    }
    catch (Exception e)
    {
      bReturn = false;
    }
    
    return bReturn;
  }
  
  /**
   * Runs an UPDATE on the session's blob table with the given filters, without marking anything
   * EDITED.
   */
  private Boolean updateBlobRows(Integer pSession, Vector pFieldData, Vector pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent)
  {
    Boolean bReturn = false;
    
    try
    {
      String sTableName = SessionDatabase.getBlobTableName(pSession, isPersistent);
      bReturn = updateData(sTableName, pFieldData, pWhereFields, pAndOrType, false);
    }
    catch (Exception e)
    {
      bReturn = false;
    }
    
    return bReturn;
  }
  
  /**
   * Deletes blob rows of one session. A missing blob table counts as success. With no filters it
   * deletes every blob row. With filters it deletes the blobs whose key_id matches the rec_id of a
   * session row passing those filters, which needs the session rows to still exist.
   */
  private Boolean deleteSessionBlobs(Integer pSession, Vector pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent)
  {
    Boolean bReturn = false;

    try
    {
      String sTableName = SessionDatabase.getBlobTableName(pSession, isPersistent);
      if (doesTableExist(sTableName) == false)
      {
        Log.d(LOG_TAG, "deleteSessionBlobData: Blob table does not exist, blob fields may not be setup. ");
        bReturn = true;
      }
      else
      {
        if ((pWhereFields == null) || (pWhereFields.isEmpty() == true))
        {
          bReturn = deleteTableData(sTableName, pWhereFields, pAndOrType);
        }
        else
        {
          String sSessionTableName = SessionDatabase.getSessionTableName(pSession, isPersistent, null);
          if (getSQLDatabase().doesTableExist(sTableName) == false) {
            return true;
          }
          // Delete the blobs whose owning session record matches the where clause
          String sSQL = "DELETE FROM " + sTableName + " WHERE " + sTableName +".key_id in (SELECT " + sSessionTableName +".rec_id FROM " + sSessionTableName + " INNER JOIN " + sTableName +" ON (" + sSessionTableName + ".rec_id = " + sTableName + ".key_id) ";
          // The filters are prefixed with the session table name, so inside the join they test
          // session columns. The subquery's closing parenthesis is added here.
          if (pWhereFields != null) {
            sSQL += buildWhereClause(pWhereFields, pAndOrType, true, sSessionTableName, true);
            sSQL += ")";
          }
          
          bReturn = doSqlCommand(sSQL);
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"deleteBlobData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage());
    }
    
    return bReturn;
  }

  /**
   * Deletes drop-down rows matching the filters; null or empty filters delete every row of that
   * table.
   */
  public final Boolean deleteDropDownData(Integer pSession, Integer pFieldIndex, Vector pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent)
  {
    Boolean bReturn = false;

    try
    {
      if (readOnly == false)
      {
        bReturn = false;
      }
      
      if (bReturn == false)
      {
        String sTableName = SessionDatabase.getDDTableName(pSession, pFieldIndex, isPersistent);
      
        bReturn = deleteTableData(sTableName, pWhereFields, pAndOrType);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"deleteData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage());
    }
    
    return bReturn;
  }
  
  /**
   * Inserts one DbField vector into the session's blob table; true when postData did not return
   * -1.
   */
  public final Boolean postBlobData(Integer pSession, Vector pFieldData, Boolean isPersistent)
  {
    Boolean bReturn = false;
    
    try
    {
      String sTableName = SessionDatabase.getBlobTableName(pSession,isPersistent);
      long nRowId = postData(sTableName, pFieldData);
      bReturn = nRowId != -1;
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"postBlobData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage());
      bReturn = false;
    }
    
    return bReturn;
  }
  
  /**
   * Writes an update and, for live calls, sends it. With pbKeepLocal the fields are inserted into
   * the unkeyed live table and no local update runs. Otherwise pbForceInsert inserts them there as
   * well, and the table picked by pbMakeTPCLiveCall and the key is updated, with RowState EDITED
   * for live tables. Blob rows are then inserted or updated, or cleared when none were given. A
   * failed live update that is not keepLocal is queued locally for doSendPendingRecords.
   */
  public final Boolean postSessionRecords(Integer pSessionIndex, Vector pUpdateFields, Vector pWhereFields, LogicalOperator pAndOrType, Boolean pbMakeTPCLiveCall, int nHostId, int nProfileId, String sKey, Vector pBlobData, Boolean pbKeepLocal, Boolean pbForceInsert)
  {
    Boolean bUpdated = false;
    
    try
    {
      if (pbKeepLocal)
      {
        bUpdated = postData(SessionDatabase.getSessionTableName(pSessionIndex, true, ""), pUpdateFields) >= 0;
      }
      else
      {
        if (pbForceInsert)
        {
          postData(SessionDatabase.getSessionTableName(pSessionIndex, true, ""), pUpdateFields);
        }
        
        bUpdated = updateData(getSessionTableName(pSessionIndex, pbMakeTPCLiveCall, sKey), pUpdateFields, pWhereFields, pAndOrType, pbMakeTPCLiveCall);
      }
      
      if (bUpdated == true)
      {
        Boolean bClearBlobs = true;
        
        if ((pBlobData != null) && (pWhereFields.size() > 0))
        {
          int nSize = pBlobData.size();
          
          if (nSize > 0)
          {
            bClearBlobs = false;
            
            // Check whether the blob data already carries its key id
            Boolean bHasKeyId = false;
            // Only the first blob vector is checked; its answer decides for every vector whether
            // an existing key_id is overwritten.
            Vector vFirstData = (Vector)pBlobData.get(0);
            
            if (vFirstData != null)
            {
              for (int i=0;i < vFirstData.size();i++)
              {
                DbField blobDataField = (DbField)vFirstData.get(i);
                
                if ((blobDataField != null) && (blobDataField.name.equals(SessionDatabase.COL_KEY_ID) == true))
                {
                  bHasKeyId = true;
                  break;
                }
              }
            }
            
            DbFilterField keyWhereOption = new DbFilterField();
            keyWhereOption.name = SessionDatabase.COL_KEY_ID;
            keyWhereOption.operator = FilterOperator.efoEqual;
            // The blob rows belong to the first session row matching the filters; -1 when there is
            // none.
            int nKeyId = selectFirstRecordId(getSessionTableName(pSessionIndex, pbMakeTPCLiveCall, sKey), pWhereFields, pAndOrType);
            keyWhereOption.setIntValue(nKeyId);

            // Shared filter pair (key_id = nKeyId, field_index = current value). The field_index
            // value is set per blob vector in the loop below.
            DbFilterField keyOrderOption = new DbFilterField();
            keyOrderOption.name = SessionDatabase.COL_FIELD_INDEX;
            keyOrderOption.operator = FilterOperator.efoEqual;

            Vector vWhereOptions = new Vector();
            vWhereOptions.add(keyWhereOption);
            vWhereOptions.add(keyOrderOption);
            
            for (int nCounter = 0; nCounter < nSize; nCounter++)
            {
              Vector vData = (Vector)pBlobData.get(nCounter);
            
              if (vData != null)
              {
                int nDataSize = vData.size();
                
                for (int i=0;i < nDataSize;i++)
                {
                  DbField blobDataField = (DbField)vData.get(i);
              
                  if (blobDataField != null)
                  {
                    if (blobDataField.name.equals(SessionDatabase.COL_FIELD_INDEX) == true)
                    {
                      keyOrderOption.value = blobDataField.value;
                    }
                    else if ((blobDataField.name.equals(SessionDatabase.COL_KEY_ID) == true) && (bHasKeyId == false))
                    {
                      blobDataField.setIntValue(nKeyId);
                    }
                  }
                }
                
                // key_id is appended to each vector, so postBlobData and updateBlobRows always
                // link the blob to nKeyId.
                DbField keyField = new DbField();
                keyField.name = SessionDatabase.COL_KEY_ID;
                keyField.setIntValue(nKeyId);
                vData.add(keyField);

                // Upsert by key and field index: a blob row is inserted when none exists for this
                // pair, and the existing rows are updated otherwise.
                if (getRecordCount(getBlobTableName(pSessionIndex, pbMakeTPCLiveCall), vWhereOptions, pAndOrType) <= 0) {
                  bUpdated = postBlobData(pSessionIndex, vData, pbMakeTPCLiveCall);
                } else {
                  bUpdated = updateBlobRows(pSessionIndex, vData, vWhereOptions, pAndOrType, pbMakeTPCLiveCall);
                }
              }
            }
          }
        }
        
        // No blob data posted: clean up blob rows of the updated record
        if (bClearBlobs == true)
        {
          // With no blob data, blob rows are cleared using the value of the first filter field as
          // the key_id.
          DbFilterField keyFilter = new DbFilterField();
          keyFilter.name = SessionDatabase.COL_KEY_ID;
          keyFilter.operator = FilterOperator.efoEqual;
          keyFilter.value = ((DbFilterField)pWhereFields.get(0)).value;

          DbFilterField fieldIndexFilter = new DbFilterField();
          fieldIndexFilter.name = SessionDatabase.COL_FIELD_INDEX;
          fieldIndexFilter.operator = FilterOperator.efoEqual;

          Vector vFilters = new Vector();
          vFilters.add(keyFilter);
          vFilters.add(fieldIndexFilter);

          deleteSessionBlobs(pSessionIndex, vFilters, pAndOrType, pbMakeTPCLiveCall);

        }
      }
      
      if ((bUpdated == true) && (pbMakeTPCLiveCall == true))
      {
        SyncClient syncClient = null;
        TcpSyncManager liveSyncMgr = getTPCLiveSyncMgr();

        try
        { 
          syncClient = getTPCLiveSyncClient(nHostId); 

          // Slot = 4 * index + SLOT_BLOB; for example, session 0 gives 3. The filters go to the
          // client both as extra where clauses and as sync filters for that slot.
          int nSlot = SessionDatabase.SLOTS_PER_SESSION * pSessionIndex; // 0 based index...
          nSlot += SessionDatabase.SLOT_BLOB;
          
          if (syncClient != null)
          {
            syncClient.clearExtraWhereClauses();
            syncClient.setExtraWhereClauses(pWhereFields);
          
            syncClient.applySyncFilters(nProfileId, nSlot, pWhereFields, pAndOrType);
          }
          else
          {
            bUpdated = false;
          }

          if (bUpdated == true)
          {
            // The client gets the manager's session list before the update; getTPCLiveSyncClient
            // assigns it once per client.
            syncClient.setSessionManager(getTPCLiveSyncMgr().getSessionMgr());

            bUpdated = syncClient.updateLiveData(pSessionIndex, nProfileId, sKey, pbKeepLocal);
          }
          
          // To queue the edit, the staged live row's key data is read. If present, RowState EDITED
          // and the key data are added to the update fields and inserted as a new local row.
          // Without key data, the local rows matching the filters are updated in place.
          if ((bUpdated == false) && (pbKeepLocal == false)) // Queue the edited record locally for a later send
          {
            int nRSIndex = -1;
            
            try
            {
              Cursor rs = null;
              String sTPCLiveKeyData = null;
              
              nRSIndex = selectData(getSessionTableName(pSessionIndex,pbMakeTPCLiveCall,sKey), null, pWhereFields, LogicalOperator.eftAnd);
              rs = getResultSet(nRSIndex);
              
              if (rs != null)
              {
                int count = rs.getColumnCount();
                
                // Only the first matching row supplies key data; more than one row is just logged.
                if (rs.getCount() > 1)
                {
                  Log.d(LOG_TAG, "More than 1 row found during update post for offline doSendPendingRecords.  Updating only first row.");
                }
                
                if (rs.moveToFirst() == true)
                {
                  int column = rs.getColumnIndex(SessionDatabase.COL_LIVE_KEY_DATA);
                  sTPCLiveKeyData = rs.getString(column);
                  
                  if (sTPCLiveKeyData != null)
                  {
                    DbField liveRowState = new DbField();
                    liveRowState.name = SessionDatabase.COL_ROW_STATE; 
                    liveRowState.value = SessionDatabase.ROW_STATE_EDITED;
                    
                    DbField liveKeyData = new DbField();
                    liveKeyData.name = SessionDatabase.COL_LIVE_KEY_DATA;
                    liveKeyData.value = sTPCLiveKeyData;
                    
                    pUpdateFields.add(liveRowState);
                    pUpdateFields.add(liveKeyData);
                    
                    postSessionData(pSessionIndex, pUpdateFields, false, "");
                    liveRowState = null;
                    liveKeyData = null;
                  }
                  else
                  {
                    bUpdated = updateData(getSessionTableName(pSessionIndex,false,sKey),pUpdateFields,pWhereFields,pAndOrType, false);
                  }
                }
              }
              
              rs = null;
            }
            catch (Exception e)
            {
              Log.d(LOG_TAG, "Unexpected exception posting live data to local for later send- Exception: " + e.getMessage());
            }
            finally
            {
              if (nRSIndex >= 0)
              {
                closeResultSet(nRSIndex);
              }
            }
          }
        }
        catch (Exception e)
        {
          Log.d(LOG_TAG,"postSessionData-Exception: " + e.getMessage());
          bUpdated = false;
        }
        finally
        {
          // Filters and extra where clauses are cleared, and the live staging table is emptied,
          // whatever happened above, so no state reaches the next live call.
          if (syncClient != null)
            syncClient.clearExtraWhereClauses();
          
          if (liveSyncMgr != null)
          {
            liveSyncMgr.clearSyncFilters();
          }
          
          deleteAllSessionData(pSessionIndex, true, sKey);
        }
      }
    }
    catch (Exception e)
    {
      bUpdated = false;
    }
    
    return bUpdated;
  }

  /**
   * Both tables are created first, so the deletes run even on a new session. Blobs are deleted
   * before session rows because deleteSessionBlobs finds them by joining against the session rows
   * matching the filters; in the other order nothing would match. Session rows are deleted only
   * after the blob delete succeeds.
   */
  public final Boolean deleteSessionData(Integer pSession, Vector pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent, String sKey)
  {
    Boolean bReturn = false;

    try
    {
      createSessionTable(pSession,isPersistent,sKey);

      String sTableName = SessionDatabase.getSessionTableName(pSession, isPersistent, sKey);
      createSessionBlobTable(pSession,isPersistent);
      bReturn = deleteSessionBlobs(pSession,pWhereFields,pAndOrType,isPersistent);
      
      if (bReturn == true)
      {
        bReturn = deleteTableData(sTableName, pWhereFields, pAndOrType);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"deleteSessionData(Integer nSessionIndex,Vector vFieldData): Excpetion: " + e.getMessage());
    }
    
    return bReturn;
  }

  /**
   * When persistent, sends a delete to the server and does not touch local rows. Otherwise it
   * deletes local session rows and their blobs. With pbDeleteKeyRecord false, the key fields
   * become sync filters for slot 4 * index + SLOT_DELETE, or a single empty filter with sort order
   * -1 is added when there are none. With it true, the staged row's stored key data becomes the
   * extra where clauses.
   */
  public final Boolean deleteSessionData(Integer pSessionIndex, JSONArray pKeyFields, LogicalOperator pAndOrType, Boolean pbDeleteKeyRecord, Boolean isPersistent, int nHostId, int nProfileId, String sKey)
  {
    Boolean bReturn = false;
    
    try
    {
      if (isPersistent == true)
      {
        TcpSyncManager liveSyncMgr = getTPCLiveSyncMgr();
        SyncClient syncClient = null;
        
        try
        {
          Vector vWhere = null;
          
          if (liveSyncMgr != null)
          {
            int nSlot = SessionDatabase.SLOTS_PER_SESSION * pSessionIndex; // 0 based index...
            nSlot += SessionDatabase.SLOT_DELETE;
            
            if (pbDeleteKeyRecord == false)
            {
              if ((pKeyFields != null) && (pKeyFields.length() > 0))
              {
                liveSyncMgr.clearSyncFilters();
                liveSyncMgr.setSyncFilters(nProfileId, nSlot, pKeyFields, pAndOrType);
              }
              else {
                SyncFilter filter = new SyncFilter();
                
                filter.setProfileId(nProfileId);
                filter.setProcessId(nSlot);
                filter.setSortOrder(-1);
                filter.setValue("");
                liveSyncMgr.addSyncFilter(filter);
              }
            }
            else
            {
              int nRSIndex = -1;
              
              try
              {
                String sLiveKeyData = "";
                
                // Only the first staged row matching pKeyFields is read; its TPCLive_KeyData JSON
                // becomes the where vector for the server.
                nRSIndex = selectData(getSessionTableName(pSessionIndex, isPersistent, sKey), new String[]{SessionDatabase.RECORD_ID,SessionDatabase.COL_LIVE_KEY_DATA}, convertWhereToVector(pKeyFields), LogicalOperator.eftAnd);
                Cursor rs = getResultSet(nRSIndex);
                
                if (rs != null)
                {
                  rs.moveToFirst();
                  sLiveKeyData = rs.getString(rs.getColumnIndex(SessionDatabase.COL_LIVE_KEY_DATA));
                  
                  if (sLiveKeyData != null)
                  {
                    vWhere = convertWhereToVector(new JSONArray(sLiveKeyData));
                  }
                }
              }
              catch (Exception e)
              {
                Log.d(LOG_TAG,"deleteSessionData(live delete): Exception:" + e.getMessage());
                vWhere = null;
              }
              finally
              {
                if (nRSIndex >= 0)
                {
                  closeResultSet(nRSIndex);
                }
              }
            }
          }
          
          syncClient = getTPCLiveSyncClient(nHostId); 
          syncClient.setExtraWhereClauses(vWhere);
          bReturn = syncClient.deleteLiveData(pSessionIndex,nProfileId, sKey);
        }
        finally 
        {
          // The manager's filters and the client's extra where clauses are cleared on every exit,
          // including after exceptions.
          if (liveSyncMgr != null)
            liveSyncMgr.clearSyncFilters();
          if (syncClient != null)
            syncClient.clearExtraWhereClauses();
        }
      }
      else
      {
        bReturn = deleteSessionData(pSessionIndex,convertWhereToVector(pKeyFields),pAndOrType, false, null);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"deleteSessionData: Exception: " + e.getMessage());
    }
    
    return bReturn;
  }

  /**
   * Converts each update object through DbField's JSON constructor and runs updateBlobRows with
   * the converted filters.
   */
  public final Boolean updateBlobData(Integer pSessionIndex, JSONArray pUpdateFields, JSONArray pWhereFields, LogicalOperator pAndOrType, Boolean bPersistent)
  {
    Boolean bReturn = false;
    
    try
    {
      Vector vFieldData = new Vector();
      JSONObject objField = null;
      
      Integer nSize = pUpdateFields.length();
      
      for (int i=0;i < nSize; i++)
      {
        objField = pUpdateFields.getJSONObject(i);
        
        if (objField != null)
        {
          vFieldData.add(new DbField(objField));
        }
      }
      
      objField = null;

      bReturn = updateBlobRows(pSessionIndex, vFieldData, convertWhereToVector(pWhereFields), pAndOrType, bPersistent);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"updateBlobData: Exception: " + e.getMessage());
    }
    
    return bReturn;
  }

  /**
   * Turns JSON update fields into DbField values and blob vectors, then delegates to
   * postSessionRecords. pbIncludeWhereClause is passed on as pbKeepLocal and pbAsUniqueRecordId as
   * pbForceInsert. Before that it clears the session's included fields and sets each updated field
   * visible, so a live update carries only the changed fields. For persistent sessions it also
   * puts the filters on the BLOB slot.
   */
  public final Boolean updateSessionData(Integer pSessionIndex, JSONArray pUpdateFields, JSONArray pWhereFields, LogicalOperator pAndOrType, Boolean isPersistent, int nHostId, int nProfileId, String sKey, Boolean pbIncludeWhereClause, Boolean pbAsUniqueRecordId)
  {
    Boolean bReturn = false;
    SyncSession session = null;
    TcpSyncManager liveSyncMgr = null;
    
    try
    {
      Vector vFieldData = new Vector();
      Vector vBlobData = new Vector();

      JSONObject objField = null;
      
      Integer nSize = pUpdateFields.length();
      
      liveSyncMgr = getTPCLiveSyncMgr();
      
      if (liveSyncMgr != null)
      {
        session = liveSyncMgr.getSessionMgr().getSessionByIndex(pSessionIndex);
        
        if (session != null)
        {
          session.clearFieldsIncluded();
        }

        if (isPersistent == true)
        {
          int nSlot = SessionDatabase.SLOTS_PER_SESSION * pSessionIndex; // 0 based index...
          nSlot += SessionDatabase.SLOT_BLOB;
          liveSyncMgr.clearSyncFilters();
          liveSyncMgr.setSyncFilters(nProfileId, nSlot, pWhereFields, pAndOrType);
        }
      }
      
      for (int i=0;i < nSize; i++)
      {
        objField = pUpdateFields.getJSONObject(i);
        
        if (objField != null)
        {
          if (objField.has(SessionDatabase.COL_BLOB) == true)
          {
            // Entries with blob 0 are ordinary fields. Blob entries get the same markers as
            // postSessionData, and only non-empty values produce a blob vector; entries missing
            // name or value are dropped.
            if (objField.getInt(SessionDatabase.COL_BLOB) == 0)
            {
              DbField dbField = new DbField(objField);
              vFieldData.add(dbField);
              
              SyncField tpcField = session != null ? session.getFieldByIndex(dbField.index) : null;
              
              if (tpcField != null)
              {
                tpcField.setVisible(true);
              }
            }
            else
            {
              String val = "[*blob*]";
              
              if ((objField.has("name") == true) && (objField.has("value") == true))
              {
                if (objField.getString("value").length() > 0)
                {
                  val = "[*BLOB*]";
                  // These vectors carry no key_id, so postSessionRecords finds bHasKeyId false and
                  // adds the key of the first matching session row.
                  Vector vField = new Vector();
                  
                  DbField blobField = new DbField();
                  blobField.name = SessionDatabase.COL_FIELD_INDEX;
                  blobField.value = objField.getString(SessionDatabase.COL_FIELD_INDEX);
                  vField.add(blobField);
                  
                  blobField = new DbField();
                  blobField.name = SessionDatabase.COL_BLOB;
                  blobField.value = objField.getString("value");
                  vField.add(blobField);
                  
                  vBlobData.add(vField);
                }
                
                DbField dbField = new DbField(objField);
                dbField.value = val;
                vFieldData.add(dbField);
                SyncField tpcField = session != null ? session.getFieldByIndex(dbField.index) : null;
                if (tpcField != null)
                  tpcField.setVisible(true);
              }
            }
          }
          else
          {
            DbField dbField = new DbField(objField);
            
            if (session != null)
            {
              SyncField tpcField = session.getFieldByIndex(dbField.index);
              
              if (tpcField != null)
              {
                tpcField.setVisible(true);
              }
            }
            
            vFieldData.add(dbField);
          }
        }
      }
      
      objField = null;
      
      bReturn = postSessionRecords(pSessionIndex,vFieldData, convertWhereToVector(pWhereFields), pAndOrType, isPersistent, nHostId, nProfileId, sKey, vBlobData, pbIncludeWhereClause, pbAsUniqueRecordId);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"updateSessionData: Exception: " + e.getMessage());
      e.printStackTrace();
    }
    finally 
    {
      // Sync filters are cleared even when the delegate throws.
      if (liveSyncMgr != null)
      {
        liveSyncMgr.clearSyncFilters();
      }
    }
    
    return bReturn;
  }
  
  /**
   * Asks SqlDbHelper whether the table exists; an exception counts as false.
   */
  public final Boolean doesTableExist(String sTableName)
  {
    Boolean bReturn = false;
    
    try
    {
      bReturn = getSQLDatabase().doesTableExist(sTableName);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"doesTableExist: Exception: " + e.getMessage());
      bReturn = false;
    }
    
    return bReturn;
  }
  
  /**
   * Builds UPDATE <table> SET with quoted names and escaped values. For example, Field1 = "a" with
   * markAsEdited on Session1_Live gives UPDATE Session1_Live SET "Field1"='a',RowState='EDITED'
   * followed by the WHERE clause. Null or empty filters give no WHERE, so every row is updated.
   * The result of execSql is not checked: true only means nothing threw.
   */
  public final Boolean updateData(String sTableName, Vector vUpdateFields, Vector pWhereFields, LogicalOperator pAndOrType, boolean markAsEdited)
  {
    Boolean bReturn = false;
    
    try
    {
      String sSql = "UPDATE " + sTableName + " SET ";
      String sSetClause = "";
      Boolean isFirst = true;

      DbField field = null;

      Iterator<DbField> fieldsIt = null;
      fieldsIt = vUpdateFields.iterator();
      
      if (fieldsIt != null)
      {
        while (fieldsIt.hasNext())
        {
          field = fieldsIt.next();
          
          if (field != null) {
            if (isFirst == false) {
              sSetClause += ",";
            }

            sSetClause += quoteIdentifier(field.name) + "=" + DatabaseUtils.sqlEscapeString(field.value);
            isFirst = false;
          }
        }
      }

      // When markAsEdited is true the record state is set to EDITED
      if (markAsEdited == true) { 
        sSetClause += "," 
              + SessionDatabase.COL_ROW_STATE + "=" 
              + DatabaseUtils.sqlEscapeString(SessionDatabase.ROW_STATE_EDITED);
      }
      
      sSql = sSql + sSetClause;
      sSql = sSql + buildWhereClause(pWhereFields,pAndOrType,true,sTableName,false);
      getSQLDatabase().execSql(sSql);
      bReturn = true;
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"updateData(String sTablename...): Exception: " + e.getMessage());
      bReturn = false;
    }
    
    return bReturn;
  }
  
  /**
   * Converts the JSON filters and deletes matching rows. Null or empty filters convert to null,
   * which deletes every row.
   */
  public final Boolean deleteData(String pTableName, JSONArray pWhereFields, LogicalOperator pAndOrType)
  {
    Boolean bReturn = false;

    try
    {
      bReturn = deleteTableData(pTableName, convertWhereToVector(pWhereFields), pAndOrType);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"deleteData: Exception: " + e.getMessage());
    }
    
    return bReturn;
  }

  /**
   * Converts JSON fields and filters to vectors and runs the vector updateData without setting
   * RowState.
   */
  public final Boolean updateData(String pTableName, JSONArray pFields, JSONArray pWhereFields, LogicalOperator pAndOrType)
  {
    Boolean bReturn = false;
    Vector vFieldData = new Vector();

    try
    {
      JSONObject objField = null;
      
      Integer nSize = pFields.length();
      
      for (int i=0;i < nSize; i++)
      {
        objField = pFields.getJSONObject(i);
        
        if (null != objField)
        {
          vFieldData.add(new DbField(objField));
        }
      }
      
      objField = null;

      bReturn = updateData(pTableName, vFieldData, convertWhereToVector(pWhereFields), pAndOrType, false);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"updateData: Exception: " + e.getMessage());
    }

    return bReturn;
  }
  
  /**
   * With pbIgnoreCache false, counts local session rows matching the filters. Otherwise it sends a
   * live select for slot 4 * index + SLOT_INSERT with audit switched on and paging 0, 0. It then
   * returns the count stored through setLiveRecordCount for this session and key, or falls back to
   * the local count when the request fails.
   */
  public final Integer getSessionRecordCount(Integer pSession, JSONArray pWhereFields, Boolean pbIgnoreCache, int nHostId, int nProfileId, String sKey)
  {
    Integer nResult = 0;

    try
    {
      if (pbIgnoreCache == false)
      {
        String sTableName = SessionDatabase.getSessionTableName(pSession, false, null);  
        return getRecordCount(sTableName, pWhereFields);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG, "getSessionRecordCount: " + getSessionTableName(pSession, pbIgnoreCache, sKey) + "-Exception: " + e.getMessage());
      return -1;
    }

    try
    {
      int nSlot = SessionDatabase.SLOTS_PER_SESSION * pSession; // 0 based index...
      nSlot += SessionDatabase.SLOT_INSERT;
      
      TcpSyncManager liveSyncMgr = getTPCLiveSyncMgr();
      
      if (liveSyncMgr != null)
      {
        liveSyncMgr.setSyncFilters(nProfileId, nSlot, pWhereFields, LogicalOperator.eftAnd);
      }
      
      Boolean bSuccess = false;
      SyncClient syncClient = null;
      
      try
      {
        syncClient = getTPCLiveSyncClient(nHostId);
        
        if (syncClient != null)
        {
          syncClient.applySyncFiltersFromJson(nProfileId, nSlot, pWhereFields, LogicalOperator.eftAnd);
          syncClient.setSyncFilterTypeValue(LogicalOperator.eftAnd);
          // Audit is switched off again in finally, so the shared client does not keep it on for
          // later selects.
          syncClient.setAuditEnabled(true); //On for select only, off after request
          bSuccess = syncClient.selectLiveData(pSession, nProfileId, sKey, 0, 0);  //Apply no delimiters. Ignoring results, setting record count
          syncClient.setAuditEnabled(false);
        }
      }
      catch (Exception ex)
      {
        Log.d(LOG_TAG, "getSessionRecordCount: Exception: " + ex.getMessage());
      }
      finally
      {
        if (syncClient != null)
        {
          syncClient.setAuditEnabled(false);
        }
      }
      
      if (bSuccess) // live request set the record count
      {
        nResult = getLiveRecordCount(pSession, sKey);
      }
      else // no live data, count the local session records
      {
        nResult = getRecordCount(SessionDatabase.getSessionTableName(pSession, false, null), pWhereFields);
      }
    }
    catch (Exception e)
    {
    }
    
    return nResult;
  }

  /**
   * Counts rows with a raw where condition. A missing table gives 0, and an exception gives -1.
   * The writer is released in finally.
   */
  private Integer getRecordCount(String p_sTableName, String pWhere)
  {
    Integer nCounter = -1;
    SQLiteDatabase database = null;
    try
    {
      database = getDBWriter();
      
      if (doesTableExist(p_sTableName) == false)
      {
        nCounter = 0;
        return nCounter;
      }

      nCounter = (int) countRows(database, p_sTableName, pWhere);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getRecordCount(String,String): Exception: " + e.getMessage());
    }
    finally 
    {
      if (database != null) {
        getSQLDatabase().release();
      }
    }
    
    return nCounter;
  }

  /**
   * Counts rows matching the filter vector; a missing table gives 0 and an exception gives -1.
   */
  public final Integer getRecordCount(String p_sTableName, Vector pWhereFields, LogicalOperator pAndOrType)
  {
    Integer nCounter = -1;
    SQLiteDatabase database = null;
    try
    {
      // Perform Query.
      database = getDBWriter();
      
      if (doesTableExist(p_sTableName) == false)
      {
        nCounter = 0;
        return nCounter;
      }

      nCounter = (int) countRows(database, p_sTableName, buildWhereClause(pWhereFields, pAndOrType, false, p_sTableName, false));
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getRecordCount(String,Vector): Exception: " + e.getMessage());
    }
    finally 
    {
      if (database != null) {
        getSQLDatabase().release();
      }
    }
    
    return nCounter;
  }
  
  /**
   * Counts rows with JSON filters joined by AND. An invalid filter makes buildWhereClauseJson
   * throw, so the result is -1, not a count of all rows.
   */
  public final Integer getRecordCount(String p_sTableName, JSONArray pWhereFields)
  {
    Integer nCounter = -1;
    SQLiteDatabase database = null;
    try
    {
      // Perform Query.
      database = getDBWriter();
      
      if (doesTableExist(p_sTableName) == false)
      {
        nCounter = 0;
        return nCounter;
      }

      nCounter = (int) countRows(database, p_sTableName, buildWhereClauseJson(pWhereFields, LogicalOperator.eftAnd, false));
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getRecordCount(String,JSONArray): Exception: " + e.getMessage());
    }
    finally 
    {
      if (database != null) {
        getSQLDatabase().release();
      }
    }
    
    return nCounter;
  }
  
  /**
   * Session 1, field 4, persistent gives "Session2_DD5_Live"; both numbers are stored 1-based.
   */
  public static String getDDTableName(Integer pSession, Integer pFieldIndex, Boolean isPersistent) {
    String sTableName = SessionDatabase.getSessionTableName(pSession, false, null);
    sTableName += SessionDatabase.DD_SUFFIX + Integer.toString(pFieldIndex + 1);
    
    if (isPersistent == true)
    {
      sTableName += LIVE_SUFFIX;
    }
    
    return sTableName;
  }

  /**
   * Returns the blob text of the first row with this key_id and field_index, or "" when there is
   * none or on an exception. The LIMIT "0, 1" reads at most one row.
   */
  public final String getBlobForKey(String sTableName, String sKey, int nFieldIndex)
  {
    String sData = "";
    Cursor rs = null;
    SQLiteDatabase database = null;
    
    try
    {
      database = getDBWriter();

      String[] aField = new String[1];
      String sWhere = SessionDatabase.COL_KEY_ID + "=" + sKey + " AND " + SessionDatabase.COL_FIELD_INDEX + "=" + nFieldIndex;
      aField[0] = SessionDatabase.COL_BLOB;
      
      rs = database.query(sTableName,aField,sWhere,null,null,null,null,"0, 1");
      
      if (rs.getCount() > 0)
      {
        rs.moveToFirst();
        sData = rs.getString(rs.getColumnIndex(aField[0]));
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getBlobForKey: Exception: " + e.getMessage());
      sData = "";
    }
    finally 
    {
      if (rs != null)
      {
        rs.close();
        rs = null;
      }
      
      if (database != null) {
        getSQLDatabase().release();
      }
    }
    return sData;
  }

  /**
   * The helper is created once per instance and reused; if construction throws, null is returned
   * and the next call tries again.
   */
  public final SqlDbHelper getSQLDatabase()
  {
    try
    {
      if (dbConnection == null)
      {
        dbConnection = new SqlDbHelper(mContext, "TracerPlus", DB_VERSION);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getSQLDatabase: Exception: " + e.getMessage());
    }
        
    return dbConnection; 
  }
  
  /**
   * Returns rows as JSON, with "istpclive" saying whether they came from the live table. The
   * config decides between a local read and a live read. A cache lookup first swaps the filter for
   * the key data stored on the matching staged row, or for no filter when there is none. The live
   * path empties the staging table, sets filters for slot 4 * index + SLOT_INSERT, asks the client
   * for rows, and on success reads them back without filter or paging.
   */
  public final JSONObject selectSessionData(int pSessionIndex, JSONArray pFields, JSONArray pWhereFields, LogicalOperator pAndOrType, JSONArray pSortFields, Integer pLimitPosition, Integer pLimitSize, JSONObject pJsonConfig, Boolean pbGetRowIndex, Integer nCacheLimit)
  {
    JSONObject result = null;
    TcpSyncManager liveSyncMgr = null;
    SyncClient syncClient = null; 

    try
    {
      Boolean isPersistent = false;
      int nLiveIndex = -1;
      int nProfileId = -1;
      Boolean bUseCacheData = false;
      Boolean bRequestLive = false;
      String livegrid_id = "";
      
      if ((pJsonConfig != null) && (pJsonConfig.length() > 0))
      {
        if (pJsonConfig.has("enabled") == true)
        {
          isPersistent = pJsonConfig.getBoolean("enabled");
        }
        
        if (isPersistent == true)
        {
          if (pJsonConfig.has("hostid") == true)
          {
            nLiveIndex = pJsonConfig.getInt("hostid");
          }
          
          if (pJsonConfig.has("profileid") == true)
          {
            nProfileId = pJsonConfig.getInt("profileid");
          }
          
          if (pJsonConfig.has("usecachedata") == true)
          {
            bUseCacheData = pJsonConfig.getBoolean("usecachedata");
          }
          
          if (pJsonConfig.has("livegrid_id") == true)
          {
            livegrid_id = pJsonConfig.getString("livegrid_id");
          }
        }
      }
      
      if ((isPersistent == true) && (bUseCacheData == true)) // Cache lookup
      {
        int nResultsIndex = -1;

        try
        {
          String[] aFields = new String[2];
          Vector vWhereFields = null;
          
          aFields[0] = SessionDatabase.RECORD_ID;
          aFields[1] = SessionDatabase.COL_LIVE_KEY_DATA;
          vWhereFields = convertWhereToVector(pWhereFields);
          
          // Here the lookup runs even with no filter fields; a null vector reads the first staged
          // row.
          nResultsIndex = selectData(getSessionTableName(pSessionIndex, isPersistent, livegrid_id), aFields, vWhereFields, LogicalOperator.eftAnd);
          Cursor rs = getResultSet(nResultsIndex);
          
          if (rs != null)
          {
            rs.moveToFirst();
            
            String key = rs.getString(rs.getColumnIndex(SessionDatabase.COL_LIVE_KEY_DATA));
            
            if (key != null)
            {
              pWhereFields = new JSONArray(key);
            }
            else
            {
              pWhereFields = null;
            }
            
            key = null;
          }
          else
          {
            pWhereFields = null;
          }
          
          vWhereFields = null;

          bUseCacheData = false;
        }
        catch (Exception e)
        {
          Log.d(LOG_TAG,"selectSessionData(Live request) Exception: " + e.getMessage());
        }
        finally
        {
          closeResultSet(nResultsIndex);
        }
      }
      
      // Create the table if it does not exist
      createSessionTable(pSessionIndex, isPersistent, livegrid_id);
      // bRequestLive starts true only when the cache lookup threw; in that case the live table is
      // read with the caller's filters and paging.
      bRequestLive = bUseCacheData;
      
      if ((isPersistent == true) && (bUseCacheData == false)) // Not cache, so work the live data
      {
        deleteAllSessionData(pSessionIndex, true, livegrid_id);
        
        try
        {
          liveSyncMgr = getTPCLiveSyncMgr();
          
          int nSlot = SessionDatabase.SLOTS_PER_SESSION * pSessionIndex; // 0 based index...
          nSlot += SessionDatabase.SLOT_INSERT;
          if (liveSyncMgr != null) {
            liveSyncMgr.setSyncFilters(nProfileId, nSlot, pWhereFields, pAndOrType);
          }
          
          syncClient = getTPCLiveSyncClient(nLiveIndex); 
          if (syncClient == null) {
            bRequestLive = false;
          } else {
            // Unlike the cursor variant, the filters are also applied on the client itself, not
            // just on the manager.
            syncClient.applySyncFiltersFromJson(nProfileId, nSlot, pWhereFields, pAndOrType);
            syncClient.setSyncFilterTypeValue(pAndOrType);
            syncClient.setOverrideFieldsFromJson(pFields);
            bRequestLive = syncClient.selectLiveData(pSessionIndex, nProfileId, livegrid_id, pLimitPosition, pLimitSize);
            
            try
            {
              syncClient.getOverrideFields().clear();
            }
            catch (Exception e)
            {
              // A failure clearing the override fields drops the local reference, so the finally
              // block skips this client.
              syncClient = null;
            }
          } 
        }
        catch (Exception ex)
        {
          bRequestLive = false;
          syncClient = null;
        }
      }
      
      Integer nCursorStart = -1;
      Integer nCursorCount = -1;
      if ((isPersistent == true) && (bUseCacheData == false) && (bRequestLive == true))
      {
        // Live rows are already limited and filtered by the server
        pWhereFields = null;
        nCursorStart = -1;
        nCursorCount = -1;
      }
      else
      {
        nCursorStart = pLimitPosition;
        nCursorCount = pLimitSize;
      }

      if (bRequestLive) {
        result = selectData(getSessionTableName(pSessionIndex, isPersistent, livegrid_id), pFields, pWhereFields, pAndOrType, pSortFields, nCursorStart, nCursorCount,false, pbGetRowIndex, nCacheLimit);
        if (result != null) {
          result.put("istpclive", true);
        }
      } else {
        result = selectData(getSessionTableName(pSessionIndex, false, null), pFields, pWhereFields, pAndOrType, pSortFields, nCursorStart, nCursorCount,false, pbGetRowIndex, nCacheLimit);
        if (result != null) {
          result.put("istpclive", false);
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"selectSessionData: Exception: " + e.getMessage());
    }
    finally 
    {
      // Filters on the manager and on the client are cleared on every exit, so the next request
      // starts clean.
      if (liveSyncMgr != null)
      {
        liveSyncMgr.clearSyncFilters();
      }
      if (syncClient != null) {
        syncClient.clearExtraWhereClauses();
        syncClient.clearSyncFilters();
      }
      syncClient = null;
    }
    
    return result;
  }
  
  /**
   * Returns {"rowset":[row,...]}, where each row is an array of {name, value} objects, plus
   * "returnfield" when requested and "rowindex" for rec_id when pbGetRowIndex is set. A missing
   * table gives null, and an exception gives whatever was built, usually null.
   */
  public final JSONObject selectData(String pTableName, JSONArray pFields, JSONArray pWhereFields, LogicalOperator pAndOrType, JSONArray pSortFields, Integer pLimitPosition, Integer pLimitSize, Boolean isTempTable, Boolean pbGetRowIndex, Integer nCacheLimit)
  {
    JSONObject objToReturn = null;
    Cursor rs = null;
    SQLiteDatabase database = null;
    try
    {
      database = getDBWriter();

      if (isTempTable == true)
      {
        createSessionTableFromJson(pTableName,pFields);
      }
      else if (getSQLDatabase().doesTableExist(pTableName) == false)
      {
        return null;
      }
      
      // Start at the cached record: position is the number of records up to it
      if (nCacheLimit >= 0)
      {
        // A non-negative nCacheLimit overrides the paging start with the number of matching rows
        // whose rec_id is at most the limit, minus 1. With matching rec_ids 3, 5, 8, 9 and a limit
        // of 8 the count is 3, so the page starts at position 2, the row with rec_id 8, when rows
        // come in rec_id order. If no row is at or below the limit, the position is -1 and no
        // LIMIT is used.
        String sCacheWhere = buildWhereClauseJson(pWhereFields,pAndOrType,false);
        pLimitPosition = getRecordCount(pTableName, (sCacheWhere.length() > 0 ? "(" + sCacheWhere + ") AND " : "") + SessionDatabase.RECORD_ID + "<=" + nCacheLimit.toString()) - 1;
      }
      
      Integer nSize = 0;
      JSONObject objField = null;
      
      if (pFields != null)
      {
        nSize = pFields.length();  
      }
      
      String aFields[] = new String[nSize];
      String aQueryFields[] = new String[nSize];
      String aFieldValues[] = new String[nSize];
      boolean isNotFoundValues = false;
      String aNotFoundFields[] = new String[nSize];
      String aStaticFoundFields[] = new String[nSize];
      int aReturnFields[] = new int[nSize];
      
      for (int i=0;i < nSize; i++)
      {
        objField = pFields.getJSONObject(i);
        aFields[i] = objField.getString("name");
        aQueryFields[i] = quoteIdentifier(aFields[i]);
        
        // Per-field options: "notfound" is the value used when the query returns no rows,
        // "staticfound" replaces the value on every returned row, and "returnfield" is copied into
        // each output object.
        if (objField.has("notfound") == true)
        {
          aNotFoundFields[i] = objField.getString("notfound");
          isNotFoundValues = true;
        }
        if (objField.has("staticfound") == true)
        {
          aStaticFoundFields[i] = objField.getString("staticfound");
        }
        
        if (objField.has("returnfield") == true)
        {
          aReturnFields[i] = objField.getInt("returnfield");
        }
        else
        {
          aReturnFields[i] = -1;
        }
      }

      // Perform Query.
      String sWhereClause = buildWhereClauseJson(pWhereFields,pAndOrType,false);
      String sOrderBy = buildOrderClause(pSortFields, false);
      Log.d(LOG_TAG, "ORDER BY: " + sOrderBy);
      String sLimit = null;
      if ((pLimitPosition >= 0) && (pLimitSize >= 0))
      {
        sLimit = pLimitPosition.toString() + ", " + pLimitSize.toString();
      }

      rs = database.query(pTableName, aQueryFields, sWhereClause,null, null, null,sOrderBy, sLimit);
      rs.moveToFirst();
      objToReturn = new JSONObject();
      
      if (rs != null)
      {
        int nRowCount = rs.getCount();
        JSONArray aDataSet = new JSONArray();
        
        if (nRowCount > 0)
        {
          for (int j=0;j < nRowCount; j++)
          {
            JSONArray aData = new JSONArray();
            
            for (int i=0;i < nSize;i++)
            {
              JSONObject dbValue = new JSONObject();
              // The value is found by the field's unquoted name, while the output name is the
              // column name at the same position, which follows the order of pFields.
              aFieldValues[i] = rs.getString(rs.getColumnIndex(aFields[i]));
        
              dbValue.put("name", rs.getColumnName(i));
              
              // rowindex counts the rows with rec_id at or below this one, then checks that an
              // unfiltered, unsorted scan has the same rec_id at that position. With rec_ids 1, 2,
              // 4, row 4 counts 3, position 2 holds 4, and rowindex is 2. A different rec_id at
              // that position gives 0, and an unreachable position gives -1.
              if (pbGetRowIndex == true)
              {
                if (rs.getColumnName(i).equals(SessionDatabase.RECORD_ID) == true)
                {
                  String sRecordID = aFieldValues[i];
                  Vector vWhereFields = new Vector();
                  DbFilterField filter = new DbFilterField();
                  
                  filter.name = SessionDatabase.RECORD_ID;
                  filter.value = sRecordID;
                  filter.operator = FilterOperator.efoLessThanOrEqual;
                  vWhereFields.add(filter);
                  filter = null;
                  
                  int index = getRecordCount(pTableName, vWhereFields,LogicalOperator.eftAnd);
                  vWhereFields = null;
                  Cursor db = database.query(pTableName, aQueryFields, null,null, null, null,null, null);
                  if (db.moveToPosition(index - 1))
                  {
                    if ((db.getInt(db.getColumnIndex(SessionDatabase.RECORD_ID))) == Integer.parseInt(sRecordID))
                    {
                      dbValue.put("rowindex", index - 1);  
                    }
                    else
                    {
                      dbValue.put("rowindex", 0);
                    }
                  }
                  else
                  {
                    dbValue.put("rowindex", -1);
                  }
                  
                  db.close();
                }
              }

              // The value is staticfound if set, otherwise the column value, and "" for SQL NULL.
              String sNotFoundValue = "";
              if (aStaticFoundFields[i] != null)
              {
                sNotFoundValue = aStaticFoundFields[i];
              }
              else if (aFieldValues[i] != null)
              {
                sNotFoundValue = aFieldValues[i];
              }
              
              if (aReturnFields[i] != -1)
              {
                dbValue.put("returnfield", aReturnFields[i]);
              }
              
              dbValue.put("value", sNotFoundValue);
              aData.put(dbValue);
              dbValue = null;
            }
  
            aDataSet.put(aData);
            rs.moveToNext();
          }
        }
        else
        {
          // When nothing matched and any field has "notfound", one synthetic row is returned;
          // fields without it get "".
          if (isNotFoundValues == true)
          {
            JSONArray aData = new JSONArray();
        
            for (int i=0;i < nSize;i++)
            {
              JSONObject objData = new JSONObject();
              objData.put("name", aFields[i]);
              
              String sNotFoundValue = "";
              if (aNotFoundFields[i] != null)
              {
                sNotFoundValue = aNotFoundFields[i];
              }
              
              if (aReturnFields[i] != -1)
              {
                objData.put("returnfield", aReturnFields[i]);
              }
              objData.put("value", sNotFoundValue);
              
              aData.put(objData);
              objData = null;
            }
        
            aDataSet.put(aData);
          }
        }
        
        objToReturn.put("rowset", aDataSet);
        aDataSet = null;
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"selectData(using JSON): Exception: " + e.getMessage());
    }
    finally 
    {
      if (rs != null)
      {
        rs.close();
        rs = null;
      }
      
      if (database != null) {
        getSQLDatabase().release();
      }
    }
    
    return objToReturn;
  }
  
  /**
   * Updates the entry for this session and key, ignoring case, or appends a new one. The list is
   * created on first use.
   */
  public final void setLiveRecordCount(int nSessionIndex, String sKey, int nRecordCount)
  {
    LiveRecordCount entry = null;
    
    if (liveRecordCounts == null)
    {
      liveRecordCounts = new Vector();
    }

    Iterator i = liveRecordCounts.iterator();
    Boolean bPutValue = false;
    
    while (i.hasNext())
    {
      entry = (LiveRecordCount)i.next();
      
      if ((entry != null) && (entry.index == nSessionIndex) && (entry.label.equalsIgnoreCase(sKey)))
      {
        entry.recordCount = nRecordCount;
        bPutValue = true;
        break;
      }
      
      entry = null;
    }
    
    i = null;
    
    if (bPutValue == false)
    {
      entry = new LiveRecordCount();
      entry.index = nSessionIndex;
      entry.label = sKey;
      entry.recordCount = nRecordCount;

      liveRecordCounts.add(entry);
      entry = null;
    }
  }
  
  /**
   * Returns the cursor at that index, or null for a negative index, an index past the end, or when
   * no cursor was ever stored.
   */
  public final Cursor getResultSet(int pResultSet)
  {
    Cursor results = null;
    
    try
    {
      if (resultSets != null)
      {
        if ((pResultSet >= 0) && (pResultSet < resultSets.size()))
        {
          results = (Cursor)resultSets.get(pResultSet);
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getResultSet: Exception: " + e.getMessage());
      e.printStackTrace();
      results = null;
    }
    
    return results;
  }
  
  /**
   * Creates the list on first use; selectData adds cursors through this accessor.
   */
  private Vector getResultSets()
  {
    Vector results;
    
    try
    {
      if (resultSets == null)
      {
        resultSets = new Vector();
      }
      
      results = resultSets;
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"_getResultSets: Exception: " + e.getMessage());
      results = null;
    }
    
    return results;
  }
  
  /**
   * Each call fetches the writer again from SqlDbHelper. Callers pair it with
   * getSQLDatabase().release(), in a finally block or, for the vector selectData, in
   * closeResultSet.
   */
  private SQLiteDatabase getDBWriter()
  {
    try
    {
      writableDb = getSQLDatabase().getWriter();
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"_getDBWriter: Exception: " + e.getMessage());
    }
    
    return writableDb;
  }
  
  /**
   * A new session table gets rec_id, Field1 to Field100, RowState and TPCLive_KeyData, in that
   * order. doSendPendingRecords relies on this, because it maps column i to field index i - 1. An
   * existing table is kept as it is, and a null or empty name returns false.
   */
  public final Boolean createSessionFieldTable(String p_sTableName)
  {
    Boolean bReturn = false;
    
    try
    {
      if (p_sTableName != null)
      {
        if (p_sTableName.length() > 0)
        {
          if (doesTableExist(p_sTableName) == false)
          {
            Vector tableColumns = new Vector();

            DbField column = new DbField(RECORD_ID, ColumnType.ftInteger, true);
            column.visible = true;
            tableColumns.add(column);

            Integer nCounter = 1;
            String sFieldName = "";

            while(nCounter <= MAX_FIELDS)
            {
              sFieldName = FIELD_PREFIX + nCounter.toString();
              column = new DbField(sFieldName,ColumnType.ftString, false);
              tableColumns.add(column);
              nCounter++;
            }
            
            tableColumns.add(new DbField(COL_ROW_STATE,ColumnType.ftString, false));
            tableColumns.add(new DbField(COL_LIVE_KEY_DATA,ColumnType.ftString, false));
            bReturn = getSQLDatabase().createTable(p_sTableName, tableColumns, false);
          }
          else
          {
            bReturn = true;
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"createSessionTable: Exception: " + e.getMessage());
      bReturn = false;
    } 

    return bReturn;
  }
  
  /**
   * The manager is created once, with the device manager attached; later calls return the same
   * instance.
   */
  public final TcpSyncManager getTPCLiveSyncMgr()
  {
    try
    {
      if (liveSyncManager == null)
      {
        liveSyncManager = new TcpSyncManager(mContext);
        liveSyncManager.setDeviceManager(getDeviceManager());
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"getTPCLiveSyncMgr: Exception: " + e.getMessage());
    }
    
    return liveSyncManager;
  }
  
  /**
   * Drop-down tables hold rec_id, DisplayValue, DBValue and three FilterValue columns; an existing
   * table is kept.
   */
  public final Boolean createDDTable(String p_sTableName)
  {
    Boolean bReturn = false;
    
    try
    {
      if (p_sTableName != null)
      {
        if (p_sTableName.length() > 0)
        {
          if (doesTableExist(p_sTableName) == false)
          {
            Vector tableColumns = new Vector();

            DbField column = new DbField(RECORD_ID, ColumnType.ftInteger, true);
            column.visible = true;
            tableColumns.add(column);

            tableColumns.add(new DbField(COL_DISPLAY_VALUE,ColumnType.ftString, false));
            tableColumns.add(new DbField(COL_DB_VALUE,ColumnType.ftString, false));
            tableColumns.add(new DbField(COL_FILTER_VALUE_1,ColumnType.ftString, false));
            tableColumns.add(new DbField(COL_FILTER_VALUE_2,ColumnType.ftString, false));
            tableColumns.add(new DbField(COL_FILTER_VALUE_3,ColumnType.ftString, false));

            bReturn = getSQLDatabase().createTable(p_sTableName, tableColumns, false);
          }
          else
          {
            bReturn = true;
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"createSessionDDTable: Exception: " + e.getMessage());
      bReturn = false;
    } 

    return bReturn;
  }
  
  /**
   * bForceOverwrite is fixed at false, so an existing blob table is always kept and createTable is
   * asked only for new ones.
   */
  private Boolean createBlobTable(String p_sTableName)
  {
    Boolean bReturn = false;
    Boolean bForceOverwrite = false;
    
    try
    {
      if (p_sTableName != null)
      {
        if (p_sTableName.length() > 0)
        {
          if ((bForceOverwrite == false) && (doesTableExist(p_sTableName) == true))
          {
            bReturn = true;
          }
          else
          {
            Vector tableColumns = new Vector();

            DbField column = new DbField(RECORD_ID, ColumnType.ftInteger, true);
            column.visible = true;
            tableColumns.add(column);

            tableColumns.add(new DbField(COL_KEY_ID,ColumnType.ftInteger, false));
            tableColumns.add(new DbField(COL_FIELD_INDEX,ColumnType.ftInteger, false));
            tableColumns.add(new DbField(COL_BLOB,ColumnType.ftText, false));

            bReturn = getSQLDatabase().createTable(p_sTableName, tableColumns, bForceOverwrite);
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"createSessionBlobTable: Exception: " + e.getMessage());
      bReturn = false;
    } 

    return bReturn;
  }
  
  /**
   * Created once from the context and shared with the sync manager.
   */
  public final DeviceManager getDeviceManager() {
    if (deviceManager == null) {
      deviceManager = new DeviceManager(mContext);
    }
    return deviceManager;
  }
  
  /**
   * Deletes every row of the table; a missing table counts as success.
   */
  public final Boolean deleteTableRows(String sTableName)
  {
    Boolean result = false;
    try {
      if (!doesTableExist(sTableName)) {
        result = true;
      } else {
        String sql = "DELETE FROM " + sTableName; 
        result = doSqlCommand(sql);
      }
    } 
    catch (Exception e) {
      Log.d(LOG_TAG,"deleteData(String sTableName): Exception: " + e.getMessage());
    }
    return result;
  }
    
  /**
   * Empties the session table for this persistence and key, then the session's blob table. The
   * blob table name ignores the key, so emptying a keyed live table also clears live blobs staged
   * under other keys of the same session. Blobs are deleted only if the first delete succeeded.
   */
  public final Boolean deleteAllSessionData(Integer pSessionIndex, Boolean pIsPersistent, String sKey)
  {
    Boolean result = false;

    try {
      String sTableName = getSessionTableName(pSessionIndex,pIsPersistent, sKey);
      result = deleteTableData(sTableName, null, LogicalOperator.eftAnd);
      
      if (result == true) {
        result = deleteSessionBlobs(pSessionIndex, null, LogicalOperator.eftAnd, pIsPersistent);
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"deleteAllSessionData: Exception: " + e.getMessage());
    }

    return result;
  }

  /**
   * Null filters, or filters that build to an empty clause, delete every row. A missing table
   * counts as success.
   */
  private Boolean deleteTableData(String sTableName, Vector pWhereFields, LogicalOperator pAndOrType)
  {
    Boolean result = false;

    try
    {
      if (!doesTableExist(sTableName)) {
        result = true;
      } else {
        String sql = "DELETE FROM " + sTableName;
        if (pWhereFields != null) {
          sql += buildWhereClause(pWhereFields, pAndOrType, true, sTableName, false);
        }
        result = doSqlCommand(sql);
      }
    }
    catch (Exception e) {
      Log.d(LOG_TAG,"deleteData(String sTableName,Vector vFieldData): Exception: " + e.getMessage());
      result = false;
    }
    
    return result;
  }
  
  /**
   * Creates a table from a JSON field list when it is missing. The loop starts at index 1, so the
   * first entry gets no column of its own; rec_id takes the first position and every other entry
   * becomes a text column.
   */
  private Boolean createSessionTableFromJson(String pTableName, JSONArray pFields) {
    Boolean result = false;

    try {
      if ((pTableName != null) && (pTableName.length() > 0)) {
        if (doesTableExist(pTableName) == false) {
          Vector columns = null;
          JSONObject objField = null;
        
          Integer nCounter = 1;
          Integer nSize = 0;
                  
          if (pFields != null) {
            nSize = pFields.length();  
          }
          
          columns = new Vector();

          // ROWID
          DbField column = new DbField(RECORD_ID, ColumnType.ftInteger, true);
          column.visible = true;
          columns.add(column);

          while (nCounter < nSize) {                  
            objField = pFields.getJSONObject(nCounter);
            String sFieldName = objField.getString("name");
            columns.add(new DbField(sFieldName,ColumnType.ftString, false));  
            nCounter++;
          }

          result = getSQLDatabase().createTable(pTableName, columns, false);
        }
        else {  
          result = true;
        }
      }
    }
    catch (Exception ex) {
      Log.d(LOG_TAG,"createSessionTable: Exception: " + ex.getMessage());
      result = false;
    }

    return result;
  }
  
  /**
   * Null or empty input returns null, which the where builders treat as no condition. If an entry
   * fails to convert, the entries converted so far are returned.
   */
  private static Vector convertWhereToVector(JSONArray pWhereFields)
  {
    Vector results = null;
    
    try
    {
      if ((pWhereFields != null) && (pWhereFields.length() > 0))
      {
        int iSize = pWhereFields.length();  
        
        JSONObject objField = null;
        
        if (iSize > 0)
        {
          results = new Vector();
        }
  
        for (int i=0;i < iSize;i++)
        {
          objField = pWhereFields.getJSONObject(i);
            
          if (objField != null)
          {
            results.add(new DbFilterField(objField));
          }
        }
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"_convertJSONWhereToVectorWhere: Exception: " + e.getMessage());
    }

    return results;
  }

  /**
   * Returns the rec_id of the first row matching the filters, or -1 when none matches or on an
   * exception. The cursor is closed and the writer released before returning.
   */
  private int selectFirstRecordId(String pTableName, Vector pWhereFields, LogicalOperator pAndOrType)
  {
    int result = -1;
    try
    {
      SQLiteDatabase database = getDBWriter();
      // Perform Query.
      Cursor results = database.query(pTableName,
        new String[] { RECORD_ID }, 
        buildWhereClause(pWhereFields,pAndOrType,false,pTableName,false),
        null, null, null,null,null);
      if (results != null) {
        if (results.moveToFirst())
          result = results.getInt(0);
        results.close();
      } 
      getSQLDatabase().release();
    }
    catch (Exception e) {
      Log.d(LOG_TAG,"selectData(using vectors): Exception: " + e.getMessage());
      result = -1;
    }
    return result;
  }
  
  /**
   * The first call creates the shared client with a persistent session. If the shared client is
   * busy, a separate non-persistent client is returned. If it points at a different host or port
   * than nHostId, a separate persistent client is returned. Otherwise the shared one is reused.
   * Separate clients are never stored, so the caller owns them.
   */
  private SyncClient getTPCLiveSyncClient(int nHostId)
  {
    SyncClient syncClient = liveSyncClient;
    
    try 
    {
      SyncClient oldSyncClient = liveSyncClient;
      TcpSyncManager syncMgr = getTPCLiveSyncMgr();
      
      if (syncMgr != null)
      {
        if (oldSyncClient == null)
        {
          liveSyncClient = syncMgr.getSyncClient(nHostId);
          liveSyncClient.setDatabase(this);
          liveSyncClient.setPersistentSession(true);
          liveSyncClient.setSessionManager(syncMgr.getSessionMgr());
          
          syncClient = liveSyncClient;
        }
        else if (oldSyncClient.isOperationActive() == true)
        {
          // The shared client is busy, use a separate one
          syncClient = syncMgr.getSyncClient(nHostId);
          syncClient.setDatabase(this);
          syncClient.setPersistentSession(false);
          syncClient.setSessionManager(syncMgr.getSessionMgr());
        }
        else
        {
          TpcHostInfo host = syncMgr.getHostById(nHostId);
          
          if (host != null)
          {
            // The shared client points to another host, use a client for the requested one
            if (!host.host.equals(oldSyncClient.getServerAddress()) || host.port != oldSyncClient.getPort())
            {
              syncClient = syncMgr.getSyncClient(nHostId);
              syncClient.setDatabase(this);
              syncClient.setPersistentSession(true);
              syncClient.setSessionManager(syncMgr.getSessionMgr());
            }
          }
        }
      }
    } 
    catch (Exception ex) {
      Log.d(LOG_TAG,"getTPCLiveSyncClient: Exception: " + ex.getMessage());
      syncClient = null;
    }
    
    return syncClient;
  }
    
  /**
   * Users table columns: rec_id, username, password and sessionmask; an existing table is kept.
   */
  private Boolean createUserTable(String p_sTableName) {
    Boolean result = false;

    try {
      if ((p_sTableName != null) && (p_sTableName.length() > 0)) {
        if (doesTableExist(p_sTableName) == false) {
          Vector tableColumns = new Vector();

          DbField column = new DbField(RECORD_ID, ColumnType.ftInteger, true);
          column.visible = true;
          tableColumns.add(column);
          tableColumns.add(new DbField(COL_USERNAME,ColumnType.ftString, false));
          tableColumns.add(new DbField(COL_PASSWORD,ColumnType.ftString, false));
          tableColumns.add(new DbField(COL_SESSION_MASK,ColumnType.ftString, false));

          result = getSQLDatabase().createTable(p_sTableName, tableColumns, false);
        }
        else {
          result = true;
        }
      }
    } catch (Exception e) {
      result = false;
      Log.d(LOG_TAG, "createUsersTable: Exception: " + e.getMessage());
    } 

    return result;
  }
    
  /**
   * AppState columns: rec_id, variable, sessionindex, fieldindex and value, all stored as strings.
   */
  private Boolean createAppStateTable(String p_sTableName)
  {
    Boolean result = false;
    
    try
    {
      if ((p_sTableName != null) && (p_sTableName.length() > 0))
      {
        if (doesTableExist(p_sTableName) == false)
        {
          Vector tableColumns = new Vector();

          DbField column = new DbField(RECORD_ID, ColumnType.ftInteger, true);
          column.visible = true;
          tableColumns.add(column);
          tableColumns.add(new DbField(COL_VARIABLE, ColumnType.ftString, false));
          tableColumns.add(new DbField(COL_SESSION_INDEX, ColumnType.ftString, false));
          tableColumns.add(new DbField(COL_FIELD_INDEX_TEXT, ColumnType.ftString, false));
          tableColumns.add(new DbField(COL_VALUE, ColumnType.ftString, false));

          result = getSQLDatabase().createTable(p_sTableName, tableColumns, false);
        }
        else
        {
          result = true;
        }
      }
    }
    catch (Exception e)
    {
      result = false;
      Log.d(LOG_TAG,"createSessionStateTable: Exception: " + e.getMessage());
    } 

    return result;
  }
    
  /**
   * Registration columns: rec_id, DeviceId, OpMode and RegCode; an existing table is kept.
   */
  public final Boolean createRegistrationTable() {
    Boolean bResult = false;

    try {
      if (doesTableExist(SessionDatabase.TABLE_REGISTRATION) == false) {
        Vector tableColumns = new Vector();
  
        DbField column = new DbField(RECORD_ID, ColumnType.ftInteger, true);
        column.visible = true;
        tableColumns.add(column);
        tableColumns.add(new DbField(COL_DEVICE_ID, ColumnType.ftString, false));
        tableColumns.add(new DbField(COL_OP_MODE, ColumnType.ftString, false));
        tableColumns.add(new DbField(COL_REG_CODE, ColumnType.ftString, false));

        bResult = getSQLDatabase().createTable(SessionDatabase.TABLE_REGISTRATION, tableColumns, false);
      } else {
        bResult = true;
      }

    } catch (Exception e) {
      bResult = false;
      Log.d(LOG_TAG, "createRegistrationTable: Exception: " + e.getMessage());
    }

    return bResult;
  }
    
  public final Boolean createUsersTable()
  {
    Boolean result = false;
    
    try
    {
      result = createUserTable(TABLE_USERS);
    }
    catch (Exception e)
    {
      result = false;
      Log.d(LOG_TAG,"createUsersTable: Exception: " + e.getMessage());
    }

    return result;
  }
    
  public final Boolean createSessionStateTable()
  {
    Boolean result = false;
    
    try
    {
      result = createAppStateTable(TABLE_APP_STATE);
    }
    catch (Exception e)
    {
      result = false;
      Log.d(LOG_TAG,"createSessionStateTable: Exception: " + e.getMessage());
    }

    return result;
  }
    
  /**
   * Deletes every row of the Users table; a missing table counts as success.
   */
  public final Boolean deleteUserData() {
    Boolean result = false;

    try {
      result = deleteTableData(TABLE_USERS, null, LogicalOperator.eftAnd);
    }
    catch (Exception e) {
      Log.d(LOG_TAG, "deleteUserData: Exception: " + e.getMessage());
    }

    return result;
  }

  /**
   * Runs the statement through SqlDbHelper.execSql and returns its result; any exception gives
   * false.
   */
  private Boolean doSqlCommand(String sSQLCommand) {
    Boolean result = false;

    try
    {
      result = getSQLDatabase().execSql(sSQLCommand);
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"doSqlCommand(String sSQLCommand): Exception: " + e.getMessage());
    }

    return result;
  }

  /**
   * Only the shared client is disconnected. The next getTPCLiveSyncClient call creates a new one.
   */
  public final void closeTPCLiveConnections()
  {
    try
    {
      if (liveSyncClient != null) {
        liveSyncClient.disconnect();
        liveSyncClient = null;
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG, "closeTPCLiveConnections: Exception: " + e.getMessage());
    }
  }
  
  /**
   * Returns {"hosts":[{host, connected}]} for every enabled host, with "connected" as the string
   * "true" or "false", or null when no host is enabled. A host that fails checkConnection is
   * disconnected and logged in again. After a successful login on a persistent client, pending
   * records are replayed for each enabled session bound to that host.
   */
  public final JSONObject getTPCLiveConnectionStatus()
  {
    JSONObject result = null;
    Vector hosts = getTPCLiveSyncMgr().getHosts();    
    
    if (hosts != null)
    {
      try
      {
        JSONArray aHosts = null;
        JSONObject objHost = null;
        Iterator i = hosts.iterator();
        TpcHostInfo host = null;
        SyncClient syncClient = null;
        
        while (i.hasNext())
        {
          host = (TpcHostInfo)i.next();
          
          if ((host != null) && (host.enabled == true))
          {
            if (aHosts == null)
            {
              aHosts = new JSONArray();
            }
            
            objHost = new JSONObject();
            objHost.put("host", host.host);
            
            syncClient = this.getTPCLiveSyncClient(host.hostId);
            
            if (syncClient == null)
            {
              objHost.put("connected", "false");
            }
            else if (syncClient.checkConnection() == true)
            {
              objHost.put("connected", "true");
            }
            else 
            {
              syncClient.disconnect();
              
              // The disconnect before login makes the retry start from a closed connection.
              if (syncClient.login() == true)
              {
                // Reconnected: send the records queued while offline
                if (syncClient.getPersistentSession() == true)
                {
                  Vector vSessions = syncClient.getSessionManager().getSessions();
                  
                  if (vSessions != null)
                  {
                    int nSize = vSessions.size();
                    
                    for (int k=0;k < nSize;k++)
                    {
                      SyncSession session = (SyncSession)vSessions.get(k);
                      
                      if (session != null)
                      {
                        if ((host.hostId == session.getHostId()) && (session.isEnabled() == true))
                        {
                          doSendPendingRecords (session.getSessionIndex(),session.getHostId(),session.getProfileId());
                        }
                      }
                      
                      session = null;
                    }
                    
                    vSessions = null;
                  }
                }
                
                objHost.put("connected", "true");
              }  
              else
              {
                syncClient.disconnect();
                
                objHost.put("connected", "false");
              }
            }
            
            // A client opened only for another host's check is not kept
            if ((syncClient != null) && (syncClient != this.liveSyncClient))
            {
              syncClient.disconnect();
            }
            
            aHosts.put(objHost);
            objHost = null;
            host = null;
          }
        }
      
        i = null;

        if (aHosts != null)
        {
          result = new JSONObject();
          result.put("hosts", aHosts);
          
          aHosts = null;
        }        
      }
      catch (Exception e)
      {
        result = null;
        Log.d(LOG_TAG, "getTPCLiveConnectionStatus: Exception: " + e.getMessage());
      }
    }
    
    return result;
  }
  
  /**
   * For sessions 0 to 31 it looks up tables matching Session{n}_Live_% and drops each one, logging
   * a failed drop and carrying on. In LIKE, "_" matches any single character, so the pattern needs
   * at least one character after "_Live": "Session1_Live_grid" is dropped while the unkeyed
   * "Session1_Live" and "Session1_Blob_Live" are not.
   */
  public final void dropAllTPCLiveTempTables()
  {
    SQLiteDatabase database = null;
    Cursor oCursor = null;
    String sSQL = "";
    
    try
    {
      database = getDBWriter();
      
      boolean isFirstTime = false;
      
      if (database != null)
      {
        for (int i=0;i < MAX_SESSIONS;i++)
        {
          // The table type and name pattern are bound as arguments; only the names read back from
          // sqlite_master go into the DROP statement.
          oCursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name LIKE ?", 
                    new String[] {"table", SessionDatabase.getSessionTableName(i,true,"") + "_%"});

          isFirstTime = oCursor.moveToFirst();
          
          while (isFirstTime == true)
          {
            sSQL = "DROP TABLE " + oCursor.getString(0);
            
            try
            {
              database.execSQL(sSQL);
            }
            catch (Exception e)
            {
              Log.d(LOG_TAG,"Exception during " + sSQL + ": " + e.getMessage());
            }
            
            isFirstTime = oCursor.moveToNext();
          }
          
          if (oCursor != null)
          {
            oCursor.close();
            oCursor = null;
          }
        }
      }
    
      if (oCursor != null)
      {
        oCursor.close();
        oCursor = null;
      }
    }
    catch (Exception e)
    {
      Log.d(LOG_TAG,"dropAllTPCLiveTempTables: Exception: " + e.getMessage());
    }
    finally 
    {
      if (oCursor != null)
      {
        oCursor.close();
        oCursor = null;
      }
      
      if (database != null) {
        getSQLDatabase().release();
      }
    }
  }
}
