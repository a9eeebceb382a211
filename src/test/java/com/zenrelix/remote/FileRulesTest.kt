/*
 * Feeds literal inputs to the transfer helpers and checks which ones they accept. Bad input makes
 * these helpers return null or false instead of throwing; the one exception is
 * ShareWire.preserveTransferID, which throws on malformed raw text. ReceiveLedger keeps state from
 * call to call, so the order of its calls in receiveLedger is part of what is tested.
 */
package com.zenrelix.remote

import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules file transfers rest on: names and paths, the PC's selection, the receive ledger, transfer ids. */
@RunWith(RobolectricTestRunner::class)
class FileRulesTest {
    @Test fun namesAndPaths() {
        assertTrue(ShareWire.safeName("报表.txt"))
        // The last two names are rejected for length: in UTF-8 they take 241 bytes and 81 × 3 =
        // 243 bytes.
        listOf("", ".", "..", "a".repeat(241), "文".repeat(81)).forEach { assertFalse(it, ShareWire.safeName(it)) }
        val o = JSONObject("""{"a":5,"b":-1,"c":1.5,"d":"5"}""")
        // count returns a number only when it is a whole positive number. -1, 1.5, the string "5"
        // and a missing key all give null.
        assertEquals(5L, ShareWire.count(o, "a"))
        listOf("b", "c", "d", "e").forEach { assertNull(it, ShareWire.count(o, it)) }

        assertEquals("C:\\Users\\a.txt", ShareWire.remoteEntryPath("C:\\Users\\a.txt"))
        assertEquals("C:\\", ShareWire.remoteEntryPath("C:\\"))
        assertEquals("/home/a", ShareWire.remoteEntryPath("/home/a"))
        // Accepted paths are absolute, in Windows or POSIX form. A relative path, an empty string,
        // an embedded newline, ".." and a non-string value give null.
        listOf("Users\\a", "", "C:\\a\nb", "..", 5).forEach { assertNull("$it", ShareWire.remoteEntryPath(it)) }
        assertEquals("D:\\x", ShareWire.entryTarget(JSONObject().put("target_path", "D:\\x").put("path", "C:\\x")))
        // target_path is used only when it is absolute; the relative "x" falls back to path.
        assertEquals("C:\\x", ShareWire.entryTarget(JSONObject().put("target_path", "x").put("path", "C:\\x")))

        // An empty parent means the drive list, so joining "C:" yields the drive root with its
        // backslash. The parent's style decides which separator is used.
        assertEquals("C:\\", ShareWire.join("", "C:"))
        assertEquals("C:\\Users", ShareWire.join("C:\\", "Users"))
        assertEquals("C:\\Users\\a", ShareWire.join("C:\\Users", "a"))
        assertEquals("/home/a", ShareWire.join("/home", "a"))
        assertEquals("/home", ShareWire.join("/", "home"))
        // Going up reaches the drive root, then the drive list.
        assertEquals("C:\\Users", ShareWire.parent("C:\\Users\\a"))
        assertEquals("C:\\", ShareWire.parent("C:\\Users"))
        assertEquals("", ShareWire.parent("C:\\"))
        // A trailing slash is ignored, so "/home/a/" goes up to "/home".
        assertEquals("/home", ShareWire.parent("/home/a/"))
        assertEquals("/", ShareWire.parent("/home"))

        // An error_code of "0" means no error. Otherwise the fixed Chinese prefix is joined
        // directly to the error text, with no separator.
        assertNull(ShareWire.directoryError(JSONObject().put("error_code", "0")))
        assertEquals("无法读取电脑文件夹路径不存在", ShareWire.directoryError(JSONObject().put("error_code", "not_found").put("error", "路径不存在")))
        // The digest is 64 lowercase hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ShareWire.hash("abc".toByteArray()))
    }

