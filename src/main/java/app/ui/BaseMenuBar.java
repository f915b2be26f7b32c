package app.ui;

/**
 * The application's menu bar: a MainMenuBar.
 */
public abstract class BaseMenuBar extends MainMenuBar {
}
