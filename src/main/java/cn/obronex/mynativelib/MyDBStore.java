package cn.obronex.mynativelib;

import android.database.sqlite.SQLiteDatabase;

public class MyDBStore {
    private String dbPath;
    public MyDBStore(String path){
        dbPath = path;
    }
    /**
     * Opens the database at dbPath on each call; type is sent as its decimal string to match the
     * query argument.
     */
    public void addBookShelf(String bookID,int type){
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.OPEN_READWRITE);
        db.query("BookShelf", new String[]{"id"}, "bookID = ? and type = ?", new String[]{bookID,type+""}, null, null, null);
    }
}
