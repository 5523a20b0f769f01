/*
 * Gathers hashing, HMAC, symmetric ciphers, RSA and text encodings from the utilcode EncryptUtils
 * and EncodeUtils behind one Kotlin object. Each method hands its arguments to the matching
 * library call and returns the result, converting it with toString in three places. Nothing is
 * stored, so calls can happen in any order and from any thread. Nullable String and File
 * parameters are forced non-null with !!, so a null throws before the library runs. The two
 * exceptions are htmlEncode, which swaps null for an empty sequence, and decryptHexStringRSA,
 * which forwards its transformation unchecked. Most operations come as raw bytes plus variants
 * ending in 2String/ToString, 2Base64 or 2HexString that encode the result.
 */
package com.renvora.plugin.ops

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.EncryptUtils
import java.io.File

/**
 * 对utilsCode的EncryptUtils & EncodeUtils的封装
 */
object EncryptOps {

    /**
     * Same call as encryptMD5ToString(String). A null input fails at the !! check with an exception
     * before the library is reached, and so does every other String? parameter here that is
     * checked with !!.
     */
    fun md5(input: String?): String {
       return EncryptUtils.encryptMD5ToString(input!!)
    }

    /**
     * RC4 is a stream cipher that XORs data with a keystream built from key, so the output is as
     * long as the input. Running rc4 again with the same key on the output gives back the original
     * bytes, so this one method also decrypts.
     */
    fun rc4(data: ByteArray, key: ByteArray): ByteArray{
        return EncryptUtils.rc4(data, key)
    }

    /**
     * The result is Base64 text held as bytes, four for each started group of three input bytes:
     * 10 input bytes give 4 * ceil(10 / 3) = 16 output bytes.
     */
    fun base64Encode(input: ByteArray): ByteArray {
        return EncodeUtils.base64Encode(input)
    }

    /**
     * The String overload only differs from the ByteArray one in taking text. A null input fails
     * at the !! check.
     */
    fun base64Encode(input: String?): ByteArray {
        return EncodeUtils.base64Encode(input!!)
    }

    /**
     * Uses the same encoding as base64Encode(ByteArray) but returns a String, so 10 input bytes
     * become a 16-character string.
     */
    fun base64Encode2String(input: ByteArray): String {
        return EncodeUtils.base64Encode2String(input)
    }

    /**
     * Reverses base64Encode: the 16 bytes from the 10-byte example decode back to the original 10.
     */
    fun base64Decode(input: ByteArray): ByteArray {
        return EncodeUtils.base64Decode(input)
    }

    /**
     * Null input fails at the !! check. Any other input is decoded by the library as given.
     */
    fun base64Decode(input: String?): ByteArray {
        return EncodeUtils.base64Decode(input!!)
    }

    fun urlEncode(input: String?): String {
        // The library picks the charset here. Use the two-argument overload to fix one, so that
        // urlDecode can be given the same charset.
        return EncodeUtils.urlEncode(input!!)
    }

    /**
     * charset is checked too, so a null charset throws rather than falling back to the
     * single-argument overload.
     */
    fun urlEncode(input: String?, charset: String?): String {
        return EncodeUtils.urlEncode(input!!, charset!!)
    }

    fun urlDecode(input: String?): String {
        // toString gives the declared String return type whatever CharSequence type the library
        // returns.
        return EncodeUtils.urlDecode(input!!).toString()
    }

    fun urlDecode(input: String?, charset: String?): String {
        // Decode with the charset used when encoding. Percent-escaped bytes read in a different
        // charset can turn multi-byte characters into other characters.
        return EncodeUtils.urlDecode(input!!, charset!!).toString()
    }

    fun htmlEncode(sequence: CharSequence?): String {
        // This is the only nullable parameter in the object that is not forced with !!. A null
        // sequence is replaced by an empty one instead of throwing.
        return EncodeUtils.htmlEncode(sequence ?: "")
    }

    fun htmlDecode(input: String?): String {
        // toString converts the library's CharSequence result to the String return type.
        return EncodeUtils.htmlDecode(input!!).toString()
    }

    fun binaryEncode(input: String?): String {
        return EncodeUtils.binaryEncode(input!!)
    }

    /**
     * Takes text in the form binaryEncode produces and reverses it.
     */
    fun binaryDecode(input: String?): String {
        return EncodeUtils.binaryDecode(input!!)
    }

    /**
     * An MD2 digest is 16 bytes whatever the input length.
     */
    fun encryptMD2(input: ByteArray): ByteArray {
        return EncryptUtils.encryptMD2(input)
    }

