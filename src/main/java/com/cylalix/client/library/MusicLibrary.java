package com.cylalix.client.library;

import com.cylalix.CylaLix;
import com.cylalix.client.audio.AudioDecoder;
import com.cylalix.client.audio.DecoderFactory;
import com.cylalix.client.audio.OggDecoder;
import com.cylalix.dj.TrackIds;
import com.cylalix.util.ErrorText;
import com.cylalix.util.ModPaths;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Escanea la carpeta de música (recursivo hasta cierta profundidad) en un hilo de fondo y
 * cachea duración + tags para la GUI. Las rutas de pista son relativas a la carpeta con
 * separador "/" y se resuelven con {@link #resolve}, que rechaza cualquier ruta que escape
 * de la carpeta.
 */
public final class MusicLibrary {

	/** Profundidad máxima que se explora (0 = solo la carpeta raíz). */
	private static final int MAX_DEPTH = 4;
	/** Nº máximo de pistas indexadas. */
	private static final int MAX_TRACKS = 2000;

	/**
	 * Single shared instance; all scans and file operations run through it.
	 */
	private static final MusicLibrary INSTANCE = new MusicLibrary();

	public static MusicLibrary get() {
		return INSTANCE;
	}

	/**
	 * One thread serializes scans and file operations. It is a daemon, so it never blocks JVM
	 * exit.
	 */
	private final ExecutorService scanner = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "CylaLix-LibraryScan");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Readers get immutable lists that are replaced whole and never mutated.
	 */
	private volatile List<TrackInfo> tracks = List.of();
	private volatile List<String> folders = List.of();
	/**
	 * Staged by scan() and made visible only through publish().
	 */
	private volatile List<String> scannedFolders = List.of();
	/** Scans and modifications queued or running. */
	private final AtomicInteger scanning = new AtomicInteger();
	private volatile String lastError = "";
	private volatile long lastScanMillis;

	private MusicLibrary() {
	}

	/** Carpeta indexada. */
	public Path directory() {
		return ModPaths.music();
	}

	/** Crea la carpeta si falta. @return la carpeta está disponible. */
	public boolean ensureDirectory() {
		try {
			// Succeeds when the folder already exists.
			Files.createDirectories(directory());
			return true;
		} catch (IOException e) {
			lastError = "No se pudo crear la carpeta de música: " + e.getMessage();
			CylaLix.LOGGER.error(lastError);
			return false;
		}
	}

	/** Último escaneo publicado (inmutable). Vacío hasta el primer escaneo. */
	public List<TrackInfo> tracks() {
		return tracks;
	}

	/** Subcarpetas de la biblioteca ("Techno", "Techno/Remix"), alfabéticas. */
	public List<String> folders() {
		return folders;
	}

	/**
	 * Operación sobre el árbol de la biblioteca, en la misma cola mono-hilo del escaneo.
	 * Las acciones de archivo quedan serializadas entre sí y con los escaneos. Tras la
	 * operación (con o sin éxito) se vuelve a escanear; el fallo llega envuelto en un
	 * {@link CompletionException}.
	 */
	public CompletableFuture<String> modify(FileOp op) {
		// Counted on the caller's thread so isScanning() is true before the task starts. The
		// finally block counts it off even on failure.
		scanning.incrementAndGet();
		return CompletableFuture.supplyAsync(() -> {
			try {
				if (!ensureDirectory()) {
					throw new LibraryFiles.Failure("dj_nightclub.library.err.missing",
							directory().toString());
				}
				String result = op.apply(directory());
				publish(scan());
				return result;
			} catch (LibraryFiles.Failure f) {
				// After a failed Failure-throwing operation the tree is still rescanned, because a
				// partial change may have happened. Other exceptions skip the rescan.
				publish(scan());
				throw new CompletionException(f);
			} finally {
				scanning.decrementAndGet();
				lastScanMillis = System.currentTimeMillis();
			}
		}, scanner);
	}

	/** Escaneo o modificación en curso. */
	public boolean isScanning() {
		return scanning.get() > 0;
	}

	/** Último error de IO, o vacío. */
	public String lastError() {
		return lastError;
	}

	/** Momento epoch-millis del último escaneo completado, o 0. */
	public long lastScanMillis() {
		return lastScanMillis;
	}

	/** Busca la metadata cacheada de un track por id relativo. */
	public Optional<TrackInfo> find(String id) {
		// Reads one published snapshot, as a linear search by exact id.
		for (TrackInfo t : tracks) {
			if (t.id().equals(id)) {
				return Optional.of(t);
			}
		}
		return Optional.empty();
	}

	/** Vuelve a escanear la carpeta en segundo plano y actualiza la caché. Un escaneo a la vez. */
	public CompletableFuture<List<TrackInfo>> refresh() {
		// Same queue as modify(), so a refresh waits behind pending operations.
		scanning.incrementAndGet();
		return CompletableFuture.supplyAsync(this::scan, scanner)
				.whenComplete((list, err) -> {
					scanning.decrementAndGet();
					lastScanMillis = System.currentTimeMillis();
					if (err != null) {
						lastError = "Error al leer la biblioteca: " + err.getMessage();
						CylaLix.LOGGER.error("Error al escanear la biblioteca musical", err);
					} else {
						publish(list);
					}
				});
	}

	/** Publica carpetas y pistas a la vez: la GUI nunca mezcla un árbol con la lista del otro. */
	private void publish(List<TrackInfo> list) {
		// Both fields are assigned back to back from the same scan.
		folders = scannedFolders;
		tracks = list;
	}

	/** Recorre la carpeta (en el hilo del escáner). */
	private List<TrackInfo> scan() {
		// On failure scannedFolders keeps the previous scan's value.
		if (!ensureDirectory()) {
			return List.of();
		}
		lastError = "";
		Path root = directory();
		List<TrackInfo> found = new ArrayList<>();
		List<String> dirs = new ArrayList<>();
		// Depth 4 reaches files inside folders 3 levels deep. A subfolder that can't be read is
		// skipped; only the music folder itself failing ends the walk.
		List<Path> all = new ArrayList<>();
		try {
			Files.walkFileTree(root, Set.of(), MAX_DEPTH, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
					return visitFile(dir, attrs);
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					all.add(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
					if (file.equals(root)) throw e;
					return FileVisitResult.CONTINUE;
				}
			});
			for (Path p : all) {
				// Solo carpetas de hasta 3 niveles bajo la raíz
				if (!p.equals(root) && root.relativize(p).getNameCount() <= LibraryFiles.MAX_FOLDER_DEPTH
						&& Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
					dirs.add(toId(root, p));
				}
			}
			// The 2000-track cap is applied in walk order, before sorting.
			List<Path> files = all.stream()
					.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
					.filter(path -> TrackIds.SUPPORTED_EXTENSIONS.contains(
							TrackIds.extension(path.getFileName().toString())))
					.limit(MAX_TRACKS)
					.toList();
			for (Path file : files) {
				String id = toId(root, file);
				// Invalid ids are still listed with a bad_name error so the GUI shows them, but
				// they are never probed.
				if (!TrackIds.isValid(id)) {
					found.add(new TrackInfo(id, 0, -1, "", "",
							ErrorText.encode("dj_nightclub.err.bad_name")));
					continue;
				}
				found.add(probe(id, file));
			}
		} catch (IOException e) {
			lastError = "No se pudo leer la carpeta de música: " + e.getMessage();
			CylaLix.LOGGER.error(lastError);
		}
		// Case-insensitive order: "b.ogg" sorts after "A.ogg".
		found.sort(Comparator.comparing(t -> t.id().toLowerCase(Locale.ROOT)));
		dirs.sort(Comparator.comparing(d -> d.toLowerCase(Locale.ROOT)));
		scannedFolders = List.copyOf(dirs);
		CylaLix.LOGGER.info("Biblioteca musical: {} archivo(s) en {}", found.size(), root);
		return Collections.unmodifiableList(found);
	}

	/**
	 * Always joins with '/', whatever the platform separator: "Techno/Remix/a.ogg".
	 */
	private static String toId(Path root, Path file) {
		Path rel = root.relativize(file);
		StringBuilder sb = new StringBuilder();
		for (Path part : rel) {
			if (!sb.isEmpty()) {
				sb.append('/');
			}
			sb.append(part.toString());
		}
		return sb.toString();
	}

	/** Lee duración y tags de UN archivo. Se abre, se mide y se cierra. */
	private static TrackInfo probe(String id, Path file) {
		final long size;
		try {
			size = Files.size(file);
		} catch (IOException e) {
			return new TrackInfo(id, 0, -1, "", "",
					ErrorText.encode("dj_nightclub.err.unreadable"));
		}
		// An empty file is reported without opening a decoder.
		if (size == 0) {
			return new TrackInfo(id, 0, -1, "", "",
					ErrorText.encode("dj_nightclub.err.empty_file"));
		}
		// Only Ogg tags are read; other formats get an empty title and artist.
		try (AudioDecoder dec = DecoderFactory.open(file)) {
			String title = "";
			String artist = "";
			if (dec instanceof OggDecoder ogg) {
				Map<String, String> tags = ogg.readComments();
				title = clean(tags.getOrDefault("TITLE", ""));
				artist = clean(tags.getOrDefault("ARTIST", ""));
			}
			return new TrackInfo(id, size, dec.lengthMs(), title, artist, "");
		} catch (IOException | RuntimeException | LinkageError e) {
			// LinkageError: falta alguna clase que necesita el decoder
			return new TrackInfo(id, size, -1, "", "",
					e.getMessage() == null ? ErrorText.encode("dj_nightclub.err.unknown_format") : e.getMessage());
		}
	}

	/** Recorta tags a lo imprimible y razonable (defensa ante metadata hostil). */
	private static String clean(String s) {
		StringBuilder sb = new StringBuilder();
		// Keeps at most 100 characters, dropping control characters, DEL and '§'. Trim runs
		// afterwards, so the result can be shorter.
		for (int i = 0; i < s.length() && sb.length() < 100; i++) {
			char c = s.charAt(i);
			if (c >= 0x20 && c != 0x7F && c != '§') {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Resuelve una id relativa a una ruta REAL de la librería, o vacío. Rechaza ids no válidas
	 * y cualquier ruta que tras normalizar + resolver symlinks salga fuera de la carpeta.
	 */
	public Optional<Path> resolve(String id) {
		return resolveIn(directory(), id);
	}

	/**
	 * Resuelve una id relativa dentro de CUALQUIER carpeta (sin cache). {@link #resolve}
	 * para la principal. La barrera de escape (rutas reales) es la misma: una id nunca sale
	 * de su carpeta.
	 */
	public static Optional<Path> resolveIn(Path musicDir, String id) {
		if (!TrackIds.isValid(id)) {
			return Optional.empty();
		}
		try {
			// Every comparison uses the real root, so a symlinked music folder still matches.
			Path root = musicDir.toRealPath();
			Path candidate = root.resolve(id).normalize();
			// This lexical check runs before toRealPath, and isRegularFile follows links.
			if (!candidate.startsWith(root) || !Files.isRegularFile(candidate)) {
				return Optional.empty();
			}
			Path real = candidate.toRealPath(); // resuelve symlinks
			if (!real.startsWith(root)) {
				return Optional.empty();
			}
			return Optional.of(real);
		} catch (IOException | SecurityException | InvalidPathException e) {
			return Optional.empty();
		}
	}

	/** Operación de archivo que corre en la cola del escáner. Puede lanzar un {@code Failure}. */
	@FunctionalInterface
	public interface FileOp {
		String apply(Path musicDir) throws LibraryFiles.Failure;
	}
}
