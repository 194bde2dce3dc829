package shared.system.files

import java.io.File

/**
 * The real path of this file with every symlink resolved; a missing file keeps its normalized path.
 */
val File.resolvedSymlink: File
    get() = canonicalFile
