package streams

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies all bytes from this stream to [out] and returns the number of bytes copied.
 * Buffer size defaults to 8 KB.
 */
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    // bufferSize must be greater than 0. With an empty buffer, read returns 0 and the loop never
    // reaches -1.
    val buffer = ByteArray(bufferSize)
    var total = 0L
    var n = this.read(buffer)
    // A read of 0 bytes writes nothing and keeps looping. Only -1 ends the copy. The total is a
    // Long, so counts past 2 GB fit.
    while (n >= 0) {
        out.write(buffer, 0, n)
        total += n
        n = this.read(buffer)
    }
    return total
}

/**
 * Iterator over bytes of this buffered input stream.
 */
fun BufferedInputStream.iterator(): ByteIterator {
    return ByteStreamIterator(this)
}

/**
 * Reads the remaining bytes of this [InputStream] fully into a byte array.
 * Use [estimatedSize] to pre-size the output buffer when you know the payload size.
 * The stream is not closed by this function.
 */
fun InputStream.readBytes(estimatedSize: Int = 8192): ByteArray {
    // available() is only a sizing hint. For example, an estimate of 100 with 4096 available
    // starts at 4096, and the buffer still grows past either value.
    val buffer = java.io.ByteArrayOutputStream(maxOf(estimatedSize, this.available()))
    this.copyTo(buffer)
    return buffer.toByteArray()
}

/**
 * Reads the remaining bytes of this [InputStream] fully into a byte array.
 * The stream is not closed by this function.
 */
fun InputStream.readBytes(): ByteArray {
    val buffer = ByteArrayOutputStream(maxOf(8192, this.available()))
    this.copyTo(buffer)
    return buffer.toByteArray()
}
