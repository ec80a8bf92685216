// Stand-in for the platform (kd.bos): fired before an operation runs; the source is the operate.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
