/*
 * Parses loose version text into a major.minor.patch value whose equality and hash use only those
 * three numbers, while the input text is kept aside in rawVersion.
 */
package com.evtetec.id.android.version

public data class LibraryVersion private constructor(
  override val major: UInt,
  override val minor: UInt = 0u,
  override val patch: UInt = 0u,
) : SemanticVersion {

  public var rawVersion: String? = null
    private set

  /**
   * rawVersion is ignored here, so versions parsed from "1.2" and "v1.2.0" are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LibraryVersion) return false
    if (major != other.major) return false
    if (minor != other.minor) return false
    if (patch != other.patch) return false
    return true
  }

  override fun hashCode(): Int {
    var result = major.hashCode()
    result = 31 * result + minor.hashCode()
    result = 31 * result + patch.hashCode()
    return result
  }

  override fun toString(): String {
    return "$description"
  }

  public companion object {
    fun versionFromString(stringVersion: String): LibraryVersion? {
      // Only digits and dots are kept, so "v1.2-beta3" becomes "1.23", which gives major 1, minor
      // 23 and patch 0.
      val filteredString =
          stringVersion.filterTo(StringBuilder()) { ch -> Character.isDigit(ch) || ch == '.' }

      if (filteredString.isEmpty()) {
        return null
      }

      val split = filteredString.split(".")

      if (split.isEmpty()) {
        return null
      }

      // A leading dot, as in ".5", leaves the first part empty, so no version is returned.
      if (split[0].isEmpty()) {
        return null
      }

      // toUInt throws if a part is larger than UInt allows; parts after the third are ignored.
      val major = split[0].toUInt()

      val minor =
          if (split.size > 1 && split[1].isNotEmpty()) {
            split[1].toUInt()
          } else {
            0u
          }

      val patch =
          if (split.size > 2 && split[2].isNotEmpty()) {
            split[2].toUInt()
          } else {
            0u
          }

      val version = LibraryVersion(major = major, minor = minor, patch = patch)
      // rawVersion is not a constructor parameter and its setter is private, so it is set here
      // after construction.
      version.rawVersion = stringVersion
      return version
    }
  }
}
