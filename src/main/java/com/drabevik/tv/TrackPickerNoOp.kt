/*
 * Shared callback that does nothing when invoked.
 */
package com.drabevik.tv

object TrackPickerNoOp : () -> Unit {
    override fun invoke() {}
}