    fun encryptMD2ToString(input: ByteArray): String {
        // Hex form of the 16-byte MD2 digest, two characters per byte, so 32 characters.
        return EncryptUtils.encryptMD2ToString(input)
    }

    fun encryptMD2ToString(input: String?): String {
        return EncryptUtils.encryptMD2ToString(input!!)
    }

    fun encryptMD5(input: ByteArray): ByteArray {
        // Returns the 16-byte MD5 digest. The ToString overloads give the same digest as 32 hex
        // characters.
        return EncryptUtils.encryptMD5(input)
    }

    /**
     * A null file fails at the !! check. A path or file that cannot be read is handled by the library.
     */
    fun encryptMD5File2String(file: File?): String {
        return EncryptUtils.encryptMD5File2String(file!!)
    }

    fun encryptMD5File2String(filePath: String?): String {
        // Path form of the File overload. A null path fails at !! before any file is touched.
        return EncryptUtils.encryptMD5File2String(filePath!!)
    }

    fun encryptMD5FileToString(filePath: String?): String {
        // Makes the same library call as encryptMD5File2String(String), so both names give
        // identical results for the same path.
        return EncryptUtils.encryptMD5File2String(filePath!!)
    }

    /**
     * Same call as encryptMD5File2String(File). A null file fails at the !! check.
     */
    fun encryptMD5FileToString(file: File?): String {
        return EncryptUtils.encryptMD5File2String(file!!)
    }

    fun encryptMD5File(filePath: String?): ByteArray {
        // Returns the raw 16-byte digest of the file contents. The File2String forms return the
        // same digest as 32 hex characters.
        return EncryptUtils.encryptMD5File(filePath!!)
    }

    fun encryptMD5File(file: File?): ByteArray {
        return EncryptUtils.encryptMD5File(file!!)
    }

    fun encryptMD5ToString(input: ByteArray): String {
        return EncryptUtils.encryptMD5ToString(input)
    }

    fun encryptMD5ToString(input: String?): String {
        // Makes the same call as md5(String), so the two give equal results.
        return EncryptUtils.encryptMD5ToString(input!!)
    }

    /**
     * Both data and salt are checked with !!, so a null in either argument throws.
     */
    fun encryptMD5ToString(data: String?, salt: String?): String {
        return EncryptUtils.encryptMD5ToString(data!!, salt!!)
    }

    fun encryptMD5ToString(data: ByteArray, salt: ByteArray): String {
        // Both arrays have non-null types, so they reach the library without a !! check.
        return EncryptUtils.encryptMD5ToString(data, salt)
    }

    fun encryptSHA1(input: ByteArray): ByteArray {
        // A SHA-1 digest is 20 bytes. The ToString forms give it as 40 hex characters.
        return EncryptUtils.encryptSHA1(input)
    }

    fun encryptSHA1ToString(input: ByteArray): String {
        return EncryptUtils.encryptSHA1ToString(input)
    }

    fun encryptSHA1ToString(input: String?): String {
        return EncryptUtils.encryptSHA1ToString(input!!)
    }

    fun encryptSHA224(input: ByteArray): ByteArray {
        // A SHA-224 digest is 28 bytes, which is 56 hex characters in the ToString forms.
        return EncryptUtils.encryptSHA224(input)
    }

    fun encryptSHA224ToString(input: ByteArray): String {
        return EncryptUtils.encryptSHA224ToString(input)
    }

    fun encryptSHA224ToString(input: String?): String {
        return EncryptUtils.encryptSHA224ToString(input!!)
    }

    fun encryptSHA256(input: ByteArray): ByteArray {
        // A SHA-256 digest is 32 bytes, which is 64 hex characters in the ToString forms.
        return EncryptUtils.encryptSHA256(input)
    }

    fun encryptSHA256ToString(input: ByteArray): String {
        return EncryptUtils.encryptSHA256ToString(input)
    }

    fun encryptSHA256ToString(input: String?): String {
        return EncryptUtils.encryptSHA256ToString(input!!)
    }

    fun encryptSHA384(input: ByteArray): ByteArray {
        // A SHA-384 digest is 48 bytes, which is 96 hex characters.
        return EncryptUtils.encryptSHA384(input)
    }

    fun encryptSHA384ToString(input: ByteArray): String {
        return EncryptUtils.encryptSHA384ToString(input)
    }

    fun encryptSHA384ToString(input: String?): String {
        return EncryptUtils.encryptSHA384ToString(input!!)
    }

    fun encryptSHA512(input: ByteArray): ByteArray {
        // A SHA-512 digest is 64 bytes, which is 128 hex characters.
        return EncryptUtils.encryptSHA512(input)
    }

    fun encryptSHA512ToString(input: ByteArray): String {
        return EncryptUtils.encryptSHA512ToString(input)
    }

