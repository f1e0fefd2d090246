/*
 * Mutable int holder, read as ListScreen.foregroundColorBox.value.
 */
package emailapp.ui;

public final class IntBox {
    public int value;
}
