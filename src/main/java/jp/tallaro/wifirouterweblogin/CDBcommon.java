/*
 * Wraps one SQLite database with two tables: pid, which maps a numeric plugin id to a name (row 0
 * is seeded as 'main'), and a key/value settings table whose rows point to a pid id through
 * pid_id. Each data method opens the writable database itself when open() has not yet run, so
 * callers may skip open() but should call close() when done. getPluginConf reads a plugin's
 * settings by name through a join, SafeInsert writes one setting by plugin id, and SQLWrapper runs
 * free-form SQL, returning rows only for select statements.
 */
package jp.tallaro.wifirouterweblogin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDBcommon {
    protected final Context m_context;

    private final String strDBname = "wifiroutertool.db";
    private final String strTablename = "wifiroutertool";
    /**
     * Raising this number makes DBHelper.onUpgrade drop both tables and recreate them, discarding
     * every stored setting.
     */
    private final int DATABASE_VERSION = 3;

    protected DBHelper m_dbHelper;
    protected SQLiteDatabase m_db = null;

    public CDBcommon(Context context) {
        m_context = context;
        m_dbHelper = new DBHelper(m_context);
    }

    /**
     * Returns this so construction and open can be chained; getWritableDatabase creates the file
     * and runs DBHelper.onCreate on first use.
     */
    public CDBcommon open() {
        m_db = m_dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Close an instance only when done with it: m_db is not cleared here, so the lazy-open checks
     * in the other methods will not reopen it.
     */
    public void close() {
        m_dbHelper.close();
    }

    /**
     * True when at least one settings row with that id was removed.
     */
    public boolean deleteTupple(int id) {
        if (m_db == null) {
            open();
        }
        return m_db.delete(strTablename, "id=" + id, null) > 0;
    }


    public Map<String, String> getPluginConf(String strPname) {
        if (m_db == null) {
            open();
        }

        // The join with a where on p.name keeps only settings whose pid_id has a pid row with that
        // name; each key and val pair becomes a map entry.
        String strSQL = "select * from " + strTablename + " as w left join pid as p on w.pid_id=p.id where p.name=?;";
        Cursor c = m_db.rawQuery(strSQL, new String[]{String.valueOf(strPname)});
        Map<String, String> mapRet = new HashMap<String, String>();
        // No rows gives an empty map; if a key appears in two rows, the later row's value wins.
        if (c.moveToFirst()) {
            do {
                mapRet.put(c.getString(c.getColumnIndex("key")), c.getString(c.getColumnIndex("val")));
            } while (c.moveToNext());
        }
        c.close();
        return mapRet;
    }

    /**
     * Inserts a pid row when none has this id and renames the existing one otherwise, so each id
     * keeps one name.
     */
    public void setPluginID(String strPkgname, String strID) {
        String strSQL = "select * from pid where id=" + strID + ";";
        List<Map<String, String>> lstRet = SQLWrapper(strSQL);
        if (lstRet.size() == 0) {
            strSQL = "insert into pid (id,name) values (" + strID + ",'" + strPkgname + "');";
            SQLWrapper(strSQL);
        } else {
            strSQL = "update pid set name='" + strPkgname + "' where id=" + strID + ";";
            SQLWrapper(strSQL);
        }
    }

    /**
     * Chooses the path by a case-insensitive "select" prefix: queries turn each row into a
     * column-name-to-string map, anything else runs through execSQL and returns an empty list.
     * Example: "SELECT id FROM pid" on a fresh database gives [{id=0}].
     */
    public List<Map<String, String>> SQLWrapper(String strSQL) {
        if (m_db == null) {
            open();
        }
        List<Map<String, String>> list;
        // The pattern needs "select" as the very first characters of the statement.
        if (strSQL.matches("^[Ss][Ee][Ll][Ee][Cc][Tt].*")) {
            Cursor c = m_db.rawQuery(strSQL, null);
            System.out.println("EVAL strSQL:" + strSQL);
            list = new ArrayList<Map<String, String>>();
            String[] columnNames = c.getColumnNames();
            System.out.println("COUNT:" + c.getCount());
            while (c.moveToNext()) {
                //取出カレントレコードの指定されたカラム値を取り出してログに出力
                Map<String, String> mapTmp = new HashMap<String, String>();
                //取り出すカラム名をカラムインデックスに変換
                for (String strCol : columnNames) {
                    String strVal = c.getString(c.getColumnIndex(strCol));
                    System.out.println(strCol + ":" + strVal);
                    mapTmp.put(strCol, strVal);
                }
                list.add(mapTmp);
            }
            c.close();
            System.out.println(list);
        } else {
            System.out.println("EXEC:" + strSQL);
            m_db.execSQL(strSQL);
            list = new ArrayList<Map<String, String>>();
        }
        return list;
    }

    /**
     * Upsert keyed on pid_id and key: it looks for a matching row, then inserts or updates val.
     * Example: ("0","user","a") inserts a row; a later ("0","user","b") updates that row to "b".
     */
    public void SafeInsert(String pid_id, String key, String val) {
        if (m_db == null) {
            open();
        }

        String strSQL = "select * from " + strTablename + " where pid_id=? and key=?;";
        System.out.println(strSQL);
        Cursor c = m_db.rawQuery(strSQL, new String[]{String.valueOf(pid_id), String.valueOf(key)});

        // An empty string stands for no match; if several rows match, the loop keeps the id of the
        // last one.
        String strID = "";
        while (c.moveToNext()) {
            // カレントレコードの指定されたカラム値を取り出す
            strID = c.getString(c.getColumnIndex("id"));
        }
        System.out.println(strID);
        Object[] args;
        if (strID.equals("")) {
            strSQL = "insert into " + strTablename + " (pid_id,key,val)  values  (?,?,?);";
            args = new Object[]{pid_id, String.valueOf(key), String.valueOf(val)};
        } else {
            strSQL = "update " + strTablename + " set val=? where pid_id=? and key=?;";
            args = new Object[]{String.valueOf(val), pid_id, String.valueOf(key)};
        }
        System.out.println(strSQL);
        m_db.execSQL(strSQL, args);
        c.close();
    }

    /**
     * Builds the schema on first open and rebuilds it on a version change.
     */
    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            //　スーパークラスのコンストラクタの呼び出し
            super(context, strDBname, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            //テーブルの作成
            String strSQL = "create table " + strTablename + " (id INTEGER PRIMARY KEY autoincrement,pid_id int, key varchar(45),val varchar(120));";
            db.execSQL(strSQL);

            strSQL = "create table pid (id INTEGER PRIMARY KEY,name varchar(45));";
            db.execSQL(strSQL);

            // Seeds plugin id 0 with the name 'main'.
            strSQL = "insert into pid (id,name) values (0,'main')";
            db.execSQL(strSQL);

        }


        /**
         * Whatever the old and new versions, both tables are dropped and recreated empty apart
         * from the pid seed row.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //テーブルの削除
            db.execSQL("DROP TABLE IF EXISTS " + strTablename);
            db.execSQL("DROP TABLE IF EXISTS pid");
            //テーブルの作成
            onCreate(db);
        }
    }

}