    fun encryptSHA512ToString(data: String?): String {
        // The parameter is named data rather than input, but the null handling matches the other
        // SHA String overloads.
        return EncryptUtils.encryptSHA512ToString(data!!)
    }

    fun encryptHmacMD5(data: ByteArray, key: ByteArray): ByteArray {
        // Equal data and key always give the same 16-byte tag. A holder of the shared key can
        // therefore recompute the tag and compare it.
        return EncryptUtils.encryptHmacMD5(data, key)
    }

    fun encryptHmacMD5ToString(data: ByteArray, key: ByteArray): String {
        return EncryptUtils.encryptHmacMD5ToString(data, key)
    }

    /**
     * As in the other String HMAC overloads, both data and key are checked with !! and a null in either
     * throws.
     */
    fun encryptHmacMD5ToString(data: String?, key: String?): String {
        return EncryptUtils.encryptHmacMD5ToString(data!!, key!!)
    }

    fun encryptHmacSHA1(data: ByteArray, key: ByteArray): ByteArray {
        // An HMAC-SHA1 tag is 20 bytes, the length of a SHA-1 digest.
        return EncryptUtils.encryptHmacSHA1(data, key)
    }

    fun encryptHmacSHA1ToString(data: ByteArray, key: ByteArray): String {
        return EncryptUtils.encryptHmacSHA1ToString(data, key)
    }

    fun encryptHmacSHA1ToString(data: String?, key: String?): String {
        return EncryptUtils.encryptHmacSHA1ToString(data!!, key!!)
    }

    fun encryptHmacSHA224(data: ByteArray, key: ByteArray): ByteArray {
        return EncryptUtils.encryptHmacSHA224(data, key)
    }

    fun encryptHmacSHA224ToString(data: ByteArray, key: ByteArray): String {
        return EncryptUtils.encryptHmacSHA224ToString(data, key)
    }

    fun encryptHmacSHA224ToString(data: String?, key: String?): String {
        return EncryptUtils.encryptHmacSHA224ToString(data!!, key!!)
    }

    fun encryptHmacSHA256(data: ByteArray, key: ByteArray): ByteArray {
        // An HMAC-SHA256 tag is 32 bytes. The ToString forms give it as 64 hex characters.
        return EncryptUtils.encryptHmacSHA256(data, key)
    }

    fun encryptHmacSHA256ToString(data: ByteArray, key: ByteArray): String {
        return EncryptUtils.encryptHmacSHA256ToString(data, key)
    }

    fun encryptHmacSHA256ToString(data: String?, key: String?): String {
        return EncryptUtils.encryptHmacSHA256ToString(data!!, key!!)
    }

    fun encryptHmacSHA384(data: ByteArray, key: ByteArray): ByteArray {
        // An HMAC-SHA384 tag is 48 bytes.
        return EncryptUtils.encryptHmacSHA384(data, key)
    }

    fun encryptHmacSHA384ToString(data: ByteArray, key: ByteArray): String {
        return EncryptUtils.encryptHmacSHA384ToString(data, key)
    }

    fun encryptHmacSHA384ToString(data: String?, key: String?): String {
        return EncryptUtils.encryptHmacSHA384ToString(data!!, key!!)
    }

    fun encryptHmacSHA512(data: ByteArray, key: ByteArray): ByteArray {
        // An HMAC-SHA512 tag is 64 bytes, which is 128 hex characters.
        return EncryptUtils.encryptHmacSHA512(data, key)
    }

    fun encryptHmacSHA512ToString(data: ByteArray, key: ByteArray): String {
        return EncryptUtils.encryptHmacSHA512ToString(data, key)
    }

    fun encryptHmacSHA512ToString(data: String?, key: String?): String {
        return EncryptUtils.encryptHmacSHA512ToString(data!!, key!!)
    }

