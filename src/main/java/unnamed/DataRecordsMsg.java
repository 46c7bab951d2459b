/*
 * Builds and reads the XML data-records message. createMsg writes rows from a Cursor into the
 * message payload, and processMsg parses an incoming message and writes each record into a
 * SessionDatabase. Both use the records vector as the ordered field list, along with field
 * definitions loaded lazily for formId and the edit type, form and sub indices that pick a session
 * table or a dropdown table. createMsg needs the cursor and field list set first, and the database
 * when image or signature fields are sent. processMsg needs the database, because each record is
 * posted as soon as its closing tag is read.
 */
package unnamed;

import android.database.Cursor;
import android.util.Log;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class DataRecordsMsg extends MessageBase {

	private static String LOG_TAG = "TPCMsg_DataRecords";
	
	// Data records message options
	private int maxRecords = 0;                                    // max records to add to this msg
	/**
	 * Set by createMsg to the number of records written, and by processMsg from the records
	 * element's attribute (0 when it cannot be parsed); -1 until either has run.
	 */
	private int recordsInMsg = -1;                                 // number of records in this msg
	/**
	 * Read from the records element in processMsg; when true, a filtered record that matches no
	 * existing row is appended instead of skipped.
	 */
	private Boolean appendIfNotFound = false;						
	
	// Abstraction options
	private Vector records;                                       // collection of fields (name/value pairs)
	/**
	 * Selects session or dropdown handling in both directions; createMsg sends its ordinal and
	 * processMsg replaces it with the code found in the message.
	 */
	private EditType editType = EditType.edtSession;               // edit type reference
	/**
	 * Picks the session table and is the key used to fetch field definitions; processMsg
	 * overwrites it from the message, using -1 when the text is not a number.
	 */
	private int formId = 0;                                        // session index
	/**
	 * Used to pick the dropdown table only when the edit type is not a session.
	 */
	private int subId = -1;                                         // dropdown/detail index
	
	// Data access options
	private SyncSession fieldDefs = null;
	/**
	 * processMsg posts every record through this, and createMsg reads image and signature data
	 * from it.
	 */
	private SessionDatabase db = null;
	/**
	 * Source of field definitions when none were set directly; queried once, by formId.
	 */
	private SyncSessionManager defsProvider = null;
	/**
	 * In live mode processMsg never edits by filter; it appends and stores the filter values as
	 * JSON with the row.
	 */
	private Boolean liveOperation = false;                                  
	/**
	 * Passed with formId when naming or creating the session table.
	 */
	private String sessionKey = "";                               // key of the live session table
	/**
	 * No setter exists in this class, so filters are always joined with AND here.
	 */
	private LogicalOperator filterJoin = LogicalOperator.eftAnd;    // join filters logical operation
	/**
	 * Key and delete-key fields collected by processMsg to match existing rows; their values are
	 * refilled for each record.
	 */
	private Vector filters = null;                                    // collection of fields (name/value pairs)
	
	// Cursor for data
	private Cursor cursor = null;
	
	

	//--------------------------------------------------//
	//                                                  //
	//   Constructors                                   //
	//                                                  //
	//------------------------------------------------- //
	
	public DataRecordsMsg() {		
		msgGroup = MessageGroup.eData;
		msgName = MessageType.eDataRecords;
	}

	public static void init() {
	}
	
	
	//--------------------------------------------------//
	//                                                  //
	//  Private Methods                                 //
	//                                                  //
	//------------------------------------------------- //

	private Boolean addItem(SyncField item) {
		// A failed add comes back as false instead of being thrown; the callers here do not check
		// the result.
		Boolean result = false;
		try {			
			result = getRecords().add(item);			
		} catch(Exception ex) {			
			result = false;
		}
		return result;
	}
	 
			
	//--------------------------------------------------//
	//                                                  //
	//  Getters / Setters                               //
	//                                                  //
	//------------------------------------------------- //

	private SyncSession getFieldDefs() {
		// get local
		if (fieldDefs == null && defsProvider != null) {
			// Loaded only while the cached value is null, so definitions fetched for one formId
			// stay in use if formId changes later; without a provider this stays null and callers
			// then treat each field as visible and untyped.
			fieldDefs = defsProvider.getSessionByIndex(formId);
		}
		return fieldDefs;
	}
	
	private Vector getRecords() {
		// get local
		if (records == null) {
			// Created on first use so both directions work without setRecords; processMsg clears
			// this vector, including one passed in through setRecords.
			records = new Vector();
		}
		return records;
	}
	
	private Vector getFilters() {
		// get local
		if (filters == null) {
			// Created on first use; nothing in this class removes entries from it.
			filters = new Vector();
		}
		return filters;
	}

	
	//--------------------------------------------------//
	//                                                  //
	//  Public Methods                                  //
	//                                                  //
	//------------------------------------------------- //
	
	public final void setCursor(Cursor cursor) {
		// createMsg starts at the cursor's current row and advances past each row it writes, so a
		// later call resumes where the previous one stopped.
		this.cursor = cursor;
	}
	
	public final void setLiveOperation(Boolean liveOperation) {
		this.liveOperation = liveOperation;
	}

	public final void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
	
	public final void setRecords(Vector records) {
		// Each entry is read as a DbField whose name is the cursor column, whose index finds its
		// definition, and whose label, when set, is the name sent.
		this.records = records;
	}

	public final void setDb(SessionDatabase db) {
		this.db = db;
	}

	public final void setFieldDefs(SyncSession fieldDefs) {
		// Setting definitions directly skips the lookup through defsProvider.
		this.fieldDefs = fieldDefs;
	}

	public final void setDefsProvider(SyncSessionManager defsProvider) {
		this.defsProvider = defsProvider;
	}

	public final void setEditType(EditType editType) {
		this.editType = editType;
	}

	public final void setMaxRecords(int maxRecords) {
		// Zero or a negative value still lets createMsg write one record, because the limit is
		// checked after each record is written.
		this.maxRecords = maxRecords;
	}

	public final void setFormId(int formId) {
		this.formId = formId;
	}
	
	public final void setSubId(int subId) {
		this.subId = subId;
	}
	 
	@Override
	public final Boolean createMsg() {
		Boolean result = null;
		try {
		
			// create a new msg
			result = false;
			// The serializer comes from the base class; its output stream is closed and stored as
			// the payload once the document ends.
			XmlSerializer serializer = startMessage();
			boolean isBlobField;		
			int nRecords;		
			StringBuilder sb;
			String text = "";		
				
			// start options
			serializer.startTag(null, mdTag);
				serializer.startTag(null, optsTag);
				
			// start edit_type
			serializer.startTag(null, dtTypeTag);
				// The edit type goes out as its enum ordinal; processMsg reads that number back
				// through EditType.fromCode.
				serializer.text(Integer.toString(editType.ordinal()));
				serializer.endTag(null, dtTypeTag);
					
			// start frm_id
				serializer.startTag(null, sIdxTag);
				serializer.text(Integer.toString(formId));
				serializer.endTag(null, sIdxTag);
					
			// start dd_id
				serializer.startTag(null, ddIdxTag);
				serializer.text(Integer.toString(subId));
				serializer.endTag(null, ddIdxTag);
					
			// start fields
				serializer.startTag(null, fieldsTag);
			
				// add each field name to the msg
				for(DbField field : (Vector<DbField>) getRecords()) {
					// A field is listed when it has no definition or a visible one; the record
					// loop applies the same test so each record's values line up with this header
					// list.
					if (field != null && (getFieldDefs() == null || 
						getFieldDefs().getFieldByIndex(field.index) == null || 
						getFieldDefs().getFieldByIndex(field.index).isVisible()
						)) {
						serializer.startTag(null, fieldNameTag);
						// The label is preferred over the column name when present.
						sb = new StringBuilder((field.label == null) ? field.name : field.label);
						if (getFieldDefs() != null && getFieldDefs().getFieldByIndex(field.index) != null) {
							if (!getFieldDefs().getFieldByIndex(field.index).isVisible()) {
								continue;
							}
							// The type code is attached only when a definition exists, so fields
							// without one carry no data type.
							serializer.attribute(null, dataTypeTag, Integer.toString(FieldType.getTypeCode(getFieldDefs().getFieldByIndex(field.index).getFieldType())));
						}
						serializer.text(sb.toString());
						serializer.endTag(null, fieldNameTag);					
					}
				}
			serializer.endTag(null, fieldsTag);
				
			// start recs	
			nRecords = 0;
			serializer.startTag(null, recsTag);
			// Announces the rows left after the cursor position, capped at the record limit raised
			// to at least 1: 10 rows with the cursor at position 3 and a limit of 5 give min(7, 5)
			// = 5, and a limit of 0 gives 1, matching what the loop writes.
			serializer.attribute(null, recsInMsgTag, Integer.toString(cursor.isAfterLast() ? 0 : Math.min(cursor.getCount() - cursor.getPosition(), Math.max(maxRecords, 1))));
			// the record limit is checked after each record, so at least one is written
			while (!cursor.isAfterLast()) {
				serializer.startTag(null, recTag);
				for(DbField field : (Vector<DbField>) getRecords()) {
					if (field != null && (getFieldDefs() == null || 
						 getFieldDefs().getFieldByIndex(field.index) == null || 
						 getFieldDefs().getFieldByIndex(field.index).isVisible())
						)
					{
						 // Reset per field so a blob flag from the previous field does not carry
						 // over.
						 isBlobField = false;
						 try {
							 text = cursor.getString(cursor.getColumnIndex(field.name));
							 // fieldDefs is read directly here; the getFieldDefs call in the
							 // condition above has already loaded it when a provider exists. For
							 // image and signature fields, the column value is replaced by the
							 // stored blob.
							 if (fieldDefs != null && fieldDefs.getFieldByIndex(field.index) != null &&
								 ( fieldDefs.getFieldByIndex(field.index).getFieldType() == FieldType.ftImage ||
								   fieldDefs.getFieldByIndex(field.index).getFieldType() == FieldType.ftSignature)
							 )
							 {
								isBlobField = true;
								// The blob is looked up by this row's record id and the
								// definition's index, in the blob table for this session and live
								// mode.
								String rid = cursor.getString(cursor.getColumnIndex(SessionDatabase.RECORD_ID));
								text = db.getBlobForKey(SessionDatabase.getBlobTableName(getFieldDefs().getSessionIndex(), liveOperation), rid, fieldDefs.getFieldByIndex(field.index).index);
								// A missing blob, or the literal text null, is sent as empty.
								if (text == null || text.equals("null") || text.equals("") || text.length() <= 0) {								
									text = "";
								}
							}
						 } catch(Exception ex) {
							 // A failed read sends this field empty and logs it without dropping
							 // the record.
							 text = "";
							 Log.d(LOG_TAG, "TPCMsg_DataRecords::createMsg: exception " + ex.getMessage());
						 }
						 sb = new StringBuilder(text == null ? "" : text);						 
						 serializer.startTag(null, fieldTag);
						 if (isBlobField) {
							 if (getFieldDefs() != null && getFieldDefs().getFieldByIndex(field.index) != null) {
								 serializer.attribute(null, dataTypeTag,Integer.toString(FieldType.getTypeCode(getFieldDefs().getFieldByIndex(field.index).getFieldType())));	
							 }
							 // Blob data goes out as CDATA so it is not escaped; an empty blob
							 // leaves the field element holding only its type attribute.
							 if (text.length() > 0) {
								 serializer.cdsect(text);								 
							 } 
						 } else {
							 serializer.text(sb.toString());
						 }
						 serializer.endTag(null, fieldTag);						 
					}
				}
				serializer.endTag(null, recTag);				
				// The limit is tested after writing and moving on, so when the loop stops the
				// cursor already points past the last row sent.
				nRecords++;
				cursor.moveToNext();
				if (nRecords >= maxRecords) {
					break;
				}
			}		
			// getRecordsInMsg reports this count after the call.
			recordsInMsg = nRecords;
			serializer.endTag(null, recsTag);									
			serializer.endTag(null, optsTag);		
			serializer.endTag(null, mdTag);					
			serializer.endTag(null, msgTag);				
			serializer.endDocument();
			serializer.flush();				
			// The stream is closed before its contents are stored as the payload.
			getOutputStream().close();
				
			// store the payload
			setPayloadFromStream(getOutputStream());
			result = true;
		} 
		catch(Exception ex) {
			// Any failure, including a null cursor or a serializer error, returns false and the
			// payload is not set by this call.
			result = false;
			Log.d(LOG_TAG, "createMsg: Exception: " + ex.getMessage());
		}	
		return result;
	}

	
	@Override
	public final Boolean processMsg() {
		Boolean result = false;
		SessionDatabase tmpDB = null;
		
		try {
			// parse the XML
			XmlPullParser parser = getPullParser();

			// The whole message runs in one transaction with the connection kept open; the finally
			// block ends both.
			tmpDB = db;
			if (tmpDB != null) {
				tmpDB.getSQLDatabase().setKeepOpen(true);
				tmpDB.getSQLDatabase().beginTransaction();
			}

			int eventType = parser.getEventType();
			
			Boolean inRec = false;
			Boolean inData = false;
			Boolean hasKeys = false;
			Boolean hasDelKeys = false;
			
			// The field list is rebuilt from the message's field-name elements, replacing whatever
			// it held.
			getRecords().clear();
			
			// Holds the blob values of the current record, collected while parsing and written
			// after the record is posted.
			Vector newBlobVals = null;
			
			DbField filterPair = null;
			SyncField pair = null;
			int currentFieldIndex = -1;
			String currentTag = "";
			String fieldVal = "";
			// Key of the row appended for the current record; its blobs are attached to it.
			long keyId = -1;
			
			while ( eventType != XmlPullParser.END_DOCUMENT ) {
				switch ( eventType ) {
					case XmlPullParser.START_TAG:
						currentTag = parser.getName();
						
						// In session mode the column name is built from the index, so index 4
						// gives FIELD_PREFIX followed by 5; a dropdown field waits for its name in
						// the element's text.
						if (parser.getName().equalsIgnoreCase(fieldNameTag)) {
							// add a pair
							pair = new SyncField();
							filterPair = null;
							try {
								pair.index = Integer.parseInt(parser.getAttributeValue(null, fieldIdxTag));
								pair.type = ColumnType.ftString;
								pair.dataType = FieldDataType.dtGeneral;
								// This depends on the edit type already read from the header, so
								// that element must come before the field names.
								if (editType == EditType.edtSession) {
									pair.name = SessionDatabase.FIELD_PREFIX + Integer.toString(pair.index + 1);
									pair.label = parser.getText();
									addItem(pair);
								} else {
									pair.name = "n/a";
								}
								// A missing attribute parses as false; once any field carries the
								// flag, hasKeys or hasDelKeys stays true for the whole message.
								Boolean isKey = Boolean.parseBoolean(parser.getAttributeValue(null, keyTag));
								if (isKey) {
									hasKeys = true;
								}
								Boolean isDelKey = Boolean.parseBoolean(parser.getAttributeValue(null, delKeyTag));
								if (isDelKey) {
									hasDelKeys = true;
								}
								if (!isKey && !isDelKey) {
									filterPair = null;
								} else {
									// key field, also used as a filter
									filterPair = new DbFilterField();
									filterPair.index = pair.index;
									if (editType == EditType.edtSession) {
										filterPair.name = pair.name;
										getFilters().add(filterPair);
									} else {
										filterPair.name = "n/a";
									}
								}
							} catch(Exception ex) {
								// An unreadable index keeps the pair out of the list, because the
								// parse fails before the pair is added and filterPair stays null.
								pair.index = -1;
							}
						}
						else if (parser.getName().equalsIgnoreCase(recsTag)) {
							try {
								// Read only for reporting through getRecordsInMsg; parsing does
								// not depend on it.
								recordsInMsg = Integer.parseInt(parser.getAttributeValue(null, recsInMsgTag));
							} catch(Exception ex) {
								recordsInMsg = 0;
								Log.d(LOG_TAG, "processMsg: Error parsing RECORDS_IN_MSG attribute (setting to 0): " + ex.getMessage());
							}
							try {
								appendIfNotFound = Boolean.parseBoolean(parser.getAttributeValue(null, appendNotFoundTag));
							} catch(Exception ex) {
								appendIfNotFound = false;
								Log.d(LOG_TAG, "processMsg: Error parsing APPEND_IF_NOT_FOUND attribute (setting to false): " + ex.getMessage());
							}
						}
						else if (parser.getName().equalsIgnoreCase(recTag)) {
							// Every record starts from empty values, so a field that is absent
							// from the record is posted as an empty string.
							inRec = true;
							newBlobVals = new Vector();
							for (DbField fld : (Vector<DbField>) getRecords()) {
								if (fld != null) {
									fld.value = "";
								}
							}
							Iterator iterator = getFilters().iterator();
							while (iterator.hasNext()) {
								DbField fld = (DbFilterField) iterator.next();
								if (fld != null) {
									fld.value = "";
								}
							}
							currentFieldIndex = -1;
						}
						else if (parser.getName().equalsIgnoreCase(updateFieldsTag)) {
							// add field values
							inData = true;
						}
						else if (parser.getName().equalsIgnoreCase(fieldTag)) {
							// set current field index
							try {
								// -1 matches no field, so the text that follows is ignored.
								currentFieldIndex = Integer.parseInt(parser.getAttributeValue(null, fieldIdxTag));
							} catch(Exception ex) {
								Log.d(LOG_TAG, "processMsg: Error parsing record field index(setting to -1): " + ex.getMessage());
								currentFieldIndex = -1;
							}
						}

						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equalsIgnoreCase(updateFieldsTag)) {
							// leave the data section
							inData = false;
							currentTag = "";
						}
						else if (parser.getName().equalsIgnoreCase(recTag)) {
							// do database post
							if (tmpDB == null) {
								return false;
							}
							// The target table is created before each post, chosen by the edit
							// type.
							if (editType == EditType.edtSession) {										
								tmpDB.createSessionTable(formId, liveOperation, sessionKey);
							} else {
								tmpDB.createSessionDDTable(formId, subId, liveOperation);
							}
							// Filters find an existing row only outside live mode and only when
							// key or delete-key fields were marked.
							Boolean flt = (!liveOperation && getFilters() != null && getFilters().size() > 0);
							Boolean postDataOk = false;
							Boolean edited = false;
							
							// first try to edit, then insert
							if (flt) {
								int editResult;
								if (editType == EditType.edtSession) {
									editResult = tmpDB.getRecordCount(SessionDatabase.getSessionTableName(formId, liveOperation, sessionKey), getFilters(), filterJoin);
								} else
								{
									editResult = tmpDB.getRecordCount(SessionDatabase.getDDTableName(formId, subId, liveOperation), getFilters(), filterJoin);
								}										
								// With a match, keys take precedence: a message with any key field
								// updates the matching rows, and only otherwise does a delete-key
								// message remove them.
								if (editResult > 0) {
									// matching record exists
									if (hasKeys) {
										if (editType == EditType.edtSession) {
											// Each blob is wrapped as a pair of the field-index
											// column and the blob value for postSessionRecords.
											Vector newBlobValues = new Vector();
											for(int i = 0, size = newBlobVals.size()			
											          ; i < size
											          ; i += 1) {
												DbField nbv = (DbField) newBlobVals.get(i);
												if (nbv != null) {
													Vector tmpBlobVal = new Vector();
													DbField colFldName = new DbField();
													colFldName.name = SessionDatabase.COL_FIELD_INDEX;
													colFldName.setIntValue(nbv.index);
													tmpBlobVal.add(colFldName);
													tmpBlobVal.add(nbv);
													newBlobValues.add(tmpBlobVal);
												}
											}	
											postDataOk = tmpDB.postSessionRecords(formId, getRecords(), getFilters(), filterJoin, false, -1, -1, null, newBlobValues, false, false);
										} else {
											// this is a dropdown
											postDataOk = tmpDB.updateSessionRows(formId, subId, getRecords(), getFilters(), filterJoin, liveOperation);
										}
										// A successful update skips the blob loop below, since the
										// blobs went in with the update.
										edited = postDataOk;
									}
									else if (hasDelKeys) {
										if (editType == EditType.edtSession) {
											tmpDB.deleteSessionData(formId, getFilters(), filterJoin, false, null);
										} else {
											tmpDB.deleteDropDownData(formId, subId, getFilters(), filterJoin, liveOperation);
										}
										// consider the delete to be OK
										postDataOk = true;
									}
								}
							}
					
							// Appends when nothing was edited or deleted and either no filter
							// applied or the message allows appending unmatched records; a
							// filtered record that matches nothing without that permission is
							// skipped.
							if (!postDataOk && (!flt || appendIfNotFound)) {
								if (editType == EditType.edtSession) {
									// item not found or no filter, do append
									SyncField lk = null;
									// In live mode the filter values travel with the row as a JSON
									// array of name, f_idx, value and operator entries stored in
									// the live key column.
									if (liveOperation && getFilters() != null && getFilters().size() > 0) {
										Iterator iterator = getFilters().iterator();
										DbField filter = null;
										JSONArray jsonVal = new JSONArray();
										while (iterator.hasNext()) {
											filter = (DbFilterField) iterator.next();
											if (filter != null) {
												JSONObject jObj = new JSONObject();
												jObj.put("name", filter.name);
												jObj.put("f_idx", filter.index );
												jObj.put("value", filter.value);
												jObj.put("operator", "=");
												jsonVal.put(jObj);
											}
										}
										lk = new SyncField();
										lk.name = SessionDatabase.COL_LIVE_KEY_DATA;
										lk.value = jsonVal.toString();
										addItem(lk);
									}
									keyId = tmpDB.postSessionData(formId, getRecords(), liveOperation, sessionKey);
									// The extra column is removed after posting so it is not
									// posted again with the next record.
									if (lk != null) getRecords().remove(lk);
								} else {
									// dropdown
									keyId = tmpDB.postDropDownData(formId, subId, getRecords(), liveOperation);
								}
								// A key of -1 from the post means the insert failed.
								postDataOk = (keyId != -1);
							} else {
								keyId = -1;
							}
							
							// A failed post only leaves the switch; this record's blobs are
							// skipped, parsing continues with the next record, and the method can
							// still return true.
							if (!postDataOk) {
								Log.d(LOG_TAG, "processMsg: Error posting data.");
								currentTag = "";
								break;
							}
							
							// Blobs of an appended row are posted one by one, each keyed by the
							// new row id and the field index.
							if (!edited) {
								// do blobs
								int i,size;										
								for(i = 0, size = newBlobVals.size() ; i < size ; i += 1) {											
									DbField nbv = (DbField) newBlobVals.get(i);											
									if (nbv != null) {											
										DbField fld = null;												
										Vector blobPair = new Vector();												
										fld = new DbField();												
										fld.name = SessionDatabase.COL_KEY_ID;												
										fld.setLongValue(keyId);												
										blobPair.add(fld);												
										fld = new DbField();												
										fld.name = SessionDatabase.COL_FIELD_INDEX;												
										fld.setIntValue(nbv.index);												
										blobPair.add(fld);												
										blobPair.add(nbv);												
										if (!tmpDB.postBlobData(formId, blobPair, liveOperation)) {													
											Log.d(LOG_TAG, "No Blob posted");		
										}											
									}										
								}			
							}
							currentTag = "";
						}
						else {
							// Clearing the current tag after any end tag keeps whitespace between
							// elements from being read as a value of the last element.
							currentTag = "";
						}
						break;
					case XmlPullParser.TEXT:
						// set field value
						if (currentTag.equalsIgnoreCase(dtTypeTag)) {
							try {
								editType =EditType.fromCode(Integer.parseInt(parser.getText()));
							} catch(Exception ex) {
								editType = EditType.edtSession;
							}
						} else if (currentTag.equalsIgnoreCase(sIdxTag)) {
							try {
								formId =Integer.parseInt(parser.getText());
							} catch(Exception ex) {
								formId = -1;
							}
						} else if (currentTag.equalsIgnoreCase(ddIdxTag)) {
							try {
								subId =Integer.parseInt(parser.getText());
							} catch(Exception ex) {
								subId = -1;
							}
						} else if (currentTag.equalsIgnoreCase(fieldNameTag)) {
							// finish the pair, add to filter
							try {
								// Only dropdown fields take their name from this text, and a
								// flagged dropdown field's filter is added once its name is known.
								if (editType == EditType.edtDropDown && pair != null) {
									// attach name
									pair.name = parser.getText();
									pair.label = pair.name;
									addItem(pair);
									if (filterPair != null) {
										filterPair.name = pair.name;
										getFilters().add(filterPair);
									}
								}
							} catch(Exception ex) {
								// errors while naming a dropdown field are ignored
							}
						} else if (currentTag.equalsIgnoreCase(fieldTag)) {
							// find the field of the proper index
							if (inData) {
								for (DbField item : (Vector<DbField>) getFilters()) {
									if (item != null && item.index == currentFieldIndex) {
										item.value = parser.getText();
										break;
									}
								}
							} else if (inRec) {
								for (DbField item : (Vector<DbField>) getRecords()) {
									if (item != null && item.index == currentFieldIndex) {
										int fieldIndex = item.index;
										SyncField dbField = null;
										if (getFieldDefs() != null) {
											dbField = getFieldDefs().getFieldByIndex(fieldIndex);
										}
										// Image and signature values are set aside as blobs and
										// the column gets marker text instead; an empty value gets
										// a placeholder.
										if (dbField != null &&
											( dbField.getFieldType() == FieldType.ftSignature || 
											  dbField.getFieldType() == FieldType.ftImage )) {
											fieldVal = parser.getText();
											if (fieldVal.length() > 0) {												
												DbField fld = null;															
												fld = new DbField();															
												fld.index = fieldIndex;															
												fld.value = fieldVal;															
												fld.name = "blob";															
												newBlobVals.add(fld);															
												// blob field															
												fld = new DbField();															
												fld.name = SessionDatabase.COL_FIELD_INDEX;															
												fld.setIntValue(fieldIndex);															
												if (dbField.getFieldType() == FieldType.ftSignature) {																
													item.value = "(Signature Exists)";																
												} else if (dbField.getFieldType() == FieldType.ftImage) {																
													item.value = "[*BLOB*]";															
												}														
											} else {
												// placeholder
												if (dbField.getFieldType() == FieldType.ftSignature) {													
													item.value = "(tap to sign)";												
												} else if (dbField.getFieldType() == FieldType.ftImage) {													
													item.value = "[*blob*]";												
												}
											}
										}
										else {
											// Values of all other fields are stored as the raw
											// text.
											item.value = parser.getText();
										}
										break;
									}
								}										
							}
						}							
						break;				
				} 
				eventType = parser.next();
			}
			// return success
			result = true;
		}		
		catch(Exception ex) {			
			Log.d(LOG_TAG, "processMsg: Exception: " + ex.getMessage());
			// Any parse or database error stops processing and returns false.
			result = false;
		}
		finally {													
			// Runs on every exit, clearing the keep-open flag before the transaction is ended.
			if (tmpDB != null) {
				tmpDB.getSQLDatabase().setKeepOpen(false);
				tmpDB.getSQLDatabase().endTransaction();
			}
		}
		return result;
	}


	public final int getRecordsInMsg() {
		// -1 until createMsg or processMsg has set it.
		return recordsInMsg;
	}						

	
}
