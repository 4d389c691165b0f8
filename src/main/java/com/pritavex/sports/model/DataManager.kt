package com.pritavex.sports.model

/**
 * Singleton para compartir la lista de eventos.
 */
object DataManager {
    /**
     * Starts empty, so readers see no events until a list is assigned.
     */
    var allEvents: List<Event> = emptyList()
}
