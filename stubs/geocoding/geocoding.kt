// Stand-in for the geocoding plugin's host and its registrar with the engine.
package geocoding

class Registrar(val messenger: z4.b_2) {
    var ignoreCalls = false

    /** Messages travel as objects on the stand-in messenger, so there is no codec to hand out. */
    fun codec(): Any? = null
}

class GeocoderHost(private val registrar: Registrar) {
    fun registrar() = registrar
}
