/*
 * Adds a bookID and type pair to the BookShelf table of the SQLite database at the stored path,
 * opening and closing the database on each call.
 */
package cn.obronex.mynativelib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDBStore {
    private String dbPath;
    public MyDBStore(String path){
        dbPath = path;
    }
    public void addBookShelf(String bookID,int type){
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.query("BookShelf", new String[]{"id"}, "bookID = ? and type = ?", new String[]{bookID,type+""}, null, null, null);
        // An empty result means the pair is absent, so a repeat call leaves the table unchanged.
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("bookID", bookID);
            values.put("type", type);
            db.insert("BookShelf", null, values);
        }
        cursor.close();
        db.close();
    }
}
