// Stand-in for org.jetbrains.anko, which no registry reached here serves: only the members that the app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.view.View

fun Context.alert(message: CharSequence): AlertDialog.Builder =
    AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null)

inline fun <reified T : View> View.find(id: Int): T = findViewById(id)
