// Stand-in for the geocoding plugin's listener: its callbacks post DispatchTask kinds 14 and 15.
package listeners

import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import app.tasks.DispatchTask
import geocoding.GeocoderHost

class GeocodeCallbacks(val host: GeocoderHost) : Geocoder.GeocodeListener {
    private val handler = Handler(Looper.getMainLooper())

    override fun onGeocode(addresses: MutableList<Address>) {
        handler.post(DispatchTask(15, this, addresses))
    }

    override fun onError(errorMessage: String?) {
        handler.post(DispatchTask(14, this, errorMessage))
    }
}
