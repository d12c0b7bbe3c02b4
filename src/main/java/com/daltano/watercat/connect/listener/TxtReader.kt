package com.daltano.watercat.connect.listener

import android.util.Log
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.util2.IoUtils
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.parseIntOrDefault
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Progress
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.DocumentFileUtils
import io.realm.Realm
import io.realm.RealmList
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class TxtReader : Thread {

    private val manager: QueueManager
    private val txtFile: String
    private val refresh: Boolean
    private val useFreeQuota: Boolean
    private val listener: ProgressListener

    /**
     * The caller must call start() to run the work off the caller's thread; refresh and
     * useFreeQuota only take effect in run().
     */
    constructor(manager: QueueManager, txtFile: String, refresh: Boolean, useFreeQuota: Boolean, listener: ProgressListener) {
        this.manager = manager
        this.txtFile = txtFile
        this.refresh = refresh
        this.useFreeQuota = useFreeQuota
        this.listener = listener
    }

    override fun run() {
        Log.d("TxtReader", "Txt: $txtFile")
        // Starts empty so that an IOException before id allocation reports an offset of 0 to
        // onError.
        var taskIds: List<Int> = ArrayList(1)
        val realm = Realm.getDefaultInstance()
        var br: BufferedReader? = null
        try {
            val inputStream = DocumentFileUtils.openFileInputStream(manager.service, txtFile)!!
            br = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var line = br.readLine()
            val subTasks = RealmList<DownloadTask>()
            while (line != null) {
                line = line.trim { it <= ' ' }
                if (line.contains("http://") || line.contains("https://")) {
                    val protocol = if (line.contains("http://")) "http://" else "https://"
                    val url = protocol + AppUtils.substringAfterWord(line, protocol)
                    val task = DownloadTask(manager.service, manager.settings, null, url)
                    // Removing the address leaves only the optional prefix and bracket, e.g. "2
                    // [10-50]".
                    line = line.replace(url, "").trim { it <= ' ' }
                    if (line.contains("[") && line.contains("]") && line.contains("-")) {
                        // The text before the first '[' is the chapter stage, with 1 passed as the
                        // fallback; for "2 [10-50]" it is 2.
                        val chapterStage = line.substring(0, line.indexOf('[')).trim().parseIntOrDefault(1)
                        val right = line.substring(line.lastIndexOf('[') + 1, line.lastIndexOf(']')).trim { it <= ' ' }
                        val parts = right.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val start = parts.getOrNull(0).parseIntOrDefault()
                        val end = parts.getOrNull(1).parseIntOrDefault()
                        // Only a forward range inside 0..100 is kept: [10-50] gives start 10 and
                        // end 50, while [50-10] or [0-150] leaves parentTask unset.
                        if (start in 0..99 && end in 1..100 && end > start) {
                            task.parentTask = Progress(0, if (chapterStage < 1) 1 else chapterStage, start, end)
                        }
                    }
                    subTasks.add(task)
                }
                line = br.readLine()
            }
            // Ids are taken only after the whole file is parsed, so one id is allocated for each
            // collected task.
            taskIds = QueueManager.idPool.allocateTaskIds(subTasks.size)
            val vipQuery = realm.where<PurchaseHistory>(PurchaseHistory::class.java)
            vipQuery.equalTo("purchase.sku", "private_box")
            vipQuery.equalTo("verified", true)
            val vip = vipQuery.exists()
            val taskQuery = realm.where<DownloadTask>(DownloadTask::class.java)
            taskQuery.equalTo("groupLevel", 4)
            // Slots left are 10 minus the stored tasks with groupLevel 4; with 7 stored, only the
            // first 3 new tasks get state 4 unless vip is true.
            var quota = 10 - taskQuery.count()
            for (index in taskIds.indices) {
                val download = subTasks.get(index)!!
                download.id = taskIds[index]
                download.name = download.name + " " + download.id
                download.parentTask?.updateKey(download.id)
                // A verified "private_box" purchase bypasses the slot count, though quota is still
                // decremented.
                if (useFreeQuota && (vip || quota > 0)) {
                    download.state = 4
                    quota--
                }
            }
            // One transaction stores the whole batch, so no partial set is written by this call.
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(subTasks)
            realm.commitTransaction()
            listener.onCompleted(taskIds.size)
            if (refresh) {
                manager.resumeTasks(taskIds)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            listener.onError(taskIds.size, "An error has occurred while reading txt file.")
        } finally {
            IoUtils.closeQuietly(br)
            realm?.close()
        }
    }

    /**
     * Callbacks run on this reader thread, not on the caller's thread.
     */
    interface ProgressListener {
        fun onCompleted(result: Int)
        fun onError(offset: Int, errorMessage: String)
    }
}
