/*
 * Drives KeyringCardModule through its React Native promises under Robolectric, with NFC enabled,
 * a resumed activity and the ISO-DEP link shadowed onto a StandInCard. A typical test starts a
 * module call and drains the main looper so the module waits for a tag. It then dispatches a mock
 * tag and drains again, while Outcome records how the promise settled. newModule swaps the
 * module's lazily loaded CA key for the card's own CA so the card's certificate is accepted;
 * newModule(null) keeps the pinned key. The tests check results, progress events and the reject
 * codes for PIN errors, cancellation, superseding and missing hardware.
 */
package so.keyring.card

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.math.BigInteger
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.math.ec.ECPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowNfcAdapter
import so.keyring.client.hex
import so.keyring.standin.ShadowCardIsoDep
import so.keyring.standin.StandInCard

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCardIsoDep::class])
class KeyringCardModuleTest {
    /**
     * JUnit builds a new instance per test, so each test gets a blank card, while state written by
     * setup or setPin carries into that test's later taps.
     */
    private val card = StandInCard()
    private lateinit var context: ReactApplicationContext
    private lateinit var module: KeyringCardModule

    /** Records how a call's promise was settled. */
    private class Outcome : Promise {
        var value: Any? = null
        var code: String? = null
        /**
         * Counts resolve and reject together, so a test can check that a promise settled exactly
         * once.
         */
        var settled = 0
        override fun resolve(value: Any?) { this.value = value; settled++ }
        override fun reject(code: String, message: String?) { this.code = code; settled++ }
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        /**
         * Throws if the promise was rejected, never settled, or resolved with something other than
         * a map.
         */
        val map get() = (value as WritableMap).toHashMap()
    }