    /**
     * The transformation is a JCA cipher string such as "AES/CBC/PKCS5Padding". The key and iv
     * must suit it, for example a 16-byte iv for CBC. A null transformation fails at the !! check.
     */
    fun encryptAES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        return EncryptUtils.encryptAES(data, key, transformation!!, iv)
    }

    fun decryptAES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // Needs the same key, transformation and iv as encryptAES. With PKCS5Padding, 20 plaintext
        // bytes encrypt to 32 and decrypt back to 20.
        return EncryptUtils.decryptAES(data, key, transformation!!, iv)
    }

    fun encryptAES2Base64(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // Encrypts as encryptAES does, then Base64-encodes the ciphertext: 32 ciphertext bytes
        // become 4 * ceil(32 / 3) = 44 bytes.
        return EncryptUtils.encryptAES2Base64(data, key, transformation!!, iv)
    }

    fun encryptAES2HexString(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): String {
        // Hex form of the ciphertext, two characters per byte, so 32 bytes become 64 characters.
        return EncryptUtils.encryptAES2HexString(data, key, transformation!!, iv)
    }

    fun decryptBase64AES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // Takes bytes in the form encryptAES2Base64 returns. They are Base64-decoded and then
        // decrypted with the same key, transformation and iv.
        return EncryptUtils.decryptBase64AES(data, key, transformation!!, iv)
    }

    fun decryptHexStringAES(hexString: String?, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // Reverses encryptAES2HexString. A null hexString or transformation fails at !!.
        return EncryptUtils.decryptHexStringAES(hexString!!, key, transformation!!, iv)
    }

    fun encryptDES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // DES works on 8-byte blocks with an 8-byte key, so a CBC iv is 8 bytes. With
        // PKCS5Padding, 10 data bytes encrypt to 16.
        return EncryptUtils.encryptDES(data, key, transformation!!, iv)
    }

    fun decryptDES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        return EncryptUtils.decryptDES(data, key, transformation!!, iv)
    }

    fun encryptDES2Base64(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // The Base64 step matches the AES variant: 16 ciphertext bytes become 24 bytes.
        return EncryptUtils.encryptDES2Base64(data, key, transformation!!, iv)
    }

    fun encryptDES2HexString(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): String {
        return EncryptUtils.encryptDES2HexString(data, key, transformation!!, iv)
    }

    fun decryptBase64DES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        return EncryptUtils.decryptBase64DES(data, key, transformation!!, iv)
    }

    fun decryptHexStringDES(hexString: String?, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        return EncryptUtils.decryptHexStringDES(hexString!!, key, transformation!!, iv)
    }

    fun encrypt3DES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // The DESede key is 24 bytes, three 8-byte DES keys. Blocks and a CBC iv stay 8 bytes.
        return EncryptUtils.encrypt3DES(data, key, transformation!!, iv)
    }

    fun decrypt3DES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        return EncryptUtils.decrypt3DES(data, key, transformation!!, iv)
    }

    fun encrypt3DES2Base64(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        return EncryptUtils.encrypt3DES2Base64(data, key, transformation!!, iv)
    }

    fun encrypt3DES2HexString(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): String {
        return EncryptUtils.encrypt3DES2HexString(data, key, transformation!!, iv)
    }

    fun decryptBase64_3DES(data: ByteArray, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        // Takes bytes in the form encrypt3DES2Base64 returns, with the same key, transformation
        // and iv.
        return EncryptUtils.decryptBase64_3DES(data, key, transformation!!, iv)
    }

    fun decryptHexString3DES(hexString: String?, key: ByteArray, transformation: String?, iv: ByteArray): ByteArray {
        return EncryptUtils.decryptHexString3DES(hexString!!, key, transformation!!, iv)
    }

    fun encryptRSA(data: ByteArray, key: ByteArray, keyType: Int, transformation: String?): ByteArray {
        // keyType and transformation are forwarded unchanged. This object does not read keyType
        // itself.
        return EncryptUtils.encryptRSA(data, key, keyType, transformation!!)
    }

    fun decryptRSA(data: ByteArray, key: ByteArray, keyType: Int, transformation: String?): ByteArray {
        // Decrypt with the key paired to the one used in encryptRSA, along with the same keyType
        // and transformation.
        return EncryptUtils.decryptRSA(data, key, keyType, transformation!!)
    }

    fun encryptRSA2Base64(data: ByteArray, key: ByteArray, keyType: Int, transformation: String?): ByteArray {
        // Base64 output of encryptRSA. decryptBase64RSA takes this form back.
        return EncryptUtils.encryptRSA2Base64(data, key, keyType, transformation!!)
    }

    fun decryptBase64RSA(data: ByteArray, key: ByteArray, keyType: Int, transformation: String?): ByteArray {
        return EncryptUtils.decryptBase64RSA(data, key, keyType, transformation!!)
    }

    fun encryptRSA2HexString(data: ByteArray, key: ByteArray, keyType: Int, transformation: String?): String {
        // Hex output of encryptRSA, two characters per byte. decryptHexStringRSA takes it back.
        return EncryptUtils.encryptRSA2HexString(data, key, keyType, transformation!!)
    }

    fun decryptHexStringRSA(hexString: String?, key: ByteArray, keyType: Int, transformation: String?): ByteArray {
        // Unlike every other cipher wrapper here, transformation is passed on without !!, so a
        // null reaches the library instead of failing in this method.
        return EncryptUtils.decryptHexStringRSA(hexString!!, key, keyType, transformation)
    }
}
