package net.evtenix.app

// Item with its first/last position in the group and a reorderable flag.
internal data class Row(val item: TLItem, val first: Boolean, val last: Boolean, val reorder: Boolean)
