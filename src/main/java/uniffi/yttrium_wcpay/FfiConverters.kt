package uniffi.yttrium_wcpay

import java.nio.ByteBuffer

/**
 * Maps a Kotlin value to and from its form in a Rust buffer. allocationSize gives the bytes that
 * write puts in for the same value.
 */
public interface FfiConverterRustBuffer<KotlinType> {
    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)
}

/**
 * A string as a 4-byte big-endian length, then that many UTF-8 bytes.
 */
public object FfiConverterString : FfiConverterRustBuffer<String> {
    override fun read(buf: ByteBuffer): String {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    override fun allocationSize(value: String): ULong =
        4UL + value.toByteArray(Charsets.UTF_8).size.toULong()

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}
