/*
 * Keeps a list of storage partition roots that is loaded from and saved to SharedPreferences and
 * kept sorted shortest first. findPartition maps a path to the longest root the path contains. An
 * unknown path is registered as a new root, and test files are then created and renamed across
 * roots to find roots that share storage. Each dropped root is reported to the listener and
 * remembered in mergedInto.
 */
package com.daltano.watercat.util

import android.content.SharedPreferences
import com.daltano.watercat.preferences.StoragePaths
import java.io.File
import java.io.IOException
import java.util.Collections

/**
 * When nothing is stored yet, the list starts with the default partition alone.
 */
class PartitionList(private val preferences: SharedPreferences, private val listener: PartitionListener) : ArrayList<String>(preferences.getStringSet("partitions", setOf(StoragePaths.defaultPartition())) ?: emptySet()) {

    interface PartitionListener {
        fun onPartitionChanged(path: String, newPath: String?)
    }

    // A registered path that turned out to share storage with a known partition, and that partition
    // ("" when no test file could be written there)
    private val mergedInto = HashMap<String, String>()

    init {
        sortByLength()
    }

    @Synchronized
    override fun add(path: String): Boolean {
        if (contains(path)) return false
        else if (path.contains("/")) {
            return super.add(path)
        } else {
            // A path with no slash is cut after its first colon, so "usb:abc" becomes "usb:". With
            // no colon, indexOf gives -1 and the result is "".
            val path=path.substring(0, path.indexOf(':', startIndex = 0, ignoreCase = false) + 1)
            if (contains(path)) return false
            else return super.add(path)
        }
    }

    private fun registerPartition(path: String) {
        // The storage check runs only when a new root was actually added and there are at least
        // two roots to compare.
        if (add(path) && size >= 2) {
            sortByLength()
            var i: Int
            i = 0
            if (path.contains("/")) {
                while (i < size) {
                    val currentPartition = this[i]
                    val testFile = File(currentPartition, "partition.test")
                    testFile.delete()
                    if (createTestFile(testFile)) {
                        // A later partition that the test file can be moved into shares the current one's storage
                        var ii = i + 1
                        // removeAt keeps ii where it is, because the next root slides into that
                        // index.
                        while (ii < size) {
                            val childFile = File(this[ii], "partition.test")
                            childFile.delete()
                            if (testFile.renameTo(childFile)) {
                                listener.onPartitionChanged(this[ii], currentPartition)
                                mergedInto[this[ii]] = currentPartition
                                this.removeAt(ii)
                            } else {
                                ii++
                            }
                        }
                        testFile.delete()
                    } else {
                        // A root where no test file can be created is dropped. The i-- cancels the
                        // i++ below so that the root sliding into index i is not skipped.
                        listener.onPartitionChanged(currentPartition, null)
                        mergedInto[currentPartition] = ""
                        this.removeAt(i)
                        i--
                    }
                    i++
                }
                sortByLength()
            }
            // The roots are stored as an unordered set, so the sort in init restores the order on
            // the next load.
            preferences.edit().putStringSet("partitions", HashSet(this)).apply()
        }
    }

    @Synchronized
    fun findPartition(path: String?): String {
        if (path == null || path.isEmpty()) return ""
        // Scanning from the longest root down lets a nested root win. With "/storage" and
        // "/storage/sd", the path "/storage/sd/a" maps to "/storage/sd". The match uses contains
        // rather than a prefix test.
        for (i in size - 1 downTo 0) {
            if (path.contains(this[i])) return this[i]
        }
        mergedInto[path]?.let { return it }
        registerPartition(path)
        // After registration, the new root, its truncated form or its mergedInto entry is expected
        // to end the recursive search.
        return findPartition(path)
    }

    @Synchronized
    override fun addAll(elements: Collection<String>): Boolean {
        // Merging through a HashSet drops duplicates before the list is refilled and sorted again.
        val set = HashSet(this)
        set.addAll(elements)
        clear()
        return super.addAll(set).apply {
            sortByLength()
        }
    }

    private fun createTestFile(file: File) = try {
        file.createNewFile()
    } catch (ignored: IOException) {
        false
    }

    override fun toString(): String {
        val content = StringBuilder("\n")
        this.forEach {
            content.append(it).append("\n")
        }
        return content.toString()
    }

    @Synchronized
    private fun sortByLength() {
        Collections.sort(this) { o1, o2 ->
            compareLengths(o1.length, o2.length)
        }
    }

    private fun compareLengths(length1: Int, length2: Int) =
            if (length1 < length2) -1 else if (length1 == length2) 0 else 1
}
