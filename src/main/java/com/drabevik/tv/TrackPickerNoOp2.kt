/*
 * File-private callback that does nothing when invoked.
 */
package com.drabevik.tv

private object TrackPickerNoOp2 : () -> Unit {
    override fun invoke() {}
}
