// Stand-in for Flutter's text-processing plugin: asks the package manager for the activities that
// process plain text and starts the chosen one for its result.
package K4

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo

class a_2(private val activity: Activity?) {
    private var actions: Map<String, ResolveInfo> = emptyMap()
    private val pending = HashMap<Int, G4.i_2>()
    private var nextRequestCode = 1

    private fun query(): List<ResolveInfo> =
        (activity?.packageManager ?: throw IllegalStateException("Text processing is not available"))
            .queryIntentActivities(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)
            .also { found -> actions = found.associateBy { it.activityInfo.name } }

    /** The text actions offered, id to label. */
    fun b(): Map<String, String> =
        query().associate { it.activityInfo.name to it.loadLabel(activity!!.packageManager).toString() }

    fun a(text: String, actionId: String, readOnly: Boolean, result: G4.i_2) {
        if (actions.isEmpty()) query()
        val info = actions[actionId]?.activityInfo
            ?: return result.c("error", "Text processing activity not found", null)
        val requestCode = nextRequestCode++
        pending[requestCode] = result
        activity!!.startActivityForResult(
            Intent(Intent.ACTION_PROCESS_TEXT).setClassName(info.packageName, info.name).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly),
            requestCode
        )
    }

    /** The host's activity-result call: answers the pending request with the processed text. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val result = pending.remove(requestCode) ?: return false
        result.a(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(Intent.EXTRA_PROCESS_TEXT) else null)
        return true
    }
}
