package so.keyring.client

/**
 * The byte channel to a card: a simple blocking exchange.
 */
fun interface CardTransport {
    /** Send one APDU, return the card's response (data + status word). */
    fun transmit(command: CommandApdu): ResponseApdu
}
