// Stands in for the Places SDK's autocomplete screen modes (com.google.android.libraries.places), not served.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { FULLSCREEN }
