package app.tasks

import android.location.Geocoder.GeocodeListener
import listeners.GeocodeCallbacks

/**
 * GeocodeCallbacks is itself a GeocodeListener, so it is returned without a wrapper.
 */
object GeocodeListeners {
    /** The callbacks as the Geocoder's listener. */
    @JvmStatic
    fun listenerFor(callbacks: GeocodeCallbacks): GeocodeListener = callbacks
}
