// Stand-in for the player library's holder of the settings editor.
package player;

public final class SettingsHolder {
    public final SettingsEditor editor;

    public SettingsHolder(SettingsEditor editor) {
        this.editor = editor;
    }
}
