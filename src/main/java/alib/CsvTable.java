/*
 * Turns spreadsheet-exported CSV text into a typed table. parseCsv splits the text into rows of
 * string fields, and buildTable reads the first row as name:type headers and converts each later
 * cell by its column's type. Cells of the JSON-bearing types stay JSON text until rowToMap turns a
 * row into a name-to-value map, which toObjects and findRowMap both use.
 */
package alib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

//Excel csv格式，非标准规约
public class CsvTable
{
	/**
	 * Column types whose cells buildTable stores as JSON text; rowToMap parses exactly these
	 * through DataIo.jsonStrToObj.
	 */
	public static final String[] JSON_OBJ_TYPES = new String[] { "object", "array", "strings" }; 
	
	static class Column
	{
		String name;
		String type;
	}
	Column[] columns;	//列
	Object[] rows;	//对应列结构的行数据
	
	//============================================
	//================== 对外接口 =================
	//============================================
	/**首行为"列名:类型"的列头，类型可为int,0b,0x,string,number,object,array,strings */
	public static CsvTable New(String text)
	{
		ArrayList<ArrayList<String>> rows = parseCsv(text);
		return rows == null ? null : buildTable(rows);
	}
	
	//列展开 (object之类列内部会是一个json串，用这个可以转换成json对象返回到对应的列位置)
	private HashMap<String,Object> rowToMap(Object[] row)
	{
		HashMap<String,Object> objs = null;
		// Any failure, such as malformed JSON in one cell, makes the whole row map null rather
		// than a partial map.
		try
		{
			int count = this.columns.length;
			objs = new HashMap<String,Object>();
			for (int i = 0; i < count; i++)
			{
				String colName = this.columns[i].name;
				String colType = this.columns[i].type;
				Object rowValue = row[i];
				if (Arrays.asList(JSON_OBJ_TYPES).indexOf(colType) != -1)
					objs.put(colName, DataIo.jsonStrToObj((String) rowValue));
				else
					objs.put(colName, rowValue);
			}
		}
		catch (Throwable t) 
		{
			Patch.trace("rowToObject:%s", t.toString());
			return null;
		}
		return objs;
	}
	
	/**
	 * Every raw row is mapped in order; a row that fails conversion leaves a null entry instead of
	 * being dropped.
	 */
	private Object[] mapRows(Object[] rows)
	{
		ArrayList<Object> a = new ArrayList<Object>();
		for (Object r : rows)
			a.add(rowToMap((Object[]) r));
		return a.toArray();
	}
	
	//==================================
	//===============内部方法============
	//==================================
	Object[] toObjects()
	{
		return mapRows(this.rows);
	}
	
	HashMap<String, Object> findRowMap(Object value, int column)
	{
		Object[] row = findRawRow(value, column);
		return row == null ? null : rowToMap(row);
	}
	
	/**
	 * Returns the first row whose cell in the given column has the same toString as value, so an
	 * int cell 5 matches 5 or "5", while a number cell holds a Float that prints as 5.0 and does
	 * not match "5".
	 */
	Object[] findRawRow(Object value, int column)
	{
		Object[] row;
		int count = this.rows.length;
		for (int i = 0; i < count; i++)
		{
			row = (Object[]) this.rows[i];
			if (row[column].toString().equals(value.toString())) return row;
		}
		return null;
	}
	
