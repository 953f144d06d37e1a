package com.melvovio.app.utils

/**
 * One choice of AlertDialogHelper.showOptions: the id handed back on a tap, and its text.
 */
data class DialogOption(val id: Int, val text: String)
