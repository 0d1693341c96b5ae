/*
 * Wraps one SQLite database file and returns query results as JSON arrays or CSV text. open must
 * succeed before the other calls, since each uses the database field, and close clears it again.
 * open runs the setup SQL only when the file did not exist beforehand. Most errors are traced
 * through Patch.trace instead of thrown, but failures in rawQuery reach the caller.
 */
package alib;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDB
{
    private SQLiteDatabase database = null;
    private JSONObject jsonCache = null;
    public boolean open(String dbFilePath, String sqlIfNotExisted1) {
        try {
            // Existence is checked before openOrCreateDatabase, because afterwards the file always
            // exists and a first run could no longer be told apart.
            boolean isDbFileExisted = (new File(dbFilePath)).exists();
            if(!isDbFileExisted){
                Patch.trace("SQLiteDatabase::new file - %s",dbFilePath);
            }
            database = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
            if(!isDbFileExisted){
                // execSQL runs a single statement, so only one creation statement takes effect
                // here.
                if(sqlIfNotExisted1!=null) database.execSQL(sqlIfNotExisted1);
            }
        }catch(Throwable t){
            Patch.trace("[LocalDB:open] %s",t.toString());
            return false;
        }
        return true;
    }
    public void close(){
        database.close();
        database=null;
    }
    public void execSql(String sql){
        try {
            // Only SQLException is caught; other errors, such as a null database, reach the
            // caller.
            database.execSQL(sql);
        }catch(SQLException e){
            Patch.trace("[LocalDB:execSql] %s",e.toString());
        }
    }
    public JSONArray queryJson(String sql){
        return queryJson(sql,null);
    }
    public JSONArray queryJson(String sql,String[] sqlArgs){
        // sqlArgs bind to the ? placeholders in order; pass null when there are none.
        return cursorToJson(database.rawQuery(sql,sqlArgs));
    }

    private JSONArray cursorToJson(Cursor cursor){
        JSONArray arrRows=new JSONArray();
        try {
            int nRows = cursor.getCount();
            int nCols = cursor.getColumnCount();
            String[] colNames = cursor.getColumnNames();
            for (int r = 0; r < nRows; r++) {
                // A fresh cursor sits before the first row, so each pass moves first and then
                // reads.
                cursor.moveToNext();
                JSONObject row = new JSONObject();
                for (int c = 0; c < nCols; c++) {
                    String colName = colNames[c];
                    switch(cursor.getType(c)){
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(colName,JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integers are read as long so that 64-bit values stay exact.
                            row.put(colName,cursor.getLong(c));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        case Cursor.FIELD_TYPE_FLOAT:
                        case Cursor.FIELD_TYPE_BLOB:
                        default:
                            // Strings, floats and any other type go through getString, so a REAL
                            // value arrives as JSON text rather than a number.
                            row.put(colName,cursor.getString(c));
                            break;
                    }
                }
                arrRows.put(row);
            }
        }catch(JSONException e){
            Patch.trace("[LocalDB:cursor2Json] %s",e.toString());
        }finally{
            // The cursor closes even when a JSON error stops the loop; the rows gathered up to
            // then are still returned.
            cursor.close();
        }
        return arrRows;
    }

    public String queryCsv(String sql){
        return cursorToCsv(database.rawQuery(sql,null));
    }

    private String cursorToCsv(Cursor cursor){
        String result="";
        try {
            CsvBuilder builder=new CsvBuilder();
            String[] colNames = cursor.getColumnNames();
            // With no rows, no header line is written either.
            if(cursor.moveToNext()){
                String[] colTypeNames;
                int nCols = cursor.getColumnCount();
                colTypeNames=new String[nCols];
                //第一行是列名及数据类型
                for (int c = 0; c < nCols; c++) {
                    String colName = colNames[c];
                    String colTypeName;
                    // Types come from the first row only, so a column that is NULL there is
                    // labelled ":string" even if later rows hold integers; e.g. the header could
                    // read "id:int","name:string".
                    switch(cursor.getType(c)){
                        case Cursor.FIELD_TYPE_INTEGER: colTypeName=":int"; break;
                        default: colTypeName=":string"; break;
                    }
                    colTypeNames[c]=colName+colTypeName;
                }
                builder.writeLine(colTypeNames);
                //rows
                int nRows = cursor.getCount();
                for (int r = 0; r < nRows; r++) {
                    String[] row = new String[nCols];
                    for (int c = 0; c < nCols; c++) {
                        // The current row is read before the cursor advances at the end of the
                        // pass.
                        row[c] = cursor.getString(c);
                    }
                    builder.writeLine(row);
                    cursor.moveToNext();
                }
            }
            result=builder.flush();
        }catch(Throwable t){
            Patch.trace("[cursor2Csv]:%s",t.toString());
        }finally{
            cursor.close();
        }
        return result;
    }
}
