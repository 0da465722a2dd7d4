// Stand-in for the InAppBrowser Unity plug-in's DisplayOptions, which no registry serves: only the
// option that decides whether the back and forward buttons show.
package inappbrowser.kokosoft.com;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayOptions implements Parcelable {
    public boolean hidesHistoryButtons;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hidesHistoryButtons ? 1 : 0);
    }

    public static final Creator<DisplayOptions> CREATOR = new Creator<DisplayOptions>() {
        @Override
        public DisplayOptions createFromParcel(Parcel source) {
            DisplayOptions options = new DisplayOptions();
            options.hidesHistoryButtons = source.readInt() == 1;
            return options;
        }

        @Override
        public DisplayOptions[] newArray(int size) {
            return new DisplayOptions[size];
        }
    };
}
