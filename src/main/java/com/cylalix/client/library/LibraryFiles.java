package com.cylalix.client.library;

import com.cylalix.dj.TrackIds;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Sistema de carpetas de la biblioteca (crear, renombrar, mover, borrar). Las ubicaciones son
 * rutas relativas de la biblioteca (las "carpetas virtuales" de la GUI) separadas por "/".
 *
 * <p>Todas las rutas de entrada son rutas relativas propias: se resuelven contra el directorio
 * de música y se comprueba explícitamente cada componente. La comprobación de contención llega
 * DESPUÉS de resolver (como en {@link MusicLibrary#resolveIn}) para atrapar rutas con "..",
 * "\" o ":".
 */
public final class LibraryFiles {

	/** Longitud máxima de un nombre de carpeta o archivo. */
	public static final int MAX_NAME = 64;
	/** Carpetas anidadas como máximo bajo la carpeta de la biblioteca. */
	public static final int MAX_FOLDER_DEPTH = 3;

	/**
	 * Static-only holder; never instantiated.
	 */
	private LibraryFiles() {
	}

	/** Nombres que Windows reserva para dispositivos: no existen como ficheros/carpetas. */
	private static final Set<String> RESERVED = Set.of("con", "prn", "aux",
			"nul", "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
			"lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

	/** Fallo con clave de traducción + argumentos. */
	public static final class Failure extends Exception {
		private final String key;
		private final Object[] args;

		/**
		 * The key doubles as the exception message, and args() returns the same array that was
		 * passed in.
		 */
		public Failure(String key, Object... args) {
			super(key);
			this.key = key;
			this.args = args;
		}

		public String key() {
			return key;
		}

		public Object[] args() {
			return args;
		}
	}

	// ——— Rutas (puras, sin IO de disco) ———

	/** Valida y normaliza un nombre de carpeta/fichero. Lanza si no vale. */
	public static String checkName(String raw) throws Failure {
		// Null counts as empty, and surrounding whitespace is stripped, so " Techno " is stored as
		// "Techno".
		String name = raw == null ? "" : raw.strip();
		if (name.isEmpty()) {
			throw new Failure("dj_nightclub.library.err.name_empty");
		}
		// The limit applies to the stripped name.
		if (name.length() > MAX_NAME) {
			throw new Failure("dj_nightclub.library.err.name_long", MAX_NAME);
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Rejects control characters below 0x20, DEL and the nine listed separators or
			// wildcards.
			if (c < 0x20 || c == '\u007F' || "/\\:*?\"<>|".indexOf(c) >= 0) {
				throw new Failure("dj_nightclub.library.err.name_chars", "/ \\ : * ? \" < > |");
			}
		}
		// A trailing dot is rejected, so "mix." fails as well as "." and "..".
		if (name.equals(".") || name.equals("..") || name.endsWith(".")) {
			throw new Failure("dj_nightclub.library.err.name_dot");
		}
		// Win32 trata todo lo anterior al primer punto como nombre del dispositivo ("CON.txt").
		String base = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
		// Case-insensitive: "Con.txt" and "LPT1.ogg" are rejected, while "console" passes because
		// its base is not an exact match.
		if (RESERVED.contains(base.toLowerCase(Locale.ROOT))) {
			throw new Failure("dj_nightclub.library.err.name_reserved", name);
		}
		return name;
	}

	/** Carpeta padre de una ubicación ("" si cuelga de la raíz o le falta barra). */
	public static String parent(String rel) {
		// "Techno/Remix/a.ogg" gives "Techno/Remix", and "a.ogg" gives "".
		int slash = rel.lastIndexOf('/');
		return slash < 0 ? "" : rel.substring(0, slash);
	}

	/** Nombre final (fichero o carpeta) de una ubicación. */
	public static String fileName(String rel) {
		// With no slash, lastIndexOf returns -1, so the whole string is returned.
		return rel.substring(rel.lastIndexOf('/') + 1);
	}

	/** {@code folder + "/" + name} ({@code folder} puede ser "" = raíz). */
	public static String join(String folder, String name) {
		return folder.isEmpty() ? name : folder + '/' + name;
	}

	/** Niveles bajo la raíz de la biblioteca ("" = 0, "Techno" = 1, "Techno/Remix" = 2). */
	public static int depth(String folder) {
		// Counts slashes plus one, so "Techno/Remix" gives 1 + 1 = 2.
		return folder.isEmpty() ? 0 : (int) folder.chars().filter(c -> c == '/').count() + 1;
	}

	// ——— Operaciones de disco (bloqueantes) ———

	/** Crea la carpeta {@code name} dentro de {@code parent}; devuelve su ubicación. */
	public static String createFolder(Path root, String parent, String name) throws Failure {
		// The name is validated before depth, so an invalid name is reported even when the parent
		// is too deep.
		String clean = checkName(name);
		// A parent at depth 3 would put the new folder at 4, which exceeds MAX_FOLDER_DEPTH.
		if (depth(parent) + 1 > MAX_FOLDER_DEPTH) {
			throw new Failure("dj_nightclub.library.err.too_deep", MAX_FOLDER_DEPTH);
		}
		Path dir = folder(root, parent);
		// No puede salirse ni por el Path construido a partir del nombre validado.
		Path target = inside(root, dir.resolve(clean));
		// This pre-check gives the friendly error, and the catch below covers a folder created in
		// between.
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
			throw new Failure("dj_nightclub.library.err.exists", clean);
		}
		try {
			Files.createDirectory(target);
		} catch (FileAlreadyExistsException e) {
			throw new Failure("dj_nightclub.library.err.exists", clean);
		} catch (IOException e) {
			throw io(e);
		}
		return join(parent, clean);
	}

	/**
	 * Renombra. Archivo: conserva la extensión del original y la añade si el nombre nuevo no
	 * termina en ella. Carpeta: hermana. Devuelve la nueva ubicación.
	 */
	public static String rename(Path root, String rel, boolean isFolder, String newName) throws Failure {
		// Validation runs on the bare new name, before any extension is appended.
		String clean = checkName(newName);
		Path source = existing(root, rel, isFolder);
		String finalName = clean;
		if (!isFolder) {
			// The extension comes from the old location and is compared case-insensitively, so
			// "Kick.OGG" is kept as typed, and "snare" for "kick.ogg" becomes "snare.ogg".
			String ext = TrackIds.extension(rel);
			if (!clean.toLowerCase(Locale.ROOT).endsWith("." + ext)) {
				finalName = clean + "." + ext;
			}
			// y sumando la extensión no pasa del máximo
			if (finalName.length() > MAX_NAME + ".ogg".length()) {
				// The allowed length is MAX_NAME + 4, that is 64 + 4 = 68 characters including the
				// extension.
				throw new Failure("dj_nightclub.library.err.name_long", MAX_NAME);
			}
		}
		String newRel = join(parent(rel), finalName);
		// A case-only change ("kick.ogg" to "Kick.ogg") is not equal here, so it goes on to
		// move().
		if (newRel.equals(rel)) {
			return rel;
		}
		// las ids de archivo tienen tope
		if (!isFolder && !TrackIds.isValid(newRel)) {
			throw new Failure("dj_nightclub.library.err.path_long");
		}
		// This resolves against the real parent of the source rather than re-parsing rel.
		Path target = inside(root, source.getParent().resolve(finalName));
		move(source, target, finalName);
		return newRel;
	}

	/**
	 * Mueve archivo o carpeta (con todo su contenido) a otra carpeta. Devuelve la nueva
	 * ubicación.
	 */
	public static String move(Path root, String rel, boolean isFolder, String targetFolder) throws Failure {
		Path source = existing(root, rel, isFolder);
		Path dir = folder(root, targetFolder);
		// Moving "Techno" into "Techno/Remix" is refused. The trailing '/' keeps "Techno2" from
		// matching.
		if (isFolder && (targetFolder.equals(rel) || targetFolder.startsWith(rel + '/'))) {
			throw new Failure("dj_nightclub.library.err.into_itself");
		}
		String name = fileName(rel);
		String newRel = join(targetFolder, name);
		if (newRel.equals(rel)) {
			return rel;
		}
		if (isFolder) {
			// Moving "Remix" (one subfolder deep) into "Techno" gives 1 + 1 + 1 = 3, which is
			// allowed. Into "Techno/Deep" it gives 2 + 1 + 1 = 4, which is refused.
			if (depth(targetFolder) + 1 + subfolderDepth(source) > MAX_FOLDER_DEPTH) {
				throw new Failure("dj_nightclub.library.err.too_deep", MAX_FOLDER_DEPTH);
			}
		} else if (!TrackIds.isValid(newRel)) {
			throw new Failure("dj_nightclub.library.err.path_long");
		}
		move(source, inside(root, dir.resolve(name)), name);
		return newRel;
	}

	/** {@code true} si la carpeta tiene algo dentro. */
	public static boolean hasContents(Path root, String folderRel) throws Failure {
		Path dir = folder(root, folderRel);
		// The listing stream is closed by try-with-resources.
		try (Stream<Path> s = Files.list(dir)) {
			return s.findAny().isPresent();
		} catch (IOException e) {
			throw io(e);
		}
	}

	/** Borra archivo o carpeta (con todo su contenido). Devuelve la ubicación a la que navegar. */
	public static String delete(Path root, String rel, boolean isFolder) throws Failure {
		Path target = existing(root, rel, isFolder);
		try {
			if (isFolder) {
				List<Path> all;
				try (Stream<Path> s = Files.walk(target)) {
					// In reverse path order every child sorts before its parent, so each folder is
					// already empty when it is deleted. A failure stops the loop, and entries
					// deleted before it stay deleted.
					all = s.sorted(Comparator.reverseOrder()).toList();
				}
				for (Path p : all) {
					Files.delete(p);
				}
			} else {
				Files.delete(target);
			}
		} catch (IOException e) {
			throw io(e);
		}
		// Returns the parent so the caller navigates out of the deleted location.
		return parent(rel);
	}

	// ——— Resolución y seguridad ———

	/** Resuelve una ubicación de CARPETA debajo de la raíz real de la biblioteca. */
	public static Path folder(Path root, String rel) throws Failure {
		// An empty rel means the library root itself. NOFOLLOW_LINKS makes a symlinked folder
		// count as missing.
		Path realRoot = realRoot(root);
		if (rel.isEmpty()) {
			return realRoot;
		}
		Path p = resolveRel(realRoot, rel);
		if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
			throw new Failure("dj_nightclub.library.err.missing", rel);
		}
		return inside(root, p);
	}

	/** Resuelve una entrada existente (archivo o carpeta) debajo de la raíz real. */
	private static Path existing(Path root, String rel, boolean isFolder) throws Failure {
		// The root itself can never be renamed, moved or deleted.
		if (rel.isEmpty()) {
			throw new Failure("dj_nightclub.library.err.missing", "/");
		}
		if (isFolder) {
			return folder(root, rel);
		}
		Path p = resolveRel(realRoot(root), rel);
		if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
			throw new Failure("dj_nightclub.library.err.missing", rel);
		}
		return inside(root, p);
	}

	/** Resuelve una ruta relativa POSIX contra una raíz real: componentes planos, sin extras. */
	private static Path resolveRel(Path realRoot, String rel) throws Failure {
		// The -1 limit keeps trailing empty parts, so "a/" and "a//b" are rejected.
		for (String part : rel.split("/", -1)) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")
					|| part.contains("\\") || part.contains(":")) {
				throw new Failure("dj_nightclub.library.err.missing", rel);
			}
		}
		try {
			return realRoot.resolve(rel).normalize();
		} catch (InvalidPathException e) {
			throw new Failure("dj_nightclub.library.err.missing", rel);
		}
	}

	/**
	 * El contrato de seguridad: solo se opera sobre rutas que YA son descendientes reales de la
	 * raíz y que no se metieron por un symlink. {@code normalize} sola no basta (un enlace
	 * "Música/trampa -> /otra" haría que Files.move sacara audio de la carpeta); se comprueba el
	 * enlace sobre el propio Path y el destino real sobre él o, si aún no existe, sobre su padre.
	 */
	static Path inside(Path root, Path p) throws Failure {
		// Only strict descendants pass; the root itself is rejected.
		Path realRoot = realRoot(root);
		Path n = p.toAbsolutePath().normalize();
		if (!n.startsWith(realRoot) || n.equals(realRoot)) {
			throw new Failure("dj_nightclub.library.err.outside");
		}
		try {
			// A target that does not exist yet is checked through the real path of its parent.
			Path check = Files.exists(n, LinkOption.NOFOLLOW_LINKS) ? n : n.getParent();
			// A link is rejected even when it points inside the root.
			if (Files.isSymbolicLink(n)) {
				throw new Failure("dj_nightclub.library.err.outside");
			}
			if (!check.toRealPath().startsWith(realRoot)) {
				throw new Failure("dj_nightclub.library.err.outside");
			}
			return n;
		} catch (IOException e) {
			throw new Failure("dj_nightclub.library.err.outside");
		}
	}

	/**
	 * An unresolvable root is reported as missing, with the root path as the argument.
	 */
	private static Path realRoot(Path root) throws Failure {
		try {
			return root.toRealPath();
		} catch (IOException e) {
			throw new Failure("dj_nightclub.library.err.missing", root.toString());
		}
	}

	/** Niveles bajo {@code dir} de la carpeta más profunda que contiene (0 = ninguna). */
	private static int subfolderDepth(Path dir) throws Failure {
		// The walk is capped at MAX_FOLDER_DEPTH + 1 levels, which is enough to detect any tree
		// that exceeds the limit.
		try (Stream<Path> s = Files.walk(dir, MAX_FOLDER_DEPTH + 1)) {
			return s.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
					.mapToInt(p -> dir.relativize(p).getNameCount() - (p.equals(dir) ? 1 : 0))
					.max()
					.orElse(0);
		} catch (IOException e) {
			throw io(e);
		}
	}

	/**
	 * Mueve {@code source} a {@code target} exigiendo que {@code target} NO exista. Files.move
	 * con REPLACE_EXISTING pisaría en silencio: renombrar "kick.ogg" a "snare" borraría el snare
	 * existente sin deshacer. Si {@code target} es el mismo archivo (cambio solo de mayúsculas en
	 * sistemas que no las distinguen), el movimiento pasa por un nombre temporal.
	 */
	private static void move(Path source, Path target, String shownName) throws Failure {
		try {
			// This is true only when both names refer to one file, for example "kick.ogg" and
			// "Kick.ogg" on a case-insensitive file system.
			boolean sameFile = Files.exists(target, LinkOption.NOFOLLOW_LINKS)
					&& Files.isSameFile(source, target);
			if (sameFile) {
				// The temporary name is the source name with ".renaming" appended.
				Path tmp = source.resolveSibling(source.getFileName() + ".renaming");
				if (Files.exists(tmp, LinkOption.NOFOLLOW_LINKS)) {
					throw new Failure("dj_nightclub.library.err.exists", tmp.getFileName());
				}
				Files.move(source, tmp);
				Files.move(tmp, target);
			} else if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
				throw new Failure("dj_nightclub.library.err.exists", shownName);
			} else {
				// Without REPLACE_EXISTING this fails if target appears in the meantime, and that
				// case is mapped to "exists" below.
				Files.move(source, target);
			}
		} catch (FileAlreadyExistsException | DirectoryNotEmptyException e) {
			throw new Failure("dj_nightclub.library.err.exists", shownName);
		} catch (IOException e) {
			throw io(e);
		}
	}

	private static Failure io(IOException e) {
		// The reason is preferred. A null message becomes the text "null".
		if (e instanceof FileSystemException f && f.getReason() != null) {
			return new Failure("dj_nightclub.library.err.io", f.getReason());
		}
		return new Failure("dj_nightclub.library.err.io", String.valueOf(e.getMessage()));
	}
}
