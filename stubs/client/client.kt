// Stand-in for the Firestore client provider, which makes its client once.
package client

import engine.EngineClient

class ClientProvider {
    var client: EngineClient? = null

    fun ensureConfigured() {
        if (client == null) client = EngineClient()
    }
}
