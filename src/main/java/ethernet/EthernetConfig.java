// The shell "ethernet" module's config parcelable, passed through EthernetClient get/setConfiguration.
package ethernet;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorsazo.ethernetconfig.IpSettingsCallback;

/**
 * The static address EthernetConfigActivity's dialog saves (through IpSettingsCallback); the parcel
 * carries the five fields as strings, in the callback's order.
 */
public class EthernetConfig implements Parcelable, IpSettingsCallback {
    public static final Parcelable.Creator<EthernetConfig> CREATOR = new Parcelable.Creator<EthernetConfig>() {
        public EthernetConfig createFromParcel(Parcel parcel) {
            EthernetConfig config = new EthernetConfig();
            config.ipAddress = parcel.readString();
            config.netmask = parcel.readString();
            config.gateway = parcel.readString();
            config.dns1 = parcel.readString();
            config.dns2 = parcel.readString();
            return config;
        }

        public EthernetConfig[] newArray(int size) {
            return new EthernetConfig[size];
        }
    };

    public String ipAddress;
    public String netmask;
    public String gateway;
    public String dns1;
    public String dns2;

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ipAddress);
        out.writeString(netmask);
        out.writeString(gateway);
        out.writeString(dns1);
        out.writeString(dns2);
    }
}
