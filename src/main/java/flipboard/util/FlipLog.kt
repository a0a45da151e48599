/*
 * Named loggers format a message, prefix it with the logger name unless the name is "main", and
 * write it to Android Log under the "flip" tag in pieces of at most 2048 characters. The companion
 * keeps a registry of loggers that is seeded once from the keys of the "logs" shared preferences,
 * so init(context) must run before the first lookup for those loggers to start enabled; any other
 * logger created through the registry starts disabled. First use of the companion also installs
 * CrashHandler as the default uncaught exception handler and keeps the previous handler for
 * CrashHandler to forward to.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.util.ArrayMap
import android.util.Log
import flipboard.toolbox.Formatter
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import rx.Subscription

class FlipLog(@JvmField val loggerName: String, @JvmField var enabled: Boolean) {
    enum class Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Locks only this logger, so two different loggers can still interleave their chunks in the
     * log.
     */
    @Synchronized
    private fun logInternal(level: Level, format: String, vararg args: Any?) {
        if (enabled) {
            val message = if (loggerName != "main") {
                Formatter.format("%s: %s", loggerName, Formatter.format(format, *args))
            } else {
                Formatter.format(format, *args)
            }

            logChunked(level, message)

        }
    }

    fun debug(format: String, vararg args: Any?) = logInternal(Level.DEBUG, format, *args)

    fun info(format: String, vararg args: Any?) = logInternal(Level.INFO, format, *args)

    fun warn(format: String, vararg args: Any?) = logInternal(Level.WARN, format, *args)

    fun error(format: String, vararg args: Any?) = logInternal(Level.ERROR, format, *args)

    fun debugThrowable(e: Throwable) {
        debug("%-E", e)
    }

    fun warnThrowable(e: Throwable) {
        warn("%-e", e)
    }

    fun errorThrowable(e: Throwable) {
        error("%-E", e)
    }

    companion object {
        private val logsCompanion = Logs()
        /**
         * Built directly rather than through the registry, so getLogger("main") returns a separate
         * logger that starts disabled unless "main" is a key in logPrefs.
         */
        @JvmField val MAIN = FlipLog("main", true)
        private const val logTag = "flip"

        private const val MAX_CHUNK_SIZE = 2048
        /**
         * Set only by init(context); reading it before then throws, which is why the lazy registry
         * checks isInitialized.
         */
        lateinit var logPrefs: SharedPreferences
        /**
         * Loggers named in logPrefs start enabled. A logger taken before init (a manifest receiver
         * that the host instantiates before the Application starts) finds no prefs yet.
         */
        private val logs by lazy {
            // Evaluated once, on the first registry access; a later init call does not add the
            // pref-named loggers, and they are then created disabled on request.
            ArrayMap<String, FlipLog>().apply {
                if (::logPrefs.isInitialized) logPrefs.all.keys.forEach {
                    val logger = FlipLog(it, true)
                    this += logger.loggerName to logger
                }
            }
        }

        val tag: String get() = logTag

        // Captured before CrashHandler replaces it, so crashes are still passed on
        private val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        /**
         * Companion properties initialize in declaration order, so defaultHandler has already been
         * read before this replacement happens.
         */
        init {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
        }

        val defaultHandler2: Thread.UncaughtExceptionHandler get() = defaultHandler

        @Synchronized
        @JvmStatic fun getLoggerNames(): Collection<String> = logsCompanion.getLoggerNames()

        @JvmStatic fun getLogger(name: String): FlipLog = logsCompanion.findOrCreate(name)

        @JvmStatic fun maskTail(tailLength: Int, text: String?): String = logsCompanion.maskTail(tailLength, text)

        @Synchronized
        @JvmStatic fun init(context: Context) = logsCompanion.initPrefs(context)

        @JvmStatic fun log(level: Level, format: String, vararg args: Any?) = logsCompanion.log(level, format, *args)

        /**
         * A 5000-character message is logged as chunks of 2048, 2048 and 904 characters; an empty
         * message logs nothing.
         */
        private fun logChunked(level: Level, message: String) {
            var start = 0

            while (start < message.length) {
                val chunkSize = minOf(message.length - start, MAX_CHUNK_SIZE)
                val chunk = message.substring(start, start + chunkSize)
                when (level) {
                    Level.DEBUG -> Log.d(logTag, chunk)
                    Level.INFO -> Log.i(logTag, chunk)
                    Level.WARN -> Log.w(logTag, chunk)
                    Level.ERROR -> Log.e(logTag, chunk)
                }
                start += chunkSize
            }
        }
    }

    private class Logs {

        /**
         * Reads the companion's lazy map, so the first call through here is what builds the
         * registry.
         */
        private val loggerMap get() = logs

        @Synchronized
        fun initPrefs(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        /**
         * A negative tailLength makes substring throw for any non-null text; a length equal to
         * tailLength counts as short, so maskTail(4, "abcd") gives "*abcd".
         */
        fun maskTail(tailLength: Int, text: String?): String {
            text ?: return "n/a"
            // Keeps the last tailLength characters, e.g. maskTail(4, "abcdef12") gives "****ef12";
            // short strings get one leading "*".
            val tail = if (text.length > tailLength) text.substring(text.length - tailLength, text.length) else text
            return if (text.length > tailLength) "****$tail" else "*$tail"
        }

        /**
         * Repeated names return the same instance; an unknown name gets a new logger that starts
         * disabled.
         */
        @Synchronized
        fun findOrCreate(name: String): FlipLog = loggerMap.getOrPut(name) { FlipLog(name, false) }

        /**
         * Returns a sorted copy, so callers can iterate it after the lock is released.
         */
        @Synchronized
        fun getLoggerNames(): Collection<String> = loggerMap.keys.sorted()

        fun startSizeLogging(): Subscription {
            return Observable.empty<Any>().subscribeOnIo()
                    .doOnCompleted {
                        val totalSize = loggerMap.size
                    }
                    .subscribe()
        }

        /**
         * Unlike instance logging, this ignores every enabled flag, adds no name prefix, takes no
         * lock and writes under the "flipapi" tag.
         */
        fun log(level: FlipLog.Level, format: String, vararg args: Any?) {
            val message = Formatter.format(format, *args)
            var start = 0

            while (start < message.length) {
                val chunkSize = minOf(message.length - start, 2048)
                val chunk = message.substring(start, start + chunkSize)
                when (level) {
                    Level.DEBUG -> Log.d("flipapi", chunk)
                    Level.INFO -> Log.i("flipapi", chunk)
                    Level.WARN -> Log.w("flipapi", chunk)
                    Level.ERROR -> Log.e("flipapi", chunk)
                }
                start += chunkSize
            }
        }

    }
}
