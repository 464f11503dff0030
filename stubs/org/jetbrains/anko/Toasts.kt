// Stand-in for the Kotlin Android helpers library (not served by any registry): a one-call short toast.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/** Shows [message] as a short toast and returns it. */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
