// Stand-in for the platform (kd.bos): a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** The user enters text and presses enter. */
    public void search(String text) {
        listeners.forEach(l -> l.search(new SearchEnterEvent(this, text)));
    }
}
