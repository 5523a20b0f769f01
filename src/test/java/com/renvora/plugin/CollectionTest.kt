/*
 * Covers the named collection ops (maps, sets, stacks and queues) along with the random, number
 * and time helpers from UtilsMain. Collections are looked up by name in state that outlives a
 * single test. Calls on an unknown name answer false, -1, null or an empty JSON text rather than
 * throwing. Maps and sets given a storage type and key at create time write through to that store.
 * A later create with the same key gets the stored contents back.
 */
package com.renvora.plugin

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/** Named collections live for the whole run, so each test uses names of its own. */
class CollectionTest : PluginTest() {
    private val maps = UtilsMain.hashMapOps()
    private val sets = UtilsMain.hashSetOps()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own suffix and
     * never sees names left over from another test.
     */
    private val id = UUID.randomUUID().toString()

    @Test
    fun mapsHoldOrderCapAndJsonViews() {
        assertTrue(maps.create("plain$id"))
        // put returns true only for a new key. Overwriting returns false but still stores the new
        // value, as the following get shows.
        assertTrue(maps.put("plain$id", "a", "1"))
        assertFalse(maps.put("plain$id", "a", "2"))
        assertEquals("2", maps.get("plain$id", "a"))
        // putAll returns the count it added and stores the number 4 as the string "4";
        // containsValue("4") then finds it.
        assertEquals(2, maps.putAll("plain$id", """{"b":"3","c":4}"""))
        assertTrue(maps.containsKey("plain$id", "c") && maps.containsValue("plain$id", "4"))
        assertEquals(3, maps.size("plain$id"))
        assertTrue(maps.remove("plain$id", "b"))
        assertEquals(mapOf("a" to "2", "c" to "4"), JSONObject(maps.toJsonObject("plain$id")).let { o -> o.keys().asSequence().associateWith { o.getString(it) } })

        // A cap of 2 makes the map ordered even though the second argument is false. Inserting x,
        // y and z drops x when the size reaches 3, so y and z remain, in insertion order.
        assertTrue(maps.create("capped$id", false, 2, "none", null, null))
        assertTrue(maps.isOrdered("capped$id"))
        assertEquals(2, maps.getMaxSize("capped$id"))
        listOf("x", "y", "z").forEach { maps.put("capped$id", it, it.uppercase()) }
        assertEquals("""["y","z"]""", maps.keys("capped$id"))
        assertEquals("""["Y","Z"]""", maps.values("capped$id"))
        assertTrue(maps.containsKey("capped$id", "z"))
        assertTrue(maps.clear("capped$id") && maps.isEmpty("capped$id"))
        assertTrue(maps.remove("capped$id"))

        // An unknown name and broken JSON each get a value instead of an exception: false, -1,
        // "{}" and -1.
        assertFalse(maps.put("unknown$id", "a", "b"))
        assertEquals(-1, maps.size("unknown$id"))
        assertEquals("{}", maps.toJsonObject("unknown$id"))
        assertEquals(-1, maps.putAll("plain$id", "{broken"))
    }

    @Test
    fun mapsPersistThroughMmkvAndSharedPreferences() {
        // " SP " works the same as "sp", so the storage type is trimmed and matched without regard
        // to case. The value put before remove is still there when a map is created again with the
        // same key.
        for (type in listOf("mmkv", " SP ")) {
            assertTrue(maps.create("$type$id", true, 0, type, "key$id", null))
            maps.put("$type$id", "k", "v")
            maps.remove("$type$id")
            assertTrue(maps.create("$type$id", true, 0, type, "key$id", null))
            assertEquals("v", maps.get("$type$id", "k"))
            assertTrue(maps.save("$type$id") && maps.load("$type$id"))
        }
        maps.create("copy$id")
        maps.put("copy$id", "a", "1")
        // Copying to SharedPreferences succeeds while the MMKV copy returns false, and
        // loadFromMmkv fails the same way. load fails on copy, which was created with no storage.
        assertTrue(maps.saveToSp("copy$id", "sp$id", "store$id"))
        assertFalse(maps.saveToMmkv("copy$id", "mmkv$id"))
        maps.create("other$id")
        assertTrue(maps.loadFromSp("other$id", "sp$id", "store$id"))
        assertEquals("1", maps.get("other$id", "a"))
        assertFalse(maps.loadFromMmkv("other$id", "mmkv$id"))
        assertFalse(maps.load("copy$id"))
    }

