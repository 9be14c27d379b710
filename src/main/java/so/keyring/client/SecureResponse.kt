package so.keyring.client

/** Unwrapped response from the in-channel applet. */
class SecureResponse(val sw: Int, val data: ByteArray)
