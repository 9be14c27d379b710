/*
 * Runs the card module as an app would host it, under Robolectric. It turns NFC on, resumes an
 * activity and gets the module from KeyringCardPackage. It routes the shadowed ISO-DEP link to a
 * StandInCard, then starts calls and dispatches a mock tag so that each promise settles and
 * Printing reports it. Because the example card carries no pinned signature, the tapped calls are
 * expected to be rejected. It ends by writing a ConfirmPaymentException into a buffer sized by its
 * converter and reading it back, then printing the class, message and byte count.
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
import com.facebook.react.bridge.WritableMap
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowNfcAdapter
import so.keyring.standin.ShadowCardIsoDep
import so.keyring.standin.StandInCard
import uniffi.yttrium_wcpay.ConfirmPaymentException
import uniffi.yttrium_wcpay.FfiConverterTypeConfirmPaymentError

/**
 * Hosts the module as an app would, on a Robolectric activity, and taps the stand-in card through
 * NFC. Run it with `mvn -q test -Dtest=KeyringCardExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCardIsoDep::class])
class KeyringCardExample {
    /** Prints how each call's promise is settled. */
    private class Printing(private val call: String) : Promise {
        /**
         * A WritableMap result is printed as its hash map; any other value, null included, is
         * printed as it stands.
         */
        override fun resolve(value: Any?) = println("$call resolved: ${(value as? WritableMap)?.toHashMap() ?: value}")
        override fun reject(code: String, message: String?) = println("$call rejected: $code ($message)")
        /**
         * The throwable is dropped, so both reject forms print the same line.
         */
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    }

    @Test
    fun run() {
        // The host's part: NFC on, an activity in front, the module from the app's package list.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val context = ReactApplicationContext(activity.application)
        // Gives the context a current activity; KeyringCardModuleTest shows a call refused as
        // no_activity once the host is destroyed.
        context.onHostResume(activity)
        // single() throws unless the package lists exactly one module, which KeyringCardPackage
        // does.
        val module = KeyringCardPackage().createNativeModules(context).single() as KeyringCardModule
        val adapter = NfcAdapter.getDefaultAdapter(context)
        shadowOf(adapter).setEnabled(true)
        // From here every APDU sent over IsoDep goes to this card's transmit.
        ShadowCardIsoDep.card = StandInCard()::transmit
        // A mock tag with a four-byte id, offering only ISO-DEP, with one empty extras bundle for
        // that technology.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)

        // No tag is dispatched for this call, so its promise settles from the adapter state alone.
        module.nfcIsSupported(Printing("nfcIsSupported"))
        // The stand-in card is not signed by the pinned CA, so the module refuses it.
        for ((name, call) in listOf<Pair<String, (Promise) -> Unit>>(
            "getCardInfo" to module::getCardInfo,
            "factoryReset" to module::factoryReset,
        )) {
            // Order matters: the call starts first and the looper is drained so the module waits
            // for a tag, then the tag is dispatched and draining again lets the promise settle
            // before the next call starts.
            call(Printing(name))
            idleMainLooper()
            println("card tapped")
            shadowOf(adapter).dispatchTagDiscovered(tag)
            idleMainLooper()
        }

        val error = ConfirmPaymentException.PaymentExpired("payment 42 expired")
        val buf = ByteBuffer.allocate(FfiConverterTypeConfirmPaymentError.allocationSize(error).toInt())
        FfiConverterTypeConfirmPaymentError.write(error, buf)
        // write fills the buffer exactly to allocationSize; flip sets the limit to the bytes
        // written and the position back to zero, so read starts at the first byte, and limit()
        // later prints that byte count.
        buf.flip()
        val back = FfiConverterTypeConfirmPaymentError.read(buf)
        println("Pay error written: ${error.javaClass.simpleName}(${error.v1}), ${buf.limit()} bytes")
        println("Pay error read back: ${back.javaClass.simpleName}(${back.message})")
    }
}
