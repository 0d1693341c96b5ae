/*
 * Checks LocalDB over a SQLite file and an in-memory database: the setup SQL runs on first open
 * only, rows come out as typed JSON, the CSV output reads back through CsvTable, and each query
 * closes its cursor. The second test sets the private database field by reflection so that a
 * cursor factory can record every cursor LocalDB opens.
 */
package alib;

import air.pool.App;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: the local database. */
@RunWith(RobolectricTestRunner.class)
public class LocalDBTest {
	@Test
	public void setsUpOnceAndGivesTypedJsonAndACsvThatReadsBack() throws Exception {
		String path = new File(App.ins.getFilesDir(), "game.db").getPath();
		LocalDB db = new LocalDB();
		// The file is new, so the setup SQL creates the table.
		assertTrue(db.open(path, "create table score (id integer, name text, note text)"));
		// The name holds a comma and quotes, so the CSV must quote it; note stays null.
		db.execSql("insert into score values (1, 'a,\"b\"', null)");
		db.execSql("insert into score values (2, 'c', 'x')");
		// The missing table makes this statement fail, which must not throw.
		db.execSql("insert into nothing values (3)");
		JSONArray rows = db.queryJson("select * from score where id = ?", new String[] {"1"});
		assertEquals(1, rows.length());
		// Integer columns come back as Long and SQL null as JSONObject.NULL.
		assertEquals(1L, rows.getJSONObject(0).get("id"));
		assertEquals(JSONObject.NULL, rows.getJSONObject(0).get("note"));
		String csv = db.queryCsv("select * from score order by id");
		// A name:type header with integer as int and text as string; the quoted name doubles its
		// quotes and the null note is an empty field.
		assertEquals("id:int,name:string,note:string\r\n1,\"a,\"\"b\"\"\",\r\n2,c,x\r\n", csv);
		Object[] table = CsvTable.New(csv).toObjects();
		assertEquals(2, table.length);
		HashMap first = (HashMap) table[0], second = (HashMap) table[1];
		// The empty note reads back as empty text, hence the trailing space.
		assertEquals("1 a,\"b\" ", first.get("id") + " " + first.get("name") + " " + first.get("note"));
		assertEquals("2 c x", second.get("id") + " " + second.get("name") + " " + second.get("note"));
		db.close();
		// the file exists now: the setup SQL, which would fail on the existing table, is not run again
		assertTrue(db.open(path, "create table score (id integer)"));
		assertEquals(2, db.queryJson("select * from score").length());
		// No rows gives empty text, not even a header.
		assertEquals("", db.queryCsv("select * from score where id > 5"));
	}

	@Test
	public void aMillisecondTimeKeepsItsDigitsAndQueriesCloseTheirCursors() throws Exception {
		List<Cursor> cursors = new ArrayList<>();
		LocalDB db = new LocalDB();
		Field database = LocalDB.class.getDeclaredField("database");
		database.setAccessible(true);
		database.set(db, SQLiteDatabase.create((sqlite, driver, table, query) -> {
			Cursor cursor = new SQLiteCursor(driver, table, query);
			cursors.add(cursor);
			return cursor;
		}));
		db.execSql("create table t (ms integer)");
		// Too big for an int, so a 32-bit read would lose digits.
		db.execSql("insert into t values (1700000000123)");
		assertEquals(1700000000123L, db.queryJson("select ms from t").getJSONObject(0).get("ms"));
		assertEquals("ms:int\r\n1700000000123\r\n", db.queryCsv("select ms from t"));
		// Only the two queries opened cursors; the execSql calls opened none.
		assertEquals(2, cursors.size());
		assertTrue(cursors.get(0).isClosed());
		assertTrue(cursors.get(1).isClosed());
	}

	@Test
	public void openFailsWhereNoFileCanBeMade() {
		// There is no such parent folder, so open returns false instead of throwing.
		assertFalse(new LocalDB().open("/nonexistent/dir/game.db", null));
	}
}
