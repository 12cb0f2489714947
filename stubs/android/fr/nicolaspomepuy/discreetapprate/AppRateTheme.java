// Stand-in for the discreet-app-rate library's AppRateTheme: the colours of the rate prompt.
package fr.nicolaspomepuy.discreetapprate;

public enum AppRateTheme {
    DARK(0xE6202020, 0xFFFFFFFF),
    LIGHT(0xE6F2F2F2, 0xFF202020);

    final int background;
    final int text;

    AppRateTheme(int background, int text) {
        this.background = background;
        this.text = text;
    }
}
