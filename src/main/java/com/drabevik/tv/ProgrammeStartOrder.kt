/*
 * Comparator that orders programmes by their startTs, earliest first.
 */
package com.drabevik.tv

class ProgrammeStartOrder : Comparator<Xtream.Programme> {
    override fun compare(a: Xtream.Programme, b: Xtream.Programme): Int {
        return compareValues(a.startTs, b.startTs)
    }
}