    @Before
    fun setUp() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context = ReactApplicationContext(app)
        context.onHostResume(activity)
        // Every test starts with a module trusting this card's CA; tests that need the pinned CA
        // replace it through newModule(null).
        module = newModule(card.caPublicKey)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        ShadowCardIsoDep.card = card::transmit
    }

    /** The module from its package; with a CA, trusting that CA in place of the pinned one. */
    private fun newModule(ca: ECPoint?): KeyringCardModule {
        val module = KeyringCardPackage().createNativeModules(context).single() as KeyringCardModule
        if (ca != null) {
            // Kotlin names the backing field of a by-lazy property caPublicKey as
            // caPublicKey$delegate, and lazyOf(ca) puts an already initialised Lazy there, so the
            // module sees ca on first use. Renaming the property or dropping by lazy breaks this
            // reflection.
            KeyringCardModule::class.java.getDeclaredField("caPublicKey\$delegate")
                .apply { isAccessible = true }.set(module, lazyOf(ca))
        }
        return module
    }

    /** Starts [call], then taps a tag whose ISO-DEP link answers with [tag]. */
    private fun tap(tag: ((ByteArray) -> ByteArray)? = card::transmit, call: (Promise) -> Unit): Outcome {
        val outcome = Outcome()
        call(outcome)
        idleMainLooper()
        // With a null tag the call is only started, for calls that settle without a card or are
        // meant to stay pending.
        if (tag != null) {
            // The handler is set before dispatch and stays set for later taps in the same test, so
            // a tag answering other than the card affects what follows.
            ShadowCardIsoDep.card = tag
            val nfcTag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
            shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(nfcTag)
            idleMainLooper()
        }
        return outcome
    }

    /**
     * Throws through map if getCardInfo was rejected.
     */
    private fun info() = tap { module.getCardInfo(it) }.map

    private fun setUpCard(pin: String = PIN, name: String = "Alice") =
        tap { module.setupCard(pin, name, MNEMONIC, "", it) }

    /**
     * Takes every event recorded so far as a step and percent pair, failing on any event not named
     * KeyringCardProgress; a test with earlier calls must drop their events first.
     */
    private fun progress() = context.emittedEvents.map { (name, data) ->
        assertEquals("KeyringCardProgress", name)
        (data as WritableMap).toHashMap().let { it["step"] to it["percent"] }
    }

    @Test
    fun nfcIsSupported() {
        // Settles without a tag: true while the adapter is enabled, false after setEnabled(false).
        assertEquals(true, tap(null) { module.nfcIsSupported(it) }.value)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false)
        assertEquals(false, tap(null) { module.nfcIsSupported(it) }.value)
    }

    @Test
    fun getCardInfo() {
        val info = info()
        assertEquals(1, info["versionMajor"])
        assertEquals(0, info["versionMinor"])
        assertEquals(false, info["pinSet"])
        assertEquals(false, info["seedLoaded"])
        assertEquals(false, info["supportsEd25519"])
        assertEquals(card.cardUid.hex(), info["cardUid"])
        // While no seed is loaded, keyUid is left out of the map rather than set to null.
        assertFalse(info.containsKey("keyUid"))
    }

    @Test
    fun getCardInfoRejectsUntrustedAndUnsupportedCards() {
        // With the pinned CA, this card's self-made certificate fails as untrusted_card.
        module = newModule(null)
        assertEquals("untrusted_card", tap { module.getCardInfo(it) }.code)
        // This tag answers every APDU with status 6A82, the word StandInCard gives for an unknown
        // applet; the module reports it as unsupported_card.
        assertEquals("unsupported_card", tap({ byteArrayOf(0x6A, 0x82.toByte()) }) { module.getCardInfo(it) }.code)
    }

    @Test
    fun setupCard() {
        val result = setUpCard().map
        assertEquals(card.cardUid.hex(), result["cardUid"])
        // Both step names and percents are pinned, so changing either in the module means changing
        // this list.
        assertEquals(listOf("connecting" to 20, "securing" to 45, "pin" to 70, "seed" to 95), progress())
        val info = info()
        assertEquals(true, info["pinSet"])
        assertEquals(true, info["seedLoaded"])
        assertEquals(result["keyUid"], info["keyUid"])
        // A second setup on a card that already has a PIN and seed is refused as card_has_wallet.
        assertEquals("card_has_wallet", setUpCard().code)
    }

    @Test
    fun setPinThenChangePin() {
        assertEquals(1, tap { module.setPin(PIN, it) }.settled)
        assertEquals(true, info()["pinSet"])
        assertNull(tap { module.changePin(PIN, "5678", it) }.code)
        // The old PIN is now wrong. StandInCard answers 0x63C0 ORed with the tries left, which is
        // 3 minus 1, so 0x63C2, and the test expects the code card_63c2.
        assertEquals("card_63c2", tap { module.connectCard(PIN, it) }.code)
        // A right PIN puts StandInCard's tries back to three.
        assertNull(tap { module.connectCard("5678", it) }.code)
    }

    @Test
    fun connectCardAndSetName() {
        val setup = setUpCard().map
        val connected = tap { module.connectCard(PIN, it) }.map
        assertEquals(mapOf("name" to "Alice", "cardUid" to setup["cardUid"], "keyUid" to setup["keyUid"]), connected)
        assertNull(tap { module.setName(PIN, "Bob's card", it) }.code)
        assertEquals("Bob's card", tap { module.connectCard(PIN, it) }.map["name"])
        // A 33-character name gives card_error. StandInCard stores any name it is sent, so this
        // refusal does not come from the card.
        assertEquals("card_error", tap { module.setName(PIN, "x".repeat(33), it) }.code)
    }

    @Test
    fun generateMnemonicAndLoadSeed() {
        tap { module.setPin(PIN, it) }
        // The result holds word indices, not words.
        val words = (tap { module.generateMnemonic(PIN, 24, it) }.value as WritableArray).toArrayList()
        assertEquals(24, words.size)
        // Each index must fit in 11 bits, 0 to 2047.
        assertTrue(words.all { it as Int in 0..2047 })
        // "ab" repeated 64 times is 128 hex characters, a 64-byte seed; the value resolved is the
        // keyUid that getCardInfo reports next.
        val keyUid = tap { module.loadSeed(PIN, "ab".repeat(64), it) }.value
        assertEquals(info()["keyUid"], keyUid)
    }

    @Test
    fun signAndExportPublicKey() {
        setUpCard()
        // The log is cleared and the event count taken after setup, so the checks below see only
        // the sign call.
        ShadowLog.clear()
        val before = context.emittedEvents.size
        val digest = ByteArray(32) { it.toByte() }
        val signed = tap { module.sign(PIN, PATH, digest.hex(), it) }.map
        assertEquals(listOf("connecting" to 20, "securing" to 45, "signing" to 65), progress().drop(before))
        assertTrue(ShadowLog.getLogsForTag("KeyringTiming").isNotEmpty())

        // Verifies on secp256k1 with BouncyCastle: the signature is r then s, 32 bytes each, and
        // publicKey is a SEC-encoded point. ECDSASigner takes the digest as given, so the module
        // must sign it without hashing again.
        val k1 = SECNamedCurves.getByName("secp256k1").let { ECDomainParameters(it.curve, it.g, it.n, it.h) }
        val signature = hex(signed["signature"] as String)
        val verifier = ECDSASigner().apply {
            init(false, ECPublicKeyParameters(k1.curve.decodePoint(hex(signed["publicKey"] as String)), k1))
        }
        assertTrue(verifier.verifySignature(digest, BigInteger(1, signature.copyOf(32)), BigInteger(1, signature.copyOfRange(32, 64))))

        // Exporting on the same path gives the same key that sign returned.
        assertEquals(signed["publicKey"], tap { module.exportPublicKey(PIN, PATH, it) }.value)
        // A two-byte digest is refused as card_error.
        assertEquals("card_error", tap { module.sign(PIN, PATH, "abcd", it) }.code)
    }

    @Test
    fun factoryReset() {
        setUpCard()
        // factoryReset needs no PIN; it settles once and leaves the card with neither PIN nor
        // seed.
        assertEquals(1, tap { module.factoryReset(it) }.settled)
        val info = info()
        assertEquals(false, info["pinSet"])
        assertEquals(false, info["seedLoaded"])
    }

    @Test
    fun pendingCallIsCancelledSupersededOrRefused() {
        val cancelled = tap(null) { module.getCardInfo(it) }
        // cancelScan rejects the waiting call as cancelled and settles its own promise once.
        val cancel = tap(null) { module.cancelScan(it) }
        assertEquals("cancelled", cancelled.code)
        assertEquals(1, cancel.settled)

        val paused = tap(null) { module.getCardInfo(it) }
        // Pausing the host also cancels a waiting call.
        context.onHostPause()
        assertEquals("cancelled", paused.code)

        val first = tap(null) { module.getCardInfo(it) }
        // Starting a call while another waits rejects the first as superseded, and the tag then
        // serves the second.
        val second = tap { module.getCardInfo(it) }
        assertEquals("superseded", first.code)
        assertEquals(card.cardUid.hex(), second.map["cardUid"])

        context.onHostDestroy()
        // Without an activity the call is refused as no_activity; with one again but no NFC
        // hardware, as no_nfc. setUp turns the hardware back on before each test.
        assertEquals("no_activity", tap(null) { module.getCardInfo(it) }.code)
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals("no_nfc", tap(null) { module.getCardInfo(it) }.code)
    }

    @Test
    fun callStartedWhileAnotherRunsIsServedByTheNextTag() {
        val second = Outcome()
        var started = false
        // On the first APDU of the first tap, the handler starts a second getCardInfo while the
        // first is still talking to the card. The second stays pending, with settled 0, and reader
        // mode stays on.
        val first = tap({ apdu ->
            if (!started) module.getCardInfo(second).also { started = true }
            card.transmit(apdu)
        }) { module.getCardInfo(it) }
        assertEquals(card.cardUid.hex(), first.map["cardUid"])
        assertEquals(0, second.settled)
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(context)).isInReaderMode)
        // An empty call starts nothing, so this tap only delivers a tag to the pending second
        // call.
        tap(call = {})
        assertEquals(card.cardUid.hex(), second.map["cardUid"])
    }

    /**
     * %02x on a Byte formats it unsigned, so the byte 0xAB gives ab, not a negative number.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private companion object {
        const val PIN = "1234"
        const val PATH = "m/44'/60'/0'/0/0"
        const val MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    }
}
