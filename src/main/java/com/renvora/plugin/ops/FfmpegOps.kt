/*
 * Turns method arguments into ffmpeg command lines and runs them through FFmpegKit, either on the
 * calling thread or on a two-thread pool. Each edit builds an argument string (input, filter or
 * codec options, `-y`, then output) and passes it to executeCommandInternal. Sync variants call it
 * directly and return success. Async variants go through runCommandAsync and return nothing.
 * Progress is signalled only by posting the one registered Runnable to the main looper. getInfo
 * scrapes ffmpeg's log into JSON, which the fade, width/height and padding-crop methods read back.
 * Only the two executeCommand entry points consult LicenseOps.
 */
package com.renvora.plugin.ops

import android.os.Handler
import android.os.Looper
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Statistics
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object FfmpegOps {

    /**
     * Two worker threads, so at most two queued commands run at the same time; later submissions
     * wait in the pool's queue.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Bound to the main looper so the callback runs on the UI thread no matter which worker thread
     * triggered it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared slot: each setMessageCallback replaces the previous callback, and null turns
     * notifications off.
     */
    private var messageCallback: Runnable? = null

    fun setMessageCallback(messageCallback: Runnable?) {
        this.messageCallback = messageCallback
    }

    private fun executeCallback() {
        // Posts rather than runs, so the callback executes later on the main thread. A successful
        // run posts it twice, once at start and once at the result.
        messageCallback?.let { mainHandler.post(it) }
    }

    // The message text is not forwarded; only the registered callback is triggered.
    private fun sendMessage(msg: String) {
        executeCallback()
    }

    /**
     * Blocks until ffmpeg finishes. It returns false both when the license check refuses and when
     * the command fails, so the return value alone does not tell the two apart.
     */
    fun executeCommand(
        command: String,
        operationName: String = "FFMPEG操作",
        statisticsCallback: ((Statistics) -> Unit)? = null
    ): Boolean {
        if (!LicenseOps.ensureAdvancedAllowed("FfmpegOps.executeCommand")) {
            sendMessage("高级接口需要有效授权")
            return false
        }
        return executeCommandInternal(command, operationName, statisticsCallback)
    }

    fun executeCommandAsync(command: String, operationName: String = "FFMPEG操作") {
        if (!LicenseOps.ensureAdvancedAllowed("FfmpegOps.executeCommandAsync")) {
            sendMessage("高级接口需要有效授权")
            return
        }
        runCommandAsync(command, operationName)
    }

    /**
     * The Boolean result of executeCommandInternal is discarded here; async callers only see the
     * callback posts.
     */
    private fun runCommandAsync(command: String, operationName: String = "FFMPEG操作") {
        executorService.execute { executeCommandInternal(command, operationName) }
    }

    /**
     * Shared runner behind every operation. It installs the optional statistics listener, runs the
     * session synchronously, maps the return code to true or false, and turns any exception into
     * false.
     */
    private fun executeCommandInternal(
        command: String,
        operationName: String = "FFMPEG操作",
        statisticsCallback: ((Statistics) -> Unit)? = null
    ): Boolean {
        return try {
            sendMessage("开始执行: $operationName")
            var success = false
            
            // FFmpegKitConfig's statistics callback is global, not per session, so two pool
            // threads running at once see the same listener.
            statisticsCallback?.let {
                FFmpegKitConfig.enableStatisticsCallback { statistics ->
                    it(statistics)
                }
            }
            
            // Blocks until the session ends. FFmpegKit splits the string into arguments and
            // honours double quotes, which is why every path is wrapped in them.
            val session = FFmpegKit.execute(command)
            val resultCode = session.returnCode
            
            if (ReturnCode.isSuccess(resultCode)) {
                success = true
                sendMessage("$operationName 成功完成")
            } else {
                sendMessage("$operationName 失败: ${session.output ?: "未知错误"}")
            }
            
            success
        } catch (e: Exception) {
            sendMessage("$operationName 异常: ${e.message}")
            false
        } finally {
            // Runs after success, failure and exception alike. It clears the global listener only
            // if this call installed one, so a run without a listener leaves another caller's
            // listener in place.
            if (statisticsCallback != null) {
                FFmpegKitConfig.enableStatisticsCallback(null)
            }
        }
    }

    fun extractAudioAsync(inputVideoPath: String, outputAudioPath: String) {
        extractAudioAsync(inputVideoPath, outputAudioPath, null)
    }

    fun extractAudioAsync(inputVideoPath: String, outputAudioPath: String, format: String?) {
        // `-vn` drops video and `-acodec copy` keeps the audio bytes unchanged, so the output
        // container must accept the input's audio codec. The optional `-f` comes after `-i`, so it
        // forces the output muxer, e.g. `-i "in.mp4" -f adts -vn -acodec copy -y "out.aac"`.
        var command = "-i \"$inputVideoPath\""
        if (format != null) command += " -f $format"
        command += " -vn -acodec copy -y \"$outputAudioPath\""
        runCommandAsync(command, "提取音频")
    }

    fun extractFrame(inputVideoPath: String, outputImagePath: String, timeInSeconds: Double): Boolean {
        // `-ss` placed after `-i` is an output option: ffmpeg decodes from the start and discards
        // frames until timeInSeconds, then `-vframes 1` writes one image. A Double renders as e.g.
        // `3.0` or `2.5`.
        val command = "-i \"$inputVideoPath\" -ss $timeInSeconds -vframes 1 -y \"$outputImagePath\""
        return executeCommandInternal(command, "提取视频帧")
    }

    fun extractFrameAsync(inputVideoPath: String, outputImagePath: String, timeInSeconds: Double) {
        val command = "-i \"$inputVideoPath\" -ss $timeInSeconds -vframes 1 -y \"$outputImagePath\""
        runCommandAsync(command, "提取视频帧")
    }

    fun resize(inputVideoPath: String, outputVideoPath: String, width: Int, height: Int, maintainAspectRatio: Boolean = true): Boolean {
        // `decrease` shrinks the target so the frame fits inside width x height while keeping its
        // shape. For example, 1920x1080 into 720x720 uses factor min(0.375, 0.667) and yields
        // 720x405.
        val scaleCommand = if (maintainAspectRatio) {
            "scale=$width:$height:force_original_aspect_ratio=decrease"
        } else {
            "scale=$width:$height"
        }
        // `-c:a copy` passes audio through untouched; video is re-encoded because a filter is
        // applied.
        val command = "-i \"$inputVideoPath\" -vf \"$scaleCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command, "调整视频分辨率")
    }

    fun resizeAsync(inputVideoPath: String, outputVideoPath: String, width: Int, height: Int, maintainAspectRatio: Boolean = true) {
        val scaleCommand = if (maintainAspectRatio) {
            "scale=$width:$height:force_original_aspect_ratio=decrease"
        } else {
            "scale=$width:$height"
        }
        val command = "-i \"$inputVideoPath\" -vf \"$scaleCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command, "调整视频分辨率")
    }

    fun changeFrameRate(inputVideoPath: String, outputVideoPath: String, frameRate: Int): Boolean {
        // `-r` as an output option changes the rate by dropping or duplicating frames. No
        // operation name is passed, so the default label is used.
        val command = "-i \"$inputVideoPath\" -r $frameRate -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun changeFrameRateAsync(inputVideoPath: String, outputVideoPath: String, frameRate: Int) {
        val command = "-i \"$inputVideoPath\" -r $frameRate -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun convertFormat(inputVideoPath: String, outputVideoPath: String): Boolean {
        return convertFormat(inputVideoPath, outputVideoPath, null)
    }

    /**
     * Without `format`, ffmpeg picks the muxer and default codecs from the output file's
     * extension.
     */
    fun convertFormat(inputVideoPath: String, outputVideoPath: String, format: String?): Boolean {
        var command = "-i \"$inputVideoPath\""
        if (format != null) command += " -f $format"
        command += " -y \"$outputVideoPath\""
        return executeCommandInternal(command, "视频格式转换")
    }

    fun convertFormatAsync(inputVideoPath: String, outputVideoPath: String) {
        convertFormatAsync(inputVideoPath, outputVideoPath, null)
    }

    fun convertFormatAsync(inputVideoPath: String, outputVideoPath: String, format: String?) {
        var command = "-i \"$inputVideoPath\""
        if (format != null) command += " -f $format"
        command += " -y \"$outputVideoPath\""
        runCommandAsync(command, "视频格式转换")
    }

    /**
     * Passing null selects the nullable overload, which adds no `-t`, so the cut runs to the end
     * of the input.
     */
    fun cut(inputVideoPath: String, outputVideoPath: String, startTime: Double): Boolean {
        return cut(inputVideoPath, outputVideoPath, startTime, null)
    }

    /**
     * The cast is required: without it the call resolves to this same non-null overload and
     * recurses forever.
     */
    fun cut(inputVideoPath: String, outputVideoPath: String, startTime: Double, duration: Double): Boolean {
        return cut(inputVideoPath, outputVideoPath, startTime, duration as Double?)
    }

    /**
     * Both `-ss` and `-t` follow `-i`, so they apply to output time. `-c copy` copies streams
     * without re-encoding. Example: startTime 5.0 and duration 10.0 give `-ss 5.0 -t 10.0`.
     */
    fun cut(inputVideoPath: String, outputVideoPath: String, startTime: Double, duration: Double?): Boolean {
        var command = "-i \"$inputVideoPath\" -ss $startTime"
        if (duration != null) command += " -t $duration"
        command += " -c copy -y \"$outputVideoPath\""
        return executeCommandInternal(command, "裁剪视频")
    }

    fun cutAsync(inputVideoPath: String, outputVideoPath: String, startTime: Double) {
        cutAsync(inputVideoPath, outputVideoPath, startTime, null)
    }

    fun cutAsync(inputVideoPath: String, outputVideoPath: String, startTime: Double, duration: Double) {
        // Same cast as in cut, so the call reaches the nullable overload instead of this one.
        cutAsync(inputVideoPath, outputVideoPath, startTime, duration as Double?)
    }

    fun cutAsync(inputVideoPath: String, outputVideoPath: String, startTime: Double, duration: Double?) {
        var command = "-i \"$inputVideoPath\" -ss $startTime"
        if (duration != null) command += " -t $duration"
        command += " -c copy -y \"$outputVideoPath\""
        runCommandAsync(command, "裁剪视频")
    }

    /**
     * Throws on a null or empty list before any temp file exists. The list file is deleted in
     * finally, which is only correct because executeCommandInternal has already finished
     * synchronously by then.
     */
    fun merge(videoPaths: List<String>?, outputVideoPath: String): Boolean {
        if (videoPaths.isNullOrEmpty()) throw IllegalArgumentException("视频路径列表不能为空")
        val tempFile = File.createTempFile("ffmpeg_concat_", ".txt")
        try {
            // Builds the concat demuxer list, one `file '...'` line per path. An embedded quote
            // becomes `'\''`, which closes, escapes and reopens the quote: `it's.mp4` becomes
            // `file 'it'\''s.mp4'`.
            val fileContent = videoPaths.joinToString("\n") { "file '${it.replace("'", "'\\''")}'" }
            tempFile.writeText(fileContent)
            // `-safe 0` lets the concat demuxer accept absolute and unusual paths from the list.
            // `-c copy` joins streams without re-encoding, so the inputs need matching stream
            // layouts.
            val command = "-f concat -safe 0 -i \"${tempFile.absolutePath}\" -c copy -y \"$outputVideoPath\""
            return executeCommandInternal(command, "合并视频")
        } finally {
            tempFile.delete()
        }
    }

    /**
     * Malformed JSON is rethrown as IllegalArgumentException. An empty array parses fine and is
     * then rejected by the list overload.
     */
    fun merge(videoPathsJson: String, outputVideoPath: String): Boolean {
        val videoPaths = mutableListOf<String>()
        try {
            val array = JSONArray(videoPathsJson)
            for (i in 0 until array.length()) {
                videoPaths.add(array.getString(i))
            }
        } catch (e: Exception) {
            throw IllegalArgumentException("视频路径 JSON 格式错误: ${e.message}")
        }
        return merge(videoPaths, outputVideoPath)
    }

    /**
     * Exceptions are caught inside the task because otherwise they would be lost on the pool
     * thread; they are reported through sendMessage instead.
     */
    fun mergeAsync(videoPathsJson: String, outputVideoPath: String) {
        executorService.execute {
            try {
                merge(videoPathsJson, outputVideoPath)
            } catch (e: Exception) {
                sendMessage("合并视频 异常: ${e.message}")
            }
        }
    }

    fun flip(inputVideoPath: String, outputVideoPath: String, horizontal: Boolean = false, vertical: Boolean = false): Boolean {
        val filters = mutableListOf<String>()
        if (horizontal) filters.add("hflip")
        if (vertical) filters.add("vflip")
        // With neither flag set no filter exists, so it returns false without starting ffmpeg.
        // Both flags give `hflip,vflip`, a 180-degree turn.
        if (filters.isEmpty()) return false
        val filterChain = filters.joinToString(",")
        val command = "-i \"$inputVideoPath\" -vf \"$filterChain\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun flipAsync(inputVideoPath: String, outputVideoPath: String, horizontal: Boolean = false, vertical: Boolean = false) {
        val filters = mutableListOf<String>()
        if (horizontal) filters.add("hflip")
        if (vertical) filters.add("vflip")
        if (filters.isEmpty()) return
        val filterChain = filters.joinToString(",")
        val command = "-i \"$inputVideoPath\" -vf \"$filterChain\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun addFadeEffect(inputVideoPath: String, outputVideoPath: String, fadeInSeconds: Double = 0.0, fadeOutSeconds: Double = 0.0): Boolean {
        // Zero for both values means there is nothing to do. The fade-out start needs the total
        // length, so getInfo probes the file synchronously first.
        if (fadeInSeconds == 0.0 && fadeOutSeconds == 0.0) return false
        val videoInfo = JSONObject(getInfo(inputVideoPath))
        // If the info JSON has no duration (a parse failure or an error object), the non-local
        // return exits with false. The duration is whole seconds, so 30 seconds with
        // fadeOutSeconds 2.0 gives `st=28.0`.
        val duration = runCatching { videoInfo.getDouble("duration") }.getOrElse { return false }
        val filters = mutableListOf<String>()
        if (fadeInSeconds > 0) filters.add("fade=t=in:st=0:d=$fadeInSeconds")
        if (fadeOutSeconds > 0) filters.add("fade=t=out:st=${duration - fadeOutSeconds}:d=$fadeOutSeconds")
        val filterChain = filters.joinToString(",")
        val command = "-i \"$inputVideoPath\" -vf \"$filterChain\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    /**
     * The getInfo probe runs on the caller's thread; only the final encode is queued.
     */
    fun addFadeEffectAsync(inputVideoPath: String, outputVideoPath: String, fadeInSeconds: Double = 0.0, fadeOutSeconds: Double = 0.0) {
        if (fadeInSeconds == 0.0 && fadeOutSeconds == 0.0) return
        val videoInfo = JSONObject(getInfo(inputVideoPath))
        val duration = runCatching { videoInfo.getDouble("duration") }.getOrElse { return }
        val filters = mutableListOf<String>()
        if (fadeInSeconds > 0) filters.add("fade=t=in:st=0:d=$fadeInSeconds")
        if (fadeOutSeconds > 0) filters.add("fade=t=out:st=${duration - fadeOutSeconds}:d=$fadeOutSeconds")
        val filterChain = filters.joinToString(",")
        val command = "-i \"$inputVideoPath\" -vf \"$filterChain\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun adjustTone(inputVideoPath: String, outputVideoPath: String, hue: Double = 0.0, saturation: Double = 1.0): Boolean {
        // Hue 0 and saturation 1 are the identity values, so that pair returns false without
        // running.
        if (hue == 0.0 && saturation == 1.0) return false
        val filterCommand = "hue=h=$hue:s=$saturation"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun adjustToneAsync(inputVideoPath: String, outputVideoPath: String, hue: Double = 0.0, saturation: Double = 1.0) {
        if (hue == 0.0 && saturation == 1.0) return
        val filterCommand = "hue=h=$hue:s=$saturation"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun adjustRGBChannels(inputVideoPath: String, outputVideoPath: String, redGain: Double = 0.0, greenGain: Double = 0.0, blueGain: Double = 0.0): Boolean {
        if (redGain == 0.0 && greenGain == 0.0 && blueGain == 0.0) return false
        // Fills only the diagonal of the 12-value mixer (rr, gg, bb) with 1 + gain and sets all
        // cross terms to 0. For example, redGain 0.2 gives rr=1.2 while green and blue stay at 1.
        val filterCommand = "colorchannelmixer=${1 + redGain}:0:0:0:0:${1 + greenGain}:0:0:0:0:${1 + blueGain}:0"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun adjustRGBChannelsAsync(inputVideoPath: String, outputVideoPath: String, redGain: Double = 0.0, greenGain: Double = 0.0, blueGain: Double = 0.0) {
        if (redGain == 0.0 && greenGain == 0.0 && blueGain == 0.0) return
        val filterCommand = "colorchannelmixer=${1 + redGain}:0:0:0:0:${1 + greenGain}:0:0:0:0:${1 + blueGain}:0"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun addVignette(inputVideoPath: String, outputVideoPath: String, intensity: Double, aspect: Double = 0.5, centerX: Double = 0.5, centerY: Double = 0.5): Boolean {
        if (intensity == 0.0) return false
        // ffmpeg evaluates the expressions itself: intensity 0.5 yields angle PI/4, and
        // centerX/centerY are fractions of frame width and height. `eval=frame` re-evaluates them
        // on every frame.
        val filterCommand = "vignette=angle=PI/2*$intensity:x0=w*$centerX:y0=h*$centerY:aspect=$aspect:eval=frame"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun addVignetteAsync(inputVideoPath: String, outputVideoPath: String, intensity: Double, aspect: Double = 0.5, centerX: Double = 0.5, centerY: Double = 0.5) {
        if (intensity == 0.0) return
        val filterCommand = "vignette=angle=PI/2*$intensity:x0=w*$centerX:y0=h*$centerY:aspect=$aspect:eval=frame"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun blur(inputVideoPath: String, outputVideoPath: String, sigma: Double): Boolean {
        // A sigma of 0 would leave the image unchanged, so it returns false without running.
        if (sigma == 0.0) return false
        val filterCommand = "gblur=sigma=$sigma"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun blurAsync(inputVideoPath: String, outputVideoPath: String, sigma: Double) {
        if (sigma == 0.0) return
        val filterCommand = "gblur=sigma=$sigma"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun sharpen(inputVideoPath: String, outputVideoPath: String, amount: Double): Boolean {
        if (amount == 0.0) return false
        // Sets a 5x5 matrix and the same amount for both luma and chroma. Positive amounts sharpen
        // and negative ones blur.
        val filterCommand = "unsharp=5:5:${amount}:5:5:${amount}"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun sharpenAsync(inputVideoPath: String, outputVideoPath: String, amount: Double) {
        if (amount == 0.0) return
        val filterCommand = "unsharp=5:5:${amount}:5:5:${amount}"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    /**
     * Chains up to three colorbalance instances, one per non-zero axis. Each applies its value
     * equally to shadows, midtones and highlights of one channel.
     */
    fun adjustColorBalanceAsync(inputVideoPath: String, outputVideoPath: String, cyanRed: Double = 0.0, magentaGreen: Double = 0.0, yellowBlue: Double = 0.0) {
        val filterCommands = mutableListOf<String>()
        if (cyanRed != 0.0) filterCommands.add("colorbalance=rs=$cyanRed:rm=$cyanRed:rh=$cyanRed")
        if (magentaGreen != 0.0) filterCommands.add("colorbalance=gs=$magentaGreen:gm=$magentaGreen:gh=$magentaGreen")
        if (yellowBlue != 0.0) filterCommands.add("colorbalance=bs=$yellowBlue:bm=$yellowBlue:bh=$yellowBlue")
        if (filterCommands.isEmpty()) return
        val filterCommand = filterCommands.joinToString(",")
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun gammaCorrection(inputVideoPath: String, outputVideoPath: String, gamma: Double): Boolean {
        // A gamma of 1.0 is the identity, so it returns false without running.
        if (gamma == 1.0) return false
        val filterCommand = "eq=gamma=$gamma"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun gammaCorrectionAsync(inputVideoPath: String, outputVideoPath: String, gamma: Double) {
        if (gamma == 1.0) return
        val filterCommand = "eq=gamma=$gamma"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    fun addDenoiseFilter(inputVideoPath: String, outputVideoPath: String, strength: Double = 4.0, preserveDetails: Double = 6.0): Boolean {
        // The two values are hqdn3d's first two positional parameters (luma and chroma spatial).
        // Unlike the other filters, there is no no-op check, so it always encodes.
        val filterCommand = "hqdn3d=$strength:$preserveDetails"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command)
    }

    fun addDenoiseFilterAsync(inputVideoPath: String, outputVideoPath: String, strength: Double = 4.0, preserveDetails: Double = 6.0) {
        val filterCommand = "hqdn3d=$strength:$preserveDetails"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command)
    }

    /**
     * ffmpeg given only an input exits with an error, so the return code is ignored and the stream
     * details are read from the log text. A missing file still yields JSON containing filePath and
     * fileSize.
     */
    fun getInfo(videoPath: String): String {
        val command = "-i \"$videoPath\""
        return try {
            val session = FFmpegKit.execute(command)
            val output = session.output ?: ""
            val videoInfo = parseVideoInfo(output, videoPath)
            sendMessage("获取视频信息成功")
            videoInfo
        } catch (e: Exception) {
            val errorInfo = JSONObject()
            errorInfo.put("error", e.message ?: "未知错误")
            sendMessage("获取视频信息异常: ${e.message}")
            errorInfo.toString()
        }
    }

    private fun parseVideoInfo(output: String, filePath: String): String {
        val json = JSONObject()
        try {
            // Only whole seconds are kept: `Duration: 00:01:05.48` stores 65 as duration and
            // `00:01:05.48` as durationFormatted.
            val durationRegex = "Duration: (\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})".toRegex()
            durationRegex.find(output)?.let { matchResult ->
                val hours = matchResult.groupValues[1].toInt()
                val minutes = matchResult.groupValues[2].toInt()
                val seconds = matchResult.groupValues[3].toInt()
                json.put("duration", hours * 3600 + minutes * 60 + seconds)
                json.put("durationFormatted", matchResult.groupValues[0].substringAfter("Duration: "))
            }
            // Uses the first `Video:` line. The codec is the text up to the first comma, and the
            // size is the first NxM after it on that line. Example: `Video: h264 (High), yuv420p,
            // 1920x1080` gives codec `h264 (High)`, width 1920 and height 1080.
            val resolutionRegex = "Video: ([^,]+),.*?(\\d+)x(\\d+)".toRegex()
            resolutionRegex.find(output)?.let { matchResult ->
                json.put("codec", matchResult.groupValues[1])
                json.put("width", matchResult.groupValues[2].toInt())
                json.put("height", matchResult.groupValues[3].toInt())
            }
            // Takes the first `N fps` anywhere in the log, e.g. `29.97 fps` gives 29.97.
            val fpsRegex = "(\\d+(?:\\.\\d+)?) fps".toRegex()
            fpsRegex.find(output)?.let { matchResult ->
                json.put("fps", matchResult.groupValues[1].toDouble())
            }
            // Takes the first `bitrate: N kb/s`, which ffmpeg prints on the container's Duration
            // line.
            val bitrateRegex = "bitrate: (\\d+) kb/s".toRegex()
            bitrateRegex.find(output)?.let { matchResult ->
                json.put("bitrate", matchResult.groupValues[1].toInt())
            }
            json.put("filePath", filePath)
            val file = File(filePath)
            // File.length returns 0 for a missing file, so fileSize is 0 rather than an error.
            json.put("fileSize", file.length())
        } catch (e: Exception) {
            json.put("error", "解析视频信息失败: ${e.message}")
        }
        return json.toString()
    }

    /**
     * Returns -1 when the info has no width, because getInt throws and the exception is caught.
     */
    fun getWidth(videoPath: String): Int {
        return try {
            JSONObject(getInfo(videoPath)).getInt("width")
        } catch (e: Exception) {
            -1
        }
    }

    fun getHeight(videoPath: String): Int {
        return try {
            JSONObject(getInfo(videoPath)).getInt("height")
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Runs `-version` synchronously on every call and reports only whether it succeeded.
     */
    fun isEnable(): Boolean {
        return try {
            val session = FFmpegKit.execute("-version")
            ReturnCode.isSuccess(session.returnCode)
        } catch (e: Exception) {
            false
        }
    }

    fun getVersion(): String {
        return try {
            val session = FFmpegKit.execute("-version")
            if (ReturnCode.isSuccess(session.returnCode)) {
                session.output ?: "未知版本"
            } else {
                "获取版本失败"
            }
        } catch (e: Exception) {
            "获取版本异常: ${e.message}"
        }
    }

    /**
     * Expects a JSON array `[left, top, right, bottom]` in pixels. For a 1920x1080 input,
     * `[10,20,30,40]` gives `crop=1880:1020:10:20`. Any parse or probe exception returns false.
     */
    fun cropByPadding(inputVideoPath: String, outputVideoPath: String, padding: String): Boolean {
        try {
            val paddings = JSONArray(padding)
            if (paddings.length() != 4) return false

            val left = paddings.getInt(0)
            val top = paddings.getInt(1)
            val right = paddings.getInt(2)
            val bottom = paddings.getInt(3)

            val videoInfo = JSONObject(getInfo(inputVideoPath))
            val originalWidth = videoInfo.getInt("width")
            val originalHeight = videoInfo.getInt("height")

            val newWidth = originalWidth - left - right
            val newHeight = originalHeight - top - bottom
            // Margins that consume the whole width or height are rejected without running ffmpeg.
            if (newWidth <= 0 || newHeight <= 0) return false

            val command = "-i \"$inputVideoPath\" -vf \"crop=$newWidth:$newHeight:$left:$top\" -c:a copy -y \"$outputVideoPath\""
            return executeCommandInternal(command, "根据边距裁剪视频画面")
        } catch (e: Exception) {
            return false
        }
    }

    fun cropByPaddingAsync(inputVideoPath: String, outputVideoPath: String, padding: String) {
        // Both the getInfo probe and the encode run on the worker thread.
        executorService.execute { cropByPadding(inputVideoPath, outputVideoPath, padding) }
    }

    fun crop(inputVideoPath: String, outputVideoPath: String, x: Int, y: Int, width: Int, height: Int): Boolean {
        // The crop filter takes `w:h:x:y`, so the position arguments go last.
        val filterCommand = "crop=$width:$height:$x:$y"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        return executeCommandInternal(command, "裁剪视频画面")
    }

    fun cropAsync(inputVideoPath: String, outputVideoPath: String, x: Int, y: Int, width: Int, height: Int) {
        val filterCommand = "crop=$width:$height:$x:$y"
        val command = "-i \"$inputVideoPath\" -vf \"$filterCommand\" -c:a copy -y \"$outputVideoPath\""
        runCommandAsync(command, "裁剪视频画面")
    }
}
