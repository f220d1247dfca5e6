package com.cylalix.client.library;

import com.cylalix.dj.TrackIds;

import java.util.Locale;

/**
 * Track descubierto en la carpeta de música. {@code durationMs < 0} significa «no pude
 * obtenerla». Si no se pudo leer, {@code error} trae el motivo.
 */
public record TrackInfo(String id, long sizeBytes, long durationMs, String title, String artist, String error) {

	/** ¿Se puede reproducir? (sin error). */
	public boolean playable() {
		// An empty error means playable, even with an unknown duration (-1).
		return error.isEmpty();
	}

	/** Formato (extensión en mayúsculas). */
	public String format() {
		return TrackIds.extension(id).toUpperCase(Locale.ROOT);
	}

	/** Nombre legible: tags TITLE + ARTIST si existen; si no, el nombre derivado de la id. */
	public String displayName() {
		if (!title.isEmpty()) {
			// Produces "Artist - Title", or the title alone without an artist.
			return artist.isEmpty() ? title : artist + " - " + title;
		}
		return TrackIds.displayName(id);
	}
}
