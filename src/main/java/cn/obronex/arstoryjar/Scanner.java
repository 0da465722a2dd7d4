package cn.obronex.arstoryjar;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.List;

import cn.obronex.mynativelib.ScannerActivity;

/**
 * The game's entry to scanning: holds the receiving game object and the known barcodes that
 * ScannerActivity reads.
 */
public class Scanner {
    /**
     * Static so ScannerActivity can read them; each startScan overwrites both values from the
     * previous scan.
     */
    public static String sMessageObjName;
    public static BarCodeDataBean sBarCodeDataBean;

    /**
     * Called by the game: messageObjName receives InAppReceived, barCodeJson lists the known codes
     * as {"list":[{"barcode":"..."}]}. Opens the scanner.
     */
    public static void startScan(Activity activity, String messageObjName, String barCodeJson) {
        sMessageObjName = messageObjName;
        // Gson leaves list null when the JSON has no "list" key, and a null barCodeJson gives a
        // null bean.
        sBarCodeDataBean = new Gson().fromJson(barCodeJson, BarCodeDataBean.class);
        // Both fields are set before the activity starts, since it reads them.
        activity.startActivity(new Intent(activity, ScannerActivity.class));
    }

    public static class BarCodeDataBean {
        private List<ListItem> list;

        public List<ListItem> getList() {
            return list;
        }
    }

    public static class ListItem {
        private String barcode;

        public String getBarcode() {
            return barcode;
        }
    }
}
