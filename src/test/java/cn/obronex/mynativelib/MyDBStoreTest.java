/*
 * Checks that MyDBStore.addBookShelf adds a row only for a pairing of book id and type it has not
 * seen. The test creates a database file in the app's cache directory, builds the table from the
 * BookShelf.sql resource, then gives MyDBStore the same path and counts rows through its own
 * connection. Adding ("book-1", 1) twice leaves 1 row, and adding ("book-1", 2) then makes 2.
 */
package cn.obronex.mynativelib;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyDBStoreTest {

    @Test
    public void addBookShelfAddsEachBookAndTypeOnce() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        try (InputStream schema = getClass().getResourceAsStream("/BookShelf.sql")) {
            // SQLiteDatabase.execSQL runs a single statement, so the schema resource is read and
            // run as one statement.
            db.execSQL(new String(schema.readAllBytes(), "UTF-8"));
        }
        // The store gets the path rather than the open connection, so both connections work on the
        // same file.
        MyDBStore store = new MyDBStore(path);

        store.addBookShelf("book-1", 1);
        store.addBookShelf("book-1", 1);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "BookShelf"));

        store.addBookShelf("book-1", 2);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "BookShelf"));
        db.close();
    }
}
