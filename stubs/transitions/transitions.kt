// Stand-in for a fragment transition and the operation it runs on a view.
package transitions

import android.view.View

class Operation(val view: View) {
    var completed = false

    fun complete() {
        completed = true
    }
}

class TransitionHandle(val operation: Operation)
