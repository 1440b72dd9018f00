// Stand-in for androidx.appcompat's AppCompatActivity (not served on Maven Central): a plain
// Activity, enough for SoporteActivity, which uses only the framework Activity members.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
