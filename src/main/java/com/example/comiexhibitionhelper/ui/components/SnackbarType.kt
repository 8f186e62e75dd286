package com.example.comiexhibitionhelper.ui.components

/** The kind of a snackbar message; it picks the icon, its colour and the queue priority. */
enum class SnackbarType { Success, Error, Warning, Info }
