// Stand-in for the platform (kd.bos): gets search box entries.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
