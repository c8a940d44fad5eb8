package net.evtenix.app

// A list entry: a section header, a row, or a section footer.
internal sealed class Entry {
    data class Header(val text: String) : Entry()
    /**
     * Data-class equality includes first and last, so the same row at a different section position
     * compares unequal.
     */
    data class Item(val row: DRow, val first: Boolean, val last: Boolean) : Entry()
    data class Footer(val text: String) : Entry()
}
