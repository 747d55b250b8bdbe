// Stand-in for the host's colour palette: the indexed colours of tags and field values, a foreground and a background each.
package jetbrains.charisma.smartui.colorPicker.pallete;

public enum IndexedPallete {
  C0("#444444", "#ffffff"),
  C1("#ffffff", "#8d5100"),
  C2("#ffffff", "#ce6700"),
  C3("#ffffff", "#409600"),
  C4("#ffffff", "#0070e4"),
  C5("#ffffff", "#900052"),
  C6("#ffffff", "#0050a1"),
  C7("#ffffff", "#2f9890"),
  C8("#ffffff", "#8e1600"),
  C9("#ffffff", "#dc0083"),
  C10("#444444", "#f7f7f7");

  private final String fg;
  private final String bg;

  IndexedPallete(String fg, String bg) {
    this.fg = fg;
    this.bg = bg;
  }

  public String getFg() {
    return fg;
  }

  public String getBg() {
    return bg;
  }
}
