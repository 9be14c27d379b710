// Stand-in for the NFC link to a card under Robolectric; not part of the library.
package so.keyring.standin

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/**
 * Hands each APDU that goes to an [IsoDep] to [card], whatever the caller put there. Register it
 * with `@Config(shadows = [ShadowCardIsoDep::class])`.
 */
@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        (card ?: error("no card on the reader")).invoke(data)

    companion object {
        /** The card on the reader: raw command APDU in, raw response with its status word out. */
        @JvmStatic
        var card: ((ByteArray) -> ByteArray)? = null
    }
}
