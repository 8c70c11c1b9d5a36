/*
 * Prints the window title, then each visible non-blank text of MainActivity's content view, depth
 * first.
 */
package bo.gob.tarija.chatboalar

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host's part: Robolectric starts MainActivity as a device would, and this prints what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun print(view: View) {
            if (view.visibility != View.VISIBLE) return
            // EditText is tested before TextView because it subclasses it; a field prints its hint
            // in brackets, not its text, and a hidden group hides all its children.
            when (view) {
                is EditText -> println("[${view.hint}]")
                is TextView -> if (view.text.isNotBlank()) println(view.text)
                is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
            }
        }
        println(activity.title); print(activity.findViewById(android.R.id.content))
    }
}
