/*
 * Tests the string, regex and encryption helpers with fixed inputs whose results are well known or
 * can be checked by hand. The JSON helpers take and return JSON text and fall back to an empty
 * array or an empty string on malformed input. Digests and HMACs are compared with well-known hex
 * values. Ciphers are tested by round trip, where decrypting the encrypted data must give back the
 * original bytes.
 */
package com.renvora.plugin

import com.renvora.plugin.ops.RegexOps
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.security.KeyPairGenerator
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class TextTest : PluginTest() {
    private val strings = UtilsMain.stringOps()
    private val regex = UtilsMain.regexOps()
    private val crypto = UtilsMain.encryptOps()

    @Test
    fun stringsAreCheckedAndTransformed() {
        // Blank input counts as empty: "" is empty, spaces and tabs count as space, and a lone
        // space trims to empty.
        assertTrue(strings.isEmpty("") && strings.isSpace(" \t") && strings.isTrimEmpty(" "))
        assertFalse(strings.isEmpty("a"))
        assertEquals("", strings.null2Length0(null))
        assertEquals(3, strings.length("abc"))
        assertTrue(strings.equals("a", "a") && strings.equalsIgnoreCase("A", "a"))
        assertEquals("Abc", strings.upperFirstLetter("abc"))
        assertEquals("aBC", strings.lowerFirstLetter("ABC"))
        assertEquals("cba", strings.reverse("abc"))
        // toSBC turns ASCII into full-width characters, and toDBC turns them back.
        assertEquals("ａ", strings.toSBC("a"))
        assertEquals("a", strings.toDBC("ａ"))
        // Full-width digits count as digits, but the empty string does not.
        assertTrue(strings.isDigitsOnly("１２3"))
        assertFalse(strings.isDigitsOnly(""))
        assertEquals("123", strings.extractNumbers("a1b2c3"))
        assertTrue(strings.isContainsChinese("a中"))
        assertTrue(strings.isPlainLiteralString("abc"))
        assertFalse(strings.isPlainLiteralString("a.b"))
        // By default only spaces are removed and the full-width comma stays; passing true also
        // removes ASCII and full-width punctuation.
        assertEquals("ab，c", strings.removeSpacesAndPunctuation(" a b，c "))
        assertEquals("abc", strings.removeSpacesAndPunctuation(" a,b，c! ", true))
        // Pinyin comes back in lower case with spaces kept, and passing false gives upper case.
        assertEquals("zhongwen a", strings.toPinyin("中文 a"))
        assertEquals("ZHONGWEN", strings.toPinyin("中文", false))
        assertEquals("zw", strings.toPinyinInitials("中文"))
        assertEquals("ZW", strings.toPinyinInitials("中文", true))
    }

    @Test
    fun jsonArrayHelpers() {
        // Empty pieces between separators are kept.
        assertEquals("""["a","","b"]""", strings.split("a,,b", ","))
        // Only strings that hold integers become numbers, so "1.5" stays a string.
        assertEquals("""{"a":12,"b":"1.5"}""", strings.convertStringObjectToInt("""{"a":"12","b":"1.5"}"""))
        // The leading zero is dropped, and values that are already numbers pass through.
        assertEquals("""[7,7,8]""", strings.convertStringToInt("""["7","07",8]"""))
        assertEquals("[]", strings.convertStringToInt("not json"))
        val array = arrayOf("a", "b", "c")
        strings.reverseStringArrayInPlace(array)
        assertArrayEquals(arrayOf("c", "b", "a"), array)
        assertTrue(strings.isStringInJsonStringArray("""["1","x"]""", "x"))
        // Only string elements match, so the number 1 does not equal "1".
        assertFalse(strings.isStringInJsonStringArray("""[1]""", "1"))
        assertTrue(strings.getRandomString("""["p","q"]""") in setOf("p", "q"))
        assertEquals("", strings.getRandomString("[]"))
        // The default separator is "|", and an index past the end gives "".
        assertEquals("b", strings.getByIndex("a|b|c", 1))
        assertEquals("", strings.getByIndex("a|b|c", 5))
        assertEquals("c", strings.getByIndex("a;b;c", 2, ";"))
        assertEquals("""["a",1,1]""", strings.distinctJsonStringArray("""["a",1,"a",1]"""))
        // Malformed JSON gives "[]".
        assertEquals("[]", strings.distinctJsonStringArray("[oops"))
        val urls = JSONArray(strings.extractUrlsAsJson("see http://a.com/x and x_^[]://y, ftp://b"))
        // The piece with a malformed scheme is not taken as a URL.
        assertEquals(listOf("http://a.com/x", "ftp://b"), (0 until urls.length()).map { urls.getString(it) })
    }

    @Test
    fun distancesAndIdCards() {
        // Hamming distance counts the positions that differ, 3 here, and strings of unequal length
        // give -1.
        assertEquals(3, strings.hmDistance("karolin", "kathrin"))
        assertEquals(-1, strings.hmDistance("a", "ab"))
        // The Jaro-Winkler score of MARTHA and MARHTA is about 0.961; two empty strings count as
        // identical, and one empty string scores 0.
        assertEquals(0.961, strings.jaroWinklerSim("MARTHA", "MARHTA"), 0.001)
        assertEquals(1.0, strings.jaroWinklerSim("", ""), 0.0)
        assertEquals(0.0, strings.jaroWinklerSim("a", ""), 0.0)
        // A person counts as an adult from the 18th birthday itself, so a birth date one day later
        // is not yet adult.
        val adult = idCard(LocalDate.now().minusYears(18))
        assertTrue(strings.isAdultByIdCard(adult))
        // A lower-case x as the check character is accepted.
        assertTrue(strings.isAdultByIdCard(adult.lowercase()))
        assertFalse(strings.isAdultByIdCard(idCard(LocalDate.now().minusYears(18).plusDays(1))))
        // 30 February is not a real date, so the number is rejected.
        assertFalse(strings.isAdultByIdCard("110101200502300011"))
        assertFalse(strings.isAdultByIdCard("not an id"))
    }

    /** An 18-digit resident ID with a valid check character for the given birth date. */
    private fun idCard(birth: LocalDate): String {
        // A fixed 6-digit prefix, the yyyyMMdd birth date and the sequence 001 make 17 digits.
        val body = "110101" + birth.format(DateTimeFormatter.BASIC_ISO_DATE) + "001"
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = body.indices.sumOf { (body[it] - '0') * weights[it] }
        // The weighted digit sum mod 11 picks a character from the lookup string. For 2005-02-02
        // the sum is 74, 74 mod 11 is 8, and index 8 gives '4'.
        return body + "10X98765432"[sum % 11]
    }

    @Test
    fun regexChecksAndEdits() {
        // 29 February is valid in the leap year 2024.
        assertTrue(regex.isDate("2024-02-29"))
        assertTrue(regex.isEmail("a@b.com"))
        assertFalse(regex.isEmail(null))
        assertTrue(regex.isFromEmailProvider("a@qq.com", "qq.com"))
        assertTrue(regex.isFromAnyOfEmailProviders("a@163.com", arrayOf("qq.com", "163.com")))
        // An empty provider list matches nothing.
        assertFalse(regex.isFromAnyOfEmailProviders("a@163.com", arrayOf()))
        assertTrue(regex.isIDCard15("110101900202001"))
        assertTrue(regex.isIDCard18("110101200502020011"))
        // isIDCard18 accepts 110101200502020011 even though the computed check character for that
        // body is 4, so the exact check is given a number built by idCard.
        assertTrue(regex.isIDCard18Exact(idCard(LocalDate.of(2005, 2, 2))))
        assertTrue(regex.isIP("192.168.1.1"))
        assertTrue(regex.isMatch("a+", "aaa"))
        assertTrue(regex.isMobileExact("13812345678"))
        // The array adds 199 to the accepted prefixes.
        assertTrue(regex.isMobileExact("19912345678", arrayOf("199")))
        assertTrue(regex.isMobileSimple("13812345678"))
        assertTrue(regex.isTel("010-12345678"))
        assertTrue(regex.isURL("https://a.com"))
        assertTrue(regex.isUsername("user_01"))
        assertTrue(regex.isZh("中文"))
        assertEquals("qq.com", regex.extractEmailProvider("a@qq.com"))
        assertEquals("a", regex.extractEmailUsername("a@qq.com"))
        assertEquals("", regex.extractEmailUsername(null))
        // getMatches returns every match in order.
        assertArrayEquals(arrayOf("12", "3"), regex.getMatches("\\d+", "a12b3"))
        assertEquals("a#b#", regex.getReplaceAll("a1b2", "\\d", "#"))
        assertEquals("a#b2", regex.getReplaceFirst("a1b2", "\\d", "#"))
        assertArrayEquals(arrayOf("a", "b"), regex.getSplits("a1b", "\\d"))
        assertTrue(RegexOps.isHtml("see <b>x</b>"))
        // A bare < with no tag is not HTML.
        assertFalse(RegexOps.isHtml("a < b"))
    }

    @Test
    fun encodingsRoundTrip() {
        assertEquals("YWJj", crypto.base64Encode2String("abc".toByteArray()))
        assertEquals("YWJj", String(crypto.base64Encode("abc")))
        assertEquals("abc", String(crypto.base64Decode("YWJj")))
        assertEquals("abc", String(crypto.base64Decode(crypto.base64Encode("abc".toByteArray()))))
        // A space becomes + and & becomes %26.
        assertEquals("a+b%26", crypto.urlEncode("a b&"))
        // The charset argument picks the byte encoding, GBK here.
        assertEquals("%D6%D0", crypto.urlEncode("中", "GBK"))
        assertEquals("a b&", crypto.urlDecode("a%20b%26"))
        assertEquals("中", crypto.urlDecode("%D6%D0", "GBK"))
        assertEquals("&lt;a&gt;", crypto.htmlEncode("<a>"))
        assertEquals("<a>", crypto.htmlDecode("&lt;a&gt;"))
        // The binary form has no padding: 'a' is 97, written as 1100001 without a leading zero.
        assertEquals("1100001", crypto.binaryEncode("a"))
        assertEquals("a", crypto.binaryDecode("1100001"))
    }

    @Test
    fun digestsAndHmacs() {
        // Digests come back as upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", crypto.md5("abc"))
        assertEquals("900150983CD24FB0D6963F7D28E17F72", crypto.encryptMD5ToString("abc".toByteArray()))
        // The salted form hashes the data with the salt appended.
        assertEquals(crypto.encryptMD5ToString("abcsalt"), crypto.encryptMD5ToString("abc", "salt"))
        assertEquals("DA853B0D3F88D99B30283A69E6DED6BB", crypto.encryptMD2ToString("abc"))
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", crypto.encryptSHA1ToString("abc"))
        assertEquals("23097D223405D8228642A477BDA255B32AADBCE4BDA0B3F7E36C9DA7", crypto.encryptSHA224ToString("abc"))
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", crypto.encryptSHA256ToString("abc"))
        // Only the lengths are checked here: 48 and 64 bytes give 96 and 128 hex digits.
        assertEquals(96, crypto.encryptSHA384ToString("abc").length)
        assertEquals(128, crypto.encryptSHA512ToString("abc").length)
        assertEquals("80070713463E7749B90C2DC24911E275", crypto.encryptHmacMD5ToString("The quick brown fox jumps over the lazy dog", "key"))
        assertEquals("DE7C9B85B8B78AA6BC8A7A36F70A90701C9DB4D9", crypto.encryptHmacSHA1ToString("The quick brown fox jumps over the lazy dog", "key"))
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8", crypto.encryptHmacSHA256ToString("The quick brown fox jumps over the lazy dog", "key"))
        // A 28-byte digest gives 56 hex digits.
        assertEquals(56, crypto.encryptHmacSHA224ToString("d", "k").length)
        assertEquals(96, crypto.encryptHmacSHA384ToString("d", "k").length)
        assertEquals(128, crypto.encryptHmacSHA512ToString("d", "k").length)
        val file = File(app.filesDir, "abc.txt").apply { writeText("abc") }
        assertEquals("900150983CD24FB0D6963F7D28E17F72", crypto.encryptMD5File2String(file))
        assertEquals("900150983CD24FB0D6963F7D28E17F72", crypto.encryptMD5FileToString(file.path))
        // The raw MD5 digest is 16 bytes.
        assertEquals(16, crypto.encryptMD5File(file.path).size)
    }

    @Test
    fun symmetricAndRsaCiphersRoundTrip() {
        val data = "secret data".toByteArray()
        // Each IV holds 0, 1, 2 and so on; DES takes 8 bytes and AES takes 16.
        val iv8 = ByteArray(8) { it.toByte() }
        val iv16 = ByteArray(16) { it.toByte() }
        val aes = ByteArray(16) { 1 }
        // ECB takes no IV, so an empty array is passed.
        for ((transformation, iv) in listOf("AES/ECB/PKCS5Padding" to ByteArray(0), "AES/CBC/PKCS5Padding" to iv16)) {
            assertArrayEquals(data, crypto.decryptAES(crypto.encryptAES(data, aes, transformation, iv), aes, transformation, iv))
            assertArrayEquals(data, crypto.decryptBase64AES(crypto.encryptAES2Base64(data, aes, transformation, iv), aes, transformation, iv))
            assertArrayEquals(data, crypto.decryptHexStringAES(crypto.encryptAES2HexString(data, aes, transformation, iv), aes, transformation, iv))
        }
        val des = ByteArray(8) { 2 }
        val desCbc = "DES/CBC/PKCS5Padding"
        assertArrayEquals(data, crypto.decryptDES(crypto.encryptDES(data, des, desCbc, iv8), des, desCbc, iv8))
        assertArrayEquals(data, crypto.decryptBase64DES(crypto.encryptDES2Base64(data, des, desCbc, iv8), des, desCbc, iv8))
        assertArrayEquals(data, crypto.decryptHexStringDES(crypto.encryptDES2HexString(data, des, desCbc, iv8), des, desCbc, iv8))
        // DESede takes a 24-byte key.
        val triple = ByteArray(24) { (it + 3).toByte() }
        val tripleEcb = "DESede/ECB/PKCS5Padding"
        val noIv = ByteArray(0)
        assertArrayEquals(data, crypto.decrypt3DES(crypto.encrypt3DES(data, triple, tripleEcb, noIv), triple, tripleEcb, noIv))
        assertArrayEquals(data, crypto.decryptBase64_3DES(crypto.encrypt3DES2Base64(data, triple, tripleEcb, noIv), triple, tripleEcb, noIv))
        assertArrayEquals(data, crypto.decryptHexString3DES(crypto.encrypt3DES2HexString(data, triple, tripleEcb, noIv), triple, tripleEcb, noIv))
        assertThrows(NullPointerException::class.java) { crypto.encryptAES(data, ByteArray(10), "AES/CBC/PKCS5Padding", iv16) }

        // getEncoded gives X.509 bytes for the public key and PKCS#8 bytes for the private key,
        // which the helpers take along with the 1024-bit size.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val pub = keys.public.encoded
        val pri = keys.private.encoded
        val rsa = "RSA/ECB/PKCS1Padding"
        assertArrayEquals(data, crypto.decryptRSA(crypto.encryptRSA(data, pub, 1024, rsa), pri, 1024, rsa))
        assertArrayEquals(data, crypto.decryptBase64RSA(crypto.encryptRSA2Base64(data, pub, 1024, rsa), pri, 1024, rsa))
        assertArrayEquals(data, crypto.decryptHexStringRSA(crypto.encryptRSA2HexString(data, pub, 1024, rsa), pri, 1024, rsa))
        val key = "k".toByteArray()
        // RC4 is its own inverse, so applying it twice with the same key gives the data back.
        assertArrayEquals(data, crypto.rc4(crypto.rc4(data, key), key))
    }
}
