/*
 * Downloads files by URL and stores each finished file as a Resource row in a ResourceDb. Requests
 * for the same URL share one LoadJob, and each caller gets its own RequestHandle on it. No more
 * than config.threadCount jobs run at once. configure must be called first: it posts
 * checkStoredResources to the db loop, and that method then posts start to the main loop, so
 * queued jobs only begin after stale rows are removed. Each job looks up saved rows on the db
 * loop, then either reports a complete file or starts or resumes an HTTP transfer into a "_tmp"
 * file. When the transfer completes, finishLoad renames the file and saves the row. Network
 * failures go through a shared retry policy, and when both queues empty, the config's idle timer
 * is reset.
 */
package downloader

import app.util.AbstractRetryPolicy
import app.util.CommonUtils
import app.util.Logger
import app.util.NetworkRetryHandler
import app.util.RetryableTask
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.Func1Task
import ashy.earl.common.task.MessageLoop
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskTrace
import ashy.earl.downloader.data.ResourceDb
import engine.factory.Resource
import com.dorsazo.net.NetCoreException
import java.io.File
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class Downloader {
    /**
     * Holds every job that is waiting or running. A second download of the same URL joins the job
     * found here instead of starting another.
     */
    private val jobsByUrl: MutableMap<String, LoadJob> = HashMap()
    private val waitingJobs: LinkedList<LoadJob> = LinkedList()
    private val runningJobs: LinkedList<LoadJob> = LinkedList()
    /**
     * Stays false until start runs, so pumpQueue starts nothing before stored resources have been
     * checked.
     */
    private var started: Boolean = false
    private lateinit var config: Config
    private val resourceDb: ResourceDb by lazy { ResourceDb(config.name) }


    /**
     * Runs on the db loop after configure. It removes rows whose file no longer exists: with three
     * rows and one missing file, only that row is deleted. It then posts start to the main loop.
     */
    private fun checkStoredResources() {
        val resources = resourceDb.getAllResources()
        val needDeleted = ArrayList<Resource>()
        resources.forEach {
            if (!File(it.path).exists()) {
                needDeleted.add(it)
            }
        }
        if (needDeleted.isNotEmpty()) {
            resourceDb.deleteResources(needDeleted)
        }
        App.mainTask.post(Func0Task(this::start))
    }

    companion object {
        // Retries only failures caused by the network.
        private val retryPolicy = object : NetworkRetryHandler() {
            // Only these five exception types are retried. Any other exception, such as a plain
            // IOException, makes onFailure finish the job.
            override fun shouldRetry(retryable: RetryableTask, e: Any?): Boolean {
                if (Logger.isLoggable("pkg", 6)) {
                    Logger.e("pkg", null, "Downloader~ shouldRetry: $e")
                }

                return e is UnknownHostException
                        || e is SocketTimeoutException
                        || e is SocketException
                        || e is ProtocolException
                        || e is NetCoreException
            }
        }
    }

    private fun start() {
        if (!started) {
            started = true
            pumpQueue()
        }
    }

    /**
     * Removes the job from both queues and the map, so a later download of the same URL creates a
     * fresh job. It also drops any pending retry and pumps the queue to fill the freed slot.
     */
    private fun onJobFinished(job: LoadJob) {
        runningJobs.remove(job)
        waitingJobs.remove(job)
        jobsByUrl.remove(job.request.url)
        retryPolicy.cancelRetry(job.retryTask)
        pumpQueue()
    }

    /**
     * Starts at most one waiting job per call, and each download or finished job calls it again.
     * For example, with threadCount 2, one job running and three waiting, a call starts exactly
     * one more.
     */
    private fun pumpQueue() {
        if (!started) return
        val waitingJobs = this.waitingJobs
        val runningJobs = this.runningJobs
        if (runningJobs.size < config.threadCount && !waitingJobs.isEmpty()) {
            val job = waitingJobs.removeFirst()
            runningJobs.add(job)
            job.start()
        }
        if (runningJobs.isEmpty() && waitingJobs.isEmpty()) {
            config.resetIdleTimer()
        }
    }

    /**
     * Removing the last handle finishes the job and takes it out of jobsByUrl. The identity check
     * detects that case and cancels the job's pending retry.
     */
    fun cancel(request: RequestHandle) {
        CommonUtils.assertMainThread()

        val url = request.request.url
        val job = jobsByUrl[url] ?: return
        job.removeHandle(request)
        if (jobsByUrl[url] !== job) {
            retryPolicy.cancelRetry(job.retryTask)
        }
        pumpQueue()
    }


    /**
     * One job per URL. checkAndGetResource, finishLoad and the blocks posted in onResponse run on
     * App.dbTask, and the rest runs on the main loop. The resource field is shared between the two
     * loops, guarded by synchronized(this) and the synchronized getter. Tracked task ids are 1 for
     * the lookup and 2 for the finish step.
     */
    private class LoadJob(val request: Request, private val downloader: Downloader, private val policy: AbstractRetryPolicy) : Task("LoadJob"), BaseLoader.Listener {
        private val tag = downloader.config.name
        private val resourceDb = downloader.resourceDb
        private val taskQueue: MessageLoop = App.dbTask
        /**
         * onResponse compares this with the response's request to tell a new transfer from one
         * resumed with an already known resource.
         */
        private var transferRequest: BaseLoader.RequestInfo? = null
        private var resource: Resource? = null
        private val currentResource: Resource?
            @Synchronized get() = resource
        private var transfer: BaseLoader? = null
        private val handles: ArrayList<RequestHandle> = ArrayList(2)

        /**
         * A retry reruns didGotResource with the current resource. If a _tmp row was saved, the
         * transfer resumes from it; if the resource is null, a new transfer starts.
         */
        val retryTask = object : RetryableTask("pkg", "LoadJob", "pkg-download", policy) {
            override fun run() {
                didGotResource(resource, null)
            }
        }

        companion object

        fun addHandle(request: RequestHandle) {
            CommonUtils.assertMainThread()
            handles.add(request)
        }

        /**
         * A stored row, whose path lacks "_tmp", wins at once when its size is positive and equals
         * the file length. Otherwise the _tmp row with the longest file is kept. Rows are skipped
         * when the file is missing or longer than a positive recorded size. Example: _tmp files of
         * 100 and 300 bytes with no finished row keep the 300-byte row. All other rows and their
         * files are then deleted.
         */
        private fun checkAndGetResource(url: String): Resource? {
            var result: Resource? = null
            val resources = resourceDb.getResourcesByUrl(url)
            if (resources.isEmpty()) return null

            for (resource in resources) {
                val file = File(resource.path)
                if (file.exists() && (resource.size <= 0 || file.length() <= resource.size)) {
                    if (resource.path.contains("_tmp")) {
                        // get bigger file
                        result = if (result == null || file.length() > File(result.path).length()) {
                            resource
                        } else {
                            result
                        }
                    } else {
                        // find valid resource
                        if (resource.size > 0 && file.length() == resource.size) {
                            result = resource
                            break
                        }
                    }
                }
            }

            // When no row qualifies, null is returned and no rows are deleted.
            result ?: return null

            // delete other resources
            val needDeleted = ArrayList<Resource>()
            for (temp in resources) {
                if (result !== temp) {
                    needDeleted.add(temp)
                }
            }
            if (!needDeleted.isEmpty()) {
                resourceDb.deleteResources(needDeleted)
                for (resource in needDeleted) {
                    val file = File(resource.path)
                    if (!file.exists()) continue

                    if (file.delete()) {
                        if (Logger.isLoggable(tag, 2)) {
                            Logger.v(tag, null, "LoadJob~ delete $file")
                        }
                    } else {
                        if (Logger.isLoggable(tag, 5)) {
                            Logger.w(tag, null, "LoadJob~ can't delete $file")
                        }
                    }
                }
            }

            return result
        }

        /**
         * The lookup runs on the db loop and its result goes to didGotResource. Handles are told
         * onStart right away, before the lookup completes.
         */
        override fun onStart() {
            val t = Func1Task(::checkAndGetResource as (Any?) -> Any?, request.url).wrapFunction(::didGotResource as (Any?, Any?) -> Any?)
            trackTask(1, t)
            taskQueue.post(t)

            handles.forEach {
                it.listener.onStart(it.request)
            }
        }

        /**
         * Returns early if the job already finished, for example when a retry fires after
         * cancellation. A null resource starts a new transfer. A stored file ends the job and
         * reports success to every handle with no network use. A _tmp row resumes its transfer
         * using the row's etag.
         */
        private fun didGotResource(res: Resource?, e: Throwable?) {
            if (isFinished) return
            untrackTask(1)

            if (Logger.isLoggable("ddd", 6)) {
                Logger.e("ddd", null, "didGotResource:${res?.id}")
            }

            mark("did-got-resource-${res?.id}")
            if (e != null) {
                throw e
            } else {
                if (res == null) {
                    // set tmp file
                    transfer?.cancel()
                    // Only the first handle's saveTo and md5 are read. They decide the target file
                    // for every handle sharing this URL.
                    val file = handles[0].request.saveTo
                            ?: buildTempFile(downloader.config.downloadTo, request.url)
                    val md5 = handles[0].request.md5
                    val requestInfo = BaseLoader.RequestInfo(request.url, "", File(file.parent, "${file.name}_tmp"), md5)
                    val loader = HttpLoader(this, downloader.config)
                    loader.start(requestInfo)
                    transferRequest = requestInfo
                    transfer = loader
                } else {
                    if (!res.path.contains("_tmp")) {
                        cancelAllTracked()
                        cancel("resource ok")
                        downloader.onJobFinished(this)
                        for (request in handles) {
                            request.listener.onSuccess(request.request, res, trace)
                        }
                    } else {
                        val md5 = handles[0].request.md5

                        val tmpFile = if (res.path.contains("_tmp")) {
                            File(res.path)
                        } else {
                            File(res.path + "_tmp")
                        }

                        val requestInfo = BaseLoader.RequestInfo(request.url, res.etag, tmpFile, md5)
                        transferRequest = requestInfo
                        // The resource is set before the transfer starts, so its onResponse
                        // matches transferRequest. It then updates md5 and size instead of
                        // inserting a new row.
                        synchronized(this) {
                            resource = res
                        }
                        transfer?.cancel()
                        val loader = HttpLoader(this, downloader.config)
                        loader.start(requestInfo)
                        transfer = loader
                    }
                }
            }
        }

        /**
         * Receives finishLoad's result back on the main loop, finishes the task and hands the
         * saved resource to every handle.
         */
        private fun didFinishLoad(res: Resource?, e: Throwable?) {
            if (isFinished) return
            untrackTask(2)

            if (e != null) {
                throw e
            } else {
                cancelAllTracked()
                cancel("resource ok")
                downloader.onJobFinished(this)
                res!!
                handles.forEach {
                    it.listener.onSuccess(it.request, res, trace)
                }
            }
        }

        /**
         * Example: "ab12-cd34_tmp" is renamed to "ab12-cd34". When the recorded size is not
         * positive, the renamed file's length is stored instead.
         */
        private fun finishLoad(book: Resource): Resource {
            // Read on the db loop, so it is the saved row (with its id) even when book was taken
            // on the main loop before the row's insert ran.
            val res = currentResource ?: book
            var path = res.path
            if (path.contains("_tmp")) {
                val file = File(path)
                val newFile = File(file.parent, file.name.replace("_tmp", ""))
                file.renameTo(newFile)
                path = newFile.path
            }
            val size = if (res.size <= 0) {
                File(path).length()
            } else {
                res.size
            }
            val newNote = res.copy(path = path, size = size)
            resourceDb.saveResource(newNote)
            return newNote
        }

        /**
         * The file name is the md5 hex of each half of the URL, joined by a dash. A 7-character
         * URL splits after its third character.
         */
        private fun buildTempFile(file: File, url: String): File {
            val md5_1 = CommonUtils.md5Hex(url.substring(0, url.length / 2))
            val md5_2 = CommonUtils.md5Hex(url.substring(url.length / 2))
            return File(file, "$md5_1-$md5_2")
        }

        /**
         * A new request, or one with no resource yet, builds a row with id 0 and sets it in memory
         * at once. The db loop then deletes the previous row and inserts the new one, whose
         * returned row replaces it. On a resumed transfer, the row is only updated when the size
         * is unknown or the md5 is empty or differs.
         */
        override fun onResponse(response: BaseLoader.ResponseInfo) {
            if (!(response.request == transferRequest && resource != null)) {

                transferRequest = response.request
                val oldBook = currentResource
                val book = Resource(
                        id = 0,
                        url = response.request.url,
                        etag = response.etag, path = response.request.file.path, size = response.total, md5 = response.md5,
                        mime = response.mime, encoding = response.encoding)

                synchronized(this) {
                    resource = book
                }

                // oldBook is read on the main loop before the swap, so the db block deletes the
                // row this response replaces.
                taskQueue.post(Func0Task {
                    if (oldBook != null) {
                        resourceDb.deleteResource(oldBook)
                    }

                    val newNote = resourceDb.saveResource(book)
                    synchronized(this) {
                        resource = newNote
                    }
                })
            } else {
                val book = currentResource!!
                if (book.size <= 0 || book.md5.isEmpty() || book.md5 != response.md5) {
                    synchronized(this) {
                        resource = book.copy(md5 = response.md5)
                    }
                    taskQueue.post(Func0Task {
                        val currentNote = currentResource!!
                        val newNote = currentNote.copy(size = response.total, md5 = response.md5)
                        synchronized(this) { resource = resourceDb.saveResource(newNote) }
                    })
                }
            }
        }

        override fun onProgress(downloaded: Long, total: Long) {
            handles.forEach {
                it.listener.onProgress(it.request, downloaded, total)
            }
        }

        /**
         * A non-null exception cancels any pending retry, then submits a new one. If the policy
         * accepts it, handles hear retry=true and the job stays running; otherwise the job
         * finishes and handles hear retry=false. A null exception means the transfer completed,
         * and finishLoad is posted to the db loop as task 2.
         */
        override fun onFailure(e: IOException?) {
            if (isFinished) return

            if (e != null) {
                policy.cancelRetry(retryTask, false)
                if (policy.submitRetry(retryTask, e)) {
                    for (reqeust in handles) {
                        reqeust.listener.onFailure(reqeust.request, e, true, trace)
                    }
                } else {
                    cancelAllTracked()
                    finish(e.message.toString())
                    downloader.onJobFinished(this)
                    for (reqeust in handles) {
                        reqeust.listener.onFailure(reqeust.request, e, false, trace)
                    }
                }
            } else {
                // Relies on onResponse having set the resource before the transfer completes.
                val book = currentResource!!
                val t = Func1Task(::finishLoad as (Any?) -> Any?, book).wrapFunction(::didFinishLoad as (Any?, Any?) -> Any?)
                trackTask(2, t)
                taskQueue.post(t)
            }
        }

        override fun onLog(message: String) {
            mark(message)
        }

        /**
         * The job continues while any handle remains. After the last one goes, the transfer stops,
         * tracked tasks are cancelled, and the job fails and leaves the queues.
         */
        fun removeHandle(rh: RequestHandle) {
            if (isFinished) return

            handles.remove(rh)
            if (handles.isEmpty()) {
                transfer?.cancel()
                transfer = null
                cancelAllTracked()

                fail("cancel-no-request-${request.url.tail}", "LoadJob")

                downloader.onJobFinished(this)
            }
        }

    }


    /**
     * A new URL creates a waiting job and pumps the queue. An existing URL only gains a handle, so
     * its saveTo and md5 are not read while earlier handles remain.
     */
    fun download(request: Request, listener: Listener): RequestHandle {
        val url = request.url
        val rh = RequestHandle(request, listener)
        val job = jobsByUrl[url]
        if (job == null) {
            LoadJob(request, this, retryPolicy).let {
                it.addHandle(rh)
                jobsByUrl[url] = it
                waitingJobs.add(it)
            }
            pumpQueue()
        } else {
            job.addHandle(rh)
        }
        return rh
    }

    /**
     * May be called once; a second call throws IllegalAccessError.
     */
    fun configure(config: Config) {
        if (this::config.isInitialized) {
            throw IllegalAccessError("Downloader already config!")
        }
        this.config = config
        App.dbTask.post(Func0Task(this::checkStoredResources))
    }

    /**
     * The client is built lazily from the provider's client, with interceptors cleared and
     * 20-second connect, read and write timeouts. The loop is created on demand and quit after
     * idling.
     */
    data class Config(val threadCount: Int, val downloadTo: File, val name: String, private val mOkhttp: HttpClientProvider) {
        private var loop: MessageLoop? = null
        val client: OkHttpClient by lazy {
            val httpClient = mOkhttp.getHttpClient()
            httpClient.newBuilder().apply {
                interceptors().clear()
                connectTimeout(DEFAULT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
                readTimeout(DEFAULT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
                writeTimeout(DEFAULT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            }.build()
        }

        /**
         * Replaces any pending idle task, so stopNetworkLoop runs only after 100 seconds with no
         * further reset, unless getOrCreateLoop cancels it first.
         */
        fun resetIdleTimer() {
            idleTask?.cancel()
            idleTask = App.mainTask.postDelayed(Func0Task(this::stopNetworkLoop), IDLE_TIMEOUT)
        }

        private var idleTask: CancelableTask? = null
        private fun stopNetworkLoop() {
            if (Logger.isLoggable("Downloader", 3)) {
                Logger.d("Downloader", null, "$name~ networkLoopUseless quit...")
            }

            idleTask = null
            loop?.run {
                quit()
                loop = null
            }
        }

        /**
         * Cancels a pending quit and reuses the existing loop until stopNetworkLoop clears it.
         * Otherwise it creates a loop named after the config, sized by threadCount.
         */
        @Synchronized
        fun getOrCreateLoop(): MessageLoop {
            idleTask?.cancel()
            idleTask = null
            return loop ?: MessageLoop.newWithId("$name", threadCount).also { loop = it }
        }

        companion object {
            // Connect, read and write timeout in milliseconds
            private const val DEFAULT_TIMEOUT = 20000
            // Delay in milliseconds before an unused network loop quits
            private const val IDLE_TIMEOUT = 100000L
        }

    }

    /**
     * Jobs are shared by url alone, so requests that differ only in saveTo or md5 still share one
     * job.
     */
    data class Request(val url: String, val saveTo: File?, val md5: String)

    interface Listener {
        fun onStart(request: Request)

        fun onProgress(request: Request, downloaded: Long, total: Long)

        /**
         * retry is true when the policy accepted a retry and the job continues.
         */
        fun onFailure(request: Request, e: Throwable, retry: Boolean, tt: TaskTrace)

        fun onSuccess(request: Request, resource: Resource, tt: TaskTrace)
    }

    class RequestHandle(val request: Request, val listener: Listener)

    /**
     * Leaves onFailure and onSuccess for subclasses to implement.
     */
    abstract class ListenerAdapter: Listener {
        override fun onStart(request: Request) {}

        override fun onProgress(request: Request, downloaded: Long, total: Long) {}
    }

}
