// Stand-in for the platform (kd.bos): gets F7 picks.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
