/*
 * Defines a three-part version whose text form is major.minor.patch and whose order compares
 * major, then minor, then patch.
 */
package com.evtetec.id.android.version

public interface SemanticVersion : Comparable<SemanticVersion> {
    public val major: UInt
    public val minor: UInt
    public val patch: UInt

    public val description: String
        get() = "$major.$minor.$patch"

    /**
     * The first part that differs decides the result, which is always -1, 0 or 1; for 1.4.0
     * against 1.10.0 the majors match and 4 < 10 gives -1.
     */
    public override fun compareTo(other: SemanticVersion): Int {
      return when {
        major != other.major -> {
          if (major <= other.major) {
            -1
          } else {
            1
          }
        }
        minor != other.minor -> {
          if (minor <= other.minor) {
            -1
          } else {
            1
          }
        }
        patch != other.patch -> {
          if (patch <= other.patch) {
            -1
          } else {
            1
          }
        }
        else -> {
          0
        }
      }
    }
}
