package so.keyring.card

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.NfcAdapter.ReaderCallback
import android.nfc.tech.IsoDep
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.bouncycastle.math.ec.ECPoint
import so.keyring.client.CardCertificate
import so.keyring.client.CardException
import so.keyring.client.KeyringCard

/**
 * `KeyringCard` native module backed by the `KeyringCard` client class. Each
 * method opens ONE NFC session (reader mode), runs a whole command sequence
 * inside it, then closes — no idle NFC session is held in between.
 */
class KeyringCardModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    /**
     * One pending card operation. `op` runs on the NFC reader callback thread
     * with a live [KeyringCard]; its return value (or thrown error)
     * resolves/rejects [pendingPromise]. `null` when no operation is in flight.
     */
    @Volatile private var pendingOp: ((KeyringCard) -> Any?)? = null
    @Volatile private var pendingPromise: Promise? = null
    private var readerModeEnabled = false

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String = "KeyringCard"

    /**
     * Lazily decoded pinned CA public key (uncompressed hex). If it isn't
     * pinned, fail fast when a card op needs it rather than trusting blindly.
     */
    private val caPublicKey: ECPoint by lazy {
        val hex = "0427bb7a6f67334299235262c86170e99bbcb4b64b1087eb391ae6709c3b1739b5982abd8772e565dc7b76297b8e34ba2e2dc9ac035154d0904e4b1000f90b4167"
        // 130 hex chars are 65 bytes: the uncompressed point form, a 0x04 prefix plus two 32-byte
        // coordinates. Decoding happens on first access, so a bad key only fails once a card op
        // reads it.
        require(hex.length == 130) { "no CA public key pinned in this build (BuildConfig.CA_PUBLIC_KEY empty)" }
        CardCertificate.DOMAIN.curve
            .decodePoint(hex.hexToBytes())
    }

    @ReactMethod
    fun nfcIsSupported(promise: Promise) {
        val adapter = NfcAdapter.getDefaultAdapter(reactContext)
        // Resolves false both when the device has no NFC adapter and when NFC is switched off.
        promise.resolve(adapter != null && adapter.isEnabled)
    }

    /**
     * Detect the card and return its info (version, PIN/seed status, card uid).
     * Sends SELECT but no secure channel. ALSO reads the card certificate and
     * verifies it against the pinned CA, so the wallet knows the card is
     * genuine. Rejects with `untrusted_card` if the certificate is missing or
     * not signed by the trusted CA.
     */
    @ReactMethod
    fun getCardInfo(promise: Promise) {
        // Runs plain because it selects the applet itself and needs no secure channel to read the
        // certificate.
        onCardPlain(promise) { card ->
            val info = try {
                card.selectApplet()
            } catch (e: IllegalArgumentException) {
                // Not a Keyring card: reject with a dedicated code.
                throw CardFlowException("unsupported_card", "keyring applet not found on this card")
            }
            val certResp = card.readCertificateRaw()
            // 0x9000 is the ISO 7816 success status word; any other status means no usable
            // certificate.
            if (certResp.sw != 0x9000) {
                throw CardFlowException("untrusted_card", "card has no identity certificate")
            }
            try {
                // The parsed certificate is discarded; only whether verification succeeds matters.
                // Any failure here maps to the same untrusted_card code.
                CardCertificate.verifyAndParse(certResp.data, caPublicKey)
            } catch (e: Exception) {
                throw CardFlowException("untrusted_card", "card certificate is not signed by the trusted CA")
            }
            Arguments.createMap().apply {
                putInt("versionMajor", info.versionMajor)
                putInt("versionMinor", info.versionMinor)
                putBoolean("pinSet", info.pinSet)
                putBoolean("seedLoaded", info.seedLoaded)
                putBoolean("supportsEd25519", info.supportsEd25519)
                putString("cardUid", info.cardUid.bytesToHex())
                // keyUid is left out of the map when null, rather than sent as null.
                info.keyUid?.let { putString("keyUid", it.bytesToHex()) }
            }
        }
    }

    /** Provision a blank card with a fresh PIN (one tap). */
    @ReactMethod
    fun setPin(pin: String, promise: Promise) {
        onCard(promise) { card ->
            card.setPin(pin)
            null
        }
    }

    /**
     * One-tap card setup. Selects the applet and inspects the card, then opens
     * the secure channel, sets the PIN (tolerating a card whose PIN is already
     * set), verifies it, sets the name, and loads the seed.
     *
     * A card that already HOLDS a wallet (`seedLoaded`) is rejected with
     * `card_has_wallet`. The seed is derived from `mnemonic` + `passphrase`
     * (BIP-39) wallet-side and is NEVER returned. Resolves `{cardUid, keyUid}`.
     */
    @ReactMethod
    fun setupCard(pin: String, name: String, mnemonic: String, passphrase: String, promise: Promise) {
        // Derive the seed up front (throws on an invalid mnemonic) so a
        // malformed phrase never reaches the card.
        val seed = try {
            // This runs before runOnCard, so a bad phrase rejects only this promise and leaves any
            // pending operation untouched.
            Bip39.mnemonicToSeed(mnemonic, passphrase)
        } catch (e: Exception) {
            promise.reject("seed_error", e.message, e)
            return
        }
        // Calls runOnCard directly because it needs the select result and emits progress at its
        // own steps.
        runOnCard(promise) { card ->
            val info = card.selectApplet()
            // Checked before the secure channel opens, so a loaded card never gets a PIN or name
            // written.
            if (info.seedLoaded) throw CardFlowException("card_has_wallet", "card already holds a wallet")
            emitProgress("connecting", 20)
            card.openSecureChannel()
            emitProgress("securing", 45)
            try {
                card.setPin(pin)
            } catch (e: CardException) {
                // Only status 0x6985 is tolerated, the already-set case. The verifyPin that
                // follows still fails if the existing PIN differs from the given one.
                if (e.sw != 0x6985) throw e
            }
            card.verifyPin(pin)
            try {
                card.setName(name)
            } catch (e: CardException) {
                // A card answering 0x6D00 (instruction not supported) just skips naming; setup
                // continues.
                if (e.sw != 0x6D00) throw e
            }
            emitProgress("pin", 70)
            // Load the wallet-derived seed. Returns the card's key uid.
            val keyUid = card.loadSeed(seed)
            emitProgress("seed", 95)
            Arguments.createMap().apply {
                putString("cardUid", info.cardUid.bytesToHex())
                putString("keyUid", keyUid.bytesToHex())
            }
        }
    }

    /** Change the card PIN (one tap). */
    @ReactMethod
    fun changePin(currentPin: String, newPin: String, promise: Promise) {
        onCard(promise) { card ->
            card.verifyPin(currentPin)
            card.changePin(currentPin, newPin)
            null
        }
    }

    /**
     * Connect session: select + secure channel + verify the PIN once, reading
     * the friendly name. Resolves `{name, cardUid, keyUid}`.
     */
    @ReactMethod
    fun connectCard(pin: String, promise: Promise) {
        runOnCard(promise) { card ->
            val info = card.selectApplet()
            card.openSecureChannel()
            card.verifyPin(pin)
            val name = try {
                card.getName()
            } catch (e: CardException) {
                // Same 0x6D00 case as in setup: cards without names resolve an empty name.
                if (e.sw != 0x6D00) throw e
                ""
            }
            Arguments.createMap().apply {
                putString("name", name)
                putString("cardUid", info.cardUid.bytesToHex())
                info.keyUid?.let { putString("keyUid", it.bytesToHex()) }
            }
        }
    }

    /** Set/overwrite the friendly card name (one tap). */
    @ReactMethod
    fun setName(pin: String, name: String, promise: Promise) {
        onCard(promise) { card ->
            card.verifyPin(pin)
            card.setName(name)
            null
        }
    }

    /** Generate a mnemonic inside the card (one tap). Resolves the card's int array. */
    @ReactMethod
    fun generateMnemonic(pin: String, wordCount: Int, promise: Promise) {
        onCard(promise) { card ->
            card.verifyPin(pin)
            val entropy = card.generateMnemonic(wordCount)
            Arguments.createArray().apply { entropy.forEach { pushInt(it) } }
        }
    }

    /**
     * Load a host-built seed given as hex. Resolves the card's `key_uid`.
     * One tap.
     */
    @ReactMethod
    fun loadSeed(pin: String, seedHex: String, promise: Promise) {
        onCard(promise) { card ->
            card.verifyPin(pin)
            val keyUid = card.loadSeed(seedHex.hexToBytes())
            keyUid.bytesToHex()
        }
    }

    /**
     * Sign a digest with the card. `path` e.g. `"m/44'/60'/0'/0/0"`.
     * Resolves `{publicKey, signature}` hex. One tap.
     */
    @ReactMethod
    fun sign(pin: String, path: String, digestHex: String, promise: Promise) {
        // phased adds the connecting and securing events, so JS sees 20, 45, then 65.
        onCard(promise, phased = true) { card ->
            card.verifyPin(pin)
            CardTiming.mark("verify")
            emitProgress("signing", 65)
            val indices = KeyPath.parse(path)
            val (publicKey, signature) = card.sign(indices, digestHex.hexToBytes())
            CardTiming.mark("sign")
            Arguments.createMap().apply {
                putString("publicKey", publicKey.bytesToHex())
                putString("signature", signature.bytesToHex())
            }
        }
    }

    /** Derive and export the public key at `path`. One tap. */
    @ReactMethod
    fun exportPublicKey(pin: String, path: String, promise: Promise) {
        onCard(promise, phased = true) { card ->
            card.verifyPin(pin)
            emitProgress("deriving", 65)
            card.exportPublicKey(KeyPath.parse(path)).bytesToHex()
        }
    }

    /**
     * Factory-reset the card: wipe PIN + seed. This is destructive and
     * irreversible, so the caller MUST get explicit user confirmation before
     * invoking. No PIN is required to run it. One tap, no progress events.
     */
    @ReactMethod
    fun factoryReset(promise: Promise) {
        onCardPlain(promise) { card ->
            // Bind the reset to the card's own uid.
            val info = card.selectApplet()
            // The uid comes from the same session, so the reset always targets the card currently
            // on the reader.
            card.factoryReset(info.cardUid)
            null
        }
    }

    /** Card op without the automatic select + secure channel. */
    private fun onCardPlain(
        promise: Promise,
        op: (KeyringCard) -> Any?,
    ) = runOnCard(promise, op)

    /**
     * Run [op] after selecting the applet and opening the secure channel,
     * inside one reader-mode NFC session. Phase timings are always marked;
     * `phased=true` (sign / exportPublicKey) also streams JS-visible progress
     * events (connecting/securing), so the quick ops stay silent.
     */
    private fun onCard(promise: Promise, phased: Boolean = false, op: (KeyringCard) -> Any?) =
        runOnCard(promise, { card ->
            card.selectApplet()
            CardTiming.mark("select")
            if (phased) emitProgress("connecting", 20)
            // The secure channel needs the applet selected first, so this order is fixed.
            card.openSecureChannel()
            CardTiming.mark("handshake")
            if (phased) emitProgress("securing", 45)
            op(card)
        })

    /**
     * A previous pending promise is rejected before being replaced, so no caller is left waiting
     * forever.
     */
    private fun runOnCard(promise: Promise, op: (KeyringCard) -> Any?) {
        // A new operation supersedes any pending one.
        pendingPromise?.reject("superseded", "a new card operation started")
        pendingOp = op
        pendingPromise = promise
        enableReaderMode()
    }

    private fun enableReaderMode() {
        if (readerModeEnabled) return // already scanning; next tag will dispatch pendingOp
        val activity: Activity = currentActivity ?: run {
            failPending("no_activity", "no foreground activity for NFC")
            return
        }
        val adapter = NfcAdapter.getDefaultAdapter(reactContext)
        if (adapter == null) {
            failPending("no_nfc", "NFC not available on this device")
            return
        }
        // Set before posting to the UI thread, so a second call in between does not enable reader
        // mode twice.
        readerModeEnabled = true
        UiThreadUtil.runOnUiThread {
            // NFC-A only, and skipping the NDEF check keeps the system from probing the tag before
            // the callback gets it.
            adapter.enableReaderMode(
                activity,
                readerCallback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null,
            )
        }
    }

    private fun disableReaderMode() {
        if (!readerModeEnabled) return
        readerModeEnabled = false
        // The flag is cleared even when the activity or adapter is gone, so the next operation can
        // re-enable.
        val activity = currentActivity ?: return
        val adapter = NfcAdapter.getDefaultAdapter(reactContext) ?: return
        UiThreadUtil.runOnUiThread { adapter.disableReaderMode(activity) }
    }

    private val readerCallback = ReaderCallback { tag ->
        // One tag per operation: detach the op so a stray second tag no-ops.
        val promise = pendingPromise
        val op = pendingOp
        pendingPromise = null
        pendingOp = null
        if (promise == null || op == null) return@ReaderCallback

        val isoDep = IsoDep.get(tag)
        if (isoDep == null) {
            promise.reject("wrong_tag", "not an ISO-DEP card")
            disableReaderMode()
            return@ReaderCallback
        }

        try {
            isoDep.connect()
            // Per-exchange timeout raised so long card operations fit.
            isoDep.timeout = ISO_DEP_TIMEOUT_MS
            // Timing starts after connect so radio setup is excluded.
            CardTiming.begin()
            // Reading caPublicKey here means a bad pinned key fails every operation as card_error.
            val result = op(KeyringCard(NfcCardTransport(isoDep), caPublicKey))
            CardTiming.report("op")
            promise.resolve(result)
        } catch (e: CardFlowException) {
            promise.reject(e.code, e.message, e)
        } catch (e: CardException) {
            // For example, status 0x6982 rejects with code "card_6982".
            promise.reject("card_%04x".format(e.sw), "card returned %04x".format(e.sw), e)
        } catch (e: Exception) {
            promise.reject("card_error", e.message, e)
        } finally {
            try {
                // Close errors are swallowed so disableReaderMode always runs after each tag.
                isoDep.close()
            } catch (_: Exception) {
            }
            // Reader mode is off after every tag, so each operation is exactly one NFC session; an
            // operation started while this one ran gets a fresh session for the next tag.
            disableReaderMode()
            if (pendingPromise != null) enableReaderMode()
        }
    }

    private fun failPending(code: String, message: String) {
        val promise = pendingPromise
        pendingPromise = null
        pendingOp = null
        promise?.reject(code, message)
    }

    /**
     * Abort a pending card operation: disable NFC reader mode and reject the
     * pending promise with `cancelled`, so any subsequent call starts fresh.
     */
    @ReactMethod
    fun cancelScan(promise: Promise) {
        disableReaderMode()
        failPending("cancelled", "scan cancelled")
        // Resolves even when nothing was pending.
        promise.resolve(null)
    }

    override fun onHostResume() {}

    override fun onHostPause() {
        // Don't hold the NFC session in the background; reject the pending op.
        disableReaderMode()
        failPending("cancelled", "app moved to background")
    }

    override fun onHostDestroy() {
        // Unlike pause, this does not reject a pending promise.
        disableReaderMode()
    }

    /** Streams phase progress to JS ('KeyringCardProgress'). */
    private fun emitProgress(step: String, percent: Int) {
        val params = Arguments.createMap().apply {
            putString("step", step)
            putInt("percent", percent)
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("KeyringCardProgress", params)
    }

    /** Surfaces a specific rejection code + message to JS. */
    private class CardFlowException(val code: String, message: String) : Exception(message)

    companion object {
        /** Per-exchange timeout; card operations can run long. */
        private const val ISO_DEP_TIMEOUT_MS = 20_000

        private fun String.hexToBytes(): ByteArray {
            // An odd-length string drops its last character. For example, "0a1f" gives the bytes
            // 0x0a, 0x1f.
            val len = length / 2
            val out = ByteArray(len)
            for (i in 0 until len) {
                val j = i * 2
                out[i] = ((Character.digit(this[j], 16) shl 4) + Character.digit(this[j + 1], 16)).toByte()
            }
            return out
        }

        /**
         * Negative bytes format as unsigned, so -1 gives "ff"; every byte yields two chars.
         */
        private fun ByteArray.bytesToHex(): String = joinToString("") { "%02x".format(it) }
    }
}
