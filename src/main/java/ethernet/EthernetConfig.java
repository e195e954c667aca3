// The shell "ethernet" module's config parcelable, passed through EthernetClient get/setConfiguration.
package ethernet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Its fields are read and written only by the missing EthernetConfigActivity, so none are known;
 * the parcel carries the object as it is passed through.
 */
public class EthernetConfig implements Parcelable {
    public static final Parcelable.Creator<EthernetConfig> CREATOR = new Parcelable.Creator<EthernetConfig>() {
        public EthernetConfig createFromParcel(Parcel parcel) {
            return new EthernetConfig();
        }

        public EthernetConfig[] newArray(int size) {
            return new EthernetConfig[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    }
}
