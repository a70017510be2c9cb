/*
 * Three title bar styles a screen can choose; nothing here acts on them.
 */
package cn.sybedor.widget;

/** How a screen's title bar looks: a back item with a title, a custom view, or none. */
public enum TitleBarStyle {
    Back, CustomView, Empty
}