	//原始2维数组，其中数字也是string类型
	private static ArrayList<ArrayList<String>> parseCsv(String text)
	{
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		
		ArrayList<String> fields;
		String line;
		int length = text.length();	//行长度
		int i;	//行*列位置
		int commaIndex, enterIndex, lineEndIndex;
		
		int startIndex = 0;
		do
		{
			// Each pass scans the rest of the text from startIndex; i ends just past the row's
			// \r\n, so adding it to startIndex starts the next row. Only \r\n ends a row, and a
			// lone \n stays inside a field.
			line = text.substring(startIndex);
			length = line.length();
			fields = new ArrayList<String>();
			
			//拆分成字串
			for (i = 0; i < length; )
			{
				char c = line.charAt(i);
				if (c == '\r' && line.charAt(i + 1) == '\n')
				{//行结束
					i += 2;
					break;
				}
				else if (c == ',')
				{//逗号
					// A comma adds an empty field when it starts the row, and when another comma
					// or the row end follows it. A non-empty field is added by the branch that
					// reads it.
					if (i == 0) fields.add("");
					// Example: for a,,b the first comma sees another comma and adds the empty
					// middle field, the second only steps past, and a and b come from the
					// plain-field branch, giving [a, "", b].
					if (i + 1 < length && line.charAt(i + 1) == ',')
					{//连续的','生成空字段
                        fields.add("");
					}
					else if (i + 1 == length || line.charAt(i + 1) == '\r' && line.charAt(i + 2) == '\n')
					{//','后接'\r\n'或文本结束也生成一个空字段
						i += 1;
						fields.add("");
						continue;
					}
					i += 1;
				}
				else if (c == '"')
				{
					i += 1;
					lineEndIndex = i;
					for (;;)
					{
						// A doubled quote inside a quoted field is an escaped quote, so the search
						// steps over it; "x""y" closes at the last quote and yields x"y after the
						// replace below.
						lineEndIndex = line.indexOf("\"", lineEndIndex);
						if (lineEndIndex == -1)
						{
							Patch.trace("invalidColonEnd");
							return null;
						}
						lineEndIndex += 1;
						if (lineEndIndex < length && line.charAt(lineEndIndex) == '"')
						{
							lineEndIndex += 1;
							continue;
						}
						else break;
					}
					fields.add(line.substring(i, lineEndIndex - 1).replace("\"\"", "\""));
					i = lineEndIndex;
				}
				else
				{
					// An unquoted field runs to the nearer of the next comma or \r\n, or to the
					// end of the text.
					commaIndex = line.indexOf(",", i);
					enterIndex = line.indexOf("\r\n", i);
					if (commaIndex == -1)commaIndex = length;
					if (enterIndex == -1)enterIndex =length;
					lineEndIndex = commaIndex < enterIndex ? commaIndex : enterIndex;
					fields.add(line.substring(i, lineEndIndex));
					i = lineEndIndex;
				}
			}
			
			rows.add(fields);
			startIndex += i;
		}
		while (startIndex < text.length());
		
		return rows;
	}

	private static CsvTable buildTable(ArrayList<ArrayList<String>> rowsStr)
	{
		CsvTable table;
		int i, j;	//n行，n列位置
		int rowCount, colCount;	//总行数，总列数
		Column col;
		String value;	//当前字段值
		Column[] columns;	//列信息
		ArrayList<Object> rows;	//行数据
		ArrayList<String> fields;	//字段值
		
		//解出列头信息
		fields = rowsStr.remove(0);
		colCount = fields.size();
		columns = new Column[colCount];
		for (j = 0, colCount = columns.length; j < colCount; j++)
		{
			String[] nameAndType = fields.get(j).split(":");
			col = new Column();
			col.name = nameAndType[0];
			col.type = nameAndType[1];
			columns[j] = col;
		}
		
		rows = new ArrayList<Object>();
		for (i = 0, rowCount = rowsStr.size(); i < rowCount; i++)
		{//遍历行
			fields = rowsStr.get(i);
			ArrayList<Object> rowFields = new ArrayList<Object>();
			for (j = 0, colCount = fields.size(); j < colCount; j++)
			{//遍历列
				value = fields.get(j);
				// Empty numeric cells become 0 or 0.0f; object and array cells get braces or
				// brackets, so "a":1 becomes {"a":1}, and a strings cell x,y becomes ["x","y"]
				// while an empty one becomes [""]. An unknown type makes the whole table null.
				switch (columns[j].type)
				{
				case "int": rowFields.add(value.isEmpty() ? 0 : Integer.parseInt(value));break;
				case "0b": rowFields.add(value.isEmpty() ? 0 : Integer.parseInt(value, 2));break;
				case "0x": rowFields.add(value.isEmpty() ? 0 : Integer.parseInt(value, 16));break;
				case "string": rowFields.add(value);break;
				case "number": rowFields.add(value.isEmpty() ? 0.0f : Float.parseFloat(value));break;
				case "object": rowFields.add(value.isEmpty() ? "{}" : "{" + value + "}");break;
				case "array": rowFields.add(value.isEmpty() ? "[]" : "[" + value + "]");break;
				case "strings": rowFields.add("[\"" + value.replace(",", "\",\"") + "\"]");break;
				default:Patch.trace("unknownFiledType");return null;
				}
			}
			rows.add(rowFields.toArray());
		}
		
		table = new CsvTable();
		table.columns = columns;
		table.rows = rows.toArray();
		
		return table;	
	}
}
