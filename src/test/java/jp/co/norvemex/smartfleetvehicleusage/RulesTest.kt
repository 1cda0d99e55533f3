/*
 * These are plain JUnit tests, without Robolectric, of pure helpers: the forced-update version
 * comparison, UTC timestamp formatting and the lookup tables for network codes, battery statuses
 * and information-frequency levels.
 */
package jp.co.norvemex.smartfleetvehicleusage

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun updateIsRequiredWhenTheFirstDifferingPartIsNewer() {
        val rule = ForceUpdateUtils()
        // Against 2.0.11, these cases are expected: a newer numeric part at the first difference
        // requires an update, and so does an extra nonzero part. A suffix after a newer number
        // still counts. Trailing zeros, older parts and non-numeric parts do not require one.
        val required = listOf("2.1", "2.0.12", "3", "2.0.11.1", "2.0.12-beta")
        val notRequired = listOf("2.0.11", "2.0.9", "2.0.11.0", "1.9.99", "rc", "2.0.x")
        required.forEach { assertTrue(it, rule.isUpdateRequired("2.0.11", it)) }
        notRequired.forEach { assertTrue(it, !rule.isUpdateRequired("2.0.11", it)) }
        assertTrue(!rule.isUpdateRequired("2.0.0", "2.0"))
    }

    @Test
    fun datesAreUtcWithMilliseconds() {
        // 1000 ms is formatted in UTC as one second past the epoch, with milliseconds.
        assertEquals("1970/01/01 00:00:01.000", FlareProperties.getDate(1000))
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // A time of 0 or -1 formats as the current time, within a minute.
        listOf(0L, -1L).forEach { assertTrue(System.currentTimeMillis() - format.parse(FlareProperties.getDate(it))!!.time < 60000) }
    }

    @Test
    fun networkCodesHaveNames() {
        assertEquals(listOf("2G", "3G", "4G", "WIFI", "LAN", "UNKNOWN", "NONE", "NONE"),
            listOf(801, 802, 803, 804, 805, 809, 902, -1).map { FlareProperties.getNetworkTypeName(it) })
    }

    @Test
    fun batteryStatusesMapToTheirCodes() {
        // Statuses 3 and 4 share code 1, while 1 and the unknown 0 both give code 0.
        assertEquals(listOf("0", "2", "1", "1", "3", "0"), listOf(1, 2, 3, 4, 5, 0).map { FlareProperties.getBatteryStatus(it) })
    }

    @Test
    fun infoFreqLevelsMapToIntervals() {
        // Levels 1 to 9 map to fixed intervals, and the seconds argument is ignored for them.
        val levels = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9).map { FlareProperties.getIntervalFromInfofreqConfig(it, 7) }
        assertEquals(listOf(3000L, 10000L, 30000L, 60000L, 180000L, 300000L, 900000L, 1800000L, 3600000L), levels)
        // Any other level uses the seconds argument: 45 s gives 45000 ms. Level 0 gives 1000 ms
        // regardless.
        assertEquals(45000L, FlareProperties.getIntervalFromInfofreqConfig(99, 45))
        assertEquals(1000L, FlareProperties.getIntervalFromInfofreqConfig(0, 45))
    }
}
