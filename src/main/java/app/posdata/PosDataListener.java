/*
 * Two callbacks that name the POS by its PosId: one gives the changed data category as a string,
 * the other the new Status.
 */
package app.posdata;

import com.dorsazo.data.PosId;
import com.dorsazo.data.Status;

/**
 * Listener of PosManager: a POS module's data category changed, or its status changed.
 */
public interface PosDataListener {
    void onDataChanged(PosId pos, String category);

    void onStatusChanged(PosId pos, Status status);
}
