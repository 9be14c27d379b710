package so.keyring.card

import android.nfc.tech.IsoDep
import so.keyring.client.CardTransport
import so.keyring.client.CommandApdu
import so.keyring.client.ResponseApdu

/**
 * [CardTransport] over Android NFC IsoDep. Assumes the caller has already
 * `isoDep.connect()`ed the tag.
 */
class NfcCardTransport(private val isoDep: IsoDep) : CardTransport {
    /**
     * transceive blocks up to isoDep.timeout and throws IOException if the tag is lost, which the
     * reader callback rejects as card_error.
     */
    override fun transmit(command: CommandApdu): ResponseApdu =
        ResponseApdu(isoDep.transceive(command.toBytes()))
}
