// Stand-in for the platform (kd.bos): gets clicks on controls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