    @Test
    fun setsHoldOrderCapAndPersist() {
        assertTrue(sets.create("s$id"))
        assertTrue(sets.add("s$id", "a"))
        assertFalse(sets.add("s$id", "a"))
        // addAll counts only the elements that were newly added. From b, c and b that is 2, since
        // a is already present and b repeats.
        assertEquals(2, sets.addAll("s$id", """["b","c","b"]"""))
        assertTrue(sets.contains("s$id", "b"))
        assertTrue(sets.remove("s$id", "b"))
        assertEquals(setOf("a", "c"), JSONArray(sets.toJsonArray("s$id")).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() })
        assertTrue(sets.clear("s$id") && sets.isEmpty("s$id"))

        // The capped set keeps the newest two, y and z. After remove and a fresh create with the
        // same MMKV key, the same order comes back.
        assertTrue(sets.create("capped$id", false, 2, "mmkv", "set$id", null))
        listOf("x", "y", "z").forEach { sets.add("capped$id", it) }
        assertEquals("""["y","z"]""", sets.toJsonArray("capped$id"))
        assertTrue(sets.isOrdered("capped$id"))
        assertEquals(2, sets.getMaxSize("capped$id"))
        sets.remove("capped$id")
        sets.create("capped$id", false, 2, "mmkv", "set$id", null)
        assertEquals("""["y","z"]""", sets.toJsonArray("capped$id"))
        assertTrue(sets.save("capped$id") && sets.load("capped$id"))

