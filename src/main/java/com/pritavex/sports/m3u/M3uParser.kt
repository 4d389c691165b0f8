/*
 * Builds a sorted list of sports events by downloading M3U playlists and turning each #EXTINF
 * entry that has a following stream URL into an Event. fetchAllEvents drives the flow: it
 * downloads each source and parses it with a running id offset, so ids stay unique across sources,
 * and a source that throws is logged and skipped. Parsing takes the name and attributes from the
 * EXTINF line and splits a leading time off the name. It then derives a live, scheduled or
 * finished status from the device clock and picks a sport category by keyword.
 */
package com.pritavex.sports.m3u

import com.pritavex.sports.model.Event
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request

object M3uParser {

    /**
     * A comma-separated system property overrides the built-in list. It is re-read on every call,
     * and entries are not trimmed, so spaces around commas stay in the URLs.
     */
    private val M3U_URLS get() = System.getProperty("sports.m3u.urls")?.split(",") ?: listOf(
        "http://panel-one.example:80/get.php?username=USERNAME&password=PASSWORD&type=m3u_plus&output=mpegts",
        "http://panel-two.example/get.php?username=USERNAME&password=PASSWORD&type=m3u_plus&output=mpegts"
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Duración estimada de un evento deportivo (3 horas)
    private const val EVENT_DURATION_HOURS = 3

    fun fetchAllEvents(): List<Event> {
        val allEvents = mutableListOf<Event>()
        // The count carries across sources: if the first source yields 5 events with ids 1 to 5,
        // the second starts at 6.
        var idCounter = 1

        for (url in M3U_URLS) {
            try {
                val content = downloadM3u(url)
                if (content.isBlank()) continue
                val parsed = parseM3u(content, idCounter)
                allEvents.addAll(parsed)
                idCounter += parsed.size
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Ordenar por estado (live primero, luego scheduled, finished al final)
        return allEvents.sortedWith(compareBy {
            // sortedWith is stable, so events with the same status keep their source and playlist
            // order, and any unknown status sorts last.
            when (it.status) {
                "live" -> 0
                "scheduled" -> 1
                "finished" -> 2
                else -> 3
            }
        })
    }

    private fun downloadM3u(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "LiveSportsApp/1.0 Android")
            .build()
        val response = client.newCall(request).execute()
        return response.body?.string() ?: ""
    }

    /**
     * Every #EXTINF line is checked on its own. An entry with no name after its last comma, or
     * with no URL in the next three lines, is dropped without using up an id.
     */
    private fun parseM3u(content: String, startId: Int): List<Event> {
        val events = mutableListOf<Event>()
        val lines = content.lines()
        var i = 0
        var idCounter = startId

        while (i < lines.size) {
            val line = lines[i].trim()
            if (line.startsWith("#EXTINF")) {
                val name = extractName(line)
                val logo = extractAttribute(line, "tvg-logo")
                val groupTitle = extractAttribute(line, "group-title") ?: "Deportes"
                val tvgId = extractAttribute(line, "tvg-id")

                // La URL stream está en la siguiente línea no vacía
                val streamUrl = findNextStreamUrl(lines, i + 1)

                if (name.isNotBlank() && streamUrl != null) {
                    val (hour, cleanName) = extractHourAndName(name)
                    val status = calculateStatus(hour)
                    // The category name is also hashed and masked into categoryId, so all events
                    // in one category share the same non-negative id.
                    val categoryInfo = detectSportCategory(groupTitle, cleanName)

                    events.add(
                        Event(
                            id = idCounter++,
                            title = cleanName,
                            eventName = cleanName,
                            streamUrl = streamUrl,
                            logoUrl = logo,
                            categoryId = categoryInfo.first.hashCode() and 0x287,
                            eventHour = hour,
                            status = status,
                            categoryName = categoryInfo.first,
                            categoryIcon = categoryInfo.second
                        )
                    )
                }
            }
            i++
        }

        return events
    }

    // Busca la primera línea no vacía y sin "#" entre las tres siguientes
    private fun findNextStreamUrl(lines: List<String>, startIndex: Int): String? {
        // Tag lines such as #EXTGRP between the EXTINF and its URL are passed over, as long as the
        // URL stays inside the window.
        for (j in startIndex until minOf(startIndex + 3, lines.size)) {
            val nextLine = lines[j].trim()
            if (nextLine.isNotBlank() && !nextLine.startsWith("#")) {
                return nextLine
            }
        }
        return null
    }

    private fun extractName(extinf: String): String {
        // The name is the text after the last comma, so a title that itself contains a comma keeps
        // only its final part. A line with no comma gives an empty name, which parseM3u rejects.
        val commaIdx = extinf.lastIndexOf(',')
        return if (commaIdx >= 0) extinf.substring(commaIdx + 1).trim() else ""
    }

    private fun extractAttribute(extinf: String, attr: String): String? {
        // The match is case-insensitive and returns the first occurrence. An attribute written
        // with an empty value returns an empty string, not null, so group-title="" does not fall
        // back to Deportes.
        val pattern = Pattern.compile("$attr=\"([^\"]*?)\"", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(extinf)
        return if (matcher.find()) matcher.group(1) else null
    }

    /**
     * Extrae la hora del nombre del evento y retorna (hora_string, nombre_limpio)
     * Patrones: "5:00pm Evento", "17:00 Evento", "5h Evento", etc.
     */
    private fun extractHourAndName(rawName: String): Pair<String?, String> {
        // Patrón para detectar hora al inicio del nombre
        val timePattern = Pattern.compile(
            "^(\\d{1,2}:\\d{2}(?:\\s*[AaPp][Mm])?|\\d{1,2}[Hh])\\s*(.*)",
            Pattern.CASE_INSENSITIVE
        )
        // For "5:00pm Real Madrid", group 1 is "5:00pm" and the name is "Real Madrid". For "17:00"
        // alone the name is blank, so the raw text stays as the title while the hour is still
        // returned.
        val matcher = timePattern.matcher(rawName.trim())

        return if (matcher.find()) {
            val hour = matcher.group(1)?.trim()
            val name = matcher.group(2)?.trim() ?: rawName
            Pair(hour, name.ifBlank { rawName })
        } else {
            Pair(null, rawName)
        }
    }

    /**
     * Recalcula el status del evento según la hora actual del dispositivo.
     * currentStatus no se usa.
     */
    fun recalcStatus(hourStr: String?, currentStatus: String?): String {
        return calculateStatus(hourStr)
    }

    private fun calculateStatus(hourStr: String?): String {
        // An event without an hour counts as live, the same default used when parsing fails or
        // throws.
        if (hourStr == null) return "live"
        return try {
            val now = Calendar.getInstance()
            val eventCal = parseEventTime(hourStr, now) ?: return "live"

            // This is the whole minutes elapsed since today's start time. With the clock at 18:30
            // and an event at 17:00 it is 90, so live; from 20:00 on it is at least 180, so
            // finished; at 16:59 it is -1, so scheduled. Division truncates toward zero, so a
            // start less than a minute away counts as live.
            val minutesDiff = (now.timeInMillis - eventCal.timeInMillis) / 60000

            when {
                minutesDiff < 0 -> "scheduled"           // Aún no ha empezado
                minutesDiff >= EVENT_DURATION_HOURS * 60 -> "finished"  // Ya terminó
                else -> "live"                            // En curso
            }
        } catch (e: Exception) {
            "live"
        }
    }

    private fun parseEventTime(hourStr: String, reference: Calendar): Calendar? {
        // Uppercasing and the added space turn "5:00pm" into "5:00 PM" for the "h:mm a" pattern,
        // and "5h" becomes "5H", which "HH'H'" reads.
        val clean = hourStr.trim().uppercase().replace(Regex("(\\d)([AP]M)$"), "$1 $2")
        val formats = listOf(
            "h:mm a",
            "HH:mm",
            "H:mm",
            "hh:mm a",
            "HH'H'",
            "HH:mm:ss"
        )

        // The first format that parses wins, and order matters. DateFormat.parse accepts a leading
        // prefix, so "HH:mm" tried first would read "5:00 PM" as 05:00. Only the hour and minute
        // are copied onto a clone, so the result is the reference date at that time and the
        // reference itself is unchanged.
        for (fmt in formats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.US)
                sdf.isLenient = false
                val parsed = sdf.parse(clean) ?: continue
                val eventCal = Calendar.getInstance()
                eventCal.time = parsed
                // Usar la fecha de hoy con la hora del evento
                return (reference.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, eventCal.get(Calendar.HOUR_OF_DAY))
                    set(Calendar.MINUTE, eventCal.get(Calendar.MINUTE))
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }

    private fun detectSportCategory(groupTitle: String, name: String): Pair<String, String> {
        // The branches are checked in order and the first keyword hit decides. Plain substrings
        // count, so "Premier League Football" maps to Fútbol, not Fútbol Americano. The pair is a
        // display name and an icon key, and golf shares the fallback's trophy icon.
        val combined = "$groupTitle $name".lowercase()
        return when {
            combined.contains("futbol") || combined.contains("fútbol") || combined.contains("soccer")
                || combined.contains("liga") || combined.contains("champions") || combined.contains("copa")
                || combined.contains("premier") || combined.contains("laliga") || combined.contains("serie a")
                || combined.contains("bundesliga") || combined.contains("mls") || combined.contains("eliminatoria")
                -> Pair("Fútbol", "soccer")
            combined.contains("basket") || combined.contains("nba") || combined.contains("ncaa")
                -> Pair("Basketball", "basketball")
            combined.contains("beisbol") || combined.contains("béisbol") || combined.contains("baseball")
                || combined.contains("mlb") -> Pair("Béisbol", "baseball")
            combined.contains("football") || combined.contains("nfl") || combined.contains("superbowl")
                -> Pair("Fútbol Americano", "football")
            combined.contains("tenis") || combined.contains("tennis") || combined.contains("wimbledon")
                || combined.contains("roland") -> Pair("Tenis", "tennis")
            combined.contains("boxeo") || combined.contains("box") || combined.contains("ufc")
                || combined.contains("mma") || combined.contains("pelea") -> Pair("Boxeo/MMA", "boxing")
            combined.contains("formula") || combined.contains("f1") || combined.contains("nascar")
                || combined.contains("racing") -> Pair("Automovilismo", "racing")
            combined.contains("hockey") -> Pair("Hockey", "hockey")
            combined.contains("golf") -> Pair("Golf", "trophy")
            else -> Pair("Deportes", "trophy")
        }
    }
}
