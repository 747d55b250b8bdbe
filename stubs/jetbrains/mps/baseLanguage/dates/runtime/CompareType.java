// Stand-in for the host's MPS dates runtime: the comparison used by DateTimeOperations.compare.
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  GT,
  GE
}
