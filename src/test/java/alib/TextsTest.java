/*
 * Checks CsvTable's typed columns and quoting, and how Language picks texts for the device locale
 * from the two CSV assets. text sets the default locale before Language.Init, so Language is set
 * up afresh on each call. restore puts back the original locale.
 */
package alib;

import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 12: typed CSV tables and the texts of the device's language. */
@RunWith(RobolectricTestRunner.class)
public class TextsTest {
	final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
	}

	@Test
	public void eachColumnTypeParses() {
		// Header fields are name:type; the string cell holds a doubled quote, a comma and a line
		// break.
		CsvTable table = CsvTable.New("i:int,b:0b,x:0x,s:string,n:number,o:object,a:array,l:strings\r\n"
				+ "5,101,ff,\"q\"\"t,\r\nu\",1.5,\"\"\"k\"\":1\",\"1,2\",\"a,b\"\r\n");
		HashMap row = (HashMap) table.toObjects()[0];
		assertEquals(5, row.get("i"));
		// 0b reads 101 as binary, 5; 0x reads ff as hex, 255.
		assertEquals(5, row.get("b"));
		assertEquals(255, row.get("x"));
		assertEquals("q\"t,\r\nu", row.get("s"));
		assertEquals(1.5f, row.get("n"));
		// The object cell's text is "k":1, a JSON object without its braces.
		assertEquals(1, ((HashMap) row.get("o")).get("k"));
		assertArrayEquals(new Object[] {1, 2}, (Object[]) row.get("a"));
		assertArrayEquals(new Object[] {"a", "b"}, (Object[]) row.get("l"));
		// The key is found when given as text, and an absent 6 gives null.
		assertEquals(5, table.findRowMap("5", 0).get("i"));
		assertNull(table.findRowMap(6, 0));
	}

	@Test
	public void anEmptyLastFieldEndsItsRow() {
		Object[] rows = CsvTable.New("a:int,b:string,c:int\r\n4,x,\r\n7,y,9\r\n").toObjects();
		assertEquals(2, rows.length);
		// An empty int field gives 0.
		assertEquals(0, ((HashMap) rows[0]).get("c"));
		assertEquals(7, ((HashMap) rows[1]).get("a"));
	}

	@Test
	public void anEmptyFirstFieldAndAnUnendedLastRowKeepTheirColumns() {
		Object[] rows = CsvTable.New("a:string,b:string\r\n,7\r\n\"x\",\"y\"").toObjects();
		assertEquals(" 7", ((HashMap) rows[0]).get("a") + " " + ((HashMap) rows[0]).get("b"));
		assertEquals("y", ((HashMap) rows[1]).get("b"));
		assertEquals("", ((HashMap) CsvTable.New("a:string,b:string\r\nz,").toObjects()[0]).get("b"));
	}

	@Test
	public void anUnknownColumnTypeGivesNoTable() {
		// An unknown column type makes New return null.
		assertNull(CsvTable.New("a:date\r\n1\r\n"));
	}

	String text(Locale device, int id) {
		Locale.setDefault(device);
		Language.Init(CsvTable.New(DataIo.assetToUtf8("app_language_support.csv")), CsvTable.New(DataIo.assetToUtf8("app_language_strings.csv")), null);
		return Language.id(id);
	}

	@Test
	public void theLanguageIsTheExactLocaleThenTheLanguageThenTheFirst() {
		// Both Chinese locales get the Chinese text; French has no match and falls back to the
		// first language's English.
		assertEquals("没有网络连接", text(Locale.TAIWAN, 11));
		assertEquals("没有网络连接", text(new Locale("zh", "SG"), 11));
		assertEquals("No network connection", text(Locale.FRANCE, 11));
	}

	@Test
	public void anUnknownTextIdGivesNoText() {
		// Id 999 has no text.
		assertNull(text(Locale.US, 999));
	}
}
