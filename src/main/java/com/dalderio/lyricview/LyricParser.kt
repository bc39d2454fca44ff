package com.dalderio.lyricview

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.util.Comparator
import java.util.regex.Pattern

/**
 * A parser to parse the lyric text.
 *
 */
internal object LyricParser {

    /**
     * This method parse the given lyric file and return a list of the lyrics.
     *
     * @param file The lyric file to be parsed.
     * @return The list of lyrics in the file.
     */
    fun parse(file: File): List<LyricLine?>? {
        // Returns null only when the file cannot be opened; an IOException while reading still
        // returns the lines collected before it.
        try {
            return parseStream(FileInputStream(file))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    private fun parseStream(inputStream: InputStream): ArrayList<LyricLine?> {
        val result = ArrayList<LyricLine?>()

        var isr: InputStreamReader? = null
        var br: BufferedReader? = null

        try {
            // Input is always decoded as UTF-8, whatever the file's own encoding.
            isr = InputStreamReader(inputStream, "utf-8")
            br = BufferedReader(isr)

            var line: String?
            while ((br.readLine().also { line = it }) != null) {
                val lyricLines = parseLine(line!!)
                if (lyricLines != null && lyricLines.size != 0) {
                    result.addAll(lyricLines)
                }
            }

            // A line with several tags adds entries out of order, so the whole list is sorted once
            // after all lines are read.
            sortByTime(result)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                isr?.close()
                br?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Sort the time of the lyrics, the lyric with the early time will be on the
     * front of the list.
     *
     * @param lyrics The lyrics with random time.
     */
    private fun sortByTime(lyrics: ArrayList<LyricLine?>) {
        lyrics.sortWith(TimeComparator)
    }

    private object TimeComparator : Comparator<LyricLine?> {
        override fun compare(obj1: LyricLine?, obj2: LyricLine?): Int {
            return (obj1!!.time - obj2!!.time).toInt()
        }

    }

    fun formatTime(timeMs: Long): String {
        // Example: 83450 ms gives "01:23". Minutes are not capped, so 3600000 ms gives "60:00".
        val minutes = (timeMs / 60000).toInt()
        val seconds = (timeMs / 1000 % 60).toInt()
        return twoDigits(minutes) + ":" + twoDigits(seconds)
    }

    private fun twoDigits(n: Int): String {
        val num: String = n.toString()
        return if (n < 10)
            "0${num}"
        else
            "" + num
    }

    /**
     * Parse a given line of lyrics into a list of lyrics(One line may contain
     * more than one lyric because there may be more than one time tag).
     *
     * @param line the line of the lyric text
     * @return the lyrics contained of the given lyric text
     */
    private fun parseLine(line: String): ArrayList<LyricLine>? {
        // Skip lines that hold only white space
        var i = 0
        var j = line.length - 1
        // Characters at or below a space count as blank, as in String.trim().
        while (i <= j && line[i] <= ' ') {
            i++
        }
        while (j >= i && line[j] <= ' ') {
            j--
        }
        if (line.substring(i, j + 1).isEmpty()) return null

        val result = ArrayList<LyricLine>()

        // A line must start with one or more "[mm:ss.xx]" tags. Group 1 holds all the tags and
        // group 3 the text after them. Header lines such as "[ar:...]" do not match and are
        // dropped.
        val pattern = Pattern.compile("((\\[\\d{2}:\\d{2}\\.\\d{2}])+)(.*)")
        val matcher = pattern.matcher(line)
        if (!matcher.matches()) {
            return null
        }
        val lyricTag = matcher.group(1)
        val lyric = matcher.group(3)

        val timePattern = Pattern.compile("\\[(\\d{2}):(\\d{2})\\.(\\d{2})]")
        val timeMatcher = timePattern.matcher(lyricTag)

        // Each tag yields its own entry with the same text, so "[00:10.00][01:20.00]Hi" gives two
        // entries.
        while (timeMatcher.find()) {
            val strMinutes = timeMatcher.group(1)
            val strSeconds = timeMatcher.group(2)
            val strHundredth = timeMatcher.group(3)

            val lyricLine = LyricLine()
            // A tag with no text after it yields no entry, and an empty list is returned for that
            // line.
            if (lyric != null && lyric.isNotEmpty()) {
                // Example: "[01:23.45]" gives 1*60000 + 23*1000 + 45*10 = 83450 ms.
                lyricLine.time = (strMinutes.toLong() * 60 * 1000
                        + strSeconds.toLong() * 1000
                        + strHundredth.toLong() * 10)
                lyricLine.text = lyric
                result.add(lyricLine)
            }
        }

        return result
    }
}
