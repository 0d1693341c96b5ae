/*
 * Maps numeric text ids to strings in one language column. Init must run first: it stores both
 * CsvTables and picks the column, either forced or found by matching the device's language-country
 * tag against each row's iso_639_3166 list, then the language part alone, and finally the first
 * row. id() then finds the row for an id and reads that column.
 */
package alib;

import java.util.HashMap;

public class Language
{
    static CsvTable isoTable;
    static CsvTable idTable;
    static String currentLang;
    public static void Init(CsvTable iso, CsvTable id, String forceLang) {
        isoTable = iso;
        idTable = id;
        currentLang = forceLang;
        if(currentLang==null) currentLang=Language.findLanguageField(isoTable,Envir.getISO_639_3166());
    }
    static String findLanguageField(CsvTable langRows,String iso_639_3166){
        Object[] rows = langRows.toObjects();
        for(Object objRow:rows){
            HashMap<String,Object> row = (HashMap<String, Object>)objRow;
            Object[] iso_639_3166s = (Object[])row.get("iso_639_3166");
            for(Object o:iso_639_3166s){
                if(iso_639_3166.equals(o)){
                    return (String)row.get("field");
                }
            }
        }
        //如果找不到，简化一段进行查找
        iso_639_3166 = iso_639_3166.split("-")[0];
        for(Object objRow:rows){
            HashMap<String,Object> row = (HashMap<String, Object>)objRow;
            Object[] iso_639_3166s = (Object[])row.get("iso_639_3166");
            for(Object o:iso_639_3166s){
                if(iso_639_3166.equals(o)){
                    return (String)row.get("field");
                }
            }
        }
        //如果找不到，就以第一个语言作为默认语言
        HashMap<String,Object> row = (HashMap<String, Object>)rows[0];
        return (String)row.get("field");
    }
    public static String id(int nTextId){
        // A missing id is traced and gives null; a row without the current language column also
        // gives null.
        HashMap<String,Object> rows = idTable.findRowMap(nTextId,0);
        if(rows==null){
            Patch.trace("Can not find language id:"+nTextId);
            return null;
        }
        return (String)rows.get(currentLang);
    }
}
