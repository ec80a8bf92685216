// Stand-in for the platform (kd.bos): the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
