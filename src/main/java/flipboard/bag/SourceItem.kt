/*
 * Holds one source row's display data and its mutable selected flag, which row taps toggle.
 */
package flipboard.bag

import flipboard.model.Image

internal class SourceItem(
        internal val remoteId: String,
        internal val title: String,
        internal val subtitle: String?,
        internal val image: Image?,
        internal val notMagazine: Boolean,
        internal var selected: Boolean = false)