        // A null store name is accepted and leads to the same saved set when loading.
        assertTrue(sets.saveToSp("capped$id", "sp$id", null))
        assertFalse(sets.saveToMmkv("capped$id", "mmkv$id"))
        sets.create("copy$id", true, 0, "sp", null, null)
        assertTrue(sets.loadFromSp("copy$id", "sp$id", null))
        assertEquals("""["y","z"]""", sets.toJsonArray("copy$id"))
        assertFalse(sets.loadFromMmkv("copy$id", "mmkv$id"))
        assertFalse(sets.add("unknown$id", "a"))
        assertEquals(-1, sets.addAll("copy$id", "[broken"))
        assertEquals(-1, sets.size("unknown$id"))
    }

    @Test
    fun stacksAndQueues() {
        val stacks = UtilsMain.stackOps()
        assertTrue(stacks.create("st$id"))
        // A null push is stored as an empty string. toJsonArray lists from bottom to top, so pop
        // returns "" first and then peek sees "a".
        stacks.push("st$id", "a"); stacks.push("st$id", null)
        assertEquals(2, stacks.size("st$id"))
        assertEquals("""["a",""]""", stacks.toJsonArray("st$id"))
        assertEquals("", stacks.pop("st$id"))
        assertEquals("a", stacks.peek("st$id"))
        assertTrue(stacks.clear("st$id") && stacks.isEmpty("st$id"))
        // pop on an empty stack returns null. After remove, the name is unknown, so push fails and
        // size is -1.
        assertNull(stacks.pop("st$id"))
        assertTrue(stacks.remove("st$id"))
        assertFalse(stacks.push("st$id", "a"))
        assertEquals(-1, stacks.size("st$id"))

        val queues = UtilsMain.queueOps()
        assertTrue(queues.create("q$id"))
        // Queues are first in, first out: peek sees the oldest item, peekLast the newest, and
        // dequeue takes the oldest.
        queues.enqueue("q$id", "a"); queues.enqueue("q$id", "b")
        assertEquals("a", queues.peek("q$id"))
        assertEquals("b", queues.peekLast("q$id"))
        assertEquals("""["a","b"]""", queues.toJsonArray("q$id"))
        assertEquals("a", queues.dequeue("q$id"))
        assertEquals(1, queues.size("q$id"))
        assertTrue(queues.clear("q$id") && queues.isEmpty("q$id"))
        assertNull(queues.dequeue("q$id"))
        assertTrue(queues.remove("q$id"))
        assertFalse(queues.enqueue("q$id", "a"))

        // Threads that share a queue lose nothing.
        queues.create("shared$id")
        // Four threads each enqueue 20,000 items, 80,000 in total. Any lost concurrent update
        // would show up as a smaller size.
        val threads = (1..4).map { Thread { repeat(20_000) { queues.enqueue("shared$id", "x") } }.apply { start() } }
        threads.forEach { it.join() }
        assertEquals(80_000, queues.size("shared$id"))
    }

    @Test
    fun randomDataComesFromItsSources() {
        val random = UtilsMain.randomOps()
        assertTrue(random.englishName().isNotBlank())
        // Every character must lie in the CJK block 0x4E00..0x9FFF, so the names contain no spaces
        // or Latin letters.
        listOf(random.chineseName(), random.maleChineseName(), random.femaleChineseName(), random.chineseNameByGender(2))
            .forEach { assertTrue(it, it.all { c -> c.code in 0x4E00..0x9FFF }) }
        // Counts are limited: 250 comes back as 100 and -3 becomes 1.
        assertEquals(100, JSONArray(random.chineseNames(250, 1)).length())
        assertEquals(1, JSONArray(random.chineseNames(-3)).length())
        listOf(random.chineseNickName(99), random.chineseNickName(), random.englishNickName(0), random.englishNickName(5),
            random.pinyinNickName(), random.pinyinNickName(4)).forEach { assertTrue(it.isNotBlank()) }
        assertEquals(3, JSONArray(random.chineseNickNames(3, 4)).length())
        assertEquals(2, JSONArray(random.chineseNickNames(2)).length())
        assertTrue(random.qqNickName().isNotBlank())
    }

    @Test
    fun numbersAreFormattedAndDrawn() {
        val numbers = UtilsMain.numberOps()
        assertEquals("3.14", numbers.format(3.14159, 2))
        assertEquals("1,234.50", numbers.format(1234.5, true, 2))
        assertEquals("3.1", numbers.format(3.14f, 1))
        // The four- and five-argument forms pad to two integer digits with no fraction. Their last
        // flag decides whether 2.5 becomes "03" or "02".
        val formats = listOf(numbers.format(2.5, 2, true), numbers.format(2.5, 2, false), numbers.format(2.5, 2, 0, true),
            numbers.format(1234.5, true, 2, false), numbers.format(2.5, false, 2, 0, true), numbers.format(2.5f, 2, true),
            numbers.format(2.5f, 2, 0, false), numbers.format(2.5f, false, 1), numbers.format(2.5f, true, 2, true),
            numbers.format(2.5f, false, 2, 0, false))
        assertEquals(listOf("2.50", "2.50", "03", "1,234.50", "03", "2.50", "02", "2.5", "2.50", "02"), formats)
        assertEquals(1.5, numbers.float2Double(1.5f), 0.0)
        repeat(20) {
            assertTrue(numbers.randomInt(3, 5) in 3..5)
            val decimal = numbers.randomDecimal(1.0, 2.0, 1)
            // With one decimal place, ten times the value is a whole number, for example 1.3 gives
            // 13.
            assertTrue(decimal in 1.0..2.0 && decimal * 10 == Math.rint(decimal * 10))
        }
        // Two arguments return an Int and three a Double, so the third argument switches the type.
        assertTrue(numbers.random(1.0, 3.0) is Int)
        assertTrue(numbers.random(1.5, 2.5, 3) is Double)
        assertTrue(numbers.probabilityTrigger(100))
        // At 1% over 200,000 draws about 2,000 are expected, with a standard deviation near 44.5.
        // The 1,600..2,400 window is about nine deviations wide on each side, so a correct op
        // practically never fails it.
        val fired = (1..200_000).count { numbers.probabilityTrigger(1) }
        assertTrue("$fired of 200000 at 1%", fired in 1_600..2_400)
        assertFalse(numbers.probabilityTrigger(-5))
        // Reversed bounds and a negative scale throw IllegalArgumentException instead of returning
        // a value.
        assertThrows(IllegalArgumentException::class.java) { numbers.randomInt(5, 3) }
        assertThrows(IllegalArgumentException::class.java) { numbers.randomDecimal(1.0, 2.0, -1) }
    }

    @Test
    fun timesAreConvertedInTheZone() {
        val time = UtilsMain.timeOps()
        // The default zone is Asia/Shanghai, which is UTC+8, so millisecond 0 reads as 08:00:00,
        // and parsing that text gives 0 back.
        time.resetTimeZone()
        assertEquals("Asia/Shanghai", time.getTimeZone())
        assertEquals("1970-01-01 08:00:00", time.millisToString(0))
        assertEquals(0L, time.stringToMillis("1970-01-01 08:00:00"))
        assertEquals("1970/01/01", time.millisToString(0, "yyyy/MM/dd"))
        assertEquals(Date(0), time.stringToDate("1970-01-01 08:00:00"))
        assertEquals("1970-01-01 08:00:00", time.dateToString(Date(0)))
        time.setTimeZone("UTC")
        assertEquals("1970-01-01", time.dateToString(Date(0), "yyyy-MM-dd"))
        assertEquals(0L, time.stringToMillis("01/01/1970", "MM/dd/yyyy"))
        // Unparsable text gives 0 from stringToMillis but null from stringToDate. Setting a null
        // zone restores Asia/Shanghai.
        assertEquals(0L, time.stringToMillis("not a date"))
        assertNull(time.stringToDate("1970", "MM/dd"))
        time.setTimeZone(null)
        assertEquals("Asia/Shanghai", time.getTimeZone())
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, which gives 1 day, 1 hour, 1
        // minute and 1 second. millisToTimeSpan does not split off days and drops zero seconds, so
        // it prints 25 hours 1 minute.
        assertEquals("1天1小时1分1秒", time.getTimeSpan(0, 90_061_000))
        assertEquals("0秒", time.getTimeSpan(5, 5))
        assertEquals("25小时1分", time.millisToTimeSpan(90_060_000))
        // 150,000 ms is 2.5 minutes, truncated to 2. The seconds count is 150 with the arguments
        // in either order.
        assertEquals(2L, time.getMinutesBetween(0, 150_000))
        assertEquals(150L, time.getSecondsBetween(150_000, 0))
        assertTrue(time.isToday(time.getNowMills()))
        assertTrue(time.isToday(time.getNowDate()))
        assertTrue(time.isToday(time.getNowString()))
        assertTrue(time.isToday(time.getNowString("yyyyMMdd"), "yyyyMMdd"))
        assertFalse(time.isToday(0L))

        // The current minute of the day in Shanghai. hhmm adds 1440 before taking mod 1440, so
        // offsets that cross midnight still give a valid HH:mm.
        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        fun hhmm(offset: Int) = ((now + offset + 1440) % 1440).let { "%02d:%02d".format(it / 60, it % 60) }
        assertTrue(time.isNowInTimeRange(hhmm(-2), hhmm(2)))
        assertFalse(time.isNowInTimeRange(hhmm(2), hhmm(5)))
        // A start later than the end wraps past midnight. From 2 minutes ago to 5 minutes ago
        // covers nearly the whole day and includes now, while from 5 minutes ahead to 5 minutes
        // ago leaves now out.
        assertTrue(time.isNowInTimeRange(hhmm(-2), hhmm(-5)))
        assertFalse(time.isNowInTimeRange(hhmm(5), hhmm(-5)))
        assertFalse(time.isNowInTimeRange("25", "10:00"))
    }
}