    @Test fun selectionDecode() {
        // By default name is the part after the last backslash or slash, so it matches the path
        // unless a test overrides it.
        fun row(path: String, name: String = path.substringAfterLast('\\').substringAfterLast('/'), size: Any = 10, dir: Any = false) =
            JSONObject().put("path", path).put("name", name).put("size", size).put("dir", dir)
        fun decode(vararg rows: JSONObject) = SelectedRemoteFile.decode(JSONArray(rows.toList()))
        assertEquals(
            listOf(SelectedRemoteFile("C:\\Users\\a.txt", "a.txt", 10), SelectedRemoteFile("/home/b.txt", "b.txt", 10)),
            decode(row("C:\\Users\\a.txt"), row("/home/b.txt")),
        )
        // A UNC path counts as absolute.
        assertEquals(1, decode(row("\\\\server\\share\\c.txt"))?.size)
        assertNull(decode())
        // 21 rows are too many, and an empty list is rejected too.
        assertNull(decode(*Array(21) { row("C:\\f$it.txt") }))
        assertNull(decode(row("C:\\a.txt", dir = true)))
        assertNull(decode(row("a.txt")))                                  // relative
        assertNull(decode(row("C:\\a.txt", name = "b.txt")))
        assertNull(decode(row("C:\\a.txt"), row("C:\\a.txt")))              // twice
        assertNull(decode(row("C:\\a.txt", size = -1)))
        // Worked total: 1 shl 30 plus 1 is 1073741825 bytes, one byte over 1 GiB, so the whole
        // selection is refused.
        assertNull(decode(row("C:\\a.txt", size = 1L shl 30), row("C:\\b.txt", size = 1)))  // over 1 GiB in all
    }

    @Test fun receiveLedger() {
        val ledger = ReceiveLedger(100)
        // Chunks must be contiguous from offset 0, and a zero-length chunk is refused.
        assertFalse(ledger.accept(10, 10))                                 // not contiguous
        assertFalse(ledger.accept(0, 0))
        assertTrue(ledger.accept(0, 90))
        assertFalse(ledger.complete(true, 100))
        // 90 + 11 = 101 is past the total of 100; the next chunk, 90 + 10, ends exactly on it.
        assertFalse(ledger.accept(90, 11))                                 // past the total
        assertTrue(ledger.accept(90, 10))
        // complete needs both the success flag and a size equal to the total received; 99 fails.
        assertFalse(ledger.complete(false, 100))
        assertFalse(ledger.complete(true, 99))
        assertTrue(ledger.complete(true, 100))
        // 65537 bytes fit within 70000 but are still refused, so accept also limits the length of
        // a single chunk.
        assertFalse(ReceiveLedger(70000).accept(0, 65537))
    }

    @Test fun transferIds() {
        // 2^64 − 1, the largest unsigned 64-bit value.
        val max = "18446744073709551615"
        assertEquals("1", ShareWire.id(JSONObject().put("xfer_id", 1)))
        assertEquals(max, ShareWire.id(JSONObject().put("xfer_id", BigInteger(max))))
        // Zero, negative, fractional, string and 2^64 ids all give null.
        listOf<Any>(0, -5, 1.5, "7", BigInteger(max) + BigInteger.ONE).forEach { assertNull("$it", ShareWire.id(JSONObject().put("xfer_id", it))) }
        // The raw digits survive even where a double would round them; nested ids are not read.
        val raw = """{"type":"file_xfer_chunk","meta":{"xfer_id":2},"xfer_id":$max}"""
        // preserveTransferID reads the top-level digits from the raw text and stores them exactly
        // in the object, so a value that overflows a Long still comes through.
        val o = JSONObject(raw).also { ShareWire.preserveTransferID(raw, it) }
        assertEquals(max, ShareWire.id(o))
        // Each of these raw texts must throw: a duplicate key, a zero id, 2^64, and an id given as
        // a string.
        listOf("""{"xfer_id":1,"xfer_id":2}""", """{"xfer_id":0}""", """{"xfer_id":18446744073709551616}""", """{"xfer_id":"3"}""")
            .forEach { bad -> assertThrows(bad, Exception::class.java) { ShareWire.preserveTransferID(bad, JSONObject().put("xfer_id", 1)) } }
    }
}
