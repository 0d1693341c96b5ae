package alib;

/**
 * Writes CSV text that CsvTable.New reads back: rows end in "\r\n"; a field holding a comma, a
 * quote or a line break is quoted, with quotes doubled; a null cell is empty.
 */
public class CsvBuilder
{
	private StringBuilder text = new StringBuilder();

	public void writeLine(String[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0) text.append(',');
			String field = fields[i] == null ? "" : fields[i];
			if (field.contains(",") || field.contains("\"") || field.contains("\r") || field.contains("\n"))
				field = "\"" + field.replace("\"", "\"\"") + "\"";
			text.append(field);
		}
		text.append("\r\n");
	}

	/** Returns the text written so far and starts again empty. */
	public String flush()
	{
		String result = text.toString();
		text.setLength(0);
		return result;
	}
}
