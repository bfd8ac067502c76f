package tech.zendania.components.ui.address

import android.content.Context

/** Reads the form's bundled resources. */
class ResourceReader(val context: Context)

/** Addresses for the card form, read through [resourceReader]. */
class AddressRepository(val resourceReader: ResourceReader)
