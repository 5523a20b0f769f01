/*
 * Finds a runnable NCNN model in one directory's regular files. Each .param file is paired with a
 * .bin of the same stem, and one pair is picked by ranking. A labels .txt is then chosen
 * separately. Failures come back as Err values instead of exceptions, and a missing labels file is
 * reported only after a model pair was found. pathInDir is a separate helper that builds a
 * slash-separated path.
 */
package com.renvora.plugin.ops

import java.io.File
import java.util.Locale

/**
 * Resolve runnable model files from a user-provided NCNN YOLO directory.
 *
 * Supported layouts:
 * - mixed directory (labels + .param + .bin in same dir)
 * - detect-only directory with core files only (.param + .bin + labels)
 */
object YoloModelDirResolver {
  data class ResolvedModelFiles(
    val labels: File,
    val bin: File,
    val param: File,
  )

  data class ResolveError(val message: String)

  sealed class Result {
    data class Ok(val files: ResolvedModelFiles) : Result()
    data class Err(val error: ResolveError) : Result()
  }

  fun resolve(dir: File): Result {
    data class ModelPair(
      val param: File,
      val bin: File,
    )

    // listFiles returns null for a non-directory or an I/O error, so orEmpty routes that case into
    // the empty-directory error; subdirectories are dropped.
    val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
    if (files.isEmpty()) {
      return Result.Err(ResolveError("model dir is empty: ${dir.path}"))
    }

    val params = files.filter { it.name.endsWith(".param", ignoreCase = true) }
    if (params.isEmpty()) {
      return Result.Err(ResolveError("param not found in: ${dir.path}"))
    }

    val pairs =
      params.mapNotNull { p ->
        val binName = p.name.dropLast(".param".length) + ".bin"
        // The bin name keeps the param's stem, and it matches ignoring case, so "Model.PARAM"
        // pairs with "model.bin"; the first match in listing order wins.
        val bin = files.firstOrNull { it.name.equals(binName, ignoreCase = true) }
        if (bin == null) null else ModelPair(p, bin)
      }

    // Because pairs is non-empty here, the !! below cannot throw. Since false sorts before true,
    // the max prefers a non-specialized name, then one containing "best", then one containing
    // "ncnn", then a larger bin, a longer name, and a newer file.
    if (pairs.isEmpty()) {
      return Result.Err(ResolveError("matching bin not found for param in: ${dir.path}"))
    }

    // Prefer detect weights (`best/ncnn`) and avoid seg/pose/obb variants by default.
    val model =
      pairs.maxWithOrNull(
        compareBy<ModelPair> { !isSpecializedModelName(it.param.name) }
          .thenBy { it.param.name.contains("best", ignoreCase = true) }
          .thenBy { it.param.name.contains("ncnn", ignoreCase = true) }
          .thenBy { it.bin.length() }
          .thenBy { it.param.name.length }
          .thenBy { it.param.lastModified() },
      )!!

    val labels = pickLabelsFile(files) ?: return Result.Err(ResolveError("labels txt not found in: ${dir.path}"))
    return Result.Ok(ResolvedModelFiles(labels = labels, bin = model.bin, param = model.param))
  }

  /**
   * The marker must follow "_" or "-", so "yolo_seg.param" is flagged but "yoloseg.param" is not.
   */
  internal fun isSpecializedModelName(name: String): Boolean {
    val lower = name.lowercase(Locale.ROOT)
    return lower.contains("_seg") ||
      lower.contains("-seg") ||
      lower.contains("_pose") ||
      lower.contains("-pose") ||
      lower.contains("_obb") ||
      lower.contains("-obb")
  }

  private fun pickLabelsFile(files: List<File>): File? {
    val preferredNames =
      listOf(
        "labels.txt",
        "label.txt",
        "names.txt",
        "classes.txt",
        "yolo.txt",
        "result.txt",
      )
    // List order is priority, so labels.txt beats classes.txt when both exist.
    for (name in preferredNames) {
      val hit = files.firstOrNull { it.name.equals(name, ignoreCase = true) }
      if (hit != null) return hit
    }

    // Fallback: choose a likely labels txt from directory contents.
    val candidates =
      files
        .filter {
          val lower = it.name.lowercase(Locale.ROOT)
          lower.endsWith(".txt") &&
            !lower.contains("readme") &&
            !lower.contains("license") &&
            !lower.contains("changelog") &&
            !lower.contains("requirements")
        }
    // Picks the largest remaining .txt by bytes, then the longer name, then the later lowercase
    // name; it returns null if nothing survives the filter.
    return candidates.maxWithOrNull(
      compareBy<File>(
        { it.length() },
        { it.name.length },
        { it.name.lowercase(Locale.ROOT) },
      ),
    )
  }

  fun pathInDir(dir: File, file: File): String {
    // Only file's name is used; "C:\m\" with "a.bin" gives "C:/m/a.bin".
    return dir.path.replace('\\', '/').trimEnd('/') + "/" + file.name
  }
}
