package app.random
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
@RunWith(RobolectricTestRunner::class)
class TmpTest { @Test fun t() { val a = RuntimeEnvironment.getApplication(); println("PKG " + a.packageName + " " + android.os.Build.VERSION.SDK_INT) } }
