/*
 * Reads an ANR trace line by line, turning each thread header line into a ThreadInfo and the
 * indented "at" lines beneath it into StackFrame entries. One pass keeps the current header, its
 * frames and some flags in local variables, and the nested flush function commits them when a new
 * header arrives and once more at the end. A thread is marked as main only when the filter accepts
 * one of its frame class names. An IOException goes to the error handler, and the threads
 * collected so far are still returned.
 */
package com.moloco.sdk.internal.error.crash.anr

import com.moloco.sdk.acm.db.ErrorHandler
import java.io.BufferedReader
import java.io.IOException

internal object AnrTraceParser {
    /**
     * Captures the name, tid and state, so "main" prio=5 tid=1 Native yields main, 1 and Native;
     * the daemon marker is optional.
     */
    private val threadHeaderRegex = Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")
    /**
     * The greedy class group splits at the last dot before the parenthesis, so
     * android.os.Looper.loop(Looper.java:288) yields android.os.Looper, loop and Looper.java:288.
     */
    private val stackFrameRegex = Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")
    /**
     * Negative line numbers still match here, so the file name is kept while the number is dropped
     * later.
     */
    private val sourceLocationRegex = Regex("""^(.+):(-?\d+)$""")

    /**
     * Parses the thread blocks of an ANR trace. The first "main" thread is always kept; up to
     * [maxThreads] other threads that have stack frames are kept as well, each with at most
     * [maxFrames] frames.
     *
     * @param mainFrameFilter decides which frames from the main thread are
     * meaningful for app developers.
     */
    internal fun parseThreads(
        reader: BufferedReader,
        maxThreads: Int,
        maxFrames: Int,
        mainFrameFilter: FrameFilter,
        onError: ErrorHandler,
    ): ArrayList<ThreadInfo> {
        val threads = ArrayList<ThreadInfo>()

        var headerMatch: MatchResult? = null
        var frames = ArrayList<StackFrame>()
        // Frame cap for the current thread; 0 means its frames are not collected.
        var frameLimit = Int.MAX_VALUE
        var mainFrameMatched = false
        var mainThreadIncluded = false
        var currentIsMainThread = false
        // Counts only non-main threads kept, for comparison with maxThreads.
        var addedCount = 0

        // add thread details to threads
        fun flushThread() {
            val match = headerMatch
            if (match != null) {
                val threadName = match.groupValues[1]
                val thread = ThreadInfo(
                    name = threadName,
                    tid = match.groupValues[2].toLongOrNull() ?: -1L,
                    state = match.groupValues[3],
                    isMainThread = mainFrameMatched,
                    stackFrames = frames,
                )
                // The first "main" thread is always kept; other threads only
                // if they have frames and the thread limit allows it.
                if (threadName == "main" && !mainThreadIncluded) {
                    mainThreadIncluded = true
                    threads.add(thread)
                } else if (frames.isNotEmpty() && addedCount < maxThreads) {
                    addedCount++
                    threads.add(thread)
                }
            }
            // Clearing the header makes lines before the next header be ignored.
            headerMatch = null
            frames = ArrayList()
            mainFrameMatched = false
            currentIsMainThread = false
        }

        try {
            for (line in reader.lineSequence()) {
                val headerResult = threadHeaderRegex.find(line)
                if (headerResult != null) {
                    flushThread()
                    // Once main is kept and the thread quota is full, no later thread can be
                    // added, so reading stops.
                    if (mainThreadIncluded && addedCount >= maxThreads) return threads
                    headerMatch = headerResult
                    // Only the first thread named main gets the filter check; a later one is
                    // treated as an ordinary thread.
                    currentIsMainThread = headerResult.groupValues[1] == "main" && !mainThreadIncluded
                    val canAddMore = currentIsMainThread || addedCount < maxThreads
                    // With maxThreads 2 and addedCount already 2, the cap is 0, so this thread
                    // collects no frames and flushing drops it.
                    frameLimit = if (canAddMore) maxFrames else 0
                    continue
                }

                if (headerMatch == null) continue
                val canAddFrame = frames.size < frameLimit
                // Main thread frames are still scanned by the filter after the frame limit.
                if (!canAddFrame && !currentIsMainThread) continue

                val frameMatch = stackFrameRegex.find(line) ?: continue

                if (currentIsMainThread && !mainFrameMatched) {
                    if (mainFrameFilter(frameMatch.groupValues[1])) {
                        mainFrameMatched = true
                    }
                }

                // Past the cap, main thread frames only feed the filter.
                if (!canAddFrame) continue

                val sourceString = frameMatch.groupValues[3]
                val sourceMatch = sourceLocationRegex.find(sourceString)

                frames.add(
                    StackFrame(
                        className = frameMatch.groupValues[1],
                        methodName = frameMatch.groupValues[2],
                        // Blank strings, "Native Method" and "Unknown Source" carry no file name.
                        fileName = sourceMatch?.groupValues?.get(1)
                            ?: sourceString.takeIf { it.isNotBlank() && it != "Native Method" && it != "Unknown Source" },
                        lineNumber = sourceMatch?.groupValues?.get(2)
                            ?.toIntOrNull()
                            ?.takeIf { it >= 0 },
                    ),
                )
            }
        } catch (t: IOException) {
            onError(t)
        }

        // This commits the last pending thread, even after a read error.
        flushThread()

        return threads
    }
}
