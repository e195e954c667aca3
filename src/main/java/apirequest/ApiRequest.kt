/*
 * Abstract API call: request turns an argument into a result of type T or throws, and convertError
 * maps any thrown failure into the error reported to callers.
 */
package apirequest

import android.content.pm.PackageManager
import android.os.RemoteException
import org.json.JSONException
import java.io.IOException

abstract class ApiRequest<T : Any>(val method: String) {
    @Throws(PackageManager.NameNotFoundException::class, RemoteException::class, IOException::class,
            IllegalAccessException::class, JSONException::class)
    abstract fun request(arg: Any?): T?
    abstract fun convertError(e : Throwable): Throwable
}
