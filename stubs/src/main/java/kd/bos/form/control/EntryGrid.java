// Stand-in for the platform (kd.bos): the grid of an entry; its focus is the model's current row.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public State getEntryState() {
        return new State();
    }

    public class State {
        public int getFocusRow() {
            return getView().getModel().getEntryCurrentRowIndex(getKey());
        }
    }
}
