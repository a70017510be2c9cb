/*
 * Receives the outcome of a theme query: either no themes, with the raw reply, or the parsed list
 * of themes.
 */
package cn.sybedor.android.theme;

public interface ThemeCallback {
	public void onNoThemes(String response);
	public void onThemesFetched(String response, ThemeInfo[] infos);
}
