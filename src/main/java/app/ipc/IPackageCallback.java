/*
 * Declares an empty binder callback type that is handed to the package manager module as a strong
 * binder.
 */
package app.ipc;

import android.os.Binder;
import android.os.IInterface;

public interface IPackageCallback extends IInterface {

    abstract class Stub extends Binder implements IPackageCallback {}
}
